/*
 * Wraps a parsed OpenSearchDescription element: ShortName and Description are read as the text of
 * child elements, and each Url child becomes an ODataURL. The base URL, set through setBaseUrl, is
 * given to every URL that getUrls builds, so it has to be set before that call. It is also
 * persisted as one extra line after the parent's data, and read takes it back in the same order.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.supportability.BoundedBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ODataOpenSearchDescription extends ParserDocument implements
		IODataOpenSearchDescription {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until setBaseUrl runs; it is copied into every ODataURL and written by write.
	 */
	protected String baseUrl;

	public ODataOpenSearchDescription() {
		super("OpenSearchDescription");
	}

	protected ODataOpenSearchDescription(int[] routes, String[] values){
		super(routes, values);
	}	

	public ODataOpenSearchDescription(ParserDocument doc) {
		super(doc);
	}

	@Override
	public String getShortName() {
		return getValue("ShortName");
	}

	@Override
	public String getDescription() {
		return getValue("Description");
	}

	@Override
	public List<IODataURL> getUrls() {
		List<IParserDocument> urlDocuments = getDocuments("Url");
		
		List<IODataURL> resultList = new ArrayList<IODataURL>();
		for (IParserDocument urlDocument : urlDocuments) {
			ODataURL url = new ODataURL((ParserDocument)urlDocument);
			// Each URL receives the base URL at the moment getUrls runs.
			url.setBaseUrl(baseUrl);
			resultList.add(url);
		}
		
		return resultList;
	}
	
	protected void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	//streaming: write explicitly the url w/o any processing
	@Override
	public void write(BufferedWriter outWriter) throws PersistenceException {
		super.write(outWriter);
		
		try {
			// Written after the parent's content; read relies on this order when it reads the line
			// after super.read.
			outWriter.write(baseUrl);
			outWriter.newLine();			
		} catch (IOException e) {
			throw new PersistenceException(e);
		}			
	}
	
	@Override
	public void read(BufferedReader inReader) throws PersistenceException {
		super.read(inReader);
		
		BufferedReader reader = new BoundedBufferedReader(inReader);
		
		try {
			baseUrl = reader.readLine();
		} catch (IOException e) {
			throw new PersistenceException(e);
		}
	}

}
