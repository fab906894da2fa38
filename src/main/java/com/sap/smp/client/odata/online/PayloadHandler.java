/*
 * Turns an OData response body into an ODataPayload. The parser is chosen from the payload kind
 * that URLParser derives for the request and from the response content type. getHandler builds one
 * handler per response. Each handler's constructor first parses the resource path against the CSDL
 * metadata and resolves the target entity set and type, so a bad path fails before any body is
 * read. The ATOM and JSON bases then parse the body, build a DataContext expecting that entity
 * set, and pass both to a kind-specific doHandle that converts the result through ODataAPIBridge;
 * runtime failures are logged and rethrown as ODataParserException.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.atom.AtomValue;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.json.JsonObject;
import com.sap.xscript.json.JsonReader;
import com.sap.xscript.json.JsonString;
import com.sap.xscript.json.JsonValue;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;

import java.net.URL;

class PayloadHandler {


  /**
   * Raw is chosen before the content type is consulted, so a raw value is returned as text
   * whatever the header says. Otherwise the matching switch picks the handler. A header matching
   * neither format family, or a payload kind with no case in the matched switch, leaves ret null,
   * and the caller receives that null. Building any handler can throw ODataParserException when
   * the resource path cannot be parsed.
   */
  static HandlerBase getHandler(final URLParser.URLParserResult type, final String resourcePath, final URL baseURL,
                                final String contentype, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
      throws ODataParserException {
    HandlerBase ret = null;
    final ODataPayload.Type t = type.getType();

    if (t == ODataPayload.Type.Raw) {
      ret = new RawHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    } else {

      // Upper-casing makes the substring tests case-insensitive, so a header such as
      // application/Json still matches JSON.
      String contentHeader = contentype.toUpperCase();

      // The ATOM/XML test runs first: application/atom+xml;type=entry gets an ATOM handler, while
      // application/json;odata=verbose fails this test and reaches the JSON branch.
      if (contentHeader.contains("APPLICATION/ATOM+XML") || contentHeader.contains("APPLICATION/XML")) {
        switch (t) {
          case Entity:
            ret = new EntityATOMHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case EntitySet:
            ret = new EntitySetATOMHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case Property:
            ret = new PropertyATOMHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;


          case Link:
            ret = new LinkATOMHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case LinkList:
            ret = new LinkListATOMHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case Raw:
          default:
            //not supported
            break;
        }
      } else if (contentHeader.contains("JSON")) {
        switch (t) {
          case Entity:
            ret = new EntityJSONHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case EntitySet:
            ret = new EntitySetJSONHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case Property:
            ret = new PropertyJSONHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;


          case Link:
            ret = new LinkJSONHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case LinkList:
            ret = new LinkListJSONHandler(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
            break;

          case Raw:
          default:
            //not supported
            break;
        }
      }
    }

    return ret;
  }

  /**
   * Returns the body unchanged as a raw value. It still runs the shared constructor, so the
   * resource path must parse and name an entity set, although handle uses neither.
   */
  private static class RawHandler extends HandlerBase {

    private RawHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    public ODataPayload handle(final String responseString)
        throws ODataException {
      return new ODataRawValueDefaultImpl(responseString);
    }
  }

  private static class EntityATOMHandler extends ATOMHandlerBase {

    private EntityATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext) throws ODataException {
      // Reads a single entry typed by the entity type resolved from the URL. The trailing argument
      // to createEntity is false here and true in the JSON entity handler.
      final EntityValue entityValue = AtomValue.getEntity(rootElement, entityType, dataContext);

      return ODataAPIBridge.inst
          .createEntity(entityValue, csdl, dataContext, baseURL, false);
    }
  }

  private static class EntitySetATOMHandler extends ATOMHandlerBase {

    private EntitySetATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext) throws ODataException {
      // The expected type is a list of the URL's entity type, so each entry in the feed is read as
      // that type.
      final EntityValueList entityList = AtomValue.getEntityList(rootElement, DataType.listOf(entityType), dataContext);
      return ODataAPIBridge.inst
          .createEntitySet(entityList, csdl, baseURL, false);
    }
  }

  private static class PropertyATOMHandler extends ATOMHandlerBase {

    private PropertyATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext) throws ODataException {
      // The property name comes from the request URL, not the payload. The declared data type of
      // that property on the entity type steers how the XML value is read.
      final String propertyName = urlParserResult.getPropertyName();
      final PropertyInfo property = entityType.getProperty(propertyName);
      final DataValue value = AtomValue.getValue(rootElement, property.getDataType(), dataContext);

      return ODataAPIBridge.inst
          .createProperty(propertyName, value);
    }
  }


  private static class LinkATOMHandler extends ATOMHandlerBase {

    private LinkATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext) throws ODataException {
      // Reads the root as a single link typed by the URL's entity type and wraps the result as a
      // link payload.
      final EntityValue entityValue = AtomValue.parseLink(rootElement, entityType, dataContext);
      return ODataAPIBridge.inst
          .createLink(entityValue);
    }
  }


  private static class LinkListATOMHandler extends ATOMHandlerBase {

    private LinkListATOMHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext) throws ODataException {
      // Reads the root as a collection of links, each becoming an EntityValue of the URL's entity
      // type.
      final EntityValueList entityList = AtomValue.parseLinks(rootElement, entityType, dataContext);
      return ODataAPIBridge.inst
          .createLinkList(entityList);
    }
  }


  private static class EntityJSONHandler extends JSONHandlerBase {

    private EntityJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext) throws ODataException {
      // parseDocument returns a general value, and the cast relies on the expected type being the
      // single entity type. Any other result raises ClassCastException, which handle catches as a
      // runtime failure.
      final EntityValue entityValue = (EntityValue) JsonValue.parseDocument(jsonDocument, entityType, dataContext);
      return ODataAPIBridge.inst
          .createEntity(entityValue, csdl, dataContext, baseURL, true);
    }
  }

  private static class EntitySetJSONHandler extends JSONHandlerBase {

    private EntitySetJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext) throws ODataException {
      // The expected type is a list of the URL's entity type, matching the EntityValueList cast.
      final EntityValueList entityValueList = (EntityValueList) JsonValue
          .parseDocument(jsonDocument, DataType.listOf(entityType), dataContext);
      return ODataAPIBridge.inst
          .createEntitySet(entityValueList, csdl, baseURL, true);
    }
  }

  private static class PropertyJSONHandler extends JSONHandlerBase {

    private PropertyJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext) throws ODataException {
      // As in the ATOM variant, the property name comes from the URL and its type comes from the
      // metadata.
      final String propertyName = urlParserResult.getPropertyName();
      final PropertyInfo property = entityType.getProperty(propertyName);

      // Accepts two shapes: the value keyed by property name under a "d" object, or a top-level
      // "value" member. The node is passed on as read, whatever its JSON kind.
      final DataValue value = JsonValue.getValue(jsonDocument.getObject("d") != null
          ? jsonDocument.getObject("d").get(propertyName)
          : jsonDocument.get("value"), property.getDataType(), dataContext);
      return ODataAPIBridge.inst
          .createProperty(propertyName, value);
    }
  }


  private static class LinkJSONHandler extends JSONHandlerBase {

    private LinkJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext) throws ODataException {
      // Reads a single link object from the JSON document, typed by the URL's entity type.
      final EntityValue entityValue = JsonValue.parseLink(jsonDocument, entityType, dataContext);
      return ODataAPIBridge.inst
          .createLink(entityValue);
    }
  }

  private static class LinkListJSONHandler extends JSONHandlerBase {

    private LinkListJSONHandler(final String resourcePath, final URL baseURL, final CsdlDocument csdl, final ODataRequestParamSingle.Mode expectCreatedAfterDelete)
        throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    @Override
    protected ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext) throws ODataException {
      // Reads every link in the document into a list of EntityValues of the URL's entity type.
      final EntityValueList entityValueList = JsonValue.parseLinks(jsonDocument, entityType, dataContext);
      return ODataAPIBridge.inst
          .createLinkList(entityValueList);
    }
  }

  /**
   * Holds the per-request context that all handlers share. The parsed URL result and the entity
   * set and type it names are resolved once here, so doHandle implementations use them directly.
   */
  abstract static class HandlerBase {

    protected final URLParser.URLParserResult urlParserResult;
    protected final EntitySet entitySet;
    protected final EntityType entityType;
    protected final URL baseURL;
    protected final CsdlDocument csdl;

    private HandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                        final ODataRequestParamSingle.Mode expectCreatedAfterDelete) throws ODataParserException {
      // Any runtime failure while parsing the path is logged with the base URL when ERROR logging
      // is enabled. It is then rethrown as a DataDeserializationError, so callers only ever see
      // ODataParserException from construction.
      try {
        this.urlParserResult =
            URLParser
                .parseURL(csdl, resourcePath, expectCreatedAfterDelete, null);
      } catch (final RuntimeException e) {
        if (ClientLogLevel.ERROR
            .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
          OnlineODataStore.getLogger().logError(
              "PayloadHandler.HandlerBase.HandlerBase Illegal URL:" + baseURL, e);
        }

        throw new ODataParserException(
            ODataParserException.ErrorCode.DataDeserializationError, e);
      }
      // These lookups run only after parsing succeeds, and entityType depends on entitySet, so the
      // two lines must keep this order.
      this.entitySet = csdl.getEntitySet(urlParserResult.getEntitySetName());
      this.entityType = entitySet.getEntityType();
      this.baseURL = baseURL;
      this.csdl = csdl;
    }


    /**
     * Converts the whole response body into a payload; each subclass fixes the format.
     */
    public abstract ODataPayload handle(final String responseString)
        throws ODataException;

  }

  ;

  /**
   * ATOM/XML family: parses the body once, then delegates the kind-specific conversion to
   * doHandle.
   */
  abstract static class ATOMHandlerBase extends HandlerBase {


    private ATOMHandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                            final ODataRequestParamSingle.Mode expectCreatedAfterDelete) throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    protected abstract ODataPayload doHandle(final XmlElement rootElement, final DataContext dataContext)
        throws ODataException;

    @Override
    public ODataPayload handle(final String responseString)
        throws ODataException {
      // The document, root element and DataContext are all built inside the try. This way, parse
      // failures are classified below in the same way as failures raised in doHandle.
      try {
        final XmlDocument atomDocument = XmlDocument.parseMixed(responseString, true);
        final XmlElement rootElement = atomDocument.getRootElement();
        // The context is told to expect the entity set taken from the URL, which is the same set
        // every doHandle reads against.
        final DataContext dataContext = new DataContext(csdl)
            .withExpected(entitySet);

        return doHandle(rootElement, dataContext);

      } catch (final RuntimeException e) {
        if (ClientLogLevel.ERROR
            .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
          OnlineODataStore.getLogger().logError(
              "PayloadHandler.ATOMHandlerBase.handle payload parsing error", e);
        }

        // Only RuntimeExceptions reach this point, and anything else propagates as thrown.
        // ODataAPIBridge decides whether the failure came from the XScript layer, which maps to
        // DataDeserializationError; any other runtime failure becomes InternalError.
        if (ODataAPIBridge.isXScriptException(e)) {
          throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
        } else {
          throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
        }

      }
    }

  }

  /**
   * JSON family: mirrors the ATOM base but reads the body with JsonReader.
   */
  private static abstract class JSONHandlerBase extends HandlerBase {

    private JSONHandlerBase(final String resourcePath, final URL baseURL, final CsdlDocument csdl,
                            final ODataRequestParamSingle.Mode expectCreatedAfterDelete) throws ODataParserException {
      super(resourcePath, baseURL, csdl, expectCreatedAfterDelete);
    }

    protected abstract ODataPayload doHandle(final JsonObject jsonDocument, final DataContext dataContext)
        throws ODataException;

    @Override
    public ODataPayload handle(final String responseString)
        throws ODataException {

      try {
        // The cast requires a JSON object at the top level. A top-level array or scalar raises
        // ClassCastException, which is caught below like any other runtime failure.
        final JsonObject jsonDocument = (JsonObject) JsonReader.read(responseString);
        final DataContext dataContext =
            new DataContext(csdl)
                .withExpected(entitySet);

        return doHandle(jsonDocument, dataContext);
      } catch (final RuntimeException e) {
        if (ClientLogLevel.ERROR
            .isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
          OnlineODataStore.getLogger().logError(
              "PayloadHandler.JSONHandlerBase.handlee payload parsing error", e);
        }

        // The classification matches the ATOM path: XScript-layer errors become
        // DataDeserializationError, and all other runtime failures become InternalError.
        if (ODataAPIBridge.isXScriptException(e)) {
          throw new ODataParserException(
              ODataParserException.ErrorCode.DataDeserializationError, e);
        } else {
          throw new ODataParserException(
              ODataParserException.ErrorCode.InternalError, e);
        }

      }
    }


  }
}
