package com.sap.smp.client.odata.exception;

import com.sap.smp.client.odata.store.ODataResponse;

import java.io.Serializable;

/***
 * Thrown in case of a network error or when the server responds with
 * an unsupported response.
 *
 * An ODataNetworkException might contain an additional info object related to a server response.
 */
public class ODataNetworkException extends ODataException {

	private static final long serialVersionUID = -821121097273798141L;

	/**
	 * Stays null unless one of the constructors taking additional info is used.
	 */
	private AdditionalNetworkExceptionInfo additionalInfo;

	public ODataNetworkException(final ErrorCode errorCode) {
		super(errorCode);
	}

	public ODataNetworkException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}

	public ODataNetworkException(final ErrorCode errorCode,
			final AdditionalNetworkExceptionInfo additionalInfo) {
		super(errorCode);
		this.additionalInfo = additionalInfo;
	}

	public ODataNetworkException(final ErrorCode errorCode, final Throwable cause,
			final AdditionalNetworkExceptionInfo additionalInfo) {
		super(errorCode, cause);
		this.additionalInfo = additionalInfo;
	}

	/**
	 * This exception's own info wins; the cause is consulted only when that info is absent, and a
	 * self-referencing cause is skipped.
	 */
	@Override
	public String getMessage() {
		String response = super.getMessage();
		if (additionalInfo != null) {
			response += additionalInfo.toCustomString();
		} else if ((getCause() != null) && (this != getCause())) {
			// Append details from the cause, if it has any
			if (!(getCause() instanceof ODataNetworkException)) {
				if (getCause().getMessage() != null) {
					response += getCause().getMessage();
				}
			} else if (((ODataNetworkException) getCause()).additionalInfo != null) {
				response += ((ODataNetworkException) getCause()).additionalInfo.toCustomString();
			}
		}
		return response;
	}

	/**
	 * Returns the additional information (like a server response) associated
	 * with the exception if present.
	 *
	 * @return The additional information given with the exception. Null if not given.
	 */
	public AdditionalNetworkExceptionInfo getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Offline-specific network error codes
	 */
	public static enum ErrorCode implements AbstractErrorCode {
		CacheError("Error occured regarding the cache"),
		InternalError("Unknown internal error occured"),
		NetworkError("Unknown network error occured"),
		ResponseError("Unknown network response error occured");

		private final String message;

		ErrorCode(final String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	public static class AdditionalNetworkExceptionInfo implements Serializable {
		private static final long serialVersionUID = 4180254433830497509L;
		private final String statusCode;
		private final String message;
		/**
		 * Transient, so after serialization getResponse returns null while statusCode and message
		 * are kept.
		 */
		private final transient ODataResponse response;

		public AdditionalNetworkExceptionInfo(final String statusCode, final String message,
				final ODataResponse response) {
			this.statusCode = statusCode;
			this.message = message;
			this.response = response;
		}

		/**
		 * Returns the HTTP status code that is part of the server response.
		 *
		 * @return the HTTP status code that is part of the server response or null if not available.
		 */
		public String getStatusCode() {
			return statusCode;
		}

		/**
		 * If available, a message that was transmitted with the server response.
		 *
		 * @return the message that was transmitted with the server response, or null if not available.
		 */
		public String getMessage() {
			return message;
		}

		/**
		 * Provides access to the full response object that can be available for
		 * further analysis of potential reasons for a failure.
		 *
		 * @return the HTTP-specific ODataResponse object, or null if not available.
		 */
		public ODataResponse getResponse() {
			return response;
		}

		/**
		 * A null value or the literal text "null" is omitted, e.g. statusCode "404" with message
		 * null gives " , statusCode: 404".
		 */
		public String toCustomString() {
			String response = "";
			if ((statusCode != null) && (!statusCode.equals("null"))) {
				response += " , statusCode: " + statusCode;
			}
			if ((message != null) && (!message.equals("null"))) {
				response += " , message: " + message;
			}

			return response;
		}
	}
}
