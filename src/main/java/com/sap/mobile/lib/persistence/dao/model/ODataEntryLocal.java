package com.sap.mobile.lib.persistence.dao.model;

import com.sap.mobile.lib.parser.IODataEntry;

/**
 * Schema Model for ODataEntriesLocal Table In DB
 **/
@Deprecated public class ODataEntryLocal implements IDbSchema {

	private String EntryId;
	private byte[] OdataEntry;
	private String State;
	private String EntityType;
	private String Timestamp;
	/**
	 * Parsed form of the entry. The constructor leaves it null, and nothing here keeps it in step
	 * with the OdataEntry bytes.
	 */
	private IODataEntry entry;
	
	/** Default Constructor **/
	public ODataEntryLocal(){
	}
	
	/**
	 * Stores the byte array by reference; the timestamp is kept as a String, so any ordering
	 * depends on its text.
	 */
	public ODataEntryLocal(String entryId,byte[] odataEntry,String state,String entityType,String timestamp){
		this.EntryId=entryId;
		this.OdataEntry=odataEntry;
		this.State=state;
		this.EntityType=entityType;
		this.Timestamp=timestamp;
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
		// Returns the stored array itself, not a copy, so changes made by the caller show up in
		// this object.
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
	
	/** @return the State **/
	public String getState() {
		return State;
	}
	/**
	 * @param state
	 *            is to set the State value
	 */
	public void setState(String state) {
		this.State = state;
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
