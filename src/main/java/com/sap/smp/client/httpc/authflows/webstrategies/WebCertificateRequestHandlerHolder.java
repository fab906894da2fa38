package com.sap.smp.client.httpc.authflows.webstrategies;

import com.sap.smp.client.httpc.authflows.WebCertificateRequestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * Special interim storage of the handlers for certificate requests, that are prepared on Java side for
 * webview cert chosing, while the cert chosing itself is done on webview side, and the final result of
 * the chosing needs to go back to Java side. 
 */
public enum WebCertificateRequestHandlerHolder
{
	/** 
	 * The singleton instance of this class.
	 */
	inst;
	
	/**
	 * Internal key sequencer, used by the latter map.
	 */
	private final AtomicInteger idSequence = new AtomicInteger(1);
	/**
	 * Interim storage.
	 */
	private final Map<Integer, WebCertificateRequestHandler> interimStorage = 
			new ConcurrentSkipListMap<Integer, WebCertificateRequestHandler>();
	
	/**
	 * Retains the given certificate request handler while webview is busy with cert chosing user interaction. 
	 * @param certificateRequestHandler certificate request handler to retain.
	 * @return key, corresponding the the passed request handler object.
	 */
	public int storeHandler(WebCertificateRequestHandler certificateRequestHandler)
	{
		// "The AtomicInteger class provides atomic operations on an int"
		int id = idSequence.incrementAndGet();
		
		// work with concurrently accessed map
		interimStorage.put(id, certificateRequestHandler);
		
		// report the id/key back
		return id;
	}
	
	/**
	 * Finally obtains the given request handler object, so that it can be used to report the chosen cert final result to.
	 * @param id id/key of the cerrtificate request handler object, that was retained before, and now needs to be removed
	 * from the map and obtained to be used to report the chosen cert final result.
	 */
	public WebCertificateRequestHandler pullHandler(int id)
	{
		// work with concurrently accessed map
		return interimStorage.remove(id);
	}
}
