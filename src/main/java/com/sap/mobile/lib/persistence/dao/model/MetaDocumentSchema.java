package com.sap.mobile.lib.persistence.dao.model;

/**
 * Schema Model for Documents Table In DB
 **/
@Deprecated public class MetaDocumentSchema implements IDbSchema {

	private String UrlKey;
	private byte[] Document;
	private int DocumentType;
	/**
	 * Held beside the raw bytes of Document, and nothing here keeps the two in step.
	 */
	private Object Documentcache;
	
	
	/** Default Constructor **/
	public MetaDocumentSchema(){
	}
	
	/**
	 * Keeps the caller's array by reference; Documentcache is not set here and stays null until
	 * setDocumentcache is called.
	 */
	public MetaDocumentSchema(String urlKey,byte[] document,int documentType){
		this.UrlKey=urlKey;
		this.Document=document;
		this.DocumentType=documentType;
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
	
	/** @return the Document **/
	public byte[] getDocument() {
		// Returns the stored array itself, not a copy, so changes by the caller reach this object.
		byte[] tempDocument= Document;
		return tempDocument;
	}
	/**
	 * @param document
	 *            is to set the Document value
	 */
	public void setDocument(byte[] document) {
		this.Document = document;
	}
	
	/** @return the DocumentType **/
	public int getDocumentType() {
		return DocumentType;
	}
	/**
	 * @param documentType
	 *            is to set the DocumentType value
	 */
	public void setDocumentType(int documentType) {
		this.DocumentType = documentType;
	}
	/**
	 * @return the Documentcache
	 */
	public Object getDocumentcache() {
		return Documentcache;
	}
	/**
	 * @param documentcache the Documentcache to set
	 */
	public void setDocumentcache(Object documentcache) {
		Documentcache = documentcache;
	}
	
	
}
