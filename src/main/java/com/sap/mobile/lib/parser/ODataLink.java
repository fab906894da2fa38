/*
 * Wraps a parsed Atom link element so callers can read its href, rel, title and SAP semantics
 * attributes, resolve the href against a stored base URL, and read its inline entries and
 * procedure parameters. The schema and target collection id are set from outside and handed to
 * each ODataEntry that getInlineEntries builds, so they need to be set before that call. write
 * appends the base URL as one line after the parent's data, and read takes it back in the same
 * order. getUrlWithParameters combines getUrl with getInputParameterNames to build a query string.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.supportability.BoundedBufferedReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class ODataLink extends ParserDocument implements IODataLink {
	private static final long serialVersionUID = -6630272059964503635L;

	/**
	 * Base for resolving the href in getUrl; set through setBaseUrl and persisted by write and
	 * read.
	 */
	protected String baseUrl;		
	
	/**
	 * Passed on to every inline entry together with targetCollectionId; both stay null until their
	 * setters run.
	 */
	protected IODataSchema schema;
	protected String targetCollectionId;
	
	public ODataLink() {
		// The element name is the prefix mapped to the Atom namespace, followed by ":link".
		super(prefixMapping.get("http://www.w3.org/2005/Atom") + ":link");
	}
	
	protected ODataLink(int[] routes, String[] values){
		super(routes, values);
	}	

	public ODataLink(ParserDocument doc) {
		super(doc);
	}	
	
	@Override
	public String getHref() {
		return getAttribute("href");
	}
	
	@Override
	public String getRel() {
		return getAttribute("rel");
	}
	
	@Override
	public String getTitle() {
		return getAttribute("title");
	}
	@Override
	public String getTargetCollectionId() {
		return targetCollectionId;
	}
	@Override
	public IODataSchema getSchema() {
		return schema;
	}
	
	@Override
	public void setTargetCollectionId(String targetCollectionId) {
		this.targetCollectionId = targetCollectionId;
	}
	@Override
	public void setSchema(IODataSchema schema) {
		this.schema = schema;
	}	

	@Override
	public String getSemantics() {
		return getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":semantics");
	}
	
	@Override
	public List<IODataEntry> getInlineEntries() {
		String mPrefx = getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");
		String atomPrefx = getPrefix("http://www.w3.org/2005/Atom");
		
		IParserDocument inlineDocument = getDocument(mPrefx + ":"
				+ "inline");

		List<IODataEntry> resultList = new ArrayList<IODataEntry>();
		if (inlineDocument != null) {
			// try to get feed, if null, then try get entries from inline
			IParserDocument feedDocument = inlineDocument.getDocument(atomPrefx
					+ ":" + "feed");

			List<IParserDocument> entryDocuments;
			// An inline element can hold a feed that wraps the entries, or the entries directly;
			// when a feed is present only its entries are read.
			if (feedDocument == null) {
				// try to get entry from inline directly
				entryDocuments = inlineDocument.getDocuments(atomPrefx + ":"
						+ "entry");
			} else {
				// try to get entry from feed
				entryDocuments = feedDocument.getDocuments(atomPrefx + ":"
						+ "entry");
			}

			// build entry chain
			// set collection Id
			for (IParserDocument entryDocument : entryDocuments) {
				// Each child found here is cast to ParserDocument before being wrapped, so the
				// parser has to produce ParserDocument instances.
				IODataEntry inlineEntry = new ODataEntry((ParserDocument) entryDocument);
				
				// Each entry takes this link's current schema and target collection id, so setting
				// them after this call does not reach entries already returned.
				inlineEntry.setSchema(this.schema);
				inlineEntry.setCollectionId(this.targetCollectionId);	
				
				resultList.add(inlineEntry);
			}
		}

		return resultList;
	}	
	
	
	//setting base
	protected void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	//getting referred entry collection url
	@Override
	public String getUrl() {
		String url = getHref();
		
		// The relative or absolute href is combined with the stored base URL by the inherited
		// resolveUrl.
		return resolveUrl(baseUrl, url);
	}
	
	//streaming: write explicitly the url w/o any processing
	@Override
	public void write(BufferedWriter outWriter) throws PersistenceException {
		super.write(outWriter);
		
		try {
			// The base URL is written after the parent's data, so read has to call super.read
			// first to stay in step with this order.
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
	
	//getting parameters for the procedure call
	@Override
	public List<IODataParameter> getParameters() {
		// Parameters are the Parameter documents found under ParameterSet; with none, the loop is
		// skipped and an empty list comes back.
		List<IParserDocument> parameterDocuments = getDocuments("ParameterSet",
				"Parameter");
		
		List<IODataParameter> resultList = new ArrayList<IODataParameter>();
		for (IParserDocument parameterDocument : parameterDocuments) {
			resultList.add(new ODataParameter((ParserDocument) parameterDocument));
		}
		
		return resultList;
	}	
	
	@Override
	public List<String> getInputParameterNames() {
		List<IParserDocument> parameterDocuments = getDocuments("ParameterSet",
				"Parameter");
		
		List<String> resultList = new ArrayList<String>();
		for (IParserDocument parameterDocument : parameterDocuments) {
			IODataParameter parameter = new ODataParameter((ParserDocument) parameterDocument);
			//only filter out pure output
			if (!"Out".equals(parameter.getMode())) {
				resultList.add(parameter.getName());
			}
		}
		
		return resultList;
	}
	
	@Override
	public List<String> getOutputParameterNames() {
		List<IParserDocument> parameterDocuments = getDocuments("ParameterSet",
				"Parameter");
		
		List<String> resultList = new ArrayList<String>();
		for (IParserDocument parameterDocument : parameterDocuments) {
			IODataParameter parameter = new ODataParameter((ParserDocument) parameterDocument);
			//only filter out pure input
			if (!"In".equals(parameter.getMode())) {
				resultList.add(parameter.getName());
			}
		}
		
		return resultList;
	}	
	
	@Override
	public String getUrlWithParameters(Map<String, String> parameters) {
		String resultUrl = null;
		
		
		String url = getUrl();
		// With no href the method returns null before it checks the map, so a null map is only
		// rejected when there is a URL.
		if (url != null) {
			if (parameters == null) {
				throw new IllegalArgumentException("Argument 'parameter' must not be null");
			}
			resultUrl = url;
			
			//prepare the parameter connector
			char conChar;
			if (url.indexOf('?') > -1) {
				conChar = '&';
			} else {
				conChar = '?';
			}

			// Names come in the order of the Parameter documents, not the map's order, and map
			// keys that are not input parameters are ignored.
			List<String> parameterNames = getInputParameterNames();
			for (String parameterName : parameterNames) {
				String parameterValue = parameters.get(parameterName);
				if (parameterValue != null) {
					parameterValue = URLEncoder.encode(parameterValue);
					resultUrl = resultUrl + conChar + parameterName + "=" + parameterValue;
					
					if (conChar == '?') {
						conChar = '&';
					}
				}
			}
		}

		return resultUrl;
	}	
}
