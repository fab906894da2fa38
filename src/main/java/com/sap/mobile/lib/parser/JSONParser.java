package com.sap.mobile.lib.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common processing class for serializers/deserializers.
 * 
 * <h5>Don't create JSONParser instances. It is a base class for parsing OData
 * JSON payloads.</h5>
 */
@Deprecated
public class JSONParser
{
  // SAP-JSON protocol.
  protected static String JSON_TAG_DEFERRED = "__deferred";
  protected static String JSON_TAG_METADATA = "__metadata";
  protected static String JSON_TAG_D = "d";
  protected static String JSON_TAG_RESULTS = "results";
  protected static String JSON_TAG_DELTA = "__delta";
  protected static String JSON_TAG_URI = "uri";
  protected static String JSON_TAG_TYPE = "type";
  protected static String JSON_TAG_ERROR = "error";
  protected static String JSON_TAG_CODE = "code";
  protected static String JSON_TAG_MESSAGE = "message";
  protected static String JSON_TAG_LANGUAGE = "lang";

  /**
   * Parses the collection of entities
   * 
   * @param entriesJson
   *          The entries in JSON format as a string object.
   * @param collectionId
   *          The collection identifier (collection name).
   * @param schema
   *          The schema object.
   * @param parsedFeed
   *          The already parsed feed object, or null to parse entriesJson.
   * @return A list of {@link IODataEntry} objects received from server.
   * @throws ParserException
   *           Throws a generic exception with detail message if any of non
   *           terminating exceptions occur during the execution.
   */
  protected List<IODataEntry> parseODataEntries(String entriesJson, String collectionId, IODataSchema schema, JsonObject parsedFeed) throws ParserException
  {
    try
    {
      // entriesJson is parsed only when parsedFeed is null and is otherwise ignored. The top level
      // must hold a "d" object, or get(...).getAsJsonObject() throws NullPointerException, which
      // the catch below turns into a ParserException.
      JsonParser jp = new JsonParser();

      List<IODataEntry> resultList = new ArrayList<IODataEntry>();

      JsonObject feedObject = null;

      if (parsedFeed == null)
      {
        feedObject = jp.parse(entriesJson).getAsJsonObject();
      }
      else
      {
        feedObject = parsedFeed;
      }

      JsonObject dObject = feedObject.get(JSON_TAG_D).getAsJsonObject();

      // Gson returns null for an absent "results" member, which selects the single-entry branch
      // below. A "results" member that is not an array throws ClassCastException (a ParserException).
      JsonArray entries = dObject.getAsJsonArray(JSON_TAG_RESULTS);

      if (entries != null)
      {
        for (int i = 0; i < entries.size(); i++)
        {
          JsonObject properties = entries.get(i).getAsJsonObject();

          // Creating an ODataEntry from the properties obtained
          ODataEntry oDataEntry = new ODataEntry(properties);

          oDataEntry.setCollectionId(collectionId);
          oDataEntry.setSchema(schema);

          resultList.add(oDataEntry);
        }
      }
      else
      {
        // No results tag found in the json, we have to parse the given object
        // directly.
        ODataEntry oDataEntry = new ODataEntry(dObject);

        // The whole "d" object becomes one entry, so the list is never empty when "results" is
        // absent.
        oDataEntry.setCollectionId(collectionId);
        oDataEntry.setSchema(schema);

        resultList.add(oDataEntry);
      }

      return resultList;
    }
    catch (RuntimeException e)
    {
      // gson and the JSON accessors throw unchecked exceptions for malformed or unexpected JSON.
      throw new ParserException(e);
    }
  }

