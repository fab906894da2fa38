// Stand-in (test): part of ODataStandInService, an OData V2 service on 127.0.0.1 that stands in for
// the OData producer the online store talks to, in its tests; served by Apache Olingo V2.
package com.sap.smp.client.odata.standin;

import org.apache.olingo.odata2.api.annotation.edm.EdmConcurrencyControl;
import org.apache.olingo.odata2.api.annotation.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.annotation.edm.EdmEntityType;
import org.apache.olingo.odata2.api.annotation.edm.EdmKey;
import org.apache.olingo.odata2.api.annotation.edm.EdmMediaResourceContent;
import org.apache.olingo.odata2.api.annotation.edm.EdmMediaResourceMimeType;
import org.apache.olingo.odata2.api.annotation.edm.EdmNavigationProperty;
import org.apache.olingo.odata2.api.annotation.edm.EdmProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (test): the entity model of ODataStandInService, an OData V2 service served by Apache
 * Olingo. Customers and SalesOrders are joined by the navigation properties Orders and Customer;
 * Photos are media entities.
 */
public final class StandInModel {

    static final String NAMESPACE = "StandIn";

    private StandInModel() {
    }

    @EdmEntityType(namespace = NAMESPACE)
    @EdmEntitySet(name = "Customers")
    public static class Customer {
        @EdmKey
        @EdmProperty
        public Integer CustomerID;
        @EdmProperty
        public String Name;
        @EdmNavigationProperty(name = "Orders", association = "CustomerOrders", toType = SalesOrder.class,
                toMultiplicity = EdmNavigationProperty.Multiplicity.MANY)
        public List<SalesOrder> orders = new ArrayList<SalesOrder>();
    }

    @EdmEntityType(namespace = NAMESPACE)
    @EdmEntitySet(name = "SalesOrders")
    public static class SalesOrder {
        @EdmKey
        @EdmProperty
        public Integer OrderID;
        @EdmProperty
        public Double Amount;
        @EdmNavigationProperty(name = "Customer", association = "CustomerOrders", toType = Customer.class,
                toMultiplicity = EdmNavigationProperty.Multiplicity.ZERO_OR_ONE)
        public Customer customer;
    }

    @EdmEntityType(namespace = NAMESPACE)
    @EdmEntitySet(name = "Photos")
    public static class Photo {
        @EdmKey
        @EdmProperty
        public Integer PhotoID;
        @EdmProperty
        @EdmConcurrencyControl
        public String Title;
        @EdmMediaResourceMimeType
        public String mimeType;
        @EdmMediaResourceContent
        public byte[] content;
    }
}
