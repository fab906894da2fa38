package com.sap.mobile.lib.persistence.dao.model;

/***
 * Schema Model for Deltalink Table In DB
 **/
@Deprecated public class DeltaLinkSchema implements IDbSchema {

	/**
	 * Both fields stay null until set through this constructor or the setters, and nothing here
	 * checks for null or empty values.
	 */
	private String UrlKey;
	private String DeltaLink;
	
	/** Default Constructor **/
	public DeltaLinkSchema(){
	}
	
	public DeltaLinkSchema(String urlKey,String deltaLink){
		this.UrlKey=urlKey;
		this.DeltaLink=deltaLink;
	}
	
	/** @return the UrlKey **/
	public String getUrlKey() {
		return UrlKey;
	}
	/**
	 * @param urlKey
	 *            is to set the UrlKey value
	 */
	public void setUrlKey(String urlKey) {
		UrlKey = urlKey;
	}
	
	/** @return the DeltaLink **/
	public String getDeltaLink() {
		return DeltaLink;
	}
	/**
	 * @param deltaLink
	 *            is to set the DeltaLink value
	 */
	public void setDeltaLink(String deltaLink) {
		this.DeltaLink = deltaLink;
	}

}
