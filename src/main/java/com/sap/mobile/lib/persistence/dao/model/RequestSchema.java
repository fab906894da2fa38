package com.sap.mobile.lib.persistence.dao.model;

/**
 * Schema Model for Request Table In DB
 **/
@Deprecated public class RequestSchema implements IDbSchema {

	private String TableName;
	/**
	 * The only field holding bytes; the other three hold names or states as strings.
	 */
	private byte[] BlobCloumn;
	private String BlobIdColumn;
	private String StateColumn;
	
	
	/** Default Constructor **/
	public RequestSchema(){
	}
	
	/**
	 * Keeps the byte array by reference, and nothing here checks for null or empty input.
	 */
	public RequestSchema(String tablename,byte[] blobCloumn,String blobIdColumn,String stateColumn){
		this.TableName=tablename;
		this.BlobCloumn=blobCloumn;
		this.BlobIdColumn=blobIdColumn;
		this.StateColumn=stateColumn;
	}
	
	/** @return the TableName **/
	public String getTableName() {
		return TableName;
	}
	/**
	 * @param tableName
	 *            is to set the TableName value
	 */
	public void setTableName(String tableName) {
		TableName = tableName;
	}
	
	/** @return the blobCloumn **/
	public byte[] getBlobCloumn() {
		// Returns the same array that is stored, so caller edits change this object.
		byte[] tempBlobCloumn= BlobCloumn;
		return tempBlobCloumn;
	}
	/**
	 * @param blobCloumn
	 *            is to set the blobCloumn value
	 */
	public void setBlobCloumn(byte[] blobCloumn) {
		this.BlobCloumn = blobCloumn;
	}
	
	/** @return the BlobIdColumn **/
	public String getBlobIdColumn() {
		return BlobIdColumn;
	}
	/**
	 * @param blobIdColumn
	 *            is to set the BlobIdColumn value
	 */
	public void setBlobIdColumn(String blobIdColumn) {
		BlobIdColumn = blobIdColumn;
	}
	
	/** @return the StateColumn **/
	public String getStateColumn() {
		return StateColumn;
	}
	/**
	 * @param stateColumn
	 *            is to set the StateColumn value
	 */
	public void setStateColumn(String stateColumn) {
		this.StateColumn = stateColumn;
	}
}
