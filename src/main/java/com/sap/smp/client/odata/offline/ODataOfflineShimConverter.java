/*
 * Translates between the offline engine's model and the OData API objects in both directions.
 * convertToShimMetadata walks the default entity container's sets to build API metadata, gathering
 * entity types, complex types and namespaces into maps that convertToMetaProperties fills as it
 * recurses. convertToLODataEntity and its helpers write API property values into engine instances
 * as Values built from text, while convertToShimEntity and the shim property methods read engine
 * Values back into Java objects through convertToShimValue. Dates on both sides go through iso(),
 * a UTC pattern without zone or fractions.
 */
package com.sap.smp.client.odata.offline;

import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty.EDMType;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.odata.offline.common.ErrorCode;
import com.sap.smp.client.odata.offline.common.OfflineStoreException;
import com.sap.smp.client.odata.offline.lodata.Allocator;
import com.sap.smp.client.odata.offline.lodata.ComplexType;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeInstance;
import com.sap.smp.client.odata.offline.lodata.ComplexTypeProperty;
import com.sap.smp.client.odata.offline.lodata.Edm;
import com.sap.smp.client.odata.offline.lodata.EdmType;
import com.sap.smp.client.odata.offline.lodata.EntityContainer;
import com.sap.smp.client.odata.offline.lodata.EntitySet;
import com.sap.smp.client.odata.offline.lodata.EntityType;
import com.sap.smp.client.odata.offline.lodata.EntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.Link;
import com.sap.smp.client.odata.offline.lodata.ModifiedEntityTypeInstance;
import com.sap.smp.client.odata.offline.lodata.NavigationProperty;
import com.sap.smp.client.odata.offline.lodata.Property;
import com.sap.smp.client.odata.offline.lodata.StructuralType;
import com.sap.smp.client.odata.offline.lodata.Value;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Converts between the objects of the offline engine (entities, values, links, the entity data
 * model) and the objects of the OData API. Values map to Java types as follows: String, Guid and
 * Time to String, Int16, Int32, Byte and SByte to Integer, Int64 to Long, Boolean to Boolean,
 * Decimal to BigDecimal, Double to Double, Single to Float, Binary to byte[], DateTime and
 * DateTimeOffset to a UTC Calendar.
 */
class ODataOfflineShimConverter {
    private ODataOfflineShimConverter() {
    }

