/*
 * Translates between the shim's request and response objects and the offline store's request and
 * response types. The convert*Request and convertModifyMediaStream methods fill a caller-supplied
 * RequestSingle with a resource path, an HTTP method mapped from the request mode, and either an
 * entity, a link or a streamed body. convertResponse goes the other way: it switches on the store
 * response type to build one payload and wraps it with the status code, ETag and Location through
 * createResponseWithCode. Entity, property and link details go to ODataOfflineShimConverter, and
 * store failures are rethrown as ODataOfflineException with an ErrorCode looked up from the
 * store's numeric code.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataUploadMedia;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkListDefaultImpl;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStore;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.common.OfflineStoreLogger;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeResult;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntitySetResult;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.EntityTypeResult;
import com.sap.smp.client.odata.offline.lodata.LODataError;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.Method;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.PropertyResult;
import com.sap.smp.client.odata.offline.lodata.RequestSingle;
import com.sap.smp.client.odata.offline.lodata.Response;
import com.sap.smp.client.odata.offline.lodata.StreamWriter;
import com.sap.smp.client.odata.offline.lodata.Value;
import com.sap.smp.client.odata.offline.lodata.ValueType;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.impl.ODataDownloadMediaResultDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataResponseSingleDefaultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains static methods to convert shim requests to Offline Store requests and
 * Offline Store responses to shim in-memory representations.
 */
class ODataOfflineRequestConverter {
  /**
   * The Code header always holds the status as a decimal string, while Location and ETag are added
   * only when non-null; for example, 201 with a location and no etag gives a map of two entries.
   */
  static ODataResponseSingle createResponseWithCode(int statusCode, ODataPayload payload, ODataPayload.Type payloadType, String customResourcePath, String location, String etag) {
    HashMap<ODataResponse.Headers, String> headers = new HashMap<ODataResponse.Headers, String>();

    headers.put(ODataResponse.Headers.Code, String.valueOf(statusCode));

    if (location != null) { headers.put(ODataResponse.Headers.Location, location); }
    if (etag != null) { headers.put(ODataResponse.Headers.ETag, etag); }

    return new ODataResponseSingleDefaultImpl(payloadType, payload, headers, customResourcePath);
  }

  /**
   * Reads carry no payload, so only the path and GET are set, and the custom tag is copied only
   * when one is present.
   */
  public static void convertReadRequest(ODataRequestParamSingle request, RequestSingle target) {
    target.init(request.getResourcePath(), Method.GET);

    if (request.getCustomTag() != null) { target.setCustomTag(request.getCustomTag()); }
  }

  /**
   * Any mode without a case here yields NOT_SET.
   */
  public static Method convertModeToMethod(ODataRequestParamSingle.Mode mode) {
    Method method;

    switch (mode) {
      case Create:
        method = Method.POST;
        break;
      case Read:
        method = Method.GET;
        break;
      case Update:
        method = Method.PUT;
        break;
      case Patch:
        method = Method.PATCH;
        break;
      case Delete:
        method = Method.DEL;
        break;
      default:
        method = Method.NOT_SET;
    }

    return method;
  }

  /**
   * The payload must be an ODataEntity, or the cast throws ClassCastException; the store entity
   * type is found by the shim entity's type name before anything is written into target.
   */
  public static void convertModifyEntityRequest(ODataRequestParamSingle request, RequestSingle target, OfflineStore offlineStore) throws ODataException {
    ODataEntity oDataEntity= (ODataEntity) request.getPayload();

    Method method = Method.POST;
    EntityType requestEntityType;

    try {
      requestEntityType = offlineStore.getEntityTypeByName(oDataEntity.getEntityType());
    }
    catch (OfflineStoreException e) {
      // The store's numeric error code is mapped to an ErrorCode, and the original exception is
      // kept as the cause.
      throw ODataOfflineException.createWithCode(ErrorCode.getByCode(e.getErrorCode()), e);
    }

    method = convertModeToMethod(request.getMode());

    // Both the instance and the values converted into it are allocated from target's allocator.
    ModifiedEntityTypeInstance entityTypeInstance = new ModifiedEntityTypeInstance(requestEntityType, target.getAllocator());
    ODataOfflineShimConverter.convertToLODataEntity(oDataEntity, entityTypeInstance, target.getAllocator());

    target.init(request.getResourcePath(), method);
    target.setEntityPayload(entityTypeInstance);
  }


