package com.sap.mobile.lib.parser;

@SuppressWarnings("deprecation")
@Deprecated
public class ODataEntitySet extends ParserDocument implements IODataEntitySet {

    private static final long serialVersionUID = 8650200159751271381L;

    public ODataEntitySet() {
        super("EntitySet");

    }

    protected ODataEntitySet(int[] startPos, String[] atr) {
        super(startPos, atr);

    }

    public ODataEntitySet(ParserDocument paramDoc) {
        super(paramDoc);

    }

    /**
     * Return the name of the entity set
     * 
     * @return name of the entity set
     */
    @Override
    public String getName() {
        return getAttribute("Name");
    }

    // -----------------------------------------------------------------------------------
    // Checks, if this entity set is creatable
    //
    @Override
    public boolean isCreatable() {
        // The flag is looked up under whatever prefix this document maps to the SAPData namespace.
        // The attribute name is built from that prefix, a colon and "creatable".
        String creatable = getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":creatable");

        // Only a case-insensitive "false" turns the flag off. A missing attribute, an empty value
        // or any other text yields true.
        return !Boolean.FALSE.toString().equalsIgnoreCase(creatable);
    }

    // -----------------------------------------------------------------------------------
    // Checks, if this entity set is updatable
    //
    @Override
    public boolean isUpdatable() {
        // The prefix lookup and the default-true rule are the same as in isCreatable.
        String updatable = getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":updatable");

        return !Boolean.FALSE.toString().equalsIgnoreCase(updatable);
    }

    // -----------------------------------------------------------------------------------
    // Checks, if this entity set is deletable
    //
    @Override
    public boolean isDeletable() {
        // The prefix lookup and the default-true rule are the same as in isCreatable.
        String deletable = getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":deletable");

        return !Boolean.FALSE.toString().equalsIgnoreCase(deletable);
    }

    // -----------------------------------------------------------------------------------
    // Checks, if this entity set is searchable
    //
    @Override
    public boolean isSearchable() {
        // This reads the SAPData "searchable" flag; the overload below lets the caller choose the
        // attribute name.
        String searchable = getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":searchable");

        return !Boolean.FALSE.toString().equalsIgnoreCase(searchable);
    }

    // -----------------------------------------------------------------------------------
    // Checks, if this entity set is searchable given the name of the
    // "searchable" attribute.
    //
    @Override
    public boolean isSearchable(String searchAttributeName) {

        // The caller's name is used verbatim, with no namespace prefix added, so it must already
        // carry any prefix it needs.
        if (searchAttributeName == null) {
            throw new IllegalArgumentException("Argument 'searchAttributeName' must not be null.");
        }

        // resolve the attribute used for marking a property as searchable
        String searchable = getAttribute(searchAttributeName);

        // As with the other flags, only "false" in any case makes the set non-searchable.
        return !(Boolean.FALSE.toString().equalsIgnoreCase(searchable));
    }

}
