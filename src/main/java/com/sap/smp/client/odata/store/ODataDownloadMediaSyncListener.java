package com.sap.smp.client.odata.store;

/**
 * Handed the result of a media download made synchronously; the stream must be read within the
 * call.
 */
public interface ODataDownloadMediaSyncListener {

	void mediaDownloadServerResponse(ODataDownloadMediaResult result);
}
