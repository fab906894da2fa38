package com.sap.mobile.lib.sdmpersistence;

/**
 * Thrown when SDMPersistence cannot store, load or remove data; the code tells which step failed.
 */
@Deprecated
public class SDMPersistenceException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private int errorCode = 0;
	
	public SDMPersistenceException(String message)
	{
		super(message);
	}
	
	public SDMPersistenceException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}
	
	public SDMPersistenceException(int errorCode, String message, Throwable cause)
	{
		super(message, cause);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}
}
