// Stand-in (test): part of ODataStandInService, an OData V2 service on 127.0.0.1 that stands in for
// the OData producer the online store talks to, in its tests; served by Apache Olingo V2.
package com.sap.smp.client.odata.standin;

import org.apache.olingo.odata2.annotation.processor.core.datasource.AnnotationInMemoryDs;
import org.apache.olingo.odata2.annotation.processor.core.datasource.DataSource;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.exception.ODataApplicationException;
import org.apache.olingo.odata2.api.exception.ODataNotFoundException;
import org.apache.olingo.odata2.api.exception.ODataNotImplementedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (test): the data of ODataStandInService. Olingo's in-memory data source keeps the
 * entities; this adds the function imports TotalAmount, which sums the amounts of a customer's
 * orders, and CustomerOrders, which lists them.
 */
class FunctionDataSource implements DataSource {

    private final AnnotationInMemoryDs data;

    FunctionDataSource(AnnotationInMemoryDs data) {
        this.data = data;
    }

    @Override
    public Object readData(EdmFunctionImport function, Map<String, Object> parameters, Map<String, Object> keys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        if (!StandInEdmProvider.TOTAL_AMOUNT.equals(function.getName())
                && !StandInEdmProvider.CUSTOMER_ORDERS.equals(function.getName())) {
            return data.readData(function, parameters, keys);
        }
        // The literal's own type decides the Java type (e.g. Byte for "1"), so compare as int.
        int customerId = ((Number) parameters.get(StandInEdmProvider.CUSTOMER_ID)).intValue();
        if (StandInEdmProvider.CUSTOMER_ORDERS.equals(function.getName())) {
            List<StandInModel.SalesOrder> orders = new ArrayList<StandInModel.SalesOrder>();
            for (StandInModel.SalesOrder order : data.getDataStore(StandInModel.SalesOrder.class).read()) {
                if (order.customer != null && order.customer.CustomerID == customerId) {
                    orders.add(order);
                }
            }
            return orders;
        }
        double total = 0;
        for (StandInModel.SalesOrder order : data.getDataStore(StandInModel.SalesOrder.class).read()) {
            if (order.customer != null && order.customer.CustomerID == customerId && order.Amount != null) {
                total += order.Amount;
            }
        }
        return total;
    }

    @Override
    public List<?> readData(EdmEntitySet entitySet)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        return data.readData(entitySet);
    }

    @Override
    public Object readData(EdmEntitySet entitySet, Map<String, Object> keys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        return data.readData(entitySet, keys);
    }

    @Override
    public Object readRelatedData(EdmEntitySet sourceSet, Object source, EdmEntitySet targetSet,
            Map<String, Object> targetKeys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        return data.readRelatedData(sourceSet, source, targetSet, targetKeys);
    }

    @Override
    public BinaryData readBinaryData(EdmEntitySet entitySet, Object mediaLinkEntryData)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        return data.readBinaryData(entitySet, mediaLinkEntryData);
    }

    @Override
    public Object newDataObject(EdmEntitySet entitySet)
            throws ODataNotImplementedException, EdmException, ODataApplicationException {
        return data.newDataObject(entitySet);
    }

    @Override
    public void writeBinaryData(EdmEntitySet entitySet, Object mediaLinkEntryData, BinaryData binaryData)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        data.writeBinaryData(entitySet, mediaLinkEntryData, binaryData);
    }

    @Override
    public void deleteData(EdmEntitySet entitySet, Map<String, Object> keys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        data.deleteData(entitySet, keys);
    }

    @Override
    public void createData(EdmEntitySet entitySet, Object data)
            throws ODataNotImplementedException, EdmException, ODataApplicationException {
        this.data.createData(entitySet, data);
    }

    /**
     * Unlinks a customer and an order, from either side (Olingo's in-memory source does not).
     */
    @Override
    public void deleteRelation(EdmEntitySet sourceSet, Object source, EdmEntitySet targetSet,
            Map<String, Object> targetKeys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        // A to-one link ($links/Customer) comes without target keys.
        Object target = targetKeys.isEmpty() && source instanceof StandInModel.SalesOrder
                ? ((StandInModel.SalesOrder) source).customer : data.readData(targetSet, targetKeys);
        if (target == null) {
            return;
        }
        StandInModel.Customer customer = (StandInModel.Customer) (source instanceof StandInModel.Customer ? source : target);
        StandInModel.SalesOrder order = (StandInModel.SalesOrder) (source instanceof StandInModel.SalesOrder ? source : target);
        for (Iterator<StandInModel.SalesOrder> it = customer.orders.iterator(); it.hasNext();) {
            if (it.next().OrderID.equals(order.OrderID)) {
                it.remove();
            }
        }
        if (order.customer != null && order.customer.CustomerID.equals(customer.CustomerID)) {
            order.customer = null;
        }
    }

    @Override
    public void writeRelation(EdmEntitySet sourceSet, Object source, EdmEntitySet targetSet,
            Map<String, Object> targetKeys)
            throws ODataNotImplementedException, ODataNotFoundException, EdmException, ODataApplicationException {
        // An order moving to another customer leaves the orders of the one it had.
        Object order = source instanceof StandInModel.SalesOrder ? source : data.readData(targetSet, targetKeys);
        if (order instanceof StandInModel.SalesOrder && ((StandInModel.SalesOrder) order).customer != null) {
            deleteRelation(source == order ? sourceSet : targetSet, order, source == order ? targetSet : sourceSet,
                    Collections.<String, Object>emptyMap());
        }
        data.writeRelation(sourceSet, source, targetSet, targetKeys);
    }
}