  /**
   * The payload must be an ODataLink, whose resource path becomes the link payload of the store
   * request.
   */
  public static void convertModifyRelationshipRequest(ODataRequestParamSingle request, RequestSingle target) throws ODataException {
    ODataLink oDataLink = (ODataLink) request.getPayload();
    Method method = Method.POST;


    method = convertModeToMethod(request.getMode());

    // This assert is checked only when assertions are enabled; Read mode would map to GET and
    // reach it.
    assert(method != Method.GET && method != Method.NOT_SET);

    // Create, Update and Patch need a link target, so a null path fails with INVALID_LINK_ADDRESS
    // and the detail "null"; Delete skips the check and passes the path on as it is.
    switch (request.getMode()) {
      case Create:
      case Update:
      case Patch:
        if (oDataLink.getResourcePath() == null) {
          throw ODataOfflineException.createWithCode(ErrorCode.INVALID_LINK_ADDRESS, "null");
        }
      default:
    }

    target.init(request.getResourcePath(), method);
    target.setLinkPayload(oDataLink.getResourcePath());
  }

  /**
   * For Create, Update and Patch the input stream and content type are checked before target is
   * touched. Delete only initializes target and sets the header, with no body. Other modes get a
   * store stream writer bound to the initialized target and copy the stream into it chunk by
   * chunk.
   */
  public static void convertModifyMediaStream(ODataRequestParamSingle request, RequestSingle target, OfflineStore offlineStore) throws ODataException {
    ODataUploadMedia oDataUploadMedia = (ODataUploadMedia) request.getPayload();
    Method method = Method.POST;
    StreamWriter writer;
    InputStream is = null;
    // The copy uses chunks of up to 1024 bytes, so a 2500-byte stream is written as 1024, 1024 and
    // 452 bytes.
    byte[] bytebuffer = new byte[1024];

    method = convertModeToMethod(request.getMode());

    assert(method != Method.GET && method != Method.NOT_SET);

    switch (request.getMode()) {
      case Create:
      case Update:
      case Patch:
        is = oDataUploadMedia.getInputStream();
        if (is == null) { throw ODataOfflineException.createWithCode(ErrorCode.NO_INPUTSTREAM_IN_MEDIA_RESOURCE); }

        if (oDataUploadMedia.getContentType() == null) {
          // The stream was already taken from the payload, so it is closed before the content-type
          // failure is thrown; a failed close is only logged.
          try { is.close(); } catch (IOException ie) { OfflineStoreLogger.logError( ie); }
          throw ODataOfflineException.createWithCode(ErrorCode.NO_CONTENT_TYPE_IN_MEDIA_RESOURCE);
        }
      default:
    }


    target.init(request.getResourcePath(), method);
    // The header is set for Delete too, with whatever content type the payload holds.
    target.setHeader("Content-Type", oDataUploadMedia.getContentType(), null);

    if (request.getMode() != ODataRequestParamSingle.Mode.Delete) {
      try {
        // The writer is created from target, so it must come after init and the Content-Type
        // header.
        writer = offlineStore.createStreamWriter(target);
      } catch (OfflineStoreException e) {
        // The finally block below is not reached on this path, so the stream is closed here before
        // rethrowing.
        if (is != null) {
          try { is.close(); } catch (IOException ie) { OfflineStoreLogger.logError( ie); }
        }
        throw ODataOfflineException.createWithCode(ErrorCode.getByCode(e.getErrorCode()), e);
      }

      try {
        // The stream is fetched here only for modes that reach this point without passing the
        // earlier Create/Update/Patch branch.
        if (is == null) {
          is = oDataUploadMedia.getInputStream();
        }
        int bytesRead;
        // Copying stops when read returns -1 at end of stream, and also on a read of 0 bytes.
        while ((bytesRead = is.read(bytebuffer, 0, bytebuffer.length)) > 0) {
          writer.writeNextChunk(bytebuffer, bytesRead);
        }
      } catch (IOException ioe) {
        OfflineStoreLogger.logError( ioe);
        // The IOException is logged, then reported as ERROR_READING_FROM_INPUTSTREAM with its
        // message.
        throw ODataOfflineException.createWithCode(ErrorCode.ERROR_READING_FROM_INPUTSTREAM, ioe.getMessage());
      } finally {
        // The stream is closed after success or failure, and close errors are only logged.
        if (is != null) {
          try { is.close(); } catch (IOException ie) { OfflineStoreLogger.logError( ie); }
        }
      }
    }
  }

