package com.sap.smp.client.odata.offline.common;

import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.ModifyRequestFailure;
import com.sap.smp.client.supportability.ClientLogLevel;

/**
 * Class which captures errors related to the {@link OfflineStore} class.
 */
public class OfflineStoreException extends Exception {
  private static final long serialVersionUID = -5008016980326923333L;

  /**
   * Transient, so it is not written on serialization: a deserialized exception has a null error
   * code but keeps its detailed message.
   */
  private transient ErrorCode errorCode;
  private String detailedMessage;

  /**
   * Creates an OfflineStoreException from an lodata error and logs it.
   *
   * @param e lodata error
   *
   * @return OfflineStoreException
   */
  public static OfflineStoreException createWithError(LODataError e) {
    // Checked only when assertions are enabled; otherwise a null error fails inside the
    // constructor at e.getErrorCode().
    assert (null != e) : "Null lodata error";
    OfflineStoreException exception = new OfflineStoreException(e);
    OfflineStoreLogger.logError(exception);
    return exception;
  }

  /**
   * Creates an OfflineStoreException from an error code and logs its message.
   *
   * @param errorCode error code
   * @param parameters format arguments for the error code's message
   *
   * @return OfflineStoreException
   */
  public static OfflineStoreException createWithCode(ErrorCode errorCode, Object... parameters) {
    OfflineStoreException e = new OfflineStoreException(errorCode, parameters);
    OfflineStoreLogger.log(ClientLogLevel.ERROR, e.getMessage());
    return e;
  }

  /**
   * Creates a producer error OfflineStoreException from a modify request failure.
   *
   * @param failure the modify request failure
   *
   * @return OfflineStoreException
   */
  public static OfflineStoreException createWithRequestFailure(ModifyRequestFailure failure) {
    String errorCode = failure.getErrorCode();
    String errorMessage = failure.getErrorMessage();
    String innerError = failure.getInnerError();
    // Nulls become empty strings, so the formatted message shows an empty field rather than the
    // text null.
    return OfflineStoreException.createWithCode(
        ErrorCode.PRODUCER_ERROR,
        errorCode == null ? "" : errorCode,
        errorMessage == null ? "" : errorMessage,
        innerError == null ? "" : innerError);
  }

  /**
   * Constructor.
   *
   * @param e lodata error
   */
  private OfflineStoreException(LODataError e) {
    this.errorCode = ErrorCode.getByCode(e.getErrorCode());
    this.detailedMessage = e.getReason();
  }

  /**
   * Constructor.
   *
   * @param errorCode Error code
   */
  private OfflineStoreException(ErrorCode errorCode, Object... parameters) {
    this.errorCode = errorCode;
    // String.format throws if the message has more placeholders than parameters; extra parameters
    // are ignored.
    this.detailedMessage = String.format(errorCode.getMessage(), parameters);
  }

  /**
   * Returns the error code of the exception.
   *
   * @return int containing error code.
   */
  public int getErrorCode() {
    return this.errorCode.getCode();
  }

  public boolean isNetworkException() {
    return this.errorCode.getHAPIDomain() == 2;
  }

  public boolean isAuthRetryException() {
    return this.errorCode.getAuthRetry();
  }

  /**
   * Returns the message associated with the exception.
   *
   * @return String containing the detailed message
   */
  @Override
  public String getMessage() {
    // The superclass message is never set; all text lives in detailedMessage.
    return this.detailedMessage;
  }
}
