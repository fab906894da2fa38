package com.sap.smp.client.odata.store;

import com.sap.smp.client.odata.exception.ODataException;

/**
 * Told how a media download goes; the result's stream must be read within the call that hands it
 * over. mediaDownloadFinished comes last.
 */
public interface ODataDownloadMediaListener {

	void mediaDownloadStarted(ODataDownloadMediaExecution execution);

	void mediaDownloadCacheResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult result);

	void mediaDownloadServerResponse(ODataDownloadMediaExecution execution, ODataDownloadMediaResult result);

	void mediaDownloadFailed(ODataDownloadMediaExecution execution, ODataException exception);

	void mediaDownloadFinished(ODataDownloadMediaExecution execution);
}
