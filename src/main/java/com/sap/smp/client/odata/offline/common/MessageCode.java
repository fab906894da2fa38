/*
 * Catalogue of numbered log messages for the offline store: each constant pairs an integer code
 * with its message text, whose bracketed prefix repeats the code. Lookup by number goes through a
 * static map that the static initializer fills after all constants exist, so the map entries and
 * the constant list must be kept in step by hand. Codes are not contiguous and not declared in
 * numeric order, so neither ordinal() nor a code range can stand in for the map.
 */
package com.sap.smp.client.odata.offline.common;

import java.util.HashMap;

public enum MessageCode {

  /**
   * The first argument is what getCode returns and what the map is keyed on; the bracketed number
   * in the text is only display and is not checked against it.
   */
  OPENING_STORE(5000, "[5000] Opening the store."),
  STORE_STATE_OPENING(5001, "[5001] The store state has changed to 'Opening'"),
  STORE_STATE_INITIALIZING(5002, "[5002] The store state has changed to 'Initializing'"),
  /**
   * Declared between 5002 and 5003 although its code is 5030, so declaration order, values() order
   * and ordinal() do not follow the numbers.
   */
  STORE_STATE_INITIAL_COMMUNICATION(5030, "[5030] The store state has changed to 'Initial communication'"),
  STORE_STATE_DOWNLOADING(5003, "[5003] The store state has changed to 'Downloading'"),
  STORE_STATE_FILE_DOWNLOADING(5004, "[5004] The store state has changed to 'File downloading'"),
  STORE_STATE_OPEN(5005, "[5005] The store state has changed to 'Open'"),
  STORE_STATE_CLOSED(5006, "[5006] The store state has changed to 'Closed'"),
  STORE_STATE_ERROR(5007, "[5007] The store state has changed to 'Error'"),
  /**
   * Messages with %s hold String.format-style placeholders that getMessage returns unfilled; for
   * example LOG_STORE_OPTION formatted with "timeout" and "30" reads [5010] Store option timeout
   * set to "30".
   */
  CALLING_REQUEST_FAILED_DELEGATE(5009, "[5009] Calling the request failure callback for request with custom tag \"%s\""),
  LOG_STORE_OPTION(5010, "[5010] Store option %s set to \"%s\"."),
  LOG_DEFINING_QUERY(5011, "[5011] Defining query defined with name \"%s\" and URL \"%s\" and retrieve streams \"%s\"."),
  LOG_CUSTOM_HEADER(5012, "[5012] Custom header defined with name \"%s\" and value \"%s\"."),
  LOG_CUSTOM_COOKIE(5013, "[5013] Custom cookie defined with name \"%s\" and value \"%s\"."),
  LOG_STORE_OPTION_NOT_SET(5014, "[5014] Store option %s was not set."),
  UPLOADING_QUEUED_REQUESTS(5015, "[5015] Uploaded the request queue."),
  FINISHED_UPLOAD(5016, "[5016] Finished uploading the request queue."),
  DOWNLOADING_STORE(5017, "[5017] Downloading the store."),
  FINISHED_DOWNLOADING_STORE(5018, "[5018] Finished downloading the store."),
  ALLOCATING_PROPERTIES(5019, "[5019] Allocating properties for entity of type \"%s\"."),
  ALLOCATING_NAV_PROPERTIES(5020, "[5020] Allocating navigation properties for entity of type \"%s\"."),
  CLOSING_STORE(5021, "[5021] Closing the store."),
  HAS_PENDING_DOWNLOAD(5022, "[5022] The store was closed while performing a download."),
  HAS_PENDING_UPLOAD(5023, "[5023] The store was closed while uploading the request queue."),
  SHIM_CONV_MANAGER_NOT_PROVIDED(5024, "[5024] No Http Conversation Manager was provided."),
  ENCRYPT_KEY_NOT_PROVIDED(5025, "[5025] No store encryption key was provided.  The store will be created unencrypted."),
  REGISTERING_STREAM_REQUEST(5027, "[5027] Registering a stream request with name \"%s\" and resource path \"%s\"."),
  UNREGISTERING_STREAM_REQUEST(5028, "[5028] Unregistering a stream request with name \"%s\"."),
  IGNORING_FORMAT_SYSTEM_QUERY_OPTION(5029, "[5029] The $format system query option will be ignored"),
  SKIPPING_EMPTY_CERTIFICATE(5031, "[5031] Skipping a certificate which is either empty or for which the contents are inaccessible to the application"),
  SKIPPING_EMPTY_PRIVATE_KEY(5032, "[5032] Skipping a private key which is either empty or for which the contents are inaccessible to the application"),
  IGNORING_ORDER_BY_SYSTEM_QUERY_OPTION(5036, "[5036] The $orderby system query option will be ignored due to the presence of the $count path segment"),
  IGNORING_EXPAND_SYSTEM_QUERY_OPTION(5037, "[5037] The $expand system query option will be ignored due to the presence of the $count path segment"),
  OMITTING_BIND_FROM_SERVER_REQUEST(5038, "[5038] A bind operation using navigation property \"%s\" cannot be replaced by setting dependent referential properties because no referential constraint is specified in the metadata for the relationship.  Since the OData backend does not support bind operations, the bind operation will not be sent to the backend."),
  LOG_INFO_ULTRLITE_TIMEOUT(5039, "[5039] UtraLite timeout option set to : %ld"),
  CLIENT_UPGRADE_NEEDED_FOR_TRANSACTION_MERGE(5040, "[5040] The request queue database needs to be updated to allow for transaction merging.  The upgrade should happen automatically after the next successful upload or store open."),
  UPGRADE_NEEDED_FOR_TRANSACTION_MERGE(5041, "[5041] The request queue database needs to be updated to allow for transaction merging.  The type of upgrade required can only be performed by deleting and then re-creating the store."),
  UPGRADE_NEEDED_FOR_CREATE_DELETE_MERGE(5042, "[5042] The request queue database needs to be updated to allow for create-delete request merging.  The type of upgrade required can only be performed by deleting and then re-creating the store."),
  MISSING_INFO_FOR_TRANSACTION_MERGE_WARNING(5043, "[5043] Required information is missing from some requests in the request queue to perform transaction merging.  Unable to perform transaction merging at this time."),

