/*
 * Maps each offline-store error to its number, a message format, an HAPI domain and code, and a
 * flag saying whether new authentication may clear it. A static block indexes every constant by
 * its number once all constants exist, so getByCode can turn a number back into its constant.
 * Messages holding %s are format strings whose arguments the caller supplies, in the order the
 * placeholders appear.
 */
package com.sap.smp.client.odata.offline.common;

import java.util.HashMap;

/**
 * Error codes of the offline store with their message formats. The 10000 range is what the offline
 * engine reports in its errors, the 20000 range what this library reports itself. The domain tells
 * the public exception type (1 parser, 2 network, 3 contract violation) and the HAPI code its error
 * code within that domain.
 */
public enum ErrorCode {
  /**
   * Takes two arguments, name then URL; OfflineStoreOptions.addDefiningRequest passes the text
   * "null" for a missing one.
   */
  INVALID_DEFINING_QUERY(10001, "[10001] The defining query with name \"%s\" and URL \"%s\" is not valid.", 3, 13, false),
  INVALID_HEADER_OR_COOKIE(10002, "[10002] A custom header or cookie needs a name.", 3, 13, false),
  COMMUNICATION_ERROR(10003, "[10003] The OData service cannot be reached.", 2, 3, false),
  /**
   * This is the only constant here with authRetry true, so it is the one error a caller may retry
   * with fresh credentials.
   */
  AUTHENTICATION_FAILED(10004, "[10004] The OData service refused the authentication.", 2, 4, true),
  SERVICE_ERROR(10005, "[10005] The OData service answered with an error status.", 2, 4, false),
  METADATA_UNREADABLE(10006, "[10006] The metadata document of the OData service cannot be read.", 1, 3, false),
  PAYLOAD_NOT_ODATA_JSON(10007, "[10007] A payload of the OData service is not OData JSON.", 1, 2, false),
  INVALID_RESOURCE_PATH(10008, "[10008] The resource path is not valid for the metadata.", 3, 5, false),
  RESOURCE_NOT_FOUND(10009, "[10009] No local entity has the key.", 3, 5, false),
  INVALID_REQUEST(10010, "[10010] The method, target and payload of the request do not go together.", 3, 4, false),
  STORE_FILE_ERROR(10011, "[10011] The store file cannot be read or written.", 2, 1, false),
  UNKNOWN_ENTITY_TYPE(10012, "[10012] No entity type has the name.", 3, 4, false),
  UNKNOWN_STREAM_REQUEST(10013, "[10013] No stream request has the name.", 3, 4, false),
  STORE_NOT_OPEN(10014, "[10014] The store is not open.", 3, 10, false),
  STORE_ALREADY_OPEN(20001, "[20001] The store is already open.", 3, 11, false),
  STORE_PREVIOUSLY_CLOSED(20002, "[20002] The store was closed and cannot be used again.", 3, 12, false),
  SHIM_STORE_OPTIONS_NOT_PROVIDED(20003, "[20003] No store options were provided.", 3, 14, false),
  ANDROID_CONTEXT_NOT_PROVIDED(20004, "[20004] No Android context was provided and no store path is set.", 3, 13, false),
  ANDROID_STREAM_LISTENER_MISSING(20005, "[20005] No listener was provided for the media download.", 3, 1, false),
  JAVA_SHIM_MISSING_STORE_DELEGATE(20006, "[20006] No offline store listener was set.", 3, 1, false),
  SHIM_MISSING_REQUEST(20007, "[20007] No request was provided.", 3, 15, false),
  SHIM_UNKNOWN_REQUEST_OBJECT(20008, "[20008] The request is neither a single request nor a batch.", 3, 15, false),
  REQUEST_MODE_MISSING(20009, "[20009] The request has no mode.", 3, 7, false),
  REQUEST_TYPE_NOT_SUPPORTED(20010, "[20010] The request type is not supported by the offline store.", 3, 7, false),
  MISSING_PAYLOAD(20011, "[20011] The request has no payload.", 3, 4, false),
  INVALID_PAYLOAD_TYPE(20012, "[20012] The payload type is not valid for the request.", 3, 6, false),
  INVALID_LINK_ADDRESS(20013, "[20013] The link address \"%s\" is not valid.", 3, 5, false),
  NO_INPUTSTREAM_IN_MEDIA_RESOURCE(20014, "[20014] The media resource has no input stream.", 3, 17, false),
  NO_CONTENT_TYPE_IN_MEDIA_RESOURCE(20015, "[20015] The media resource has no content type.", 3, 17, false),
  /**
   * The single %s receives the cause of the read failure.
   */
  ERROR_READING_FROM_INPUTSTREAM(20016, "[20016] The input stream of the media resource cannot be read: %s", 3, 17, false),
  WRONG_METHOD_FOR_STREAM_READ(20017, "[20017] The response is not a media stream; use the method that fits it.", 3, 9, false),
  INVALID_BATCH_OBJECT(20018, "[20018] A batch item is neither a request nor a change set.", 3, 8, false),
  INVALID_CHANGESET_OBJECT(20019, "[20019] A change set item is not a single request.", 3, 8, false),
  SHIM_ALLOCATE_PROPS_ENT_MISSING(20020, "[20020] No entity was provided to allocate properties for.", 3, 4, false),
  REQUEST_FAILED_SEE_RESPONSE(20021, "[20021] The request failed; see the response for details.", 2, 4, false),
  /**
   * Takes three arguments in order: the service's error code, its message and its inner error.
   */
  PRODUCER_ERROR(20022, "[20022] The OData service refused the request: code \"%s\", message \"%s\", inner error \"%s\".", 2, 4, false),
  /**
   * Takes three arguments in order: the value, the property name and the expected type.
   */
  INVALID_PROPERTY_VALUE(20023, "[20023] The value \"%s\" of the property \"%s\" does not fit its type %s.", 3, 16, false),

  /**
   * The lone semicolon ends the constant list, so a new constant can be added as one line ending
   * in a comma.
   */
  ;

  /**
   * Filled only by the static block below, because an enum constructor cannot touch a non-constant
   * static field. Every code number here is distinct, so no constant hides another.
   */
  private static final HashMap<Integer, ErrorCode> codeMap = new HashMap<>();

  private final int code;
  private final String message;
  private final int hapiDomain;
  private final int hapiCode;
  private final boolean authRetry;

  ErrorCode(int code, String message, int hapiDomain, int hapiCode, boolean authRetry) {
    this.code = code;
    this.message = message;
    this.hapiDomain = hapiDomain;
    this.hapiCode = hapiCode;
    this.authRetry = authRetry;
  }

  /**
   * Returns null for a number that has no constant, for example 10015 or 20000.
   */
  public static ErrorCode getByCode(int code) {
    return codeMap.get(code);
  }

  public String getMessage() {
    return message;
  }

  public int getCode() {
    return code;
  }

  public int getHAPIDomain() {
    return hapiDomain;
  }

  public int getHAPICode() {
    return hapiCode;
  }

  /**
   * Whether the error may go away with new authentication parameters.
   */
  public boolean getAuthRetry() {
    return authRetry;
  }

  static {
    // Runs after every constant is built, so values() is complete when the map is filled.
    for (ErrorCode errorCode : values()) {
      codeMap.put(errorCode.code, errorCode);
    }
  }
}