  /**
   * Parses the collection of entities and encapsulates the result in
   * {@link IODataFeed} container.
   * 
   * @param entriesJson
   *          The generic container of entities in JSON format, as a string
   *          object.
   * @param collectionId
   *          The collection identifier (collection name).
   * @param schema
   *          The schema object.
   * @return {@link IODataFeed} object taken from the server.
   * @throws ParserException
   *           Throws a generic exception with detail message if any of non
   *           terminating exceptions occur during the execution.
   */
  protected IODataFeed parseODataFeed(String entriesJson, String collectionId, IODataSchema schema) throws ParserException
  {
    try
    {
      ODataFeed feed = new ODataFeed();

      JsonParser jp = new JsonParser();

      JsonObject feedObject = jp.parse(entriesJson).getAsJsonObject();

      List<IODataLink> links = new ArrayList<IODataLink>();

      // Passes the already parsed object so the string is not parsed a second time.
      List<IODataEntry> resultList = parseODataEntries(entriesJson, collectionId, schema, feedObject);

      JsonObject dObject = feedObject.get(JSON_TAG_D).getAsJsonObject();
      // deltaObj stays null when "__delta" is absent, so the delta link below is set only when
      // the payload has one.
      String deltaObj = null;
      if (dObject.has(JSON_TAG_DELTA))
      {
        deltaObj = dObject.get(JSON_TAG_DELTA).getAsString();
      }

      if (deltaObj != null)
      {
        IODataLink deltaLink = new ODataLink();
        // putAttribute takes the value first and the attribute name second.
        deltaLink.putAttribute(deltaObj, "href");
        deltaLink.putAttribute("delta", "rel");

        feed.setDeltaLink(deltaLink);
      }

      feed.setEntries(resultList);
      feed.setLinks(links);
      feed.setSchema(schema);

      return feed;
    }
    catch (RuntimeException e)
    {
      // gson and the JSON accessors throw unchecked exceptions for malformed or unexpected JSON.
      throw new ParserException(e);
    }
  }

