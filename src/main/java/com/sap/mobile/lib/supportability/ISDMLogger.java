package com.sap.mobile.lib.supportability;

/**
 * Logger handed in by the application; each method takes a tag and a message.
 */
@Deprecated
public interface ISDMLogger
{
	/** Error. */
	void e(String tag, String message);
	
	void e(String tag, String message, Throwable t);
	
	/** Failure that should never happen. */
	void wtf(String tag, String message, Throwable t);
	
	/** Warning. */
	void w(String tag, String message);
	
	/** Information. */
	void i(String tag, String message);
	
	/** Debug. */
	void d(String tag, String message);
	
	/** Performance (timing) trace. */
	void p(String tag, String message);
}