    /**
     * The metadata of the service from the engine's entity data model and the metadata document.
     */
    static ODataMetadata convertToShimMetadata(Edm edm, String xml) throws OfflineStoreException {
        // These maps are filled by the loop below and, for complex types, by
        // convertToMetaProperties; all of them end up in the returned metadata.
        Set<String> namespaces = new HashSet<String>();
        Map<String, ODataMetaEntityType> entityTypes = new HashMap<String, ODataMetaEntityType>();
        Map<String, ODataMetaComplexType> complexTypes = new HashMap<String, ODataMetaComplexType>();
        Map<String, ODataMetaEntitySet> entitySets = new HashMap<String, ODataMetaEntitySet>();
        EntityContainer container = edm.getDefaultEntityContainer();
        // Only the default container is read, so entity types reached through none of its sets do
        // not appear in the result.
        for (EntitySet set : container.getEntitySets()) {
            EntityType type = set.getEntityType();
            entitySets.put(set.getName(), new ODataMetaEntitySetDefaultImpl(set.getName(), type.getQualifiedName(),
                    Collections.<AnnotationName, String>emptyMap(), Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
            // Several sets can share one entity type; each set is still recorded, but the type is
            // converted only once, keyed by qualified name.
            if (entityTypes.containsKey(type.getQualifiedName())) {
                continue;
            }
            namespaces.add(namespaceOf(type));
            Map<String, ODataMetaNavigationProperty> navigationProperties = new LinkedHashMap<String, ODataMetaNavigationProperty>();
            for (NavigationProperty nav : type.getNavigationProperties()) {
                // A navigation property without a target type keeps a null target name rather than
                // failing.
                navigationProperties.put(nav.getName(), new ODataMetaNavigationPropertyDefaultImpl(nav.getName(),
                        nav.getTargetType() == null ? null : nav.getTargetType().getQualifiedName(), nav.isCollection(),
                        Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
            }
            entityTypes.put(type.getQualifiedName(), new ODataMetaEntityTypeDefaultImpl(convertToMetaProperties(type, complexTypes),
                    type.getQualifiedName(), type.hasStream(), navigationProperties,
                    Collections.<AnnotationName, String>emptyMap(), Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
        }
        Map<String, ODataMetaEntityContainer> containers = new HashMap<String, ODataMetaEntityContainer>();
        // The container gets an empty function import map and empty annotation maps; only its
        // entity sets carry content.
        containers.put(container.getName(), new ODataMetaEntityContainerDefaultImpl(new HashMap<String, ODataMetaFunctionImport>(),
                entitySets, Collections.<AnnotationName, String>emptyMap(), Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
        return new ODataMetadataDefaultImpl(namespaces, entityTypes, complexTypes, containers, xml);
    }

    /**
     * Cuts the dot and the simple name off the qualified name: for qualified name NS.Customer and
     * name Customer it keeps 11 - 8 - 1 = 2 characters, giving NS. The qualified name must end in
     * a dot followed by the name.
     */
    private static String namespaceOf(StructuralType type) {
        String qualifiedName = type.getQualifiedName();
        return qualifiedName.substring(0, qualifiedName.length() - type.getName().length() - 1);
    }

    /**
     * The meta properties of a type; the complex types it uses are added to complexTypes.
     */
    private static Map<String, ODataMetaProperty> convertToMetaProperties(StructuralType type, Map<String, ODataMetaComplexType> complexTypes) {
        Map<String, ODataMetaProperty> properties = new LinkedHashMap<String, ODataMetaProperty>();
        for (Property p : type.getProperties()) {
            // metaTypeName only returns names of EDMType constants, so valueOf cannot throw here;
            // the meta property's type name is then that constant's text.
            EDMType edmType = EDMType.valueOf(metaTypeName(p.getType()));
            properties.put(p.getName(), new ODataMetaPropertyDefaultImpl(p.getName(), edmType, edmType.getText(), p.isKeyProperty(),
                    Collections.<AnnotationName, String>emptyMap(), Collections.<String, String>emptyMap(),
                    Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
        }
        // Complex properties follow all simple ones, so the returned map lists simple properties
        // first whatever the engine's order; they are never marked as key.
        for (ComplexTypeProperty p : type.getComplexTypeProperties()) {
            ComplexType complexType = p.getComplexType();
            properties.put(p.getName(), new ODataMetaPropertyDefaultImpl(p.getName(), EDMType.Complex, complexType.getQualifiedName(), false,
                    Collections.<AnnotationName, String>emptyMap(), Collections.<String, String>emptyMap(),
                    Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
            // complexTypes is shared across the whole metadata build, so a complex type used by
            // several types or properties is converted once.
            if (!complexTypes.containsKey(complexType.getQualifiedName())) {
                // The null placeholder is put before recursing so that, if the complex type
                // reaches itself through its own properties, the inner call sees containsKey true
                // and stops instead of recursing without end; the second put replaces the
                // placeholder.
                complexTypes.put(complexType.getQualifiedName(), null);
                complexTypes.put(complexType.getQualifiedName(), new ODataMetaComplexTypeDefaultImpl(
                        convertToMetaProperties(complexType, complexTypes), Collections.<AnnotationName, ODataMetaAnnotation>emptyMap()));
            }
        }
        return properties;
    }

    /**
     * The name of the API's EDMType constant for an engine type: DATETIMEOFFSET gives DateTimeOffset.
     */
    private static String metaTypeName(EdmType type) {
        // Matches the engine constant's name against EDMType names ignoring case; the first match
        // wins.
        for (EDMType t : EDMType.values()) {
            if (t.name().equalsIgnoreCase(type.name())) {
                return t.name();
            }
        }
        // Any engine type with no EDMType of the same name is reported as String.
        return EDMType.String.name();
    }

    /**
     * Copies the properties of an API entity that its type holds into an engine entity.
     */
    static void convertToLODataEntity(ODataEntity entity, ModifiedEntityTypeInstance target, Allocator allocator) throws ODataException {
        // Properties are looked up in the target's engine entity type, not through the API
        // entity's type name.
        convertToLODataProperties(entity.getProperties(), target.getEntityType(), target, allocator);
    }

    private static void convertToLODataProperties(ODataPropMap properties, StructuralType type, ComplexTypeInstance target, Allocator allocator)
            throws ODataException {
        for (Map.Entry<String, ODataProperty> entry : properties.entrySet()) {
            // An entry mapped to a null property object is written as a null value.
            Object value = entry.getValue() == null ? null : entry.getValue().getValue();
            // Each key is tried first as a simple property, then as a complex one; a key that is
            // neither is skipped without error.
            Property p = type.getProperty(entry.getKey());
            if (p != null) {
                try {
                    target.setValue(p, convertToLODataValue(p.getType(), value));
                } catch (IllegalArgumentException e) {
                    // A value its type can't take (NumberFormatException among them).
                    throw ODataOfflineException.createWithCode(ErrorCode.INVALID_PROPERTY_VALUE, value, entry.getKey(), p.getType());
                }
                continue;
            }
            ComplexTypeProperty cp = type.getComplexTypeProperty(entry.getKey());
            if (cp != null) {
                ComplexTypeInstance instance = null;
                // Anything other than a property map, null included, sets the complex property to
                // a null instance; a map is converted recursively into a new instance made with
                // the same allocator.
                if (value instanceof ODataPropMap) {
                    instance = new ComplexTypeInstance(cp.getComplexType(), allocator);
                    convertToLODataProperties((ODataPropMap) value, cp.getComplexType(), instance, allocator);
                }
                target.setComplexTypeInstance(cp, instance);
            }
        }
    }

    private static Value convertToLODataValue(EdmType type, Object value) {
        // Binary values are passed as bytes; every other value reaches the engine as text.
        if (value instanceof byte[]) {
            return Value.fromBinary((byte[]) value);
        }
        if (value instanceof Calendar) {
            // A Calendar is written in UTC as yyyy-MM-dd'T'HH:mm:ss, with no zone suffix and no
            // milliseconds, whatever the Calendar's own zone.
            return Value.create(type, iso().format(((Calendar) value).getTime()));
        }
        // Other objects go through String.valueOf, so an Integer 42 becomes the text 42; null
        // stays null.
        return Value.create(type, value == null ? null : String.valueOf(value));
    }

    /**
     * An API entity of an engine entity. Its resource path is the entity's URL under the service
     * root, its edit resource path the path relative to the service root.
     */
    static ODataEntity convertToShimEntity(EntityTypeInstance instance, EntityContainer container, EntityType type, EntitySet set,
            List<Property> properties, List<ComplexTypeProperty> complexTypeProperties, List<NavigationProperty> navigationProperties,
            String serviceRoot) {
        ODataEntityDefaultImpl entity = new ODataEntityDefaultImpl(type.getQualifiedName());
        // Both paths derive from the edit link: with service root R and edit link People(1), the
        // resource path is R/People(1) and the edit resource path is People(1).
        String editLink = instance.getEditLink();
        entity.setResourcePath(serviceRoot + "/" + editLink);
        entity.setEditResourcePath(editLink);
        entity.setEtag(instance.getETag());
        // The media link is built only when the engine reports a read link; the same URL serves as
        // both read and edit link.
        if (instance.getMediaReadLink() != null) {
            try {
                URL media = new URL(serviceRoot + "/" + instance.getMediaReadLink());
                entity.setMediaLink(instance.getMediaContentType(), media, media);
            } catch (MalformedURLException e) {
                // A service root that is no URL leaves the entity without media links.
            }
        }
        // Only the listed properties are copied, so the caller's lists decide which properties the
        // entity shows.
        convertToShimProperties(instance, properties, complexTypeProperties, entity.getProperties());
        for (NavigationProperty nav : navigationProperties) {
            ODataNavigationPropertyDefaultImpl navigationProperty = new ODataNavigationPropertyDefaultImpl();
            // Each navigation property gets only a path, R/People(1)/Orders in the example above,
            // and no inline content, so getNavigationType gives null and hasNavigationInline gives
            // false.
            navigationProperty.setAssociationResourcePath(serviceRoot + "/" + editLink + "/" + nav.getName());
            navigationProperty.setNavigationContent(null);
            entity.setNavigationProperty(nav.getName(), navigationProperty);
        }
        return entity;
    }

    private static void convertToShimProperties(ComplexTypeInstance instance, List<Property> properties,
            List<ComplexTypeProperty> complexTypeProperties, ODataPropMap target) {
        // Simple properties are put first, then complex ones; a later put under the same name
        // replaces an earlier one.
        for (Property p : properties) {
            target.put(p.getName(), new ODataPropertyDefaultImpl(p.getName(), convertToShimValue(p, instance.getValue(p))));
        }
        for (ComplexTypeProperty p : complexTypeProperties) {
            target.put(p.getName(), convertToShimComplexProperty(p, instance.getComplexTypeInstance(p)));
        }
    }

    static ODataProperty convertToShimSimpleProperty(Property property, Value value) {
        return new ODataPropertyDefaultImpl(property.getName(), convertToShimValue(property, value));
    }

    static ODataProperty convertToShimComplexProperty(ComplexTypeProperty property, ComplexTypeInstance instance) {
        // A null engine instance gives a property whose value is null rather than an empty map.
        ODataPropMap values = null;
        if (instance != null) {
            values = new ODataPropMapDefaultImpl();
            ComplexType type = property.getComplexType();
            // Nested complex properties come back through convertToShimComplexProperty, so the
            // recursion follows the type's nesting.
            convertToShimProperties(instance, type.getProperties(), type.getComplexTypeProperties(), values);
        }
        return new ODataPropertyDefaultImpl(property.getName(), values);
    }

    static ODataLink convertToShimLink(Link link) {
        // Each link gets its own empty, modifiable annotation map.
        return new ODataOfflineLink(link.getURL(), new HashMap<AnnotationName, String>());
    }

    private static Object convertToShimValue(Property property, Value value) {
        Object result = convertToShimValue(value);
        // After the generic conversion, a non-null value of a property whose engine type maps to
        // Single is parsed again from its text as a Float, so text 1.5 comes back as a Float
        // rather than the switch's result.
        if (result != null && EDMType.Single.name().equals(metaTypeName(property.getType()))) {
            return Float.valueOf(value.getString());
        }
        return result;
    }

    private static Object convertToShimValue(Value value) {
        String s = value.getString();
        // A null text means a null value, checked before the type, so even a binary value is null
        // when its text is null.
        if (s == null) {
            return null;
        }
        switch (value.getType()) {
            case BINARY_TYPE:
                return value.getBinary();
            case BOOLEAN_TYPE:
                return Boolean.valueOf(s);
            case INT_TYPE:
                // Integer.valueOf, Long.valueOf and new BigDecimal throw NumberFormatException on
                // text they can't parse; nothing here catches it.
                return Integer.valueOf(s);
            case LONG_TYPE:
                return Long.valueOf(s);
            case DECIMAL_TYPE:
                return new BigDecimal(s);
            case DOUBLE_TYPE:
                return Double.valueOf(s);
            case DATETIME_TYPE:
            case DATETIMEOFFSET_TYPE:
                try {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    // The pattern has no zone field, so a trailing Z is cut before parsing and the
                    // time is read in the format's UTC zone; text ending T10:30:00Z gives a UTC
                    // Calendar at 10:30:00.
                    calendar.setTime(iso().parse(s.endsWith("Z") ? s.substring(0, s.length() - 1) : s));
                    return calendar;
                } catch (ParseException e) {
                    // Text that does not fit the pattern is returned as the original String, so a
                    // date property can yield a String.
                    return s;
                }
            default:
                return s;
        }
    }

    private static SimpleDateFormat iso() {
        // A new format is made on each call because a SimpleDateFormat keeps mutable parsing state
        // and is not meant to be shared between threads; Locale.US keeps the output independent of
        // the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
