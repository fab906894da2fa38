package com.sap.mobile.lib.persistence.dao.model;

/***
 * 
 * schema for the table routemanager, which is used to store the route information
 *
 */
@Deprecated public class RouteManagerSchema implements IDbSchema {

	private byte[] BlobCloumn;
	
	
	/**
	 * Returns the stored array itself, so changes made by the caller reach this object.
	 */
	public byte[] getBlobCloumn() {
		byte[] tempBlobColumn= BlobCloumn;
		return tempBlobColumn;
	}
	/**
	 * @param blobCloumn
	 *            is to set the blobCloumn value
	 */
	public void setBlobCloumn(byte[] blobCloumn) {
		this.BlobCloumn = blobCloumn;
	}
	
}