  /**
   * The payload starts as None with null, so response types that produce nothing keep that. ETag
   * and Location are read from the store headers before the switch and go into the result
   * unchanged, together with the status code.
   */
  public static ODataResponseSingle convertResponse(Response response, ODataMetadata defaultMetadata, String customResourcePath) throws ODataException {
    ODataPayload.Type payloadType = ODataPayload.Type.None;
    ODataPayload oDataPayload = null;

    String customTag = response.getCustomTag();
    String etag = response.getHeader("ETag");
    String location = response.getHeader("Location");
    // Every entity conversion below resolves against the Edm's default entity container.
    EntityContainer entityContainer = response.getEdm().getDefaultEntityContainer();

    switch (response.getResponseType()) {
      case METADATA_DOCUMENT:
      // Metadata and service-document responses return the caller's defaultMetadata rather than
      // anything read from the response.
      case SERVICE_DOCUMENT:
        payloadType = ODataPayload.Type.Metadata;
        oDataPayload = defaultMetadata;
        break;

      case ENTITY_SET:
        assert(response.getEntitySetResult() != null);
        EntitySetResult entitySetResult = response.getEntitySetResult();

        List<ODataEntity> oDataEntities = new LinkedList<ODataEntity>();
        EntityType memberType = entitySetResult.getEntityType();
        EntitySet entitySet = entitySetResult.getEntitySet();

        // The set keeps the result's inline count and next link, and its resource path is the
        // entity set's name.
        ODataEntitySetDefaultImpl oDataEntitySet = new ODataEntitySetDefaultImpl(entitySetResult.getInlinecount(), null, Collections.EMPTY_SET);
        oDataEntitySet.setNextResourcePath(entitySetResult.getNextLink());
        oDataEntitySet.setEntities(oDataEntities);
        oDataEntitySet.setResourcePath(entitySet.getName());

        // The member type's property lists are fetched once and reused for every instance in the
        // loop.
        List<Property> propertiesMetadata = memberType.getProperties();
        List<ComplexTypeProperty> complexTypeProperties = memberType.getComplexTypeProperties();
        List<NavigationProperty> navigationProperties = memberType.getNavigationProperties();

        // Instances are converted in the order the store returns them.
        for (EntityTypeInstance entityTypeInstance : entitySetResult.getEntityTypeInstances()) {
            ODataEntity oDataEntity = ODataOfflineShimConverter.convertToShimEntity(entityTypeInstance, entityContainer,
                    memberType, entitySet,
                    propertiesMetadata, complexTypeProperties, navigationProperties, customResourcePath);
            oDataEntities.add(oDataEntity);
        }

        payloadType = ODataPayload.Type.EntitySet;
        oDataPayload = oDataEntitySet;
        break;

      case ENTITY_TYPE:
        assert(response.getEntityTypeResult() != null);

        EntityTypeResult entityTypeResult = response.getEntityTypeResult();
        EntityTypeInstance entityTypeInstance = entityTypeResult.getEntityTypeInstance();
        EntityType entityType = entityTypeResult.getEntityType();
        ODataEntity oDataEntity = null;

        // When no instance is present, the payload stays None with null and only the status and
        // headers are returned.
        if (entityTypeInstance != null) {

            oDataEntity = ODataOfflineShimConverter.convertToShimEntity(
                                    entityTypeInstance, entityContainer,
                                    entityType,
                                    entityTypeResult.getEntitySet(),
                                    entityType.getProperties(),
                                    entityType.getComplexTypeProperties(),
                                    entityType.getNavigationProperties(), customResourcePath);
          payloadType = ODataPayload.Type.Entity;
          oDataPayload = oDataEntity;
        }
        break;

      case ENTITY_TYPE_PROPERTY:
      // Both property kinds are converted as a simple property from the result's property metadata
      // and value.
      case COMPLEX_TYPE_PROPERTY:
        assert(response.getPropertyResult() != null);

        PropertyResult propertyResult = response.getPropertyResult();

        payloadType = ODataPayload.Type.Property;
        oDataPayload = ODataOfflineShimConverter.convertToShimSimpleProperty(propertyResult.getProperty(), propertyResult.getValue());
        assert(oDataPayload != null);
        break;

      case COMPLEX_TYPE:
        assert(response.getComplexTypeResult() != null);

        ComplexTypeResult ctr = response.getComplexTypeResult();

        // A complex-type result is also typed Property, built from the complex property metadata
        // and its instance.
        payloadType = ODataPayload.Type.Property;
        oDataPayload = ODataOfflineShimConverter.convertToShimComplexProperty(ctr.getComplexTypeProperty(), ctr.getComplexTypeInstance());
        assert(oDataPayload != null);
        break;

      case ERR:
        assert(response.getError() != null);

        LODataError loDataError = response.getError();

        payloadType = ODataPayload.Type.Error;
        // The numeric store error code is turned into its decimal string for the shim error.
        oDataPayload = new ODataErrorDefaultImpl(String.valueOf(loDataError.getErrorCode()), loDataError.getReason());
        break;

      case MEDIA_STREAM:
        // Media streams are not converted here; this method always throws
        // WRONG_METHOD_FOR_STREAM_READ for them.
        throw ODataOfflineException.createWithCode(ErrorCode.WRONG_METHOD_FOR_STREAM_READ);

      case NOT_SET:
        // An unset type is expected only with 204 No Content, so the payload stays null.
        assert(response.getStatusCode() == 204);
        payloadType = ODataPayload.Type.None;
        break;

      case VALUE:
        assert(response.getValue() != null);

        // The value is rendered through convertToShimRawValue, so binary values come back in their
        // literal form.
        String value = convertToShimRawValue(response.getValue());
        assert(value != null);

        payloadType = ODataPayload.Type.Raw;
        oDataPayload = new ODataRawValueDefaultImpl(value);
        break;

      case COUNT:
        long count = response.getCount();

        payloadType = ODataPayload.Type.Raw;
        // The count is returned as raw text, for example 42 becomes "42".
        oDataPayload = new ODataRawValueDefaultImpl(String.valueOf(count));
        break;

      case LINK:
        Link link = response.getLink();
        // A null link leaves the payload as None instead of failing.
        if (link != null) {
          payloadType = ODataPayload.Type.Link;
          oDataPayload = ODataOfflineShimConverter.convertToShimLink(link);
        }
        break;

      case LINKS:
        assert(response.getLinksResult() != null);

        List<Link> links = response.getLinksResult().getLinks();

        List<ODataLink> oDataLinks = new LinkedList<ODataLink>();

        // Null entries are skipped, so the list can be shorter than the store result.
        for (Link loLink : links) {
          if (loLink != null) {
            oDataLinks.add(ODataOfflineShimConverter.convertToShimLink(loLink));
          }
        }

        oDataPayload = new ODataLinkListDefaultImpl(oDataLinks);
        payloadType = ODataPayload.Type.LinkList;
        break;

        // Unlisted response types fall through with payload None and null.
        default:
        break;
    }

    return createResponseWithCode(response.getStatusCode(), oDataPayload, payloadType, customTag, location, etag);
  }

  /**
   * Binary values are turned into their Edm BINARY literal text through Value.toEdmLiteralForm;
   * all other types use getString.
   */
  public static String convertToShimRawValue(Value value) {
    String result;

    if (value.getType() == ValueType.BINARY_TYPE) {
      result = Value.toEdmLiteralForm(value, EdmType.BINARY);
    } else {
      result = value.getString();
    }

    return result;
  }

  /**
   * The stream is passed through without being read or closed. Content-Length is parsed to a long;
   * if it is missing or unparsable it stays -1, so "2048" gives 2048 and "abc" gives -1, and the
   * result carries an empty extra-header map.
   */
  public static ODataDownloadMediaResult convertStreamResponse(InputStream responseStream, Map<String, String> streamHeaders) throws ODataException {
    String contentType = streamHeaders.get("Content-Type");
    String responseString = streamHeaders.get("Content-Length");
    long contentLength = -1;

    if (responseString != null) {
      try {
        contentLength = Long.parseLong(responseString);
      }
      catch (NumberFormatException e) {}
    }

    return new ODataDownloadMediaResultDefaultImpl(responseStream, contentType, contentLength, new HashMap<String, List<String>>());
  }
}
