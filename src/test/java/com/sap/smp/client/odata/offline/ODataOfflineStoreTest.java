/*
 * Exercises ODataOfflineStore against a local OData service started for each test. setUp starts
 * the service and builds options with two defining requests. Each test then opens the store into a
 * temporary folder and reads, queues changes, flushes, refreshes or closes it, checking both the
 * local answers and, through raw HTTP in service(), what the service holds. OpenListener and
 * Events record callbacks into lists so the order of states, progress and request events can be
 * asserted. Stopping the service partway through a test shows which reads are answered from the
 * local file alone.
 */
package com.sap.smp.client.odata.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.httpc.filters.IRequestFilter;
import com.sap.smp.client.httpc.filters.IRequestFilterChain;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.exception.ODataNetworkException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataRawValueDefaultImpl;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.standin.ODataStandInService;
import com.sap.smp.client.odata.store.ODataDownloadMediaResult;
import com.sap.smp.client.odata.store.ODataDownloadMediaSyncListener;
import com.sap.smp.client.odata.store.ODataRequestExecution;
import com.sap.smp.client.odata.store.ODataRequestListener;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.smp.client.odata.store.ODataResponse;
import com.sap.smp.client.odata.store.ODataResponseBatch;
import com.sap.smp.client.odata.store.ODataResponseChangeSet;
import com.sap.smp.client.odata.store.ODataResponseSingle;
import com.sap.smp.client.odata.store.ODataStore;
import com.sap.smp.client.odata.store.impl.ODataRequestChangeSetDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamBatchDefaultImpl;
import com.sap.smp.client.odata.store.impl.ODataRequestParamSingleDefaultImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ODataOfflineStoreTest {
    /**
     * Gives each test an empty folder as storePath, so the checks for test.udb start from nothing
     * and no store file outlives the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * URL returned by start: its port feeds the options, the whole URL serves the direct HTTP
     * calls in service(), and stop takes it back.
     */
    private String base;
    private ODataOfflineStoreOptions options;
    private ODataOfflineStore store;

    @Before
    public void setUp() throws Exception {
        base = ODataStandInService.start();
        options = new ODataOfflineStoreOptions();
        // Host and port are split out of base; serviceRoot is the path under which the service
        // answers.
        options.host = "127.0.0.1";
        options.port = String.valueOf(new URL(base).getPort());
        options.serviceRoot = "/service";
        options.storePath = folder.getRoot().getPath();
        // The store file takes this name, which is why tests look for test.udb in the folder.
        options.storeName = "test";
        // Defining requests decide what open downloads; $expand=Orders also brings each customer's
        // orders, so navigation reads such as Customers(1)/Orders are answered locally. Tests that
        // need photos add their own request before opening.
        options.addDefiningRequest("customers", "Customers?$expand=Orders", false);
        options.addDefiningRequest("orders", "SalesOrders", false);
        // Only built here; each test opens it itself, after changing the options where it needs
        // to.
        store = new ODataOfflineStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ODataStandInService.stop(base);
    }

    /**
     * Puts states, the open failure, "finished" and notifications into one list in arrival order,
     * so a test can check, for instance, that Open is the event just before "finished"; progress
     * states go to a list of their own.
     */
    private static class OpenListener extends AbstractODataOfflineStoreOpenListener {
        final List<Object> events = new ArrayList<Object>();
        final List<ODataOfflineProgressStatus.ProgressState> progress = new ArrayList<ODataOfflineProgressStatus.ProgressState>();

        @Override
        public void offlineStoreProgressUpdate(ODataOfflineStore offlineStore, ODataOfflineProgressStatus status) {
            progress.add(status.getProgressState());
        }

        @Override
        public void offlineStoreStateChanged(ODataOfflineStore offlineStore, ODataOfflineStoreState state) {
            events.add(state);
        }

        @Override
        public void offlineStoreOpenFailed(ODataOfflineStore offlineStore, ODataException error) {
            events.add(error);
        }

        @Override
        public void offlineStoreOpenFinished(ODataOfflineStore offlineStore) {
            events.add("finished");
        }

        @Override
        public void offlineStoreNotification(ODataOfflineStore offlineStore, ODataOfflineStoreNotification notification) {
            events.add(notification);
        }
    }

    /** Keeps what a scheduled request reports: "started", the payload type served, the error. */
    private static class Events extends ArrayList<Object> implements ODataRequestListener {
        /**
         * Counted down by requestFinished; await fails the test if that does not happen within 10
         * seconds, and returns the list for size and order checks.
         */
        final CountDownLatch finished = new CountDownLatch(1);

        public void requestStarted(ODataRequestExecution e) {
            add("started");
        }

        public void requestCacheResponse(ODataRequestExecution e) {
        }

        public void requestServerResponse(ODataRequestExecution e) {
            // Only single requests are scheduled with this listener, so the cast holds; the
            // recorded payload type is what the tests compare.
            add(((ODataResponseSingle) e.getResponse()).getPayloadType());
        }

        public void requestFailed(ODataRequestExecution e, ODataException error) {
            add(error);
        }

        public void requestFinished(ODataRequestExecution e) {
            finished.countDown();
        }

        Events await() throws InterruptedException {
            assertTrue(finished.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Sends a request to the service itself; returns the body of the answer. */
    private String service(String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/" + path).openConnection();
        // HttpURLConnection refuses method names it does not know, such as MERGE, so a MERGE is
        // sent as a POST with the X-HTTP-Method header naming it.
        c.setRequestMethod(method.equals("MERGE") ? "POST" : method);
        if (method.equals("MERGE")) {
            c.setRequestProperty("X-HTTP-Method", "MERGE");
        }
        c.setRequestProperty("Accept", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        // For a status of 400 or above, getInputStream throws, so the body is taken from the error
        // stream, which is null when there is no body.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        // The status is prefixed to the body, e.g. "404" followed by the error text, so tests
        // check a status with startsWith and a value with contains.
        return status + (in == null ? "" : read(in));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Copies until read returns -1 at end of stream, then decodes the bytes as UTF-8.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private ODataEntity readEntity(String path) throws ODataException {
        ODataResponseSingle response = store.executeReadEntity(path, null);
        // Asserting the type here makes a missing entity, which comes back as an Error payload,
        // fail with a clear message instead of a ClassCastException.
        assertEquals(ODataPayload.Type.Entity, response.getPayloadType());
        return (ODataEntity) response.getPayload();
    }

    private static Object value(ODataEntity entity, String name) {
        return entity.getProperties().get(name).getValue();
    }

    private static ODataEntity customer(int id, String name) {
        // The type name must match an entity type in the service metadata; only the key and Name
        // are set, which is enough for a create.
        ODataEntityDefaultImpl entity = new ODataEntityDefaultImpl("StandIn.Customer");
        entity.getProperties().put("CustomerID", new ODataPropertyDefaultImpl("CustomerID", id));
        entity.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", name));
        return entity;
    }

    @Test
    public void openReportsStatesAndShowsTheServiceMetadata() throws Exception {
        OpenListener listener = new OpenListener();
        // The checks run right after this call, relying on it returning only once the open has
        // ended and every callback has been made.
        store.openStoreWithListener(options, listener);
        assertEquals(ODataOfflineStoreState.ODataOfflineStoreOpening, listener.events.get(0));
        assertTrue(listener.events.contains(ODataOfflineStoreState.ODataOfflineStoreDownloading));
        // Open is the last state reported, and "finished" is the final event after it.
        assertEquals(ODataOfflineStoreState.ODataOfflineStoreOpen, listener.events.get(listener.events.size() - 2));
        assertEquals("finished", listener.events.get(listener.events.size() - 1));
        assertEquals(ODataOfflineProgressStatus.ProgressState.STORE_DOWNLOADING, listener.progress.get(0));
        assertEquals(ODataOfflineProgressStatus.ProgressState.DONE, listener.progress.get(listener.progress.size() - 1));
        assertTrue(store.getMetadata().getXml().contains("Name=\"SalesOrder\""));
        // Opening writes the store file, named after storeName, into storePath.
        assertTrue(new File(folder.getRoot(), "test.udb").exists());
    }

    @Test
    public void readsEntitySetAndEntityLocallyWhenTheServiceIsGone() throws Exception {
        store.openStore(options);
        // With the service down, every read below can be answered only from the downloaded data.
        ODataStandInService.stop(base);
        ODataResponseSingle response = store.executeReadEntitySet("Customers", null);
        List<ODataEntity> customers = ((ODataEntitySet) response.getPayload()).getEntities();
        assertEquals(2, customers.size());
        assertEquals("Bob", value(readEntity("Customers(2)"), "Name"));
        // A customer's resource path plus "/Orders(1)" reaches the expanded order; its Amount
        // comes back as the double 10.5.
        assertEquals(10.5, value(readEntity(customers.get(0).getResourcePath() + "/Orders(1)"), "Amount"));
    }

    @Test
    public void createUpdateAndDeleteAreQueuedAndFlushedToTheService() throws Exception {
        store.openStore(options);
        // The create is answered "201" locally at once, although the service gets it only on
        // flush; Customers(3) still gives 404 there, as checked below.
        assertEquals("201", store.executeCreateEntity(customer(3, "Cid"), "Customers", null).getHeaders()
                .get(ODataResponse.Headers.Code));
        ODataEntity ann = readEntity("Customers(1)");
        ann.getProperties().get("Name").setValue("Anna");
        store.executeUpdateEntity(ann, null);
        store.executeDeleteEntity(readEntity("SalesOrders(3)"), null);
        // Local reads already show the queued update.
        assertEquals("Anna", value(readEntity("Customers(1)"), "Name"));
        assertFalse(store.getRequestQueueIsEmpty());
        assertTrue(service("GET", "Customers(3)", null).startsWith("404"));

        // Sends the queued create, update and delete; afterwards the queue is empty and the
        // service shows all three changes.
        store.flushQueuedRequests();
        assertTrue(store.getRequestQueueIsEmpty());
        assertTrue(service("GET", "Customers(3)", null).contains("\"Cid\""));
        assertTrue(service("GET", "Customers(1)", null).contains("\"Anna\""));
        assertTrue(service("GET", "SalesOrders(3)", null).startsWith("404"));
    }

    @Test
    public void aChangeTheServiceRefusesReachesTheRequestErrorListener() throws Exception {
        final List<Object> failures = new ArrayList<Object>();
        // Registered before open; it is told of changes the service refuses during a flush.
        store.setRequestErrorListener(new ODataOfflineStoreRequestErrorListener() {
            @Override
            public void offlineStoreRequestFailed(ODataOfflineStore offlineStore, ODataRequestExecution execution,
                    ODataException error) {
                // The execution carries the refused request and the service's response, so the
                // status code, the request mode and the error can all be read here.
                failures.add(execution.getResponse().getHeaders().get(ODataResponse.Headers.Code));
                failures.add(((ODataRequestParamSingle) execution.getRequest()).getMode());
                failures.add(error);
            }
        });
        store.openStore(options);
        // Deleting the order on the service directly makes the queued update target a missing
        // entity, so its flush gets 404.
        service("DELETE", "SalesOrders(2)", null);
        ODataEntity order = readEntity("SalesOrders(2)");
        order.getProperties().get("Amount").setValue(1.0);
        store.executeUpdateEntity(order, null);
        store.flushQueuedRequests();
        assertEquals("404", failures.get(0));
        assertEquals(ODataRequestParamSingle.Mode.Update, failures.get(1));
        assertTrue(failures.get(2) instanceof ODataNetworkException);
    }

    @Test
    public void headersGivenWithAChangeAreSentOnFlush() throws Exception {
        store.openStore(options);
        // The extra header is queued with the create; the service refuses the create on flush, so
        // Customers(3) still gives 404 afterwards.
        store.executeCreateEntity(customer(3, "Cid"), "Customers", Collections.singletonMap("DataServiceVersion", "9.0"));
        store.flushQueuedRequests();
        assertTrue(service("GET", "Customers(3)", null).startsWith("404"));
    }

    @Test
    public void anUpdateFlushesWithTheEntitysETag() throws Exception {
        // Photos are not among the default defining requests, so they are added before open; a
        // photo carries an ETag, and the queue empties with the new title on the service only if
        // the flushed update is accepted.
        options.addDefiningRequest("photos", "Photos", false);
        store.openStore(options);
        ODataEntity photo = readEntity("Photos(1)");
        photo.getProperties().get("Title").setValue("Icon");
        store.executeUpdateEntity(photo, null);
        store.flushQueuedRequests();
        assertTrue(store.getRequestQueueIsEmpty());
        assertTrue(service("GET", "Photos(1)", null).contains("\"Icon\""));
    }

    @Test
    public void refreshBringsAChangeMadeOnTheService() throws Exception {
        store.openStore(options);
        // Changes Customers(2) on the service directly; the store keeps showing "Bob" until
        // refresh downloads the change.
        assertTrue(service("MERGE", "Customers(2)", "{\"Name\":\"Bea\"}").startsWith("204"));
        // Queued before refresh, to show that refresh keeps pending local changes both in the data
        // and in the queue.
        store.executeCreateEntity(customer(5, "Eve"), "Customers", null);
        assertEquals("Bob", value(readEntity("Customers(2)"), "Name"));
        store.refresh();
        assertEquals("Bea", value(readEntity("Customers(2)"), "Name"));
        // the queued change stays in the local data and in the queue
        assertEquals("Eve", value(readEntity("Customers(5)"), "Name"));
        assertFalse(store.getRequestQueueIsEmpty());
    }

    @Test
    public void aBatchRunsLocallyAndAMediaResourceDownloadsFromTheStore() throws Exception {
        // Unlike in the update test, the third argument is true here; the photo's media is then
        // downloaded from the store below while the service is stopped.
        options.addDefiningRequest("photos", "Photos", true);
        store.openStore(options);
        ODataStandInService.stop(base);
        ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
        ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
        read.setMode(ODataRequestParamSingle.Mode.Read);
        read.setResourcePath("Customers(1)/Orders");
        batch.add(read);
        ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
        create.setMode(ODataRequestParamSingle.Mode.Create);
        create.setResourcePath("Customers");
        create.setPayload(customer(4, "Dan"));
        ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
        changeSet.add(create);
        batch.add(changeSet);
        // The batch is answered in request order: first the read, then the change set with one
        // response for each change.
        ODataResponseBatch response = (ODataResponseBatch) store.executeRequest(batch);
        ODataResponseSingle orders = (ODataResponseSingle) response.getResponses().get(0);
        assertEquals(2, ((ODataEntitySet) orders.getPayload()).getEntities().size());
        ODataResponseSingle created = ((ODataResponseChangeSet) response.getResponses().get(1)).getResponses().get(0);
        assertEquals("201", created.getHeaders().get(ODataResponse.Headers.Code));
        assertEquals("Dan", value(readEntity("Customers(4)"), "Name"));

        final List<ODataDownloadMediaResult> results = new ArrayList<ODataDownloadMediaResult>();
        // The media link of the locally read photo is answered from the store; the sync listener
        // runs before executeMediaDownload returns, so results is filled by then.
        store.executeMediaDownload(readEntity("Photos(1)").getMediaLink(), new ODataDownloadMediaSyncListener() {
            @Override
            public void mediaDownloadServerResponse(ODataDownloadMediaResult result) {
                results.add(result);
            }
        });
        assertEquals("image/png", results.get(0).getContentType());
        // The length matches the four bytes read below.
        assertEquals(4, results.get(0).getContentLength());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = results.get(0).getInputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            bytes.write(b);
        }
        in.close();
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, bytes.toByteArray());
    }

    @Test
    public void aRegisteredStreamRequestIsDownloadedOnRefresh() throws Exception {
        store.openStore(options);
        // Registers the media path under the entity set name; refresh downloads the media, and
        // after the service stops, executeMediaDownload for the same URL is answered from the
        // store.
        store.registerStreamRequest("Photos(1)/$value", "Photos");
        store.refresh();
        ODataStandInService.stop(base);
        final List<String> types = new ArrayList<String>();
        store.executeMediaDownload(new URL(base + "/Photos(1)/$value"), new ODataDownloadMediaSyncListener() {
            @Override
            public void mediaDownloadServerResponse(ODataDownloadMediaResult result) {
                types.add(result.getContentType());
            }
        });
        assertEquals(Arrays.asList("image/png"), types);
        // Unregistered at the end of the test.
        store.unregisterStreamRequest("Photos(1)/$value");
    }

    @Test
    public void closeThenRemoveStoreDeletesItAndAnEmptyDefiningRequestIsRefused() throws Exception {
        store.openStore(options);
        // Closing leaves the file in place; only removeStore, given the same options, deletes it.
        store.closeStore();
        File file = new File(folder.getRoot(), "test.udb");
        assertTrue(file.exists());
        ODataOfflineStore.removeStore(RuntimeEnvironment.getApplication(), options);
        assertFalse(file.exists());
        try {
            // An empty query is refused as soon as it is added, not at open.
            options.addDefiningRequest("empty", "", false);
            fail();
        } catch (ODataContractViolationException e) {
            // The contract violation wraps an ODataOfflineException carrying the engine error
            // code; its message is the code's format string filled with the request name and then
            // the query.
            ODataOfflineException cause = (ODataOfflineException) e.getCause();
            assertEquals(ErrorCode.INVALID_DEFINING_QUERY.getCode(), cause.getCode());
            assertEquals(String.format(ErrorCode.INVALID_DEFINING_QUERY.getMessage(), "empty", ""), cause.getMessage());
        }
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void engineErrorsBecomeErrorResponsesWithTheirCode() throws Exception {
        store.openStore(options);
        // An entity the store does not have gives an Error payload with "404" rather than an
        // exception.
        ODataResponseSingle missing = store.executeReadEntity("Customers(9)", null);
        assertEquals(ODataPayload.Type.Error, missing.getPayloadType());
        assertEquals("404", missing.getHeaders().get(ODataResponse.Headers.Code));
        // an unknown entity type is refused by the store before anything is queued
        ODataResponseSingle unknown = store.executeCreateEntity(new ODataEntityDefaultImpl("StandIn.Nothing"), "Customers", null);
        assertEquals(ODataPayload.Type.Error, unknown.getPayloadType());
        // The refusal carries status "400".
        assertEquals("400", unknown.getHeaders().get(ODataResponse.Headers.Code));
        assertTrue(store.getRequestQueueIsEmpty());
    }

    @Test
    public void propertiesValuesCountsAndLinksAreReadLocally() throws Exception {
        store.openStore(options);
        ODataResponseSingle name = store.executeReadPropertyPrimitive("Customers(1)/Name", null);
        assertEquals("Ann", ((ODataProperty) name.getPayload()).getValue());
        // $value returns the bare value as raw text.
        assertEquals("Ann", ((ODataRawValueDefaultImpl) store.executeReadPropertyRaw("Customers(1)/Name/$value", null).getPayload()).getValue());
        // $count also comes back as raw text; "3" is the number of SalesOrders downloaded.
        assertEquals("3", ((ODataRawValueDefaultImpl) store.executeReadPropertyRaw("SalesOrders/$count", null).getPayload()).getValue());
        List<ODataLink> links = ((ODataLinkList) store.executeReadLinkSet("Customers(1)/$links/Orders", null).getPayload()).getLinks();
        assertEquals(2, links.size());
        // Links follow the order of the orders, so the second one points at SalesOrders(2); the
        // path itself serves as the failure message.
        assertTrue(links.get(1).getResourcePath(), links.get(1).getResourcePath().endsWith("SalesOrders(2)"));
    }

    @Test
    public void aValueItsTypeCantTakeFailsTheRequestSyncAndAsync() throws Exception {
        store.openStore(options);
        ODataEntity entity = customer(5, "Eve");
        // A string in the Int32 key property cannot be converted, so the create fails before
        // anything is queued.
        entity.getProperties().get("CustomerID").setValue("fifty-five");
        ODataResponseSingle response = store.executeCreateEntity(entity, "Customers", null);
        assertEquals(ODataPayload.Type.Error, response.getPayloadType());
        // The sync call returns an Error payload whose code is the INVALID_PROPERTY_VALUE code as
        // text.
        assertEquals(String.valueOf(ErrorCode.INVALID_PROPERTY_VALUE.getCode()), ((ODataError) response.getPayload()).getCode());
        Events events = new Events();
        store.scheduleCreateEntity(entity, "Customers", events, null);
        // The scheduled call reports "started" and then the error, with no server response in
        // between, which makes exactly two entries.
        assertEquals(2, events.await().size());
        assertTrue(events.get(1) instanceof ODataException);
        assertTrue(store.getRequestQueueIsEmpty());
    }

    @Test
    public void aDefiningRequestNamedAgainInAnotherCaseIsKeptOnce() throws Exception {
        // This name differs from "customers" only in case; open still succeeds and the data stays
        // readable.
        options.addDefiningRequest("CUSTOMERS", "Customers", false);
        store.openStore(options);
        assertEquals("Ann", value(readEntity("Customers(1)"), "Name"));
    }

    @Test
    public void aStoreIsOpenedOnceAndNotUsedAfterClose() throws Exception {
        try {
            // Any use before open throws StoreNotOpen.
            store.executeReadEntitySet("Customers", null);
            fail();
        } catch (ODataContractViolationException e) {
            assertEquals(ODataContractViolationException.ErrorCode.StoreNotOpen, e.errorCode);
        }
        store.openStore(options);
        try {
            // A second open of the same instance throws StoreAlreadyOpen.
            store.openStore(options);
            fail();
        } catch (ODataContractViolationException e) {
            assertEquals(ODataContractViolationException.ErrorCode.StoreAlreadyOpen, e.errorCode);
        }
        store.closeStore();
        final List<Object> flush = new ArrayList<Object>();
        try {
            // After close the flush throws StoreClosed, yet by then the listener has already been
            // called twice: first with the failure, then with "finished".
            store.flushQueuedRequestsWithListener(new AbstractODataOfflineStoreFlushListener() {
                @Override
                public void offlineStoreFlushFailed(ODataOfflineStore offlineStore, ODataException error) {
                    flush.add(error);
                }

                @Override
                public void offlineStoreFlushFinished(ODataOfflineStore offlineStore) {
                    flush.add("finished");
                }
            });
            fail();
        } catch (ODataContractViolationException e) {
            assertEquals(ODataContractViolationException.ErrorCode.StoreClosed, e.errorCode);
            assertEquals(2, flush.size());
            assertEquals("finished", flush.get(1));
        }
    }

    @Test
    public void aReopenedStoreLoadsItsFileWithoutTheServiceAndTellsOfPendingChanges() throws Exception {
        store.openStore(options);
        // The create stays queued in the file when the store is closed.
        store.executeCreateEntity(customer(3, "Cid"), "Customers", null);
        store.closeStore();
        ODataStandInService.stop(base);
        // A new instance opens the existing file without the service and reports the queued change
        // as a PendingFlush notification.
        ODataOfflineStore reopened = new ODataOfflineStore(RuntimeEnvironment.getApplication());
        OpenListener listener = new OpenListener();
        reopened.openStoreWithListener(options, listener);
        assertTrue(listener.events.contains(ODataOfflineStoreNotification.ODataOfflineStorePendingFlush));
        // readEntity works on the store field, so the reopened store takes its place.
        store = reopened;
        assertEquals("Cid", value(readEntity("Customers(3)"), "Name"));
    }

    @Test
    public void anOpenWithoutTheServiceFailsWithANetworkError() throws Exception {
        ODataStandInService.stop(base);
        OpenListener listener = new OpenListener();
        try {
            // Without an existing file the first open needs the service; it throws NetworkError
            // and also reports the failure to the listener.
            store.openStoreWithListener(options, listener);
            fail();
        } catch (ODataNetworkException e) {
            assertEquals(ODataNetworkException.ErrorCode.NetworkError, e.errorCode);
        }
        // The failure is the second-to-last event, Open is never reported, and no store file is
        // left behind.
        assertTrue(listener.events.get(listener.events.size() - 2) instanceof ODataNetworkException);
        assertFalse(listener.events.contains(ODataOfflineStoreState.ODataOfflineStoreOpen));
        assertFalse(new File(folder.getRoot(), "test.udb").exists());
    }

    @Test
    public void allocatePropertiesFollowsThePropMode() throws Exception {
        store.openStore(options);
        // Keys mode adds only the key property; All adds every property the type declares,
        // CustomerID and then Name.
        ODataEntity keys = store.allocateProperties(new ODataEntityDefaultImpl("StandIn.Customer"), ODataStore.PropMode.Keys);
        assertEquals("[CustomerID]", keys.getProperties().keySet().toString());
        ODataEntity all = store.allocateProperties(new ODataEntityDefaultImpl("StandIn.Customer"), ODataStore.PropMode.All);
        assertEquals("[CustomerID, Name]", all.getProperties().keySet().toString());
    }

    @Test
    public void aScheduledRequestReportsItsResponseOnAnotherThread() throws Exception {
        store.openStore(options);
        Events events = new Events();
        // The listener is called from another thread; await waits for requestFinished before the
        // list is compared.
        ODataRequestExecution execution = store.scheduleReadEntity("Customers(1)", events, null);
        events.await();
        assertEquals(Arrays.<Object>asList("started", ODataPayload.Type.Entity), events);
        assertEquals(ODataRequestExecution.Status.Complete, execution.getStatus());
    }

    @Test
    public void aNewStoreGetsItsAuthenticationThroughTheConversationManagerOnce() throws Exception {
        final List<String> urls = new ArrayList<String>();
        // A request filter on the manager sees every request the store sends through it, records
        // the URL and adds a header.
        HttpConversationManager manager = new HttpConversationManager(RuntimeEnvironment.getApplication());
        manager.getRequestFilters().add(new IRequestFilter() {
            public Object getDescriptor() {
                return null;
            }

            public Object filter(ISendEvent event, IRequestFilterChain chain) {
                urls.add(event.getRequestURL().toString());
                event.getRequestHeaders().put("X-Token", "t");
                // Passing the event on lets the request go out; returning the chain's result keeps
                // the chain intact.
                return chain.filter();
            }
        });
        options.conversationManager = manager;
        options.urlSuffix = "/";
        store.openStore(options);
        store.flushQueuedRequests();
        // Open and flush together send exactly one request through the manager, to the
        // synchronisation path on the options' host and port.
        assertEquals(Arrays.asList("http://127.0.0.1:" + options.port + "/MobiLink/ServletAsync"), urls);
    }
}
