/*
 * Tracks one media download. It keeps the requested URL, a random UUID string as its id, and a
 * status that starts as InProgress. Package code moves the status on through setStatus while
 * callers read it through getStatus; both hold the private lock object, so a status written on one
 * thread is seen by readers on other threads.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;

import java.net.URL;
import java.util.UUID;

class
ODataOfflineDownloadMediaExecution
    implements ODataDownloadMediaExecution
{
    private Object lock;
    private Status status;
    private URL url;
    private String uniqueId;
    /*package-private*/ ODataOfflineDownloadMediaExecution(URL url)
    {
        this.lock = new Object();
        status = Status.InProgress;
        this.url = url;
        this.uniqueId = UUID.randomUUID().toString();
    }

    @Override
    public void cancelExecution() {
    }

    @Override
    public URL getURL()
    {
        return url;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    /*package-private*/ void
    setStatus(Status status)
    {
        synchronized(lock) {
            this.status = status;
        }
    }

    @Override
    public Status
    getStatus()
    {
        Status status = Status.Error;
        synchronized(lock) {
            status = this.status;
        }

        return status;
    }

}