  /**
   * Parses the service document.
   * 
   * @param serviceDocumentXML
   *          The root service document object, as a string object.
   * @return {@link IODataServiceDocument} object.
   */
  protected IODataServiceDocument parseODataServiceDocument(String serviceDocumentXML)
  {
    JsonParser jp = new JsonParser();
    IODataServiceDocument serviceDoc = null;

    // Any parse failure is printed and null is returned, so callers must check for null.
    try
    {
      JsonObject jsonObject = jp.parse(serviceDocumentXML).getAsJsonObject();

      JsonObject dObject = jsonObject.get(JSON_TAG_D).getAsJsonObject();
      serviceDoc = new ODataServiceDocument(dObject);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return serviceDoc;
  }

  /**
   * Parses the entries from the given entryJson.
   * 
   * @param entryJson
   *          The entry document object, as a string object.
   * @param collectionId
   *          The collection identifier (collection name).
   * @param schema
   *          The Schema object.
   * @return The entry objects received from the server.
   */
  protected List<IODataEntry> parseODataEntry(String entryJson, String collectionId, IODataSchema schema)
  {
    ODataEntry oDataEntry = null;
    List<IODataEntry> resultList = new ArrayList<IODataEntry>();

    JsonParser jParser = new JsonParser();

    try
    {
      // "d" may hold a single entry object or an array of them. If a failure is caught below, the
      // entries added before it are still returned, and the list may be empty.
      JsonElement entryElement = jParser.parse(entryJson).getAsJsonObject().get(JSON_TAG_D);

      if (entryElement.isJsonArray())
      {
        // The "d" value holds an array of entries.
        for (int i = 0; i < ((JsonArray) entryElement).size(); i++)
        {
          oDataEntry = new ODataEntry();
          populateODataEntry(oDataEntry, ((JsonArray) entryElement).get(i).getAsJsonObject());
          resultList.add(oDataEntry);
        }

      }
      else
      {
        oDataEntry = new ODataEntry();
        populateODataEntry(oDataEntry, entryElement.getAsJsonObject());
        resultList.add(oDataEntry);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return resultList;
  }

  /**
   * Populates the ODataEntry java object from the given JsonObject
   * 
   * @param oDataEntry
   *          The ODataEntry object to be populated with the properties
   * @param properties
   *          The JsonObject from which the ODataEntry will be populated.
   */
  protected void populateODataEntry(ODataEntry oDataEntry, JsonObject properties)
  {
    Set<Map.Entry<String, JsonElement>> propertiesSet = properties.entrySet();

    for (Iterator<Map.Entry<String, JsonElement>> iterator = propertiesSet.iterator(); iterator.hasNext();)
    {
      Map.Entry<String, JsonElement> property = iterator.next();
      // getting into the object for each

      if (property.getKey().equalsIgnoreCase(JSON_TAG_METADATA))
      {
        oDataEntry.putId(property.getValue().getAsJsonObject().get(JSON_TAG_URI).getAsString());
        oDataEntry.setTitle(property.getValue().getAsJsonObject().get(JSON_TAG_TYPE).getAsString());
      }
      else if (property.getValue().isJsonObject())
      {
        String propertyName = property.getKey();
        JsonObject valueObject = property.getValue().getAsJsonObject();

        // Checking the existence of the metadata tag (meaning that the current
        // value is a complex property).
        if (valueObject.has(JSON_TAG_METADATA))
        {
          // complex property encountered.
          Set<Map.Entry<String, JsonElement>> complexMembers = valueObject.entrySet();

          for (Iterator<Map.Entry<String, JsonElement>> memberIterator = complexMembers.iterator(); memberIterator.hasNext();)
          {
            Map.Entry<String, JsonElement> entry = memberIterator.next();
            if (!entry.getKey().equalsIgnoreCase(JSON_TAG_METADATA))
            {
              // The value is stored under the outer property name and the inner key, and it must
              // be a JSON primitive or null.
              oDataEntry.putComplexPropertyValue(entry.getValue().isJsonNull() ? null : entry.getValue().getAsString(), propertyName, entry.getKey());
            }
          }
        }
        else if (valueObject.has(JSON_TAG_DEFERRED))
        {
          // navigation property encountered.
          JsonObject linkObj = valueObject.get(JSON_TAG_DEFERRED).getAsJsonObject();
          // A navigation property becomes a child link whose href is the deferred uri and whose
          // title is the property name.
          String href = linkObj.get(JSON_TAG_URI).getAsString();
          String title = propertyName;

          IODataLink link = new ODataLink();

          link.putAttribute(href, "href");
          link.putAttribute(title, "title");

          oDataEntry.putDocument(link.getDocument());
        }
      }
      else
      {
        // Put attribute, not Content body. A JSON null is kept as a property without a value.
        oDataEntry.putPropertyValue(property.getKey(), property.getValue().isJsonNull() ? null : property.getValue().getAsString());
      }

    }
  }

  /**
   * Parses the complex type entry from the given entryJson.
   * 
   * @param entryJson
   *          The entry document object, as a string object.
   * @param functionImport
   *          The functionImport identifier (function import name).
   * @param schema
   *          The Schema object.
   * @param returnType
   *          The name of the returned complex type.
   * @return The entry object received from the server.
   */
  protected List<IODataEntry> parseFunctionImportComplexType(String entryJson, String functionImport, IODataSchema schema, String returnType)
  {
    List<IODataEntry> resultList = new ArrayList<IODataEntry>();

    try
    {
      // Takes only the first parsed entry. An empty result throws IndexOutOfBoundsException, and
      // the catch below turns it into an empty returned list.
      IODataEntry oDataEntry = (IODataEntry) parseODataEntry(entryJson, null, null).get(0);

      ODataReturnTypeEntry complexEntry = new ODataReturnTypeEntry(true);

      IODataComplexType complexType = schema.getComplexType(returnType);
      if (complexType == null)
      {
        // This and the next IllegalArgumentException are caught below, so callers get an empty
        // list, not the exception.
        throw new IllegalArgumentException("Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
      }

      String typeName = complexType.getName();
      if (typeName == null)
      {
        throw new IllegalArgumentException("Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
      }

      List<IODataProperty> properties = new ArrayList<IODataProperty>();
      IODataProperty property = new ODataProperty();
      property.putAttribute(typeName, "Name");
      property.putAttribute(returnType, "Type");
      properties.add(property);

      // The cast requires the schema to return an ODataComplexType implementation.
      ODataReturnTypeEntry.ODataReturnSchema returnSchema = new ODataReturnTypeEntry.ODataReturnSchema(properties, (ODataComplexType) complexType);

      complexEntry.setSchema(returnSchema);

      // Get the Properties Element from JsonObject...
      IParserDocument document = oDataEntry.getPropertiesDocument().getDocument(functionImport);
      complexEntry.putDocument(document);

      // Adding on to result list
      resultList.add(complexEntry);

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return resultList;
  }

  /**
   * Parses the complex entries from the given complexEntryXml.
   * 
   * @param complexEntryXml
   *          The entry document object, in Json format, an object, as a string.
   * @param functionImport
   *          The functionImport identifier (function import name).
   * @param schema
   *          The Schema object.
   * @param returnType
   *          The name of the returned complex type.
   * @return The entry object received from the server.
   */
  protected List<IODataEntry> parseComplexEntry(String complexEntryXml, String functionImport, IODataSchema schema, String returnType)
  {
    List<IODataEntry> resultList = new ArrayList<IODataEntry>();

    List<IODataEntry> complexEntries = new ArrayList<IODataEntry>();

    JsonParser jParser = new JsonParser();

    // Getting the complex type entries
    JsonElement jsonEntity = jParser.parse(complexEntryXml).getAsJsonObject().get(JSON_TAG_D).getAsJsonObject().get(JSON_TAG_RESULTS);

    if (jsonEntity.isJsonArray())
    {
      JsonArray complexEntryObjs = jsonEntity.getAsJsonArray();
      for (int i = 0; i < complexEntryObjs.size(); i++)
      {
        ODataEntry entry = new ODataEntry();
        // Stores every field under the function import name, which is the name the lookup below
        // reads back.
        populateComplexEntry(complexEntryObjs.get(i).getAsJsonObject(), entry, functionImport);
        complexEntries.add(entry);
      }
    }

    // wrapping the ODataEntry object to a ODataReturnTypeEntry object
    try
    {
      for (Iterator<IODataEntry> iterator = complexEntries.iterator(); iterator.hasNext();)
      {
        IODataEntry ioDataEntry = iterator.next();
        ODataReturnTypeEntry complexEntry = new ODataReturnTypeEntry(true);

        // A failure on any entry stops the loop; entries added before it are still returned.
        IODataComplexType complexType = schema.getComplexType(returnType);
        if (complexType == null)
        {
          throw new IllegalArgumentException("Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
        }

        String typeName = complexType.getName();
        if (typeName == null)
        {
          throw new IllegalArgumentException("Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
        }

        List<IODataProperty> properties = new ArrayList<IODataProperty>();
        IODataProperty property = new ODataProperty();
        property.putAttribute(typeName, "Name");
        property.putAttribute(returnType, "Type");
        properties.add(property);

        ODataReturnTypeEntry.ODataReturnSchema returnSchema = new ODataReturnTypeEntry.ODataReturnSchema(properties, (ODataComplexType) complexType);

        complexEntry.setSchema(returnSchema);

        // Get the Properties Element from JsonObject...
        IParserDocument document = ioDataEntry.getPropertiesDocument().getDocument(functionImport);
        complexEntry.putDocument(document);

        // Adding on to result list
        resultList.add(complexEntry);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return resultList;
  }

  protected ODataError parseOdataError(String entriesJson)
  {
    JsonParser jp = new JsonParser();

    // Returns null when there is no "error" member. "code", "message" and "lang" are each optional;
    // "code" and "lang" must be primitives, or getAsString throws.
    JsonObject errorObject = jp.parse(entriesJson).getAsJsonObject();
    ODataError error = null;

    if (errorObject.has(JSON_TAG_ERROR))
    {
      error = new ODataError(errorObject);

      JsonObject errorTag = errorObject.get(JSON_TAG_ERROR).getAsJsonObject();

      if (errorTag.has(JSON_TAG_CODE))
      {
        error.setCode(errorTag.get(JSON_TAG_CODE).getAsString());
      }

      if (errorTag.has(JSON_TAG_MESSAGE) && errorTag.get(JSON_TAG_MESSAGE).isJsonObject())
      {
        // The standard OData form nests the text and its language: "message":{"lang":..,"value":..}.
        // The language is then read from that object below.
        errorTag = errorTag.get(JSON_TAG_MESSAGE).getAsJsonObject();
        error.setMessage(errorTag.get("value").getAsString());
      }
      else if (errorTag.has(JSON_TAG_MESSAGE))
      {
        error.setMessage(errorTag.get(JSON_TAG_MESSAGE).getAsString());
      }

      if (errorTag.has(JSON_TAG_LANGUAGE))
      {
        error.setLang(errorTag.get(JSON_TAG_LANGUAGE).getAsString());
      }
    }

    return error;
  }

  /**
   * Every member other than "__metadata" is stored as a complex property under functionImport,
   * keyed by its own name. jsonElement must be a JsonObject for the cast.
   */
  private void populateComplexEntry(JsonElement jsonElement, ODataEntry oDataEntry, String functionImport)
  {
    Set<Map.Entry<String, JsonElement>> propertiesSet = ((JsonObject) jsonElement).entrySet();

    for (Iterator<Map.Entry<String, JsonElement>> iterator = propertiesSet.iterator(); iterator.hasNext();)
    {
      Map.Entry<String, JsonElement> property = iterator.next();
      // getting into the object for each

      if (property.getKey().equalsIgnoreCase(JSON_TAG_METADATA))
      {
        String complexEntityType = property.getValue().getAsJsonObject().get(JSON_TAG_TYPE).getAsString();

        // Take the subsequent part only after having a dot present.
        if (complexEntityType.contains("."))
        {
          complexEntityType = complexEntityType.substring(complexEntityType.indexOf(".") + 1);
        }
      }
      else
      {
        // Put attribute, not Content body.
        oDataEntry.putComplexPropertyValue(property.getValue().isJsonNull() ? null : property.getValue().getAsString(), functionImport, property.getKey());
      }
    }
  }
}
