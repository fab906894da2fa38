package com.sap.smp.client.odata.metadata;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A vocabulary term. A term is made first and filled by init afterwards, so that a term whose
 * base term or annotations lead back to itself can be shared before it is complete.
 */
public interface ODataMetaAnnotationTerm extends Serializable {

	void init(String name, String localName, String qualifiedName, ODataMetaProperty.EDMType type, String typeName,
			ODataMetaAnnotationTerm baseTerm, Object defaultValue, List<String> appliesTo, Map<String, String> facets,
			Map<AnnotationName, ODataMetaAnnotation> annotations);
}
