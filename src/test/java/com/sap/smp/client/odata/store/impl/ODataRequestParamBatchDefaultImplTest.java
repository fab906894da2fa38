/*
 * Checks the mode rules that the batch and change-set containers apply when a request is added. A
 * batch accepts read requests and refuses a create with WrongRequestMode. A change set accepts a
 * create and refuses a default request with ReadRequestInChangeSet. Each test also confirms that a
 * refused add leaves the size and the order of earlier entries unchanged.
 */
package com.sap.smp.client.odata.store.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.sap.smp.client.odata.exception.ODataContractViolationException;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;

public class ODataRequestParamBatchDefaultImplTest {

	@Test
	public void batchKeepsReadRequestsInOrderAndRefusesOtherModes() throws Exception {
		ODataRequestParamBatchDefaultImpl batch = new ODataRequestParamBatchDefaultImpl();
		// The batch accepts a freshly built single request without any setMode call, so the
		// default mode passes its READ rule. The second test adds the same kind of bare instance
		// to a change set to trigger the read refusal.
		ODataRequestParamSingleDefaultImpl first = new ODataRequestParamSingleDefaultImpl();
		first.setResourcePath("Customers");
		ODataRequestParamSingleDefaultImpl second = new ODataRequestParamSingleDefaultImpl();
		second.setResourcePath("Customers(1)");
		batch.add(first);
		batch.add(second);

		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		try {
			batch.add(create);
			fail("a create request outside a change set must be refused");
		} catch (ODataContractViolationException e) {
			assertSame(ODataContractViolationException.ErrorCode.WrongRequestMode, e.errorCode);
			assertEquals("Request mode outside of change set must be READ", e.getMessage());
		}
		// A size of 2 after the refused create shows the rejected request was not appended before
		// the exception was thrown.
		assertEquals(2, batch.size());
		assertSame(first, batch.get(0));
		assertSame(second, batch.get(1));
	}

	@Test
	public void changeSetKeepsChangesInOrderAndRefusesARead() throws Exception {
		ODataRequestChangeSetDefaultImpl changeSet = new ODataRequestChangeSetDefaultImpl();
		ODataRequestParamSingleDefaultImpl create = new ODataRequestParamSingleDefaultImpl();
		create.setMode(ODataRequestParamSingle.Mode.Create);
		changeSet.add(create);
		try {
			changeSet.add(new ODataRequestParamSingleDefaultImpl());
			fail("a read request inside a change set must be refused");
		} catch (ODataContractViolationException e) {
			assertSame(ODataContractViolationException.ErrorCode.ReadRequestInChangeSet, e.errorCode);
		}
		assertEquals(1, changeSet.size());
		assertSame(create, changeSet.get(0));
	}
}
