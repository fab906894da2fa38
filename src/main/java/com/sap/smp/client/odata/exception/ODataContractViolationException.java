/*
 * Defines the exception raised when a caller breaks the API contract, together with the ErrorCode
 * values it can carry. Each ErrorCode holds a fixed message string returned through getMessage.
 * Both constructors hand the code, and optionally a cause, to ODataException.
 */
package com.sap.smp.client.odata.exception;

/**
 * Thrown by the OData Offline SDK if the Java API contract is violated.
 * 
 */
public class ODataContractViolationException extends ODataException {

	private static final long serialVersionUID = -5388888242109170803L;

	/**
	 * Contract violation errors that might be thrown.
	 */
	public static enum ErrorCode implements AbstractErrorCode {
		/**
		 * Several codes below use their own name as message text, so their message is no more
		 * descriptive than the constant.
		 */
		MissingStoreListener("Store listener is not specified"),
		MissingURL("URL is missing"),
		MissingResourcePath("Resource path is missing"),
		InvalidResourcePath("InvalidResourcePath"),

		ReadRequestInChangeSet("A read request is found within a change set of a batch request"),
		UnknownPayloadType("Payload type is unknown."),
		WrongRequestMode("Request mode outside of change set must be READ"),
		MissingBatchItems("There is no batch item in bach"),
		WrongResponseType("Unexpected response type"),
		StoreNotOpen("StoreNotOpen"),
		StoreAlreadyOpen("StoreAlreadyOpen"),
		StoreClosed("StoreClosed"),
		InvalidStoreOptionValue("InvalidStoreOptionValue"),
		MissingStoreOptions("MissingStoreOptions"),
		InvalidInputParameters("InvalidInputParameters"),
		WrongPropertyType("WrongPropertyType"),
		InvalidPayloadValue("InvalidPayloadValue"),
		CacheNotEnabled("CacheNotEnabled"),
		CacheClosed("Cache is closed)"),
		CacheAlreadyOpen("Cache is already open"),
		CachePassiveMode("Cache is in Passive mode, but no server cache available (useCache=false or cache is closed)"),
		MediaResourceReadSynchronously("Reading MediaResource works only in asynchronous mode, use scheduleRequest() instead of executeRequest()."),
		UnexpectedError("UnexpectedError");

		private final String message;

		/**
		 * Enum constructors are implicitly private; each constant's message is fixed when the enum
		 * is initialized.
		 */
		ErrorCode(final String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * Use the two-argument form below when the violation was detected through another exception,
	 * so that exception is kept as the cause.
	 */
	public ODataContractViolationException(final ErrorCode errorCode) {
		super(errorCode);
	}

	public ODataContractViolationException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}
}
