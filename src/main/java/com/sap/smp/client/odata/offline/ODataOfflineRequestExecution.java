/*
 * Tracks one offline request: the request passed in, its response and its status. Response and
 * status are written through package-private setters and read through the interface getters, all
 * under one private lock, so a value set on one thread is seen by readers on another. Each
 * execution gets a random UUID string as its id at construction. cancelExecution does nothing, and
 * isUpdated always returns true.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestParam;
import com.sap.smp.client.odata.store.ODataResponse;

import java.util.UUID;

class ODataOfflineRequestExecution implements ODataRequestExecution {
    /**
     * Guards response and status; request and uniqueId are set only in the constructor and read
     * without the lock.
     */
    private Object lock = new Object();
    private ODataRequestParam request;
    private ODataResponse response;
    private ODataRequestExecution.Status status;
    private String uniqueId;

    public ODataOfflineRequestExecution(ODataRequestParam request) {
        this.request = request;
        this.response = null;
        this.status = Status.Initialized;
        this.uniqueId = UUID.randomUUID().toString();
    }

    void setResponse(ODataResponse response) {
        synchronized (lock) {
            this.response = response;
        }
    }

    @Override
    public ODataResponse getResponse() {
        synchronized (lock) {
            return this.response;
        }
    }

    void setStatus(ODataRequestExecution.Status status) {
        synchronized (lock) {
            this.status = status;
        }
    }

    @Override
    public Status getStatus() {
        // Error is only an initial value and is always replaced by the stored status read under
        // the lock.
        Status status = Status.Error;
        synchronized (lock) {
            status = this.status;
        }
        return status;
    }

    @Override
    public void cancelExecution() {
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isUpdated() {
        return true;
    }

    @Override
    public ODataRequestParam getRequest() {
        return request;
    }
}
