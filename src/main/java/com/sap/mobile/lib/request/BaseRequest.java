package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Base Request class is the implementation of IRequest interface. 
 *
 */
@Deprecated public class BaseRequest implements IRequest {
	
    private static final long serialVersionUID = -6469934579888130717L;

	
	protected int mRequestMethod = 1;    
	
	protected String mUrl;    
	
	protected byte[] mData;    
	
	/**
	 * Transient: the listener and the input stream are not serialized and are null after
	 * deserialization.
	 */
	protected transient INetListener mListener; 
	
	protected int mPriority = 2;
	
	protected Map<String, String> mHeaders;
	
	protected HashMap<String , String> eTagMap = new HashMap<String, String>();
	
	/**
	 * Static: the host, token, cookies and stream flag are shared by every request in the process,
	 * not held per request.
	 */
	protected static String HostURL = "";
	
	private transient InputStream iStream;
	
	protected static  String xsrfToken="";
	protected static ArrayList<String> setCookie = new ArrayList<String>();
	
	protected static boolean isStreamEnabled = false;
	
	/**
	 * The passport and transaction ID start as empty strings; blobId, cacheUrlKey and cacheEntryId
	 * start as null.
	 */
	private String passport = "";
	
	private String transId ="";
	
	private String blobId;
	
	private boolean isCoreServiceRequest = false;
	
	private String cacheUrlKey;
	
	private String requestTAG = null;
	
	private String cacheEntryId;
	
