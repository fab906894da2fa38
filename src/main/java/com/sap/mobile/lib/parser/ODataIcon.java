package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.supportability.BoundedBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Icon information (size, url) within an OData schema
 */
@SuppressWarnings("deprecation")
@Deprecated
public class ODataIcon extends ParserDocument implements IODataIcon {

    /** Base URL to resolve relative icon URLs against */
    protected String baseUrl;

    public ODataIcon() {
        super("icon");

    }

    /**
     * This constructor serves only for initializing purposes. It's needed because we have the
     * attributes "startPos" and "atr" and not a parser document for the current object to work
     * with.
     */
    protected ODataIcon(int[] startPos, String[] atr) {
        super(startPos, atr);
    }

    /**
     * Copy constructor: New parser document is built that hold the same data as the provided data.
     * The new parser document will hold new copies of the data.
     * 
     * @param otherDoc
     *            ParserDocument providing the data
     */
    public ODataIcon(ParserDocument otherDoc) {
        super(otherDoc);
    }

    /**
     * Sets the base URL to resolve any relative icon URLs against
     * 
     * @param baseUrl
     *            the baseUrl for this icon
     */
    protected void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns the width of the icon in pixels
     * 
     * @return width of the icon in pixels
     */
    @Override
    public int getWidth() {
        // A missing attribute reaches parseInt as null, and parseInt throws for it. Non-numeric
        // text like "48px" also throws, and both cases give 0. The value is not range-checked, so
        // "-5" returns -5.
        int result = 0;
        try {
            result = Integer.parseInt(getAttribute("width"));
        } catch (Exception ex) {
            // missing or invalid width: 0 is returned
        }

        return result;
    }

    /**
     * Returns the height of the icon in pixels
     * 
     * @return height of the icon in pixels
     */
    @Override
    public int getHeight() {
        int result = 0;
        try {
            // The same parsing rules as getWidth apply: a missing or non-numeric height gives 0.
            result = Integer.parseInt(getAttribute("height"));

        } catch (Exception ex) {
            // missing or invalid height: 0 is returned
        }

        return result;
    }

    /**
     * Returns the URL string of the icon, resolved against the base URL.
     * 
     * @return url URL string of icon
     */
    @Override
    public String getUrl() {
        // The URL is the element's text, not an attribute. baseUrl is null until setBaseUrl or
        // read has set it.
        String url = getValue();
        return ParserDocument.resolveUrl(baseUrl, url);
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
            // This reads exactly the one line that write added. At end of stream baseUrl becomes
            // null.
            baseUrl = bufferedReader.readLine();

        } catch (IOException e) {
            throw new PersistenceException(e);

        }

        // NOTE: do not call bufferedReader.close() - as this closes "inReader", i.e. the
        // BufferedReader handed over from the base class!
    }

}
