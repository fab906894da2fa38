/*
 * An OData link whose annotations come from a map given to the constructor; all three annotation
 * getters read that map and not the base implementation.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;

import java.util.Map;
import java.util.Set;

class ODataOfflineLink extends ODataLinkDefaultImpl {
    private static final long serialVersionUID = 1L;
    private Map<AnnotationName, String> localAnnotations = null;

    ODataOfflineLink(String href, Map<AnnotationName, String> localAnnotations) {
        super(href);
        this.localAnnotations = localAnnotations;
        assert (localAnnotations != null): "annotations are null";
    }

    @Override
    public Set<AnnotationName> getAnnotationNames() {
        return localAnnotations.keySet();
    }

    @Override
    public String getAnnotation(AnnotationName name) {
        return localAnnotations.get(name);
    }

    @Override
    public String getAnnotation(String namespace, String localName) {
        // A new key is built for each call, so the lookup finds an entry only when the stored
        // AnnotationName equals a key built from the same namespace and local name.
        AnnotationNameDefaultImpl key = new AnnotationNameDefaultImpl(namespace, localName);
        return localAnnotations.get(key);
    }
}
