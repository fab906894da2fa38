package com.sap.mobile.lib.parser;

/**
 * The metadata document of a service (edmx:Edmx), read with {@link #read} from its XML text.
 * Types are found in its Schema elements by name, without their namespace.
 */
@Deprecated
public class ODataSchema extends ParserDocument implements IODataSchema {

    private static final long serialVersionUID = 1L;

    private static final String EDMX = "http://schemas.microsoft.com/ado/2007/06/edmx";

    public ODataSchema() {
        super(prefixMapping.get(EDMX) + ":Edmx");
    }

    @Override
    public IODataComplexType getComplexType(String complexTypeName) {
        IParserDocument type = findType("ComplexType", complexTypeName);
        return type == null ? null : new ODataComplexType((ParserDocument) type);
    }

    /** The entity type of the entity set named collectionId, knowing this schema. */
    @Override
    public IODataEntityType getEntityTypeForCollection(String collectionId) {
        for (IParserDocument schema : getDocuments(getPrefix(EDMX) + ":DataServices", "Schema")) {
            for (IParserDocument container : schema.getDocuments("EntityContainer")) {
                for (IParserDocument set : container.getDocumentsWithAttribute("Name", collectionId, "EntitySet")) {
                    IParserDocument type = findType("EntityType", set.getAttribute("EntityType"));
                    if (type != null) {
                        ODataEntityType entityType = new ODataEntityType((ParserDocument) type);
                        entityType.setSchema(this);
                        return entityType;
                    }
                }
            }
        }
        return null;
    }

    /** Metadata carries no service document. */
    @Override
    public IODataServiceDocument getServiceDocument() {
        return null;
    }

    private IParserDocument findType(String kind, String qualifiedName) {
        if (qualifiedName == null) {
            return null;
        }
        String name = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
        for (IParserDocument schema : getDocuments(getPrefix(EDMX) + ":DataServices", "Schema")) {
            for (IParserDocument type : schema.getDocumentsWithAttribute("Name", name, kind)) {
                return type;
            }
        }
        return null;
    }
}
