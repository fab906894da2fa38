/*
 * Exercises OnlineODataStore against a local OData service started for each test: open() starts
 * the service and opens a store synchronously, and stop() shuts the service down. Each test then
 * reads, writes, batches or downloads through the store and checks payloads, headers, status codes
 * and parsed errors. Scheduled calls report through Recorder, whose latch is released by
 * requestFinished; tests await it before looking at the served execution or the failure. Some
 * tests open extra stores on the same base URL (asynchronously, from cached metadata, or with JSON
 * bodies). One test parses a CSDL document and an Atom entry directly, to check date and time
 * conversion both ways under a fixed default time zone.
 */
package com.sap.smp.client.odata.online;

import android.content.Context;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataDuration;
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
import com.sap.smp.client.odata.impl.ODataUploadMediaDefaultImpl;
import com.sap.smp.client.odata.standin.ODataStandInService;
import com.sap.smp.client.odata.store.ODataDownloadMediaExecution;
import com.sap.smp.client.odata.store.ODataDownloadMediaListener;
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

import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.csdl.CsdlParser;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.LocalDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OnlineODataStoreTest {

	private String base;
	private Context context;
	private OnlineODataStore store;

	@Before
	public void open() throws Exception {
		base = ODataStandInService.start();
		context = RuntimeEnvironment.getApplication();
		// Opened synchronously with no options; tests use this store unless they open their own.
		store = OnlineODataStore.open(context, new URL(base), new HttpConversationManager(context), null);
	}

	@After
	public void stop() {
		ODataStandInService.stop(base);
	}

	/** Collects the callbacks of one scheduled request. */
	private static class Recorder implements ODataRequestListener {
		/**
		 * Released by requestFinished; await fails if that does not happen within 20 seconds.
		 */
		final CountDownLatch finished = new CountDownLatch(1);
		/**
		 * Set only by requestServerResponse, so it stays null when the request fails.
		 */
		ODataRequestExecution served;
		ODataException failure;

		public void requestStarted(ODataRequestExecution e) {
		}

		public void requestCacheResponse(ODataRequestExecution e) {
		}

		public void requestServerResponse(ODataRequestExecution e) {
			served = e;
		}

		public void requestFailed(ODataRequestExecution e, ODataException ex) {
			failure = ex;
		}

		public void requestFinished(ODataRequestExecution e) {
			finished.countDown();
		}

		Recorder await() throws InterruptedException {
			assertTrue("requestFinished", finished.await(20, TimeUnit.SECONDS));
			return this;
		}

		/**
		 * Asserting no failure first makes a failed request show up as an assertion error rather
		 * than a NullPointerException on served.
		 */
		ODataPayload payload() {
			assertNull(failure);
			return ((ODataResponseSingle) served.getResponse()).getPayload();
		}
	}

	private static Object value(ODataEntity entity, String property) {
		return entity.getProperties().get(property).getValue();
	}

	private ODataEntity customer(int id, String name) {
		ODataEntity entity = new ODataEntityDefaultImpl("StandIn.Customer");
		entity.getProperties().put("CustomerID", new ODataPropertyDefaultImpl("CustomerID", id));
		entity.getProperties().put("Name", new ODataPropertyDefaultImpl("Name", name));
		return entity;
	}

	private ODataEntity order(int id, double amount) {
		ODataEntity entity = new ODataEntityDefaultImpl("StandIn.SalesOrder");
		entity.getProperties().put("OrderID", new ODataPropertyDefaultImpl("OrderID", id));
		entity.getProperties().put("Amount", new ODataPropertyDefaultImpl("Amount", amount));
		return entity;
	}

	/**
	 * Number of entities a set read returns right now; tests use it to check that writes reached
	 * the service.
	 */
	private int count(String path) throws Exception {
		return ((ODataEntitySet) store.executeReadEntitySet(path, null).getPayload()).getEntities().size();
	}

	@Test
	public void openDownloadsAndParsesMetadata() throws Exception {
		final OnlineODataStore[] opened = new OnlineODataStore[1];
		final CountDownLatch done = new CountDownLatch(1);
		// Asynchronous open: the listener receives either the store or the error.
		OnlineODataStore.open(context, new URL(base), new HttpConversationManager(context),
				new OnlineODataStore.OpenListener() {
					public void storeOpened(OnlineODataStore s) {
						opened[0] = s;
						done.countDown();
					}

					public void storeOpenError(ODataException e) {
						// An error releases the latch too, leaving opened[0] null so the checks
						// below fail.
						done.countDown();
					}
				}, null);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(opened[0].isOpen());
		assertTrue(opened[0].getMetadata().getXml().contains("Name=\"Customers\""));
		// Following the Orders navigation from Customers leads to the SalesOrders set and its
		// entity type, as read from the metadata.
		assertEquals("SalesOrders", store.determineEntitySet("Customers(1)/Orders"));
		assertEquals("StandIn.SalesOrder", store.determineEntityType("Customers(1)/Orders"));
	}

	@Test
	public void metadataErrorStatusReachesOpenListenerOnce() throws Exception {
		final ODataException[] error = new ODataException[1];
		final CountDownLatch calls = new CountDownLatch(2);
		// base ends in "/service"; swapping that for "/nowhere" makes the metadata request get
		// 404.
		OnlineODataStore.open(context, new URL(base.replace("/service", "/nowhere")), new HttpConversationManager(context),
				new OnlineODataStore.OpenListener() {
					public void storeOpened(OnlineODataStore s) {
					}

					public void storeOpenError(ODataException e) {
						error[0] = e;
						calls.countDown();
					}
				}, null);
		// The latch starts at 2; waiting 3 seconds without it reaching 0, and then finding 1 left,
		// shows storeOpenError was called exactly once.
		assertFalse(calls.await(3, TimeUnit.SECONDS));
		assertEquals(1, calls.getCount());
		// The 404 status sits in the network exception's additional info.
		assertEquals("404", ((ODataNetworkException) error[0]).getAdditionalInfo().getStatusCode());
	}

	@Test
	public void metadataIsCachedForLaterOpens() throws Exception {
		ODataRequestParamSingleDefaultImpl metadata = new ODataRequestParamSingleDefaultImpl();
		metadata.setResourcePath("$metadata");
		// A $metadata path passed to executeRequest yields a Metadata payload.
		assertEquals(ODataPayload.Type.Metadata, ((ODataResponseSingle) store.executeRequest(metadata)).getPayloadType());

		ODataStandInService.stop(base);
		try {
			// With the service down, a default open fails because it downloads the metadata.
			OnlineODataStore.open(context, new URL(base), new HttpConversationManager(context), null);
			fail();
		} catch (ODataException expected) {
		}
		OnlineODataStore.OnlineStoreOptions options = new OnlineODataStore.OnlineStoreOptions();
		// With forceMetadataDownload off, open uses the metadata cached by earlier opens of the
		// same URL and needs no service.
		options.forceMetadataDownload = false;
		OnlineODataStore cached = OnlineODataStore.open(context, new URL(base), new HttpConversationManager(context),
				options);
		assertEquals("Customers", cached.determineEntitySet("Customers(1)"));
	}

	@Test
	public void datesAndTimesConvertExactly() throws Exception {
		// Namespace of the m: attributes in both the CSDL and the entry.
		String m = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
		// One entity type, T.E, with an Int32 key and DateTime, Time and DateTimeOffset
		// properties, exposed as entity set Es.
		CsdlDocument csdl = new CsdlParser().parse("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/"
				+ "ado/2007/06/edmx\"><edmx:DataServices m:DataServiceVersion=\"2.0\" xmlns:m=\"" + m + "\"><Schema "
				+ "Namespace=\"T\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\"><EntityType Name=\"E\"><Key>"
				+ "<PropertyRef Name=\"ID\"/></Key><Property Name=\"ID\" Type=\"Edm.Int32\" Nullable=\"false\"/>"
				+ "<Property Name=\"When\" Type=\"Edm.DateTime\"/><Property Name=\"Took\" Type=\"Edm.Time\"/>"
				+ "<Property Name=\"Seen\" Type=\"Edm.DateTimeOffset\"/></EntityType><EntityContainer Name=\"C\" "
				+ "m:IsDefaultEntityContainer=\"true\"><EntitySet Name=\"Es\" EntityType=\"T.E\"/></EntityContainer>"
				+ "</Schema></edmx:DataServices></edmx:Edmx>", "");
		// When has a quarter second, Took is one minute 2.5 seconds, and Seen carries a +02:00
		// offset.
		String entry = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:m=\"" + m + "\" xmlns:d=\"http://schemas."
				+ "microsoft.com/ado/2007/08/dataservices\"><id>http://h/Es(1)</id><link rel=\"edit\" href=\"Es(1)\"/>"
				+ "<content type=\"application/xml\"><m:properties><d:ID>1</d:ID><d:When>2020-01-02T15:04:05.25</d:When><d:Took>PT1M2.5S</d:Took>"
				+ "<d:Seen>2020-01-02T15:04:05+02:00</d:Seen>"
				+ "</m:properties></content></entry>";
		TimeZone zone = TimeZone.getDefault();
		// With the default zone five hours ahead, any conversion that went through the default
		// zone would show in the asserted hours; the finally restores the zone for other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			checkDatesAndTimes(csdl, entry);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	private void checkDatesAndTimes(CsdlDocument csdl, String entry) throws Exception {
		// The handler is picked from the parsed URL, the Atom content type and Read mode, and it
		// parses the entry text into an ODataEntity.
		ODataEntity entity = (ODataEntity) PayloadHandler.getHandler(URLParser.parseURL(csdl, "Es(1)", null, null),
				"Es(1)", new URL("http://h/"), "application/atom+xml", csdl, ODataRequestParamSingle.Mode.Read)
				.handle(entry);
		Calendar when = (Calendar) value(entity, "When");
		// Edm.DateTime carries no zone, so its 15:04:05.250 fields stay as written despite the
		// GMT+05:00 default.
		assertEquals(15, when.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, when.get(Calendar.SECOND));
		assertEquals(250, when.get(Calendar.MILLISECOND));
		// getSeconds holds 2.5, with the minute kept apart; compareTo is used because BigDecimal
		// equals also compares scale.
		assertEquals(0, new BigDecimal("2.5").compareTo(((ODataDuration) value(entity, "Took")).getSeconds()));
		// 15:04:05 at +02:00 is 13:04:05 UTC on 2020-01-02, which is 1577970245000 ms since the
		// epoch.
		assertEquals(1577970245000L, ((Calendar) value(entity, "Seen")).getTimeInMillis());

		// Converting back to an xscript entity: When keeps its quarter second as 250000000
		// nanoseconds, Took prints as it was read, and Seen is written as the UTC instant.
		EntityValue written = ODataAPIBridge.inst.createXScriptEntity(entity, "Es", csdl, new DataContext(csdl), null);
		LocalDateTime sent = (LocalDateTime) written.getDataValue(csdl.getEntityType("T.E").getProperty("When"));
		assertEquals(250000000, sent.getNano());
		assertEquals("PT1M2.5S", written.getDataValue(csdl.getEntityType("T.E").getProperty("Took")).toString());
		assertEquals("2020-01-02T13:04:05Z", written.getDataValue(csdl.getEntityType("T.E").getProperty("Seen")).toString());
	}

	@Test
	public void resourcePathsNameTheirPayloadType() {
		ODataRequestParamSingle.Mode read = ODataRequestParamSingle.Mode.Read;
		// Query options do not change the type: a set path read gives EntitySet, while a set path
		// in Create mode gives Entity.
		assertEquals(ODataPayload.Type.EntitySet, store.determineODataType("Customers?$top=1", read));
		assertEquals(ODataPayload.Type.Entity, store.determineODataType("Customers", ODataRequestParamSingle.Mode.Create));
		// Navigation gives Entity for a to-one property such as Customer, and EntitySet for a
		// to-many one such as Orders unless a key follows.
		assertEquals(ODataPayload.Type.Entity, store.determineODataType("SalesOrders(1)/Customer", read));
		assertEquals(ODataPayload.Type.EntitySet, store.determineODataType("Customers(1)/Orders", read));
		assertEquals(ODataPayload.Type.Entity, store.determineODataType("Customers(1)/Orders(2)", read));
		assertEquals(ODataPayload.Type.Property, store.determineODataType("Customers(1)/Name", read));
		// $value makes a property Raw; $links gives LinkList or Link according to the navigation's
		// multiplicity.
		assertEquals(ODataPayload.Type.Raw, store.determineODataType("Customers(1)/Name/$value", read));
		assertEquals(ODataPayload.Type.LinkList, store.determineODataType("Customers(1)/$links/Orders", read));
		assertEquals(ODataPayload.Type.Link, store.determineODataType("SalesOrders(1)/$links/Customer", read));
		// Function imports take their type from what they return: a set of orders or a single
		// value.
		assertEquals(ODataPayload.Type.EntitySet, store.determineODataType("CustomerOrders?CustomerID=1", read));
		assertEquals(ODataPayload.Type.Property, store.determineODataType("TotalAmount?CustomerID=1", read));
		try {
			// An unknown set name throws IllegalArgumentException.
			store.determineODataType("Nowhere(1)", read);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void readsEntitySetsWithQueryOptions() throws Exception {
		// Keeps orders above 8, sorts the highest Amount first and takes one, which is OrderID 2.
		ODataEntitySet set = (ODataEntitySet) store.executeReadEntitySet(
				"SalesOrders?$filter=Amount gt 8&$orderby=Amount desc&$top=1", null).getPayload();
		assertEquals(1, set.getEntities().size());
		assertEquals(2, value(set.getEntities().get(0), "OrderID"));

		Recorder recorder = new Recorder();
		// Through the navigation, customer 1 has two orders.
		store.scheduleReadEntitySet("Customers(1)/Orders", recorder, null);
		assertEquals(2, ((ODataEntitySet) recorder.await().payload()).getEntities().size());
	}

	@Test
	public void readsEntityPropertyRawValueAndLinks() throws Exception {
		ODataEntity ann = (ODataEntity) store.executeReadEntity("Customers(1)", null).getPayload();
		assertEquals("Ann", value(ann, "Name"));
		// The edit path is relative to the service root.
		assertEquals("Customers(1)", ann.getEditResourcePath());

		Recorder recorder = new Recorder();
		// Reads again by the entity already in hand; once served, the execution is Complete.
		store.scheduleReadEntity(ann, recorder, null);
		assertEquals("Ann", value((ODataEntity) recorder.await().payload(), "Name"));
		assertEquals(ODataRequestExecution.Status.Complete, recorder.served.getStatus());

		assertEquals("Bob", ((ODataProperty) store.executeReadPropertyPrimitive("Customers(2)/Name", null)
				.getPayload()).getValue());
		assertEquals("Bob", ((ODataRawValueDefaultImpl) store.executeReadPropertyRaw("Customers(2)/Name/$value", null)
				.getPayload()).getValue());
		List<ODataLink> links = ((ODataLinkList) store.executeReadLinkSet("Customers(1)/$links/Orders", null)
				.getPayload()).getLinks();
		assertEquals(2, links.size());
		assertTrue(links.get(1).getResourcePath(), links.get(1).getResourcePath().endsWith("SalesOrders(2)"));
		// A single link from a to-one navigation: order 3 belongs to customer 2.
		ODataLink link = (ODataLink) store.executeReadLink("SalesOrders(3)/$links/Customer", null).getPayload();
		assertTrue(link.getResourcePath(), link.getResourcePath().endsWith("Customers(2)"));
	}

	@Test
	public void allocatedPropertiesTakeTheirTypesDefaults() throws Exception {
		// All mode fills each property with its type's default: 0 for the Int32 key and "" for the
		// string.
		ODataEntity entity = store.allocateProperties(new ODataEntityDefaultImpl("StandIn.Customer"), ODataStore.PropMode.All);
		assertEquals(0, value(entity, "CustomerID"));
		assertEquals("", value(entity, "Name"));
	}

	@Test
	public void readsLinkSetWithInlineCount() throws Exception {
		// $inlinecount adds a count to the answer; the links are still parsed in order.
		List<ODataLink> links = ((ODataLinkList) store.executeReadLinkSet("Customers(1)/$links/Orders?$inlinecount=allpages",
				null).getPayload()).getLinks();
		assertEquals(2, links.size());
		assertTrue(links.get(0).getResourcePath(), links.get(0).getResourcePath().endsWith("SalesOrders(1)"));
	}

	@Test
	public void headersPassedByTheCallerReachTheServer() throws Exception {
		// Asking for JSON makes the service answer in JSON; the reads below parse it for an
		// entity, a set, string and integer properties, and a link.
		ODataResponseSingle response = store.executeReadEntity("Customers(1)",
				Collections.singletonMap("Accept", "application/json"));
		assertTrue(response.getAllHttpHeaders().get("Content-Type").get(0).contains("json"));
		assertEquals("Ann", value((ODataEntity) response.getPayload(), "Name"));
		Map<String, String> json = Collections.singletonMap("Accept", "application/json");
		assertEquals(2, ((ODataEntitySet) store.executeReadEntitySet("Customers(1)/Orders", json).getPayload())
				.getEntities().size());
		assertEquals("Bob", ((ODataProperty) store.executeReadPropertyPrimitive("Customers(2)/Name", json)
				.getPayload()).getValue());
		// The integer key comes back as the number 2, not as text.
		assertEquals(2, ((ODataProperty) store.executeReadPropertyPrimitive("Customers(2)/CustomerID", json)
				.getPayload()).getValue());
		ODataLink link = (ODataLink) store.executeReadLink("SalesOrders(3)/$links/Customer", json).getPayload();
		assertTrue(link.getResourcePath(), link.getResourcePath().endsWith("Customers(2)"));
	}

	@Test
	public void createsUpdatesPatchesAndDeletesWithETag() throws Exception {
		ODataEntity created = (ODataEntity) store.executeCreateEntity(customer(3, "Cid"), "Customers", null)
				.getPayload();
		assertEquals("Cid", value(created, "Name"));
		// Two customers plus Cid make three.
		assertEquals(3, count("Customers"));

		ODataResponseSingle read = store.executeReadEntity("Photos(1)", null);
		ODataEntity photo = (ODataEntity) read.getPayload();
		assertNotNull(photo.getEtag());
		// The entity's ETag equals the ETag response header.
		assertEquals(photo.getEtag(), read.getHeaders().get(ODataResponse.Headers.ETag));
		photo.getProperties().get("Title").setValue("Icon");
		// This update and the patch below send the entity's ETag; changeWithoutETagIsRefused shows
		// the service refusing a change without one.
		store.executeUpdateEntity(photo, null);
		photo = (ODataEntity) store.executeReadEntity("Photos(1)", null).getPayload();
		assertEquals("Icon", value(photo, "Title"));

		photo.getProperties().get("Title").setValue("Mark");
		Recorder recorder = new Recorder();
		// The scheduled patch must finish with no failure recorded.
		store.schedulePatchEntity(photo, recorder, null);
		assertNull(recorder.await().failure);
		photo = (ODataEntity) store.executeReadEntity("Photos(1)", null).getPayload();
		assertEquals("Mark", value(photo, "Title"));

		store.executeDeleteEntity(photo, null);
		// The delete also uses the ETag; one photo existed, and none remain.
		assertEquals(0, count("Photos"));
	}

	@Test
	public void createsWithJsonBody() throws Exception {
		// A second store on the same service sends JSON bodies.
		OnlineODataStore json = OnlineODataStore.open(context, new URL(base), new HttpConversationManager(context),
				new OnlineODataStore.OnlineStoreOptions(OnlineODataStore.PayloadFormatEnum.JSON));
		ODataEntity created = (ODataEntity) json.executeCreateEntity(order(9, 3.5), "SalesOrders", null).getPayload();
		assertEquals(3.5, value(created, "Amount"));
		// Counted through the setUp store: three orders plus the new one.
		assertEquals(4, count("SalesOrders"));
	}

	@Test
	public void changeWithoutETagIsRefused() throws Exception {
		try {
			// Deleting by path alone sends no ETag, so the service answers 428 and the photo
			// stays.
			store.executeDeleteEntity("Photos(1)", null, null);
			fail();
		} catch (ODataNetworkException e) {
			assertEquals("428", e.getAdditionalInfo().getStatusCode());
		}
		assertEquals(1, count("Photos"));
	}

	@Test
	public void callsFunctionImport() throws Exception {
		// A function import with a parameter returns customer 1's two orders; customer 2 has one.
		ODataEntitySet orders = (ODataEntitySet) store.executeFunction("CustomerOrders?CustomerID=1", null)
				.getPayload();
		assertEquals(2, orders.getEntities().size());

		Recorder recorder = new Recorder();
		store.scheduleFunction("CustomerOrders?CustomerID=2", recorder, null);
		assertEquals(1, ((ODataEntitySet) recorder.await().payload()).getEntities().size());
	}

	@Test
	public void resultThatNoHandlerReadsFailsInsteadOfHanging() throws Exception {
		// A number returned by a function import has no entity set for the payload handlers.
		Recorder recorder = new Recorder();
		store.scheduleFunction("TotalAmount?CustomerID=1", recorder, null);
		// The failure is reported and requestFinished still comes, so await returns; no server
		// response is passed on.
		assertNotNull(recorder.await().failure);
		assertNull(recorder.served);
	}

	@Test
	public void batchAnswersReadAndChangeSetPartByPart() throws Exception {
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setResourcePath("Customers?$filter=Name eq 'Bob'");
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		// Two creates: OrderID 10 with Amount 1.0, then 11 with 2.0.
		for (int i = 0; i < 2; i++) {
			ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
			create.setMode(ODataRequestParamSingle.Mode.Create);
			create.setResourcePath("SalesOrders");
			create.setPayload(order(10 + i, 1.0 + i));
			changeSet.add(create);
		}
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(read);
		batch.add(changeSet);

		Recorder recorder = new Recorder();
		// Scheduled first, then the same batch is run again synchronously; each run creates two
		// orders, so SalesOrders grows from 3 to 7.
		store.scheduleRequest(batch, recorder);
		assertTrue(recorder.await().served.getResponse().isBatch());
		ODataResponseBatch response = (ODataResponseBatch) store.executeRequest(batch);
		// One part per top-level request: the read, then the change set with one response per
		// create.
		assertEquals(2, response.getResponses().size());
		List<ODataEntity> bob = ((ODataEntitySet) ((ODataResponseSingle) response.getResponses().get(0)).getPayload())
				.getEntities();
		assertEquals("Bob", value(bob.get(0), "Name"));
		List<ODataResponseSingle> changes = ((ODataResponseChangeSet) response.getResponses().get(1)).getResponses();
		assertEquals(2, changes.size());
		assertEquals(2.0, value((ODataEntity) changes.get(1).getPayload(), "Amount"));
		assertEquals(7, count("SalesOrders"));
	}

	@Test
	public void scheduledBatchCanBeCancelled() throws Exception {
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setResourcePath("Customers(2)");
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(read);
		Recorder recorder = new Recorder();
		// Cancelled right after scheduling; the test only requires requestFinished to arrive
		// within 20 seconds.
		store.scheduleRequest(batch, recorder).cancelExecution();
		recorder.await();
	}

	@Test
	public void failedChangeSetKeepsLaterPartsInPlace() throws Exception {
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		for (int i = 0; i < 2; i++) {
			ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
			create.setMode(ODataRequestParamSingle.Mode.Create);
			// The first create targets a property path and fails; the second targets the set.
			create.setResourcePath(i == 0 ? "SalesOrders(1)/Amount" : "SalesOrders");
			create.setPayload(order(20 + i, 1.0));
			changeSet.add(create);
		}
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setResourcePath("Customers(2)");
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(changeSet);
		batch.add(read);

		// The refused change set still has its own part, and the read after it stays in second
		// place.
		List<?> parts = ((ODataResponseBatch) store.executeRequest(batch)).getResponses();
		assertEquals(2, parts.size());
		assertEquals(ODataPayload.Type.Error,
				((ODataResponseChangeSet) parts.get(0)).getResponses().get(0).getPayloadType());
		assertEquals("Bob", value((ODataEntity) ((ODataResponseSingle) parts.get(1)).getPayload(), "Name"));
	}

	@Test
	public void batchRefusedWholeGivesOneErrorPart() throws Exception {
		ODataRequestParamSingleDefaultImpl read = new ODataRequestParamSingleDefaultImpl();
		read.setResourcePath("Customers(2)");
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		batch.add(read);
		// A header on the batch itself makes the service refuse the whole batch, which is answered
		// with one Error part instead of one part per request.
		batch.getCustomHeaders().put("DataServiceVersion", "9.0");

		ODataResponseBatch response = (ODataResponseBatch) store.executeRequest(batch);
		assertEquals(1, response.getResponses().size());
		assertEquals(ODataPayload.Type.Error, ((ODataResponseSingle) response.getResponses().get(0)).getPayloadType());
	}

	@Test
	public void downloadsAndUploadsMedia() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final String[] type = new String[1];
		// Copies the media into bytes and keeps its content type; a read error becomes a
		// RuntimeException because the callback cannot throw checked exceptions.
		ODataDownloadMediaSyncListener reader = new ODataDownloadMediaSyncListener() {
			public void mediaDownloadServerResponse(ODataDownloadMediaResult result) {
				type[0] = result.getContentType();
				try {
					InputStream in = result.getInputStream();
					int b;
					while ((b = in.read()) >= 0) {
						bytes.write(b);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		// The sync listener has run by the time executeMediaDownload returns.
		store.executeMediaDownload(new URL(base + "/Photos(1)/$value"), reader);
		assertEquals("image/png", type[0]);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, bytes.toByteArray());

		final CountDownLatch finished = new CountDownLatch(1);
		final ODataException[] failed = new ODataException[1];
		// Photos(7) does not exist; the download fails with a network exception and still reports
		// finished.
		store.scheduleMediaDownload(new URL(base + "/Photos(7)/$value"), new ODataDownloadMediaListener() {
			public void mediaDownloadStarted(ODataDownloadMediaExecution e) {
			}

			public void mediaDownloadCacheResponse(ODataDownloadMediaExecution e, ODataDownloadMediaResult r) {
			}

			public void mediaDownloadServerResponse(ODataDownloadMediaExecution e, ODataDownloadMediaResult r) {
			}

			public void mediaDownloadFailed(ODataDownloadMediaExecution e, ODataException ex) {
				failed[0] = ex;
			}

			public void mediaDownloadFinished(ODataDownloadMediaExecution e) {
				finished.countDown();
			}
		});
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertTrue(failed[0] instanceof ODataNetworkException);

		final byte[] upload = {'G', 'I', 'F', '8'};
		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		create.setResourcePath("Photos");
		// The payload is a media stream with its content type; the create returns the new photo
		// entity.
		create.setPayload(new ODataUploadMediaDefaultImpl(new ByteArrayInputStream(upload), "image/gif"));
		ODataEntity photo = (ODataEntity) ((ODataResponseSingle) store.executeRequest(create)).getPayload();
		// Cleared before the same listener is used again.
		bytes.reset();
		store.executeMediaDownload(photo.getMediaLink(), reader);
		assertEquals("image/gif", type[0]);
		// The new photo's media link returns the uploaded bytes and type.
		assertArrayEquals(upload, bytes.toByteArray());
	}

	@Test
	public void serverErrorsReachRequestFailedWithStatus() throws Exception {
		Recorder recorder = new Recorder();
		// Customers(99) does not exist: requestFailed gets a 404 ODataNetworkException whose
		// additional info holds the response with the service's parsed error.
		store.scheduleReadEntity("Customers(99)", recorder, null);
		ODataNetworkException failure = (ODataNetworkException) recorder.await().failure;
		assertEquals("404", failure.getAdditionalInfo().getStatusCode());
		ODataError error = (ODataError) ((ODataResponseSingle) failure.getAdditionalInfo().getResponse()).getPayload();
		assertEquals("ODataNotFoundException.ENTITY", error.getCode());
		assertEquals("Requested entity could not be found.", error.getMessage());
		assertNull(recorder.served);

		try {
			// A filter on an unknown property: the sync call throws, with status 400 and the
			// parsed error.
			store.executeReadEntitySet("Customers?$filter=Nope eq 1", null);
			fail();
		} catch (ODataNetworkException e) {
			assertEquals("400", e.getAdditionalInfo().getStatusCode());
			error = (ODataError) ((ODataResponseSingle) e.getAdditionalInfo().getResponse()).getPayload();
			assertEquals("UriSyntaxException.INVALIDFILTEREXPRESSION", error.getCode());
			assertEquals("Invalid filter expression: 'Nope eq 1'.", error.getMessage());
		}
	}

	@Test
	public void closedStoreRefusesRequests() throws Exception {
		// After close, isOpen is false and any request throws StoreClosed.
		store.close();
		assertFalse(store.isOpen());
		try {
			store.executeReadEntitySet("Customers", null);
			fail();
		} catch (ODataContractViolationException e) {
			assertEquals(ODataContractViolationException.ErrorCode.StoreClosed, e.errorCode);
		}
	}
}
