package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A (complex) type within an ODataSchema
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ODataEntityType extends ParserDocument implements IODataEntityType {

    private static final long serialVersionUID = 3161500573667126583L;

    /**
     * This stays null until setSchema is called. getProperties needs it as soon as a property has
     * a non-Edm type.
     */
    private IODataSchema schema;

    public ODataEntityType() {
        super("EntityType");

    }

    // -----------------------------------------------------------------------------------
    // This constructor serves only for initializing purposes. It's needed
    // because we have the attributes "startPos" and "atr" and not a parser
    // document for the current object to work with.
    //
    protected ODataEntityType(int[] startPos, String[] atr) {
        super(startPos, atr);

    }

    /**
     * Copy constructor: New parser document is built that hold the same data as the provided data.
     * The new parser document will hold new copies of the data.
     * 
     * @param otherDoc
     *            ParserDocument providing the data
     */
    public ODataEntityType(ParserDocument otherDoc) {
        super(otherDoc);

    }

    protected IODataSchema getSchema() {
        return schema;
    }

    protected void setSchema(IODataSchema schema) {
        this.schema = schema;
    }

    /**
     * Returns the name of the entity type;
     * 
     * @return name of the entity type
     */
    @Override
    public String getName() {
        return getAttribute("Name");
    }

    /**
     * Returns the "Name" fields of the PropertyRef elements in the Key element.
     * 
     * @return the list of key property names
     */
    @Override
    public List<String> getKeyPropertyNames() {
        // With a composite key this yields one name per PropertyRef, in the order they are
        // returned from the Key element.
        return getAttributes("Key", "PropertyRef", "Name");
    }

    /**
     * Returns the list of properties that have GenericPlayer "visibleInList" attribute set to true
     * 
     * @return non list of properties with the respective attribute
     * 
     */
    @Override
    public List<IODataProperty> getGPVisibleInListPropertiesData() {

        // get the property attribute that determines the visibility of properties in a list
        String visibleInListAttributeName = this.getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer")
                + ":visible-in-list";

        // get and return all properties having this attribute set to true
        return getPropertiesWithAttribute(visibleInListAttributeName, Boolean.TRUE.toString());

    }

    /**
     * Returns the list of properties that have GenericPlayer "visibleInDetail" attribute set to
     * true
     * 
     * @return non list of properties with the respective attribute
     */
    @Override
    public List<IODataProperty> getGPVisibleInDetailPropertiesData() {

        // get the property attribute that determines the visibility of properties in detail view
        String visibleInListAttributeName = this.getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer")
                + ":visible-in-detail";

        // get and return all properties having this attribute set to true
        return getPropertiesWithAttribute(visibleInListAttributeName, Boolean.TRUE.toString());

    }

    /**
     * Returns the list of properties that is defined to be searchable
     * 
     * @param searchAttributeName
     *            attribute that determines whether a property is searchable
     * @return non null list of properties
     */
    @Override
    public List<IODataProperty> getSearchablePropertiesData(String searchAttributeName) {

        // The name is used as given, without resolving a namespace prefix.
        if (searchAttributeName == null) {
            throw new IllegalArgumentException("Argument 'searchAttributeName' must not be null.");
        }

        // This passes addByDefault = true, like the SAPData "searchable" and GenericPlayer
        // "use-in-search" lookups, so all three treat properties lacking the attribute the same
        // way.
        return getPropertiesWithAttribute(searchAttributeName, Boolean.TRUE.toString(), true);
    }

    /**
     * Returns a list of properties that has a "searchable" attribute (SAPData namespace) set to
     * true.
     * 
     * @return non null list of properties
     */
    @Override
    public List<IODataProperty> getSAPSearchablePropertiesData() {

        // get the property attribute that determines whether a property is searchable
        String searchableAttributeName = this.getPrefix("http://www.sap.com/Protocols/SAPData") + ":searchable";

        // get and return all properties having this attribute set to true
        // If an attribute is missing the property is considered
        return getPropertiesWithAttribute(searchableAttributeName, Boolean.TRUE.toString(), true);
    }

    /**
     * Returns a list of properties that has a "use-in-search" attribute (GenericPlayer namespace)
     * set to true.
     */
    @Override
    public List<IODataProperty> getGPUseInSearchPropertiesData() {

        // get the property attribute that determines if a property shall be used in search
        String useInSearchAttributeName = this.getPrefix("http://www.sap.com/Protocols/SAPData/GenericPlayer")
                + ":use-in-search";

        // get and return all properties having this attribute set to true
        // If an attribute is missing the property is considered
        return getPropertiesWithAttribute(useInSearchAttributeName, Boolean.TRUE.toString(), true);
    }

    /**
     * Returns all properties of the entity type that have a specific attribute with a specific
     * value.
     * 
     * @param atrName
     *            name of the attribute
     * @param atrVal
     *            value of the attribute
     * @return all properties of the entity type that have a specific attribute with a specific
     *         value
     */
    @Override
    public List<IODataProperty> getPropertiesWithAttribute(String atrName, String atrVal) {
        // This is the strict form with addByDefault = false. The visibility lookups and
        // getProperty use it.
        return getPropertiesWithAttribute(atrName, atrVal, false);
    }

    /**
     * Each match is wrapped in a new ODataProperty on every call. The result is a fresh list,
     * empty when nothing matches. Every found document must be a ParserDocument for the cast to
     * hold.
     */
    @Override
    public List<IODataProperty> getPropertiesWithAttribute(String atrName, String atrVal, boolean addByDefault) {

        // get all property documents having the specified attribute
        List<IParserDocument> propertyDocuments = getDocumentsWithAttribute(atrName, atrVal, addByDefault, "Property");

        // fill a list with properties found
        List<IODataProperty> propertyList = new ArrayList<IODataProperty>();
        for (IParserDocument propertyDocument : propertyDocuments) {

            // insert corresponding property into list
            propertyList.add(new ODataProperty((ParserDocument) propertyDocument));

        }
        return propertyList;
    }

    @Override
    public IODataProperty getProperty(String propName) {
        if (propName == null) {
            throw new IllegalArgumentException("Argument 'propertyName' must not be null.");
        }

        // Properties are matched by exact Name value. If several match, the first one returned
        // wins.
        List<IODataProperty> list = getPropertiesWithAttribute("Name", propName);

        return (list.isEmpty()) ? null : list.get(0);
    }

    /**
     * Returns all existing properties of this entity type (simple or complex properties)
     * 
     * @return list of all properties
     */
    @Override
    public List<IODataProperty> getProperties() {

        List<IParserDocument> propertyDocuments = getDocuments("Property");

        // fill a list with properties found
        List<IODataProperty> resultList = new ArrayList<IODataProperty>();

        for (IParserDocument propertyDocument : propertyDocuments) {
            // Every Property is expected to carry a Type; toUpperCase is called on it without a
            // null check. Locale.ENGLISH keeps the "EDM" prefix test independent of the device
            // locale, so "Edm.String" and "edm.string" both count as simple.
            String type = propertyDocument.getAttribute("Type");

            // check if property is simple

            if (type.toUpperCase(Locale.ENGLISH).startsWith("EDM")) {

                // if property is simple, insert corresponding simple property into list
                resultList.add(new ODataProperty((ParserDocument) propertyDocument));
            } else {
                // if property is complex...

                // strip namespace
                type = type.substring(type.lastIndexOf(".") + 1);
                // get COMPLEX TYPE
                IParserDocument complexDocs = getSchema().getComplexType(type);

                // The complex type is looked up by the part after the last dot, e.g. "NS.Address"
                // becomes "Address". The schema must be set and must know that type.
                IODataProperty complexProp = new ODataProperty((ParserDocument) propertyDocument);
                List<IParserDocument> docs = complexDocs.getDocuments("Property");
                for (IParserDocument doc : docs) {
                    // Children are attached one level deep as plain properties; their own Type is
                    // not resolved further.
                    complexProp.putChildPropertyData(new ODataProperty((ParserDocument) doc));
                }
                resultList.add(complexProp);
            }

        }
        return resultList;

    }

    /**
     * Checks if the entity type has a stream (if the value of the attribute HasStream equals
     * "true"). False is returned if there is no attribute or the value is different from "true".
     * 
     * @return true if the attribute HasStream equals "true", false otherwise
     */
    @Override
    public boolean hasStream() {
        // The prefix comes from the data services metadata namespace mapping. Unlike the SAPData
        // flags, HasStream defaults to false.
        String prefix = (String) prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        return Boolean.TRUE.toString().equalsIgnoreCase(getAttribute(prefix + ":HasStream"));
    }

    /**
     * Returns all navigation properties of this entity type
     * 
     * @return list of navigation properties
     * 
     */
    @Override
    public List<IODataNavigationProperty> getNavigationProperties() {

        // New wrapper objects are built on every call, so changes to one returned list do not
        // reach later calls.
        List<IParserDocument> navPropertyDocuments = getDocuments("NavigationProperty");

        // fill a list with navigation properties found
        List<IODataNavigationProperty> resultList = new ArrayList<IODataNavigationProperty>();

        for (IParserDocument navPropertyDocument : navPropertyDocuments) {

            // insert corresponding navigation property into list
            resultList.add(new ODataNavigationProperty((ParserDocument) navPropertyDocument));

        }
        return resultList;

    }

    /**
     * Returns a navigation property by name
     * 
     * @param name
     *            name of the navigation property
     * @return navigation property with the specified name, null if such a property does not exist
     */
    @Override
    public IODataNavigationProperty getNavigationProperty(String name) {
        List<IParserDocument> navProperties = getDocumentsWithAttribute("Name", name, "NavigationProperty");
        if (name == null) {
            throw new IllegalArgumentException("Argument 'name' must not be null.");
        }

        // Only the first NavigationProperty with that Name is returned, freshly wrapped. null is
        // returned when none matches.
        return (navProperties.isEmpty()) ? null : new ODataNavigationProperty(
                (ParserDocument) navProperties.get(0));

    }
}
