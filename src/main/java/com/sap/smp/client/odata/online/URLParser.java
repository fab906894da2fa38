package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataPayload;
import com.sap.smp.client.odata.store.ODataRequestParamSingle;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.PropertyInfo;

import java.util.Map;

/**
 * Reads an OData V2 resource path (relative to the service root) against the service metadata:
 * the payload type a response to it carries, and the entity set, entity type, property or
 * function import it names. A path that the metadata does not know is an IllegalArgumentException.
 * Examples: "Customers" is an EntitySet (an Entity when created), "Customers(1)" an Entity,
 * "Customers(1)/Name" a Property, ".../$value" Raw, "Customers(1)/Orders" the set the navigation
 * binds to, "Customers(1)/$links/Orders" a LinkList, "TotalAmount?CustomerID=1" a function import.
 * A leading "$id" segment stands for the path stored under that Content-ID.
 */
class URLParser {

	private URLParser() {
	}

	static URLParserResult parseURL(final CsdlDocument csdl, final String resourcePath,
			final ODataRequestParamSingle.Mode mode, final Map<String, String> contentIdStorage) {
		if (resourcePath == null) {
			throw new IllegalArgumentException("resourcePath is null");
		}
		String path = resourcePath;
		final int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.startsWith("$") && contentIdStorage != null) {
			final int slash = path.indexOf('/');
			final String id = (slash < 0) ? path.substring(1) : path.substring(1, slash);
			final String stored = contentIdStorage.get(id);
			if (stored != null) {
				return parseURL(csdl, stored + ((slash < 0) ? "" : path.substring(slash)), mode, null);
			}
		}

		final URLParserResult result = new URLParserResult();
		final String[] segments = path.split("/");
		final String first = name(segments[0]);
		if ("$metadata".equals(first)) {
			result.type = ODataPayload.Type.Metadata;
			return result;
		}

		EntitySet set = csdl.getLookupSets().get(first);
		if (set == null) {
			final DataMethod method = csdl.getLookupMethods().get(first);
			if (method == null || segments.length > 1) {
				throw new IllegalArgumentException("Unknown resource path: " + resourcePath);
			}
			result.functionImportName = first;
			final DataType returnType = method.getReturnType();
			if (returnType.isEntity()) {
				result.type = ODataPayload.Type.Entity;
			} else if (returnType.isEntityList()) {
				result.type = ODataPayload.Type.EntitySet;
			} else if (returnType == DataType.unknown) {
				result.type = ODataPayload.Type.None;
			} else {
				result.type = ODataPayload.Type.Property;
				result.propertyName = first;
			}
			if (method.getEntitySet() != null) {
				result.setEntitySet(method.getEntitySet());
			}
			return result;
		}

		result.setEntitySet(set);
		boolean single = hasKey(segments[0]);
		result.type = single ? ODataPayload.Type.Entity : ODataPayload.Type.EntitySet;
		EntityType type = set.getEntityType();
		for (int i = 1; i < segments.length; i++) {
			final String segment = name(segments[i]);
			if ("$value".equals(segment) || "$count".equals(segment)) {
				result.type = ODataPayload.Type.Raw;
			} else if ("$links".equals(segment) && i + 1 < segments.length) {
				final PropertyInfo navigation = type.getProperty(name(segments[++i]));
				set = set.getBinding(navigation.getName());
				result.setEntitySet(set);
				result.type = (navigation.getType().isEntityList() && !hasKey(segments[i]))
						? ODataPayload.Type.LinkList : ODataPayload.Type.Link;
				type = set.getEntityType();
			} else if (result.type == ODataPayload.Type.Property) {
				// A member of a complex property: the response is still that property's value.
				continue;
			} else {
				final PropertyInfo property = type.getProperty(segment);
				if (property.isNavigation()) {
					set = set.getBinding(segment);
					result.setEntitySet(set);
					type = set.getEntityType();
					result.type = (property.getType().isEntityList() && !hasKey(segments[i]))
							? ODataPayload.Type.EntitySet : ODataPayload.Type.Entity;
				} else {
					result.type = ODataPayload.Type.Property;
					result.propertyName = segment;
				}
			}
		}
		// A create posted to a collection answers with the created entry.
		if (mode == ODataRequestParamSingle.Mode.Create && result.type == ODataPayload.Type.EntitySet) {
			result.type = ODataPayload.Type.Entity;
		}
		return result;
	}

	private static String name(final String segment) {
		final int paren = segment.indexOf('(');
		return (paren < 0) ? segment : segment.substring(0, paren);
	}

	private static boolean hasKey(final String segment) {
		return segment.indexOf('(') >= 0;
	}

	/**
	 * What a resource path names; a name that the path does not give is null.
	 */
	static class URLParserResult {
		private ODataPayload.Type type;
		private String entitySetName;
		private String entityTypeName;
		private String propertyName;
		private String functionImportName;

		private void setEntitySet(final EntitySet set) {
			entitySetName = set.getLocalName();
			entityTypeName = set.getEntityType().getQualifiedName();
		}

		ODataPayload.Type getType() {
			return type;
		}

		String getEntitySetName() {
			return entitySetName;
		}

		String getEntityTypeName() {
			return entityTypeName;
		}

		String getPropertyName() {
			return propertyName;
		}

		String getFunctionImportName() {
			return functionImportName;
		}
	}
}
