// Stand-in (test): part of ODataStandInService, an OData V2 service on 127.0.0.1 that stands in for
// the OData producer the online store talks to, in its tests; served by Apache Olingo V2.
package com.sap.smp.client.odata.standin;

import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmSimpleTypeKind;
import org.apache.olingo.odata2.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.provider.Association;
import org.apache.olingo.odata2.api.edm.provider.AssociationSet;
import org.apache.olingo.odata2.api.edm.provider.ComplexType;
import org.apache.olingo.odata2.api.edm.provider.EdmProvider;
import org.apache.olingo.odata2.api.edm.provider.EntityContainer;
import org.apache.olingo.odata2.api.edm.provider.EntityContainerInfo;
import org.apache.olingo.odata2.api.edm.provider.EntitySet;
import org.apache.olingo.odata2.api.edm.provider.EntityType;
import org.apache.olingo.odata2.api.edm.provider.Facets;
import org.apache.olingo.odata2.api.edm.provider.FunctionImport;
import org.apache.olingo.odata2.api.edm.provider.FunctionImportParameter;
import org.apache.olingo.odata2.api.edm.provider.ReturnType;
import org.apache.olingo.odata2.api.edm.provider.Schema;
import org.apache.olingo.odata2.api.exception.ODataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in (test): the entity data model of ODataStandInService. The annotated model comes from
 * Olingo's annotation provider; this adds the function imports TotalAmount (a number) and
 * CustomerOrders (a customer's orders, in SalesOrders), which that provider does not build.
 */
class StandInEdmProvider extends EdmProvider {

    static final String TOTAL_AMOUNT = "TotalAmount";
    static final String CUSTOMER_ID = "CustomerID";
    static final String CUSTOMER_ORDERS = "CustomerOrders";

    private final EdmProvider model;
    private final FunctionImport totalAmount = new FunctionImport().setName(TOTAL_AMOUNT).setHttpMethod("GET")
            .setReturnType(new ReturnType().setTypeName(EdmSimpleTypeKind.Double.getFullQualifiedName())
                    .setMultiplicity(EdmMultiplicity.ONE))
            .setParameters(Collections.singletonList(new FunctionImportParameter().setName(CUSTOMER_ID)
                    .setType(EdmSimpleTypeKind.Int32).setFacets(new Facets().setNullable(false))));
    private final FunctionImport customerOrders = new FunctionImport().setName(CUSTOMER_ORDERS).setHttpMethod("GET")
            .setEntitySet("SalesOrders")
            .setReturnType(new ReturnType().setTypeName(new FullQualifiedName(StandInModel.NAMESPACE, "SalesOrder"))
                    .setMultiplicity(EdmMultiplicity.MANY))
            .setParameters(Collections.singletonList(new FunctionImportParameter().setName(CUSTOMER_ID)
                    .setType(EdmSimpleTypeKind.Int32).setFacets(new Facets().setNullable(false))));
    private List<Schema> schemas;

    StandInEdmProvider(EdmProvider model) {
        this.model = model;
    }

    @Override
    public EntityContainerInfo getEntityContainerInfo(String name) throws ODataException {
        return model.getEntityContainerInfo(name);
    }

    @Override
    public EntityType getEntityType(FullQualifiedName name) throws ODataException {
        return model.getEntityType(name);
    }

    @Override
    public ComplexType getComplexType(FullQualifiedName name) throws ODataException {
        return model.getComplexType(name);
    }

    @Override
    public Association getAssociation(FullQualifiedName name) throws ODataException {
        return model.getAssociation(name);
    }

    @Override
    public EntitySet getEntitySet(String container, String name) throws ODataException {
        return model.getEntitySet(container, name);
    }

    @Override
    public AssociationSet getAssociationSet(String container, FullQualifiedName association, String sourceSet,
            String sourceRole) throws ODataException {
        return model.getAssociationSet(container, association, sourceSet, sourceRole);
    }

    @Override
    public FunctionImport getFunctionImport(String container, String name) throws ODataException {
        return TOTAL_AMOUNT.equals(name) ? totalAmount
                : CUSTOMER_ORDERS.equals(name) ? customerOrders : model.getFunctionImport(container, name);
    }

    /**
     * The model's schemas with the function import in the default container (for $metadata).
     */
    @Override
    public synchronized List<Schema> getSchemas() throws ODataException {
        if (schemas == null) {
            schemas = model.getSchemas();
            for (Schema schema : schemas) {
                for (EntityContainer container : schema.getEntityContainers()) {
                    if (container.isDefaultEntityContainer()) {
                        List<FunctionImport> imports = new ArrayList<FunctionImport>();
                        if (container.getFunctionImports() != null) {
                            imports.addAll(container.getFunctionImports());
                        }
                        imports.add(totalAmount);
                        imports.add(customerOrders);
                        container.setFunctionImports(imports);
                    }
                }
            }
        }
        return schemas;
    }
}
