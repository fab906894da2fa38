package com.sap.mobile.lib.parser;

import com.google.gson.JsonObject;

@SuppressWarnings("deprecation")
@Deprecated
public class ODataError extends ParserDocument implements IODataError {

    private static final long serialVersionUID = -8723858353107411388L;

    /**
     * message, code and lang are read only for JSON-built errors. XML errors take these values
     * from the parsed document instead.
     */
    private String message = null;

    private String code = null;

    private String lang = null;

    public ODataError() {
        super("error");
    }

    /**
     * Constructor for json specific class. Sets isJson flag = true.
     * 
     * @param error
     */
    public ODataError(JsonObject error) {
        // For the JSON form, message, code and lang stay null until setMessage, setCode and
        // setLang are called.
        super("error", true);
        setElementName("error");

    }

    /**
     * Copy constructor: New parser document is built that hold the same data as the provided data.
     * The new parser document will hold new copies of the data.
     * 
     * @param otherDoc
     *            ParserDocument providing the data
     */
    public ODataError(ParserDocument otherDoc) {
        super(otherDoc);
    }

    /**
     * This constructor serves only for initializing purposes. It's needed because we have the
     * attributes "startPos" and "atr" and not a parser document for the current object to work
     * with.
     */
    protected ODataError(int[] startPos, String[] atr) {
        super(startPos, atr);
    }

    /**
     * Gets the message of the instance.
     * 
     * @return the message of the instance.
     */
    @Override
    public String getMessage() {
        // isJson picks the source: the text of the "message" child for XML, the stored field for
        // JSON.
        if (!isJson) {
            return getValue("message");
        } else {
            return this.message;
        }
    }

    // ------------------------------------------------------------------------------------
    // Retrieves the language attribute of the message.
    //
    // @return : language token or null
    @Override
    public String getLang() {
        if (!isJson) {
            // For XML, the language is the xml:lang attribute on the "message" element, not on the
            // error element.
            return getAttribute("message", "xml:lang");
        } else {
            return this.lang;
        }
    }

    // ------------------------------------------------------------------------------------
    // Retrieves the error code of the instance.
    //
    // @return : error code as string
    @Override
    public String getErrorCode() {
        // For XML, the code is the text of the "code" child element.
        if (!isJson) {
            return getValue("code");
        } else {
            return this.code;
        }
    }

    protected void setMessage(String msg) {
        this.message = msg;
    }

    protected void setCode(String code0) {
        this.code = code0;
    }

    protected void setLang(String lang0) {
        this.lang = lang0;
    }

}
