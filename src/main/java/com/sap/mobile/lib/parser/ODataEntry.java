package com.sap.mobile.lib.parser;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of a feed: an Atom entry whose property values are the children of its properties
 * element. A complex entry is itself the properties element.
 */
@Deprecated
public class ODataEntry extends ParserDocument implements IODataEntry {

    private static final long serialVersionUID = 1L;

    private static final String ATOM = "http://www.w3.org/2005/Atom";

    private static final String METADATA = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";

    private static final String DATA = "http://schemas.microsoft.com/ado/2007/08/dataservices";

    protected String collectionId;

    private IODataSchema schema;

    private boolean isComplex;

    public ODataEntry() {
        super(prefixMapping.get(ATOM) + ":entry");
    }

    /** An entry from the JSON form of an entity. */
    public ODataEntry(JsonObject properties) {
        super(prefixMapping.get(ATOM) + ":entry", true);
        new JSONParser().populateODataEntry(this, properties);
    }

    public ODataEntry(ParserDocument document) {
        super(document);
    }

    public ODataEntry(boolean isComplex) {
        super(isComplex ? prefixMapping.get(METADATA) + ":properties" : prefixMapping.get(ATOM) + ":entry");
        this.isComplex = isComplex;
    }

    @Override
    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    @Override
    public void setSchema(IODataSchema schema) {
        this.schema = schema;
    }

    public IODataSchema getSchema() {
        return schema;
    }

    public void putId(String id) {
        child(this, getPrefix(ATOM) + ":id").putValue(id);
    }

    public void setTitle(String title) {
        child(this, getPrefix(ATOM) + ":title").putValue(title);
    }

    /**
     * The properties element: the entry itself when complex, else m:properties in the Atom content
     * or directly in the entry. It is added to the entry when missing.
     */
    @Override
    public IParserDocument getPropertiesDocument() {
        if (isComplex) {
            return this;
        }
        String properties = getPrefix(METADATA) + ":properties";
        IParserDocument document = getDocument(properties);
        return document != null ? document : child(child(this, getPrefix(ATOM) + ":content"), properties);
    }

    /** Stores value as the field of the complex property, both under the names given. */
    public void putComplexPropertyValue(String value, String complexPropertyName, String fieldName) {
        child(child(getPropertiesDocument(), complexPropertyName), fieldName).putValue(value);
    }

    /** Stores the value of a property; a name without prefix is taken to be in the data services namespace. */
    public void putPropertyValue(String propertyName, String propertyValue) {
        putPropertyValue(propertyName, propertyValue, true);
    }

    public void putPropertyValue(String propertyName, String propertyValue, boolean assumedAsSapDataServices) {
        String name = propertyName;
        if (assumedAsSapDataServices && propertyName != null && propertyName.indexOf(':') < 0) {
            name = getPrefix(DATA) + ":" + propertyName;
        }
        child(getPropertiesDocument(), name).putValue(propertyValue);
    }

    /** The values of the properties by their element names, in document order. */
    public Map<String, String> getPropertyValues() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (IParserDocument child : ((ParserDocument) getPropertiesDocument()).getChildren()) {
            values.put(child.getElementName(), child.getValue());
        }
        return values;
    }

    /** The first child with the given name, added when missing. */
    private static IParserDocument child(IParserDocument parent, String name) {
        IParserDocument child = parent.getDocument(name);
        if (child == null) {
            child = new ParserDocument(name);
            parent.putDocument(child);
        }
        return child;
    }
}
