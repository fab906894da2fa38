package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.supportability.BoundedBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Function definition within an OData schema
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ODataFunctionImport extends ParserDocument implements IODataFunctionImport {

    private static final long serialVersionUID = -1620887895768635265L;

    /** Base URL to resolve the function import URL against */
    protected String baseUrl;

    public ODataFunctionImport() {
        super("FunctionImport");

    }

    /**
     * This constructor serves only for initializing purposes. It's needed because we have the
     * attributes "startPos" and "atr" and not a parser document for the current object to work
     * with.
     */
    protected ODataFunctionImport(int[] startPos, String[] atr) {
        super(startPos, atr);
    }

    /**
     * Copy constructor: New parser document is built that hold the same data as the provided data.
     * The new parser document will hold new copies of the data.
     * 
     * @param otherDoc
     *            ParserDocument providing the data
     */
    public ODataFunctionImport(ParserDocument otherDoc) {
        super(otherDoc);
    }

    /**
     * Returns the name of the action;
     * 
     * @return name of the action
     */
    @Override
    public String getName() {
        return getAttribute("Name");
    }

    @Override
    public String getReturnType() {
        return getAttribute("ReturnType");
    }

    /**
     * Returns the name of the HTTP method for accessing this function import
     * 
     * @return name of the HTTP method for accessing this function import
     */
    @Override
    public String getHTTPMethod() {
        // The HttpMethod attribute lives under the prefix mapped to the data services metadata
        // namespace.
        String namespacePrefix = (String) prefixMapping
                .get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
        return getAttribute(namespacePrefix + ":" + "HttpMethod");
    }

    /**
     * Returns the collection id of the function import
     * 
     * @return collection id of the function import
     */
    @Override
    public String getCollectionId() {
        // This reads the same "EntitySet" attribute as getEntitySet.
        return getAttribute("EntitySet");
    }

    /**
     * Returns the action for flag.
     * 
     * @return action for
     */
    @Override
    public String getActionFor() {

        // resolve namespace prefix of the SAPData namespace
        String prefix = this.prefixMapping.get("http://www.sap.com/Protocols/SAPData");

        return this.getAttribute(prefix + ":" + "action-for");
    }

    /**
     * Returns the action execution url
     * 
     * @param parameters
     *            the list of parameter
     * 
     * @return the execution url
     */
    @Override
    public String getExecutionUrl(Map<String, String> parameters) {

        // query parameters
        StringBuffer paramBuffer = new StringBuffer();


        // process the parameters
        Iterator<Entry<String, String>> it = parameters.entrySet().iterator();
        // parameters must be non-null. The map's iteration order decides the parameter order in
        // the URL.
        while (it.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) it.next();
            String paramName = (String) entry.getKey();

            // skip entries without a name
            if (paramName == null) {
                // Entries with a null name are dropped entirely. A null value is sent as empty,
                // e.g. "a=".
                continue;
            }

            // append parameter
            String paramValue = (String) entry.getValue();
            if (paramValue == null) {
                paramValue = "";
            }
            // Every parameter is prefixed with '&'. The first one is turned into '?' below when
            // needed.
            paramBuffer.append('&');

            // The one-argument URLEncoder.encode uses the platform default charset and form
            // encoding, so a space becomes "+".
            paramBuffer.append(URLEncoder.encode(paramName));

            paramBuffer.append('=');

            paramBuffer.append(URLEncoder.encode(paramValue));

        }

        // return the final URL

        String finalURL = ParserDocument.resolveUrl(baseUrl, getName());

        // If the resolved URL has no query yet, the leading '&' becomes '?'. For example {id=5}
        // gives "&id=5", which becomes "?id=5". If a '?' is already present, "&id=5" extends the
        // existing query.
        if (!finalURL.contains("?")) {

            // if there is not parameter, ignore
            if (paramBuffer.length() > 0) {
                paramBuffer.setCharAt(0, '?');
            }

        }

        // With no named parameters the resolved URL is returned unchanged.
        return finalURL + paramBuffer.toString();
    }

    @Override
    public List<IODataParameter> getParameters() {
        List<IParserDocument> paramDocs = getDocuments("Parameter");
        List<IODataParameter> paramModels = new ArrayList<IODataParameter>();

        for (IParserDocument paramDoc : paramDocs) {
            paramModels.add(new ODataParameter((ParserDocument) paramDoc));
        }
        return paramModels;
    }

    @Override
    public List<String> getInputParameterNames() {
        List<IParserDocument> paramDocs = getDocuments("Parameter");
        List<String> inputParamNames = new ArrayList<String>();

        for (IParserDocument paramDoc : paramDocs) {
            ODataParameter param = new ODataParameter((ParserDocument) paramDoc);
            // Mode is compared case-sensitively. "InOut", a missing Mode or any other value counts
            // as input; only "Out" is excluded.
            if (!"Out".equals(param.getMode())) {
                inputParamNames.add(param.getName());
            }
        }
        return inputParamNames;
    }

    @Override
    public List<String> getOutputParameterNames() {
        List<IParserDocument> paramDocs = getDocuments("Parameter");
        List<String> outputParamNames = new ArrayList<String>();

        for (IParserDocument paramDoc : paramDocs) {
            ODataParameter param = new ODataParameter((ParserDocument) paramDoc);
            // Mirrors the input rule: only "In" is excluded, so "InOut" and a missing Mode also
            // appear here.
            if (!"In".equals(param.getMode())) {
                outputParamNames.add(param.getName());
            }
        }
        return outputParamNames;
    }

    @Override
    public String getEntitySet() {
        return getAttribute("EntitySet");
    }

    @Override
    public RETURNTYPE_ENUM getReturnTypeEnum() {
        RETURNTYPE_ENUM resultType;

        boolean isArray = false;
        String type;

        // With an EntitySet, a ReturnType must be present. A case-sensitive "Collection(" prefix
        // means feed; anything else means entry.
        if (getEntitySet() != null) {
            type = getReturnType();

            resultType = (type.startsWith("Collection(")) ? RETURNTYPE_ENUM.RETURNTYPE_FEED
                    : RETURNTYPE_ENUM.RETURNTYPE_ENTRY;
        } else {
            // Without an EntitySet the type is compared upper-cased. For example
            // "Collection(Edm.String)" becomes "EDM.STRING" and is classed as a simple collection.
            type = getReturnType();

            // A function import without a ReturnType has no return type to classify.
            if (type == null) {
                return null;
            }

            type = type.toUpperCase(Locale.ENGLISH);

            if (type.startsWith("COLLECTION(")) {
                isArray = true;
                // The inner type is taken between the first "(" and the first ")".
                type = type.substring(type.indexOf("(") + 1, type.indexOf(")"));
            }

            if (type.startsWith("EDM.")) {
                resultType = isArray ? RETURNTYPE_ENUM.RETURNTYPE_SIMPLE_COLLECTION
                        : RETURNTYPE_ENUM.RETURNTYPE_SIMPLE;
            } else {
                // need to check whether this type is simple type

                try {
                    // A type without the "EDM." prefix still counts as simple if it names an
                    // EDMSIMPLETYPES constant. valueOf throws for any other name, which falls
                    // through to complex, e.g. "NS.ADDRESS".
                    EDMSIMPLETYPES.valueOf(type);
                    resultType = isArray ? RETURNTYPE_ENUM.RETURNTYPE_SIMPLE_COLLECTION
                            : RETURNTYPE_ENUM.RETURNTYPE_SIMPLE;

                } catch (Exception ex) {
                    resultType = isArray ? RETURNTYPE_ENUM.RETURNTYPE_COMPLEX_COLLECTION
                            : RETURNTYPE_ENUM.RETURNTYPE_COMPLEX;
                }

            }
        }

        return resultType;
    }

    /**
     * Sets the base URL (to resolve relative URLS)
     * 
     * @param baseUrl
     *            base URL
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void write(BufferedWriter wrappedWriter) throws PersistenceException {

        // after this, the XML data is already written as first line:
        super.write(wrappedWriter);

        // now, write the other attributes:
        try {
            // The order must match read: the superclass data comes first, then baseUrl on its own
            // line. baseUrl must be non-null here, because Writer.write throws
            // NullPointerException for a null string.
            wrappedWriter.write(baseUrl);
            wrappedWriter.newLine();
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    @SuppressWarnings("resource") // see comments in method content
    @Override
    public void read(BufferedReader inReader) throws PersistenceException {
        // XML data is read in super class:
        super.read(inReader);


        // Wrap in BoundedReader as for error protection as application code may not
        // read all lines written in this class
        BufferedReader bufferedReader = new BoundedBufferedReader(inReader);

        // now, read the other data:

        try {
            // This reads exactly the one line that write added. At end of stream readLine returns
            // null and baseUrl stays null.
            baseUrl = bufferedReader.readLine();

        } catch (IOException e) {
            throw new PersistenceException(e);

        }

        // NOTE: do not call bufferedReader.close() - as this closes "inReader", i.e. the
        // BufferedReader handed over from the base class!
    }

}
