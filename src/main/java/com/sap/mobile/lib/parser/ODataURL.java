package com.sap.mobile.lib.parser;

/**
 * A Url element of an OpenSearch description: its type and its template resolved against the base
 * URL.
 */
@Deprecated
public class ODataURL extends ParserDocument implements IODataURL {

    private static final long serialVersionUID = 1L;

    protected String baseUrl;

    public ODataURL(ParserDocument document) {
        super(document);
    }

    protected void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getType() {
        return getAttribute("type");
    }

    @Override
    public String getUrl() {
        return resolveUrl(baseUrl, getAttribute("template"));
    }
}
