package com.sap.mobile.lib.parser;

import java.io.BufferedReader;
import java.io.IOException;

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

    /**
     * The lines up to the one that closes the Edmx: as a server sends it, an XML declaration and then
     * the Edmx over many lines, or as write wrote it, on one line.
     */
    @Override
    protected String readText(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line).append('\n');
            line = line.trim();
            if (line.endsWith("</" + getElementName() + ">") || line.startsWith("<" + getElementName()) && line.endsWith("/>")) {
                break;
            }
        }
        return text.length() == 0 ? null : text.toString();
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
