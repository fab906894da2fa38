/*
 * Holds an in-memory XML element tree and converts it to and from one line of XML text. Child
 * lookups compare qualified names by exact string equality, so "d:Name" and "Name" never match
 * each other. toXMLString walks the tree recursively through appendXml and escape; write puts that
 * text and a line break on the writer. read takes text from the overridable readText, parses it
 * with SAX into a TreeBuilder, then adopts the built root's name, attributes, value and children
 * into this same instance. The static prefixMapping is shared by every instance and by subclasses
 * that build element names from it.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * An element tree: each document has a qualified name, attributes, a text value and child
 * documents. Names are kept as they are written, prefixes included. A document is persisted as one
 * line of XML text and read back from it.
 */
@Deprecated
public class ParserDocument implements IParserDocument {

    private static final long serialVersionUID = 1L;

    /** Namespace URI to the prefix that the documents use for it. */
    protected static Map<String, String> prefixMapping = new HashMap<String, String>();

    static {
        // Each prefix here is distinct, so every prefix stands for one namespace; getPrefix
        // returns null for any namespace not listed, and a name built from it would then read
        // "null:...".
        prefixMapping.put("http://www.w3.org/2005/Atom", "atom");
        prefixMapping.put("http://www.w3.org/2007/app", "app");
        prefixMapping.put("http://schemas.microsoft.com/ado/2007/06/edmx", "edmx");
        prefixMapping.put("http://schemas.microsoft.com/ado/2007/08/dataservices", "d");
        prefixMapping.put("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "m");
        prefixMapping.put("http://www.sap.com/Protocols/SAPData", "sap");
        prefixMapping.put("http://www.sap.com/Protocols/SAPData/GenericPlayer", "gp");
    }

    /** True for documents built from a JSON payload. */
    protected boolean isJson;

    /**
     * Qualified name as written, such as "m:properties"; null after the no-argument constructor
     * until setElementName or read sets it.
     */
    private String elementName;

    /**
     * Insertion order is kept, so toXMLString writes attributes in the order they were first put;
     * putting an existing name replaces its value but keeps its place.
     */
    private Map<String, String> attributes = new LinkedHashMap<String, String>();

    /**
     * Null means no text; with no children either, appendXml writes the element self-closed.
     */
    private String value;

    /**
     * Children in insertion order; may hold other IParserDocument implementations, which appendXml
     * serializes through their own toXMLString.
     */
    private List<IParserDocument> documents = new ArrayList<IParserDocument>();

    /**
     * Leaves every field at its default; read later fills the instance through copyFrom.
     */
    public ParserDocument() {
    }

    public ParserDocument(String qName) {
        this.elementName = qName;
    }

    public ParserDocument(String qName, boolean isJson) {
        this(qName);
        this.isJson = isJson;
    }

    /**
     * Builds a tree of empty elements: node i is named values[i] and routes[i] is the index of its
     * parent, -1 for the root (node 0). A parent comes before its children.
     */
    protected ParserDocument(int[] routes, String[] values) {
        this(values[0]);
        ParserDocument[] nodes = new ParserDocument[values.length];
        nodes[0] = this;
        // routes[0] is never read. Precondition: routes[i] < i, else nodes[routes[i]] is still
        // null and this throws. Example: routes {-1,0,0,1}, values {"a","b","c","d"} gives a with
        // children b and c, and d under b.
        for (int i = 1; i < values.length; i++) {
            nodes[i] = new ParserDocument(values[i]);
            nodes[routes[i]].putDocument(nodes[i]);
        }
    }

    /** Deep copy of another document. */
    public ParserDocument(ParserDocument otherDoc) {
        // Children that are other IParserDocument types are shared, not copied; copied
        // ParserDocument children become plain ParserDocument even if their source was a subclass.
        copyFrom(otherDoc, true);
    }

    private void copyFrom(ParserDocument otherDoc, boolean deep) {
        this.elementName = otherDoc.elementName;
        this.isJson = otherDoc.isJson;
        this.value = otherDoc.value;
        // New map and list, so later puts on either document never show in the other.
        this.attributes = new LinkedHashMap<String, String>(otherDoc.attributes);
        this.documents = new ArrayList<IParserDocument>();
        for (IParserDocument child : otherDoc.documents) {
            // With deep false the child objects themselves are shared; read uses this, because the
            // builder's tree is discarded afterwards.
            this.documents.add(deep && child instanceof ParserDocument ? new ParserDocument((ParserDocument) child) : child);
        }
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    protected void setElementName(String qName) {
        this.elementName = qName;
    }

    @Override
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    @Override
    public String getAttribute(String childName, String attributeName) {
        // Only the first child with that name is consulted; null if there is no such child or it
        // lacks the attribute.
        IParserDocument child = getDocument(childName);
        return child == null ? null : child.getAttribute(attributeName);
    }

    @Override
    public List<String> getAttributes(String childName, String grandChildName, String attributeName) {
        List<String> result = new ArrayList<String>();
        // One entry per grandchild, null where the attribute is missing, so the result size equals
        // the number of matching grandchildren.
        for (IParserDocument doc : getDocuments(childName, grandChildName)) {
            result.add(doc.getAttribute(attributeName));
        }
        return result;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getValue(String childName) {
        // First matching child only; null when that child is missing or has no text.
        IParserDocument child = getDocument(childName);
        return child == null ? null : child.getValue();
    }

    @Override
    public String getValue(String childName, String grandChildName) {
        // Null when either level is missing; each level takes its first match.
        IParserDocument child = getDocument(childName);
        return child == null ? null : child.getValue(grandChildName);
    }

    /** This document itself. */
    @Override
    public IParserDocument getDocument() {
        return this;
    }

    /** The first child with the given name, or null. */
    @Override
    public IParserDocument getDocument(String childName) {
        // A linear scan; a null childName throws NullPointerException here.
        for (IParserDocument child : documents) {
            if (childName.equals(child.getElementName())) {
                return child;
            }
        }
        return null;
    }

    /** All children, in document order. */
    List<IParserDocument> getChildren() {
        // The live list, not a copy: ODataEntry.getPropertyValues reads it directly, and changes
        // to it change this document.
        return documents;
    }

    @Override
    public List<IParserDocument> getDocuments(String childName) {
        List<IParserDocument> result = new ArrayList<IParserDocument>();
        for (IParserDocument child : documents) {
            if (childName.equals(child.getElementName())) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public List<IParserDocument> getDocuments(String childName, String grandChildName) {
        List<IParserDocument> result = new ArrayList<IParserDocument>();
        // Results are grouped by child, in child order, then grandchild order within each.
        for (IParserDocument child : getDocuments(childName)) {
            result.addAll(child.getDocuments(grandChildName));
        }
        return result;
    }

    @Override
    public List<IParserDocument> getDocumentsWithAttribute(String attributeName, String attributeValue, String childName) {
        return getDocumentsWithAttribute(attributeName, attributeValue, false, childName);
    }

    /**
     * The children with the given name whose attribute has the given value; with addByDefault also
     * those that lack the attribute.
     */
    @Override
    public List<IParserDocument> getDocumentsWithAttribute(String attributeName, String attributeValue, boolean addByDefault,
            String childName) {
        List<IParserDocument> result = new ArrayList<IParserDocument>();
        for (IParserDocument child : getDocuments(childName)) {
            String actual = child.getAttribute(attributeName);
            // Example with Name, "X", addByDefault true: a child with Name="X" is kept, Name="Y"
            // dropped, no Name attribute kept; a null attributeValue never equals a present value.
            if (actual == null ? addByDefault : actual.equals(attributeValue)) {
                result.add(child);
            }
        }
        return result;
    }

    @Override
    public void putAttribute(String value, String attributeName) {
        // Value comes before name in the arguments. A null value is stored, but appendXml leaves
        // that attribute out.
        attributes.put(attributeName, value);
    }

    @Override
    public void putValue(String value) {
        this.value = value;
    }

    @Override
    public void putDocument(IParserDocument document) {
        // Null is ignored; the same document added twice, or to two parents, appears in each
        // place.
        if (document != null) {
            documents.add(document);
        }
    }

    @Override
    public String getPrefix(String namespace) {
        return prefixMapping.get(namespace);
    }

    /**
     * Resolves href against baseUrl. An absolute href, or a missing base, gives href unchanged.
     */
    public static String resolveUrl(String baseUrl, String href) {
        if (baseUrl == null || href == null) {
            return href;
        }
        try {
            return new URL(new URL(baseUrl), href).toString();
        } catch (MalformedURLException e) {
            return href;
        }
    }

    /** The document as XML text on a single line. */
    @Override
    public String toXMLString() {
        StringBuilder sb = new StringBuilder();
        appendXml(this, sb);
        return sb.toString();
    }

    private static void appendXml(IParserDocument doc, StringBuilder sb) {
        if (!(doc instanceof ParserDocument)) {
            sb.append(doc.toXMLString());
            return;
        }
        ParserDocument pd = (ParserDocument) doc;
        sb.append('<').append(pd.elementName);
        for (Map.Entry<String, String> attribute : pd.attributes.entrySet()) {
            if (attribute.getValue() != null) {
                sb.append(' ').append(attribute.getKey()).append("=\"");
                escape(attribute.getValue(), true, sb);
                sb.append('"');
            }
        }
        // An empty-string value is not null, so it writes "<x></x>" rather than "<x/>".
        if (pd.value == null && pd.documents.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        // Text is written before all children, so text that stood between child elements comes
        // back ahead of them.
        if (pd.value != null) {
            escape(pd.value, false, sb);
        }
        for (IParserDocument child : pd.documents) {
            appendXml(child, sb);
        }
        sb.append("</").append(pd.elementName).append('>');
    }

    private static void escape(String text, boolean inAttribute, StringBuilder sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                // Double quotes are escaped only inside attributes, which are always delimited
                // with double quotes, so apostrophes need no escaping.
                sb.append(inAttribute ? "&quot;" : "\"");
                break;
            case '\n':
            case '\r':
            case '\t':
                // Line breaks and tabs become numeric references ("\n" becomes "&#10;") so the
                // output stays on one line for readText, and attribute values keep them through
                // XML attribute normalization, which would otherwise turn them into spaces.
                sb.append("&#").append((int) c).append(';');
                break;
            default:
                sb.append(c);
            }
        }
    }

    /** Writes the document as one line of XML text. */
    @Override
    public void write(BufferedWriter writer) throws PersistenceException {
        try {
            writer.write(toXMLString());
            // newLine uses the platform separator; readLine in readText accepts "\n", "\r" or
            // "\r\n", so either form reads back.
            writer.newLine();
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    /** Reads one document's XML text (readText) and takes its root element as this document's content. */
    @Override
    public void read(BufferedReader reader) throws PersistenceException {
        try {
            String line = readText(reader);
            if (line == null) {
                // Thrown inside the try, so callers see it wrapped in a PersistenceException like
                // any parse failure.
                throw new EOFException("No document to read");
            }
            TreeBuilder builder = new TreeBuilder();
            // The default factory is not namespace-aware, so element and attribute names arrive as
            // qNames with their prefixes, and xmlns declarations come through as ordinary
            // attributes that toXMLString writes back.
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(line)), builder);
            // Replaces this document's name, value, attributes and children with the root's;
            // anything set earlier is lost.
            copyFrom(builder.root, false);
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /** The XML text of one document: one line, as write writes it; null at the end of the stream. */
    protected String readText(BufferedReader reader) throws IOException {
        // Null at the end of the stream, which read turns into an EOFException.
        return reader.readLine();
    }

    /** Builds documents from SAX events; names are taken as written. External entities resolve to empty text. */
    private static class TreeBuilder extends DefaultHandler {
        ParserDocument root;

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        /**
         * Stack of elements still open; the last one is the innermost, which receives the next
         * child.
         */
        private final List<ParserDocument> open = new ArrayList<ParserDocument>();

        /**
         * Parallel to open: one text buffer per open element, at the same index.
         */
        private final List<StringBuilder> texts = new ArrayList<StringBuilder>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
            ParserDocument doc = new ParserDocument(qName);
            for (int i = 0; i < atts.getLength(); i++) {
                doc.putAttribute(atts.getValue(i), atts.getQName(i));
            }
            // The first element seen becomes the root; well-formed XML has one root, so open is
            // empty only then.
            if (open.isEmpty()) {
                root = doc;
            } else {
                open.get(open.size() - 1).putDocument(doc);
            }
            open.add(doc);
            texts.add(new StringBuilder());
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver text in several chunks, and text on both sides of a child lands in
            // the same buffer: "<a>x<b/>y</a>" gives a the value "xy".
            texts.get(texts.size() - 1).append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            ParserDocument doc = open.remove(open.size() - 1);
            String text = texts.remove(texts.size() - 1).toString();
            // Whitespace-only text, such as indentation, is dropped; other text is kept untrimmed,
            // so " 5 " stays " 5 ".
            if (text.trim().length() > 0) {
                doc.putValue(text);
            }
        }
    }
}
