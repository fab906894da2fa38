/*
 * Declares the bean-style contract of one deprecated request: each property has a getter and
 * setter pair, except useCookies, which is read only, and delta handling, whose setter is
 * disableDeltaHandling. Because it extends Serializable, an implementation's non-transient fields
 * must be serializable too for a request to be serialized.
 */
package com.sap.mobile.lib.request;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * A request to be sent: URL, method, body, headers, priority and the keys that identify it.
 */
@Deprecated
public interface IRequest extends Serializable {

	String getRequestTAG();

	void setRequestTAG(String requestTAG);

	String getCacheUrlKey();

	void setCacheUrlKey(String cacheUrlKey);

	String getCacheEntryId();

	void setCacheEntryId(String cacheEntryId);

	String getRequestUrl();

	void setRequestUrl(String aUrl);

	/**
	 * The method is a plain int code, not HttpMethod; which codes mean what is up to
	 * implementations.
	 */
	int getRequestMethod();

	void setRequestMethod(int requestMethod);

	byte[] getData();

	void setData(byte[] data);

	int getPriority();

	void setPriority(int value);

	/**
	 * Has no setter, so each implementation decides cookie use itself.
	 */
	boolean useCookies();

	INetListener getListener();

	void setListener(INetListener listener);

	Map<String, String> getHeaders();

	void setHeaders(Map<String, String> headers);

	boolean isStreamEnabled();

	void setStreamEnabled(boolean streamEnabled);

	InputStream getDataStream();

	void setDataStream(InputStream inputStream);

	String getPassport();

	void setPassport(String passport);

	String getTransId();

	void setTransId(String transid);

	String getBlobId();

	void setBlobId(String blobId);

	boolean isCoreServiceRequest();

	void setCoreServiceRequest(boolean isCoreServiceRequest);

	void disableDeltaHandling(boolean disableDeltaHandling);

	boolean isDeltaHandlingDisabled();
}