  /**
   * The lone semicolon ends the constant list; the trailing comma before it is permitted, so new
   * constants can be appended above without editing the previous line.
   */
  ;

  /**
   * Maps an Integer code to its constant; it is written only in the static block below and read by
   * getByCode.
   */
  private static final HashMap<Integer, MessageCode> codeMap = new HashMap<>();

  private final int code;
  private final String message;

  /**
   * The constructor cannot register the constant in codeMap: enum constants are created before the
   * other static fields are initialized, so codeMap is still null at that point.
   */
  MessageCode(int code, String message) {
    this.code = code;
    this.message = message;
  }

  /**
   * The int argument is boxed to an Integer key; a code with no entry, such as 5008, 5026 or 5033,
   * yields null rather than an exception, so callers must check the result.
   */
  public static MessageCode getByCode(int code) {
    return codeMap.get(code);
  }

  /**
   * Returns the stored template unchanged, placeholders included.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Same value that keys this constant in codeMap.
   */
  public int getCode() {
    return code;
  }

  static {
    // Each entry repeats a constant's code by hand; a constant added without a matching put here
    // cannot be found by getByCode, and a mistyped key would map the wrong number.
    codeMap.put(5000, OPENING_STORE);
    codeMap.put(5001, STORE_STATE_OPENING);
    codeMap.put(5002, STORE_STATE_INITIALIZING);
    codeMap.put(5030, STORE_STATE_INITIAL_COMMUNICATION);
    codeMap.put(5003, STORE_STATE_DOWNLOADING);
    codeMap.put(5004, STORE_STATE_FILE_DOWNLOADING);
    codeMap.put(5005, STORE_STATE_OPEN);
    codeMap.put(5006, STORE_STATE_CLOSED);
    codeMap.put(5007, STORE_STATE_ERROR);
    codeMap.put(5009, CALLING_REQUEST_FAILED_DELEGATE);
    codeMap.put(5010, LOG_STORE_OPTION);
    codeMap.put(5011, LOG_DEFINING_QUERY);
    codeMap.put(5012, LOG_CUSTOM_HEADER);
    codeMap.put(5013, LOG_CUSTOM_COOKIE);
    codeMap.put(5014, LOG_STORE_OPTION_NOT_SET);
    codeMap.put(5015, UPLOADING_QUEUED_REQUESTS);
    codeMap.put(5016, FINISHED_UPLOAD);
    codeMap.put(5017, DOWNLOADING_STORE);
    codeMap.put(5018, FINISHED_DOWNLOADING_STORE);
    codeMap.put(5019, ALLOCATING_PROPERTIES);
    codeMap.put(5020, ALLOCATING_NAV_PROPERTIES);
    codeMap.put(5021, CLOSING_STORE);
    codeMap.put(5022, HAS_PENDING_DOWNLOAD);
    codeMap.put(5023, HAS_PENDING_UPLOAD);
    codeMap.put(5024, SHIM_CONV_MANAGER_NOT_PROVIDED);
    codeMap.put(5025, ENCRYPT_KEY_NOT_PROVIDED);
    codeMap.put(5027, REGISTERING_STREAM_REQUEST);
    codeMap.put(5028, UNREGISTERING_STREAM_REQUEST);
    codeMap.put(5029, IGNORING_FORMAT_SYSTEM_QUERY_OPTION);
    codeMap.put(5031, SKIPPING_EMPTY_CERTIFICATE);
    codeMap.put(5032, SKIPPING_EMPTY_PRIVATE_KEY);
    codeMap.put(5036, IGNORING_ORDER_BY_SYSTEM_QUERY_OPTION);
    codeMap.put(5037, IGNORING_EXPAND_SYSTEM_QUERY_OPTION);
    codeMap.put(5038, OMITTING_BIND_FROM_SERVER_REQUEST);
    codeMap.put(5039, LOG_INFO_ULTRLITE_TIMEOUT);
    codeMap.put(5040, CLIENT_UPGRADE_NEEDED_FOR_TRANSACTION_MERGE);
    codeMap.put(5041, UPGRADE_NEEDED_FOR_TRANSACTION_MERGE);
    codeMap.put(5042, UPGRADE_NEEDED_FOR_CREATE_DELETE_MERGE);
    // 5043 is the highest code registered; codes 5033 to 5035 are absent from both the constants
    // and this map.
    codeMap.put(5043, MISSING_INFO_FOR_TRANSACTION_MERGE_WARNING);
  }
}