	private boolean disableDeltaHandling = false;
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getRequestTAG()
	 */
	@Override
	public String getRequestTAG() {
		return requestTAG;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setRequestTAG(java.lang.String)
	 */
	@Override
	public void setRequestTAG(String requestTAG) {
		this.requestTAG = requestTAG;
	}
	
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getCacheUrlKey()
	 */
	@Override
	public String getCacheUrlKey() {
		return cacheUrlKey;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setCacheUrlKey(java.lang.String)
	 */
	@Override
	public void setCacheUrlKey(String cacheUrlKey) {
		this.cacheUrlKey = cacheUrlKey;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getCacheEntryId()
	 */
	@Override
	public String getCacheEntryId() {
		/**
		 * if cacheEntryId is not set, return null
		 */
		return cacheEntryId;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setCacheEntryId(java.lang.String)
	 */
	@Override
	public void setCacheEntryId(String cacheEntryId) {
		this.cacheEntryId = cacheEntryId;
	}
	

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getRequestUrl()
	 */
	@Override
	public String getRequestUrl() {
		return mUrl;
	}


	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getRequestMethod()
	 */
	@Override
	public int getRequestMethod() {
		return mRequestMethod;
	}


	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getData()
	 */
	@Override
	public byte[] getData() {
		byte[] tempData= mData;
		return tempData;
	}


	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getPriority()
	 */
	@Override
	public int getPriority() {
		return mPriority;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setPriority(int)
	 */
	@Override
	public void setPriority(int value) {
		this.mPriority = value;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#useCookies()
	 */
	@Override
	public boolean useCookies() {
		// Always false for this class.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setListener(com.sap.mobile.lib.request.INetListener)
	 */
	@Override
	public void setListener(INetListener listener) {
		this.mListener = listener;
	}
	
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getListener()
	 */
	@Override
	public INetListener getListener() {
		return mListener;
	}

	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setRequestMethod(int)
	 */
	@Override
	public void setRequestMethod(int requestMethod) {
		this.mRequestMethod = requestMethod;
	}
	
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setData(byte[])
	 */
	@Override
	public void setData(byte[] data) {
		this.mData= data;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setHeaders(java.util.Map)
	 */
	@Override
	public void setHeaders(Map<String, String> headers) {
		this.mHeaders = headers;
	}
	
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getHeaders()
	 */
	@Override
	public Map<String, String> getHeaders() {
		// Works on the map passed to setHeaders itself, so headers added here stay in the caller's
		// map and in later calls.
		if(mHeaders == null )
		{
			mHeaders = new HashMap<String, String>();
		}
		/**
		 * Add all E-Tag headers to header list
		 */
		if(!eTagMap.isEmpty())
			{
				for(Map.Entry<String, String> entry : eTagMap.entrySet()) {
					mHeaders.put(entry.getKey(), entry.getValue());
				}
			}
		// With XCSRF on, method 1 (the default) asks for a token with "Fetch". Other methods send
		// the stored token and cookies only once a token is known.
		if(true == ConnectivityParameters.isXcsrfEnabled){
			if(mRequestMethod == 1)
			{
				mHeaders.put("x-csrf-token", "Fetch");
			} else if(!"".equals(xsrfToken)) {
				mHeaders.put("x-csrf-token", xsrfToken);
				if(!setCookie.isEmpty())
				{
					
					// Cookies are joined with "; ", e.g. ["a=1","b=2"] gives "a=1; b=2".
					String cookieList = setCookie.get(0);
					for(int i = 1; i<setCookie.size(); i++)
					{
						cookieList = cookieList +"; "+setCookie.get(i);
					}
					mHeaders.put("cookie", cookieList);
				}
			}
			
		}
		return mHeaders;
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#setRequestUrl(java.lang.String)
	 */
	@Override
	public void setRequestUrl(String aUrl) {
		this.mUrl = aUrl;
	}

	/**
	 * Sets the value to E-Tag with header as passed
	 * 
	 * @param etag
	 *            is the value to be set for the E-TAG
	 * @param tag
	 *            is the type of header
	 * @throws IllegalArgumentException
	 */
	public void setETag(String etag, int tag)
			throws IllegalArgumentException {

		if(eTagMap != null )
		{
			// Only one E-Tag header is kept at a time, also in the headers that getHeaders filled.
			// An unknown tag throws after the clear, so no E-Tag header is left.
			if (mHeaders != null) {
				mHeaders.keySet().removeAll(eTagMap.keySet());
			}
			eTagMap.clear();
			switch (tag) {
			case 1:
				eTagMap.put("If-Match", etag);
				break;

			case 2:
				eTagMap.put("If-None-Match", etag);
				break;

			case 3:
				eTagMap.put("If-Range", etag);
				break;

			default:
				throw new IllegalArgumentException("Unidentified header");	

			}

		}

	}

	/**
	 * Writes the shared static flag, so the change applies to every request, not just this one.
	 */
	@Override
	public void setStreamEnabled(boolean streamEnabled) {
		isStreamEnabled = streamEnabled;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#isStreamEnabled()
	 */
	@Override
	public boolean isStreamEnabled() {
		return isStreamEnabled;
	}

	@Override
	public void setDataStream(InputStream inputStream) {
		this.iStream = inputStream;
	}

	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequest#getDataStream()
	 */
	@Override
	public InputStream getDataStream() {
		return iStream;
	}

	@Override
	public String getPassport() {
		return passport;
	}

	@Override
	public void setPassport(String passport) {
		this.passport = passport;
	}

	@Override
	public void setTransId(String transid) {
		this.transId = transid;
	}

	/**
	 * This method will get transaction ID from request
	 */
	@Override
	public String getTransId() {
		return transId;
	}

	@Override
	public String getBlobId() {
		return blobId;
	}

	@Override
	public void setBlobId(String blobId) {
		this.blobId = blobId;
	}

	@Override
	public boolean isCoreServiceRequest() {
		return isCoreServiceRequest;
	}

	@Override
	public void setCoreServiceRequest(boolean isCoreServiceRequest) {
		this.isCoreServiceRequest = isCoreServiceRequest;
	}

	@Override
	public void disableDeltaHandling(boolean disableDeltaHandling) {
		this.disableDeltaHandling = disableDeltaHandling;
	}

	@Override
	public boolean isDeltaHandlingDisabled() {
		return this.disableDeltaHandling;
	}
	
}
