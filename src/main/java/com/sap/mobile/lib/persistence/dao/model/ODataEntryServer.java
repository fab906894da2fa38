package com.sap.mobile.lib.persistence.dao.model;

import com.sap.mobile.lib.parser.IODataEntry;

/**
 * Schema Model for ODataEntriesServer Table In DB
 **/
@Deprecated public class ODataEntryServer implements IDbSchema {

	private String UrlKey;
	private String EntryId;
	private byte[] OdataEntry;
	private String EntityType;
	private String Timestamp;
	/**
	 * Parsed form of the entry. The constructor leaves it null, and nothing here keeps it matched
	 * to the OdataEntry bytes.
	 */
	private IODataEntry entry;
	/**
	 * Defaults to false and is not set by the constructor, so only setUpdate changes it.
	 */
	private boolean isUpdate;
	
	public  boolean isUpdate() {
		return isUpdate;
	}
	public void setUpdate( boolean isUpdate) {
		this.isUpdate =  isUpdate;
	}
	/** Default Constructor **/
	public ODataEntryServer(){
	}
	
	/**
	 * Keeps the caller's byte array by reference; the entry and isUpdate are left at their
	 * defaults.
	 */
	public ODataEntryServer(String urlKey,String entryId,byte[] odataEntry,String entityType,String timestamp){
		this.UrlKey=urlKey;
		this.EntryId=entryId;
		this.OdataEntry=odataEntry;
		this.EntityType=entityType;
		this.Timestamp=timestamp;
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
	
	/** @return the EntryId **/
	public String getEntryId() {
		return EntryId;
	}
	/**
	 * @param entryId
	 *            is to set the EntryId value
	 */
	public void setEntryId(String entryId) {
		EntryId = entryId;
	}
	
	/** @return the OdataEntry **/
	public byte[] getOdataEntry() {
		// Returns the stored array itself, not a copy, so changes made by the caller reach this
		// object.
		byte[] tempOdataEntry= OdataEntry;
		return tempOdataEntry;
	}
	/**
	 * @param odataEntry
	 *            is to set the OdataEntry value
	 */
	public void setOdataEntry(byte[] odataEntry) {
		this.OdataEntry = odataEntry;
	}
	
	/** @return the EntityType **/
	public String getEntityType() {
		return EntityType;
	}
	/**
	 * @param entityType
	 *            is to set the EntityType value
	 */
	public void setEntityType(String entityType) {
		EntityType = entityType;
	}
	
	/** @return the Timestamp **/
	public String getTimestamp() {
		return Timestamp;
	}
	/**
	 * @param timestamp
	 *            is to set the Timestamp value
	 */
	public void setTimestamp(String timestamp) {
		Timestamp = timestamp;
	}
	/**
	 * @return the entry
	 */
	public IODataEntry getEntry() {
		return entry;
	}
	/**
	 * @param entry the entry to set
	 */
	public void setEntry(IODataEntry entry) {
		this.entry = entry;
	}
	
	
}
