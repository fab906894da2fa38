package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Serializable;
import java.util.List;

/**
 * An element of a parsed document: its name, attributes, text value and child documents.
 * Names are qualified names as they are written ("prefix:local").
 */
@Deprecated
public interface IParserDocument extends Serializable {

    /** The EDM simple types, by their upper-case names without the "Edm." prefix. */
    enum EDMSIMPLETYPES {
        BINARY, BOOLEAN, BYTE, DATETIME, DATETIMEOFFSET, DECIMAL, DOUBLE, GUID, INT16, INT32, INT64, SBYTE, SINGLE, STRING, TIME
    }

    String getElementName();

    String getAttribute(String attributeName);

    String getAttribute(String childName, String attributeName);

    List<String> getAttributes(String childName, String grandChildName, String attributeName);

    String getValue();

    String getValue(String childName);

    String getValue(String childName, String grandChildName);

    IParserDocument getDocument();

    IParserDocument getDocument(String childName);

    List<IParserDocument> getDocuments(String childName);

    List<IParserDocument> getDocuments(String childName, String grandChildName);

    List<IParserDocument> getDocumentsWithAttribute(String attributeName, String attributeValue, String childName);

    List<IParserDocument> getDocumentsWithAttribute(String attributeName, String attributeValue, boolean addByDefault, String childName);

    void putAttribute(String value, String attributeName);

    void putValue(String value);

    void putDocument(IParserDocument document);

    String getPrefix(String namespace);

    String toXMLString();

    void write(BufferedWriter writer) throws PersistenceException;

    void read(BufferedReader reader) throws PersistenceException;
}
