/*
 * Converts between the xscript data and metadata model and the ODataEntity-style API objects, in
 * both directions. On the read side, createEntity, createEntitySet, createProperty and createLink
 * walk xscript values. They use convertDataFromXScript for scalar values and handleComplexProperty
 * for complex ones, and recurse into inline navigation content. On the write side,
 * createXScriptEntity and createFeed rebuild EntityValue objects from the CsdlDocument's types,
 * using convertDataToXScript and convertComplexPropToXScript. createMetadata turns a whole
 * CsdlDocument into ODataMetadata, and caches annotation terms in a static map shared by every
 * call. Most methods catch RuntimeException, log it at error level and rethrow an
 * ODataParserException, whose code depends on whether the exception's class lives in the xscript
 * package.
 */
package com.sap.smp.client.odata.online;

import com.sap.smp.client.odata.ODataDuration;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataError;
import com.sap.smp.client.odata.ODataGuid;
import com.sap.smp.client.odata.ODataLink;
import com.sap.smp.client.odata.ODataLinkList;
import com.sap.smp.client.odata.ODataNavigationProperty;
import com.sap.smp.client.odata.ODataPropMap;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataParserException;
import com.sap.smp.client.odata.impl.ODataAnnotationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataAnnotationTermDefaultImpl;
import com.sap.smp.client.odata.impl.ODataComplexValueCollectionDefaultImpl;
import com.sap.smp.client.odata.impl.ODataDurationDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntityDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEntitySetDefaultImpl;
import com.sap.smp.client.odata.impl.ODataEnumDefaultImpl;
import com.sap.smp.client.odata.impl.ODataErrorDefaultImpl;
import com.sap.smp.client.odata.impl.ODataGuidDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkDefaultImpl;
import com.sap.smp.client.odata.impl.ODataLinkListDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataNavigationPropertyPathDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropMapDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyDefaultImpl;
import com.sap.smp.client.odata.impl.ODataPropertyPathDefaultImpl;
import com.sap.smp.client.odata.impl.ODataValueCollectionDefaultImpl;
import com.sap.smp.client.odata.metadata.AnnotationName;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotation;
import com.sap.smp.client.odata.metadata.ODataMetaAnnotationTerm;
import com.sap.smp.client.odata.metadata.ODataMetaComplexType;
import com.sap.smp.client.odata.metadata.ODataMetaEntityContainer;
import com.sap.smp.client.odata.metadata.ODataMetaEntitySet;
import com.sap.smp.client.odata.metadata.ODataMetaEntityType;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionImport;
import com.sap.smp.client.odata.metadata.ODataMetaFunctionParameter;
import com.sap.smp.client.odata.metadata.ODataMetaNavigationProperty;
import com.sap.smp.client.odata.metadata.ODataMetaProperty;
import com.sap.smp.client.odata.metadata.ODataMetadata;
import com.sap.smp.client.odata.metadata.impl.AnnotationNameDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaComplexTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityContainerDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntitySetDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaEntityTypeDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaFunctionImportDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaFunctionParameterDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaNavigationPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetaPropertyDefaultImpl;
import com.sap.smp.client.odata.metadata.impl.ODataMetadataDefaultImpl;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.xscript.core.GUID;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.AnnotationList;
import com.sap.xscript.data.AnnotationTerm;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.CharValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexTypeMap;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataMethodMap;
import com.sap.xscript.data.DataPath;
import com.sap.xscript.data.DataSchemaMap;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntityContainerMap;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityTypeMap;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.EnumType;
import com.sap.xscript.data.EnumValue;
import com.sap.xscript.data.EnumValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.GuidValue;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.IntegerValue;
import com.sap.xscript.data.LocalDate;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LocalTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.Parameter;
import com.sap.xscript.data.ParameterList;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.QueryFormatter;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringMap;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.data.YearMonthDuration;
import com.sap.xscript.json.JsonException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 *
 * A helper class to convert from SAP Model legacy objects to ODataEntity-like classes and back.
 *
 */
enum ODataAPIBridge {
  /**
   * The only constant, so ODataAPIBridge.inst is the one instance through which the instance
   * methods are reached; the static helpers and the annotation-term cache are shared no matter how
   * they are reached.
   */
  inst;

//Global storage of annotation terms, keyed by qualified name
private static Map<String, ODataMetaAnnotationTerm> globalAnnotationTerms = new HashMap<String, ODataMetaAnnotationTerm>();


/**
 * Maps an xscript DataType's numeric code to an EDM type. Several codes collapse into one: 9 and
 * 10 (IntegerValue and DecimalValue in convertDataFromXScript) both give Decimal, and 1 and 4
 * (StringValue and CharValue) both give String. Callers that need a precise name, such as
 * createFunctionImportMap, check for Complex and substitute the type's own name. Example: code 26
 * returns Time and code 2 returns Binary.
 */
static ODataMetaProperty.EDMType convertTypeFromXScript(DataType xstype) throws ODataParserException {
  try {
    int typeCode = xstype.getCode();
    ODataMetaProperty.EDMType type;
    switch (typeCode) {
      case 1:
        type = ODataMetaProperty.EDMType.String;
        break;
      case 3:
        type = ODataMetaProperty.EDMType.Boolean;
        break;
      case 5:
        type = ODataMetaProperty.EDMType.SByte;
        break;
      case 6:
        type= ODataMetaProperty.EDMType.Int16;
        break;
      case 7:
        type= ODataMetaProperty.EDMType.Int32;
        break;
      case 8:
        type= ODataMetaProperty.EDMType.Int64;
        break;
      case 9:
        type= ODataMetaProperty.EDMType.Decimal;
        break;
      case 10:
        type= ODataMetaProperty.EDMType.Decimal;
        break;
      case 12:
        type= ODataMetaProperty.EDMType.Double;
        break;
      case 11:
        type= ODataMetaProperty.EDMType.Single;
        break;
      case 24:
        type= ODataMetaProperty.EDMType.DateTime;
        break;
      case 25:
        type= ODataMetaProperty.EDMType.DateTimeOffset;
        break;
      case 4:
        type= ODataMetaProperty.EDMType.String;
        break;
      case 2:
        type= ODataMetaProperty.EDMType.Binary;
        break;
      case 18:
        type= ODataMetaProperty.EDMType.Guid;
        break;
      case 13:
        type= ODataMetaProperty.EDMType.Byte;
        break;
      case 26:
        type= ODataMetaProperty.EDMType.Time;
        break;
      // Every code not listed above falls here, including 17, 22, 23 and 27, which
      // convertDataFromXScript does handle. Each of those is reported as Complex rather than
      // raising an error.
      default:
        type = ODataMetaProperty.EDMType.Complex;
        break;
    }
    return type;
  } catch (RuntimeException e) {
    // The level check ensures the message string is only built when error logging is enabled. The
    // same guard precedes every logError call in this class.
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge.convertTypeFromXScript was unable to convert :" + xstype, e);
    }
    // xscript exceptions map to DataDeserializationError and everything else maps to
    // InternalError. The same two-way split is repeated in almost every catch block, with the
    // error code swapped for the direction (serialization, metadata or error parsing).
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Classifies an exception purely by the prefix of its fully qualified class name, so any class in
 * com.sap.xscript or its subpackages matches. Example: com.sap.xscript.json.JsonException gives
 * true and java.lang.ClassCastException gives false. A subclass declared in another package would
 * not match, even if it extends an xscript exception.
 */
public static boolean isXScriptException(RuntimeException e) {
  return (e.getClass().getName().startsWith("com.sap.xscript"));
}

/**
 * Builds an ODataEntity from an xscript EntityValue in a fixed order: structural properties,
 * resource paths, media links, then navigation properties. The media links depend on the resource
 * paths computed just before them. dataContext is only used to format a canonical URL when the
 * entity has neither a read link nor an edit link. csdl and baseURL are passed into the recursion
 * for inline entities. A null input returns null.
 */
public ODataEntity createEntity(EntityValue legacyEntity, CsdlDocument csdl, DataContext dataContext, URL baseURL, boolean isJson) throws
    ODataParserException {
  if (legacyEntity == null) {
    return null;
  } else {
    try {
      EntityType legacyEntityType = legacyEntity.getEntityType();
      ODataEntityDefaultImpl entity = new ODataEntityDefaultImpl(legacyEntityType.getName());
      entity.setEtag(legacyEntity.getEntityTag());
      PropertyInfoList legacyStructuralProperties = legacyEntityType.getStructuralProperties();
      for (int i = 0; i < legacyStructuralProperties.length(); i++) {
        PropertyInfo propertyInfo = legacyStructuralProperties.get(i);
        // Complex properties are always registered, even when their value is null, in which case
        // the property holds a null map. Non-complex properties with a null value are left out
        // entirely. Example: an entity whose complex Address and string Name are both null yields
        // a map holding only Address, mapped to null.
        if (propertyInfo.getType().isComplex()) {
          ODataPropMap propertyMap;
          DataValue value = legacyEntity.getValue(propertyInfo);
          propertyMap = (value == null) ? null : handleComplexProperty(value, propertyInfo.getType());
          entity.getProperties().put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), propertyMap));
        } else {
          if (legacyEntity.getValue(propertyInfo) != null) {
            // Scalars, enums, durations, dates and collections all go through
            // convertDataFromXScript, which picks the Java representation from the value's own
            // type code.
            Object value = convertDataFromXScript(legacyEntity.getValue(propertyInfo));
            ODataProperty propMapDefaultImpl = new ODataPropertyDefaultImpl(propertyInfo.getName(), value);
            entity.getProperties().put(propertyInfo.getName(), propMapDefaultImpl);
          }
        }
      }

      // Initialize resource path
      String readLink = legacyEntity.getReadLink();
      // A missing read link is filled from the edit link. When both are missing, both become the
      // canonical URL formatted from the entity and dataContext. A read link with no edit link
      // leaves the edit path null. Example: readLink null and editLink Products(1) give
      // Products(1) for both.
      String editLink = legacyEntity.getEditLink();
      if ((readLink == null) && (editLink != null)) {
        readLink = editLink;
      } else if ((readLink == null) && (editLink == null)) {
        // Generate read link on the fly
        editLink = readLink = QueryFormatter.formatCanonicalURL(legacyEntity, dataContext);
      }
      // These paths are relative to the service. The media block below appends them to baseURL, so
      // they must be set first.
      entity.setResourcePath(readLink);
      entity.setEditResourcePath(editLink);

      // Initialize media link
      if (legacyEntity.getEntityType().isMedia()) {
        // Media entities get stream URLs built as baseURL, then the resource path, then /$value. A
        // slash is inserted only when baseURL lacks a trailing one, so svc/ plus Photos(3) and svc
        // plus Photos(3) both give svc/Photos(3)/$value.
        try {
          URL mediaLink;
          URL editMediaLink;
          // baseURL must be non-null for media entities. Otherwise toString throws a
          // NullPointerException, which the outer catch reports as InternalError.
          String bURL = baseURL.toString();
          if (bURL.endsWith("/")) {
            mediaLink = new URL(bURL + readLink + "/$value");
            // By the link fallback above, editLink is null here only when the entity had a read
            // link but no edit link, so the edit media link is then null too.
            editMediaLink = (editLink == null) ? null : new URL(bURL + editLink + "/$value");
          } else {
            mediaLink = new URL(bURL + "/" + readLink + "/$value");
            editMediaLink = (editLink == null) ? null : new URL(bURL + "/" + editLink + "/$value");
          }
          String mediaContentType = legacyEntity.getMediaType();
          entity.setMediaLink(mediaContentType, mediaLink, editMediaLink);
        } catch (MalformedURLException e) {
          if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
            OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert media Entity.", e);
          }
          throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
        }
      }

      // Run through navigation properties
      PropertyInfoList legacyNavigationProperties = legacyEntityType.getNavigationProperties();
      // Each navigation property with a non-null value becomes an ODataNavigationProperty
      // registered under the property's name. Properties whose value is null are not registered at
      // all.
      for (int i = 0; i < legacyNavigationProperties.length(); i++) {
        ODataNavigationPropertyDefaultImpl nav = new ODataNavigationPropertyDefaultImpl();
        PropertyInfo propertyInfo = legacyNavigationProperties.get(i);
        DataValue propValue = legacyEntity.getValue(propertyInfo);
        if (propValue != null) {
          DataType propType = propertyInfo.getType();
          if (propType.isEntity()) {
            EntityValue entityValue = (EntityValue) propValue;
            // A reference carries only its read link, as a String, as navigation content. An
            // expanded entity instead carries a fully converted ODataEntity, so callers must check
            // the content type.
            if (entityValue.isReference()) {
              // Create reference to external entity
              nav.setNavigationContent(entityValue.getReadLink());
            } else {
              // Create inline entity for this navigation property
              dataContext = new DataContext(csdl).withExpected(entityValue.getEntitySet());
              nav.setNavigationContent(createEntity((EntityValue) propValue, csdl, dataContext, baseURL, isJson));
            }
          } else if (propType.isEntityList()) {
            EntityValueList entityValueList = (EntityValueList) propValue;
            if (entityValueList.isReference()) {
              // Read-link only
              nav.setNavigationContent(entityValueList.getReadLink());
            } else {
              // Create inline feed for this navigation property
              nav.setNavigationContent(createEntitySet(entityValueList, csdl, baseURL, isJson));
            }
          } else {
            // A value on a navigation property that is neither an entity nor an entity list is
            // logged and reported as a ValidationError naming the property and its type.
            ODataParserException e =
                new ODataParserException(ODataParserException.ErrorCode.ValidationError,
                                         "Illegal Navigation PropertyType: " + propertyInfo.getName() + ", type: " + propType);
            if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
              OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to handle Illegal Navigation PropertyType", e);
            }
            throw e;
          }

          // Register navigation property
          entity.setNavigationProperty(propertyInfo.getName(), nav);
        }
      }

      return entity;
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge.createEntity was unable to convert Entity.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
}

/**
 * Splits a feed into deleted entries and live entries. Deleted entries are kept only as entity IDs
 * in a set, where duplicates collapse. Live entries are converted through createEntity in list
 * order. A null list returns null.
 */
public ODataEntitySet createEntitySet(EntityValueList entityValueList, CsdlDocument csdl, URL baseURL, boolean isJson) throws ODataParserException {
  if (entityValueList == null) {
    return null;
  }
  try {
    List<ODataEntity> entitites = new ArrayList<ODataEntity>();
    Set<String> deletedEntities = new HashSet<String>();
    DataContext dataContext;

    // Retrieve all entities in this feed and group deleted entities
    for (int i = 0; i < entityValueList.length(); i++) {
      EntityValue entityValue = entityValueList.get(i);
      if (entityValue.isDeleted()) {
        // Extract ID of deleted entity
        deletedEntities.add(entityValue.getEntityID());
      } else {
        // Create regular entity for insertion into entity set
        dataContext = new DataContext(csdl).withExpected(entityValue.getEntitySet());
        entitites.add(createEntity(entityValue, csdl, dataContext, baseURL, isJson));
      }
    }

    // Create EntitySet with count, delta link, deleted entities, entities and links
    int count = entityValueList.length();
    String deltaPath = entityValueList.getDeltaLink();
    ODataEntitySetDefaultImpl entitySet = new ODataEntitySetDefaultImpl(count, deltaPath, deletedEntities);
    entitySet.setEntities(entitites);
    // The read link and next link are copied unchanged as the current and next resource paths;
    // either may be null.
    entitySet.setResourcePath(entityValueList.getReadLink());
    entitySet.setNextResourcePath(entityValueList.getNextLink());
    return entitySet;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create EntitySet.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Builds a named property from one xscript value: complex values become an ODataPropMap and all
 * others go through convertDataFromXScript. value must be non-null, since getDataType on null
 * throws a NullPointerException that is reported as InternalError.
 */
public ODataProperty createProperty(String propertyName, DataValue value) throws ODataParserException {
  try {
    ODataProperty property = new ODataPropertyDefaultImpl(propertyName);
    if (value.getDataType().isComplex()) {
      property.setValue(handleComplexProperty(value, value.getDataType()));
    } else {
      property.setValue(convertDataFromXScript(value));
    }
    return property;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Property.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Returns null for null input, and also for a non-reference value whose type code is not 1. A
 * reference yields a link to its read link. A code-1 value yields a link whose target is the value
 * converted to a String.
 */
public ODataLink createLink(EntityValue value) throws ODataParserException {
  ODataLinkDefaultImpl impl = null;
  if (value != null) {
    try {
      if (value.isReference()) {
        // External URI for link
        impl = new ODataLinkDefaultImpl(value.getReadLink());
      } else {
        // Inline link given as a string value
        if (value.getDataType().getCode() == 1) {
          // The code-1 check matches convertDataFromXScript's StringValue case, which is what
          // makes the cast to String hold.
          impl = new ODataLinkDefaultImpl((String) convertDataFromXScript(value));
        }
      }
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Link.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
  return impl;
}

/**
 * Converts each element in order through createLink, so null results from createLink appear as
 * null entries in the list. values must be non-null, or the length call fails and the failure is
 * reported as InternalError.
 */
public ODataLinkList createLinkList(EntityValueList values) throws ODataParserException {
  try {
    ArrayList<ODataLink> links = new ArrayList<ODataLink>();
    for (int i = 0; i < values.length(); i++) {
      links.add(createLink(values.get(i)));
    }
    return new ODataLinkListDefaultImpl(links);
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create LinkList.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Converts a complex value into a property map, recursing for nested complex properties with each
 * property's declared type. Every declared property is added, null-valued scalars included,
 * because convertDataFromXScript returns null for them. When dataType is not complex, an empty map
 * is returned.
 */
private ODataPropMap handleComplexProperty(DataValue dataValue, DataType dataType) throws ODataParserException {
  try {
    ODataPropMapDefaultImpl complex = new ODataPropMapDefaultImpl();
    if (dataType.isComplex()) {
      ComplexValue complexValue = (ComplexValue) dataValue;
      ComplexType complexType = (ComplexType) dataType;
      PropertyInfoList propertiesInfo = complexType.getStructuralProperties();
      for (int i = 0; i < propertiesInfo.length(); i++) {
        PropertyInfo propertyInfo = propertiesInfo.get(i);
        DataValue value = complexValue.getValue(propertyInfo);
        if (propertyInfo.getDataType().isComplex()) {
          complex.put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), handleComplexProperty(value, propertyInfo.getType())));
        } else {
          complex.put(propertyInfo.getName(), new ODataPropertyDefaultImpl(propertyInfo.getName(), convertDataFromXScript(value)));
        }
      }
    }
    return complex;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge  was unable to handle ComplexProperty.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Converts an xscript value to its API counterpart by dispatching on the value's type code.
 * Primitive codes return the wrapped Java value directly; GUIDs, durations, enums and dates are
 * rebuilt as API objects; complex values, collections and paths delegate or recurse. null returns
 * null and an unrecognized code raises DataDeserializationError.
 */
public Object convertDataFromXScript(DataValue value) throws ODataParserException {
  if (value == null) {
    return null;
  }
  try {
    switch (value.getDataType().getCode()) {
      case 1:
        return ((StringValue) value).getValue();
      case 2:
        return ((BinaryValue) value).getValue();
      case 3:
        return ((BooleanValue) value).getValue();
      case 4:
        return ((CharValue) value).getValue();
      case 5:
        return ((ByteValue) value).getValue();
      case 6:
        return ((ShortValue) value).getValue();
      case 7:
        return ((IntValue) value).getValue();
      case 8:
        return ((LongValue) value).getValue();
      case 9:
        return ((IntegerValue) value).getValue();
      case 10:
        return ((DecimalValue) value).getValue();
      case 11:
        return ((FloatValue) value).getValue();
      case 12:
        return ((DoubleValue) value).getValue();
      case 13:
        return ((UnsignedByte) value).getValue();
      case 18:
        // The GUID is carried across as its binary form. convertDataToXScript's case 18 reverses
        // this through guidAsBinary.
        return ODataGuidDefaultImpl.initWithBinary(((GuidValue) value).getValue().toBinary());
      case 26:
        // Seconds and nanoseconds are merged into one BigDecimal of scale 9. Example: 5 seconds
        // and 250000000 nanos give 5 + 0.250000000 = 5.250000000. The sign becomes a separate
        // negative flag, and the day, hour and minute fields are copied as given.
        DayTimeDuration date = (DayTimeDuration) value;
        ODataDuration duration = new ODataDurationDefaultImpl();
        duration.setDays(date.getDays());
        duration.setHours(date.getHours());
        duration.setMinutes(date.getMinutes());
        duration.setSeconds(BigDecimal.valueOf(date.getSeconds()).add(BigDecimal.valueOf(date.getNanos(), 9)));
        if (date.getSign() < 0) {
          duration.setNegative(true);
        }
        return duration;
      case 27:
        // A year-month duration sets only months and years. The sign is handled the same way as in
        // the day-time case, through the negative flag.
        YearMonthDuration yearMonth = (YearMonthDuration) value;
        duration = new ODataDurationDefaultImpl();
        duration.setMonths(yearMonth.getMonths());
        duration.setYears(yearMonth.getYears());
        if (yearMonth.getSign() < 0) {
          duration.setNegative(true);
        }
        return duration;
      case 17:
        // Returns the enum type's local and qualified names, the chosen member's name, every
        // member name in member-list order and the flags marker. Callers can therefore see the
        // full set of allowed values.
        EnumValue xScriptEnum = (EnumValue) value;
        EnumType enumType = (EnumType) xScriptEnum.getDataType();
        EnumValueList members = enumType.getMemberList();
        List<String> availableValues = new ArrayList<String>();
        for (int i = 0; i < members.length(); i++) {
          availableValues.add(members.get(i).getName());
        }
        return new ODataEnumDefaultImpl(enumType.getLocalName(), enumType.getQualifiedName(),
            xScriptEnum.getName(), availableValues, enumType.isFlags());

      case 22:
        LocalDate date_date = (LocalDate) value;
        // Calendar.getInstance uses the default time zone. clear() resets every field first, so
        // only the date is set and the time of day stays at zero. Month 3 from xscript is stored
        // as Calendar field value 2.
        Calendar cal_date = Calendar.getInstance();
        cal_date.clear();
        cal_date.set(Calendar.YEAR, date_date.getYear());
        cal_date.set(Calendar.MONTH, date_date.getMonth() - 1); // months are zero based
        cal_date.set(Calendar.DATE, date_date.getDay());
        return cal_date;

      case 23:
        LocalTime date_time = (LocalTime) value;
        // Only time fields are set after clear(), so the date part keeps Calendar's cleared
        // defaults. Nanoseconds are truncated to milliseconds: 123456789 nanos become 123 ms.
        Calendar cal_time = Calendar.getInstance();
        cal_time.clear();
        cal_time.set(Calendar.HOUR_OF_DAY, date_time.getHour());
        cal_time.set(Calendar.MINUTE, date_time.getMinute());
        cal_time.set(Calendar.SECOND, date_time.getSecond());
        cal_time.set(Calendar.MILLISECOND, date_time.getNano() / 1000000);
        return cal_time;

      case 24:
        LocalDateTime dateTime = (LocalDateTime) value;
        // The local date-time is placed in a default-zone Calendar after clear(). Nanoseconds are
        // truncated to milliseconds by integer division, so sub-millisecond precision is dropped.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.YEAR, dateTime.getYear());
        calendar.set(Calendar.MONTH, dateTime.getMonth() - 1); // months are zero based
        calendar.set(Calendar.DATE, dateTime.getDay());
        calendar.set(Calendar.DAY_OF_WEEK, dateTime.getDayOfWeek());
        calendar.set(Calendar.DAY_OF_YEAR, dateTime.getDayOfYear());
        calendar.set(Calendar.HOUR, dateTime.getHour());
        calendar.set(Calendar.MINUTE, dateTime.getMinute());
        calendar.set(Calendar.SECOND, dateTime.getSecond());
        calendar.set(Calendar.MILLISECOND, dateTime.getNano() / 1000000);

        return calendar;
        case 25:
        // The components are set on a UTC calendar, so the resulting instant matches the UTC
        // fields regardless of the device's zone.
        GlobalDateTime globalDateTime = (GlobalDateTime) value;
        // A global date-time is in UTC.
        Calendar globalcalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        globalcalendar.clear();
        globalcalendar.set(Calendar.YEAR, globalDateTime.getYear());
        globalcalendar.set(Calendar.MONTH, globalDateTime.getMonth() - 1); // months are zero based
        globalcalendar.set(Calendar.DATE, globalDateTime.getDay());
        globalcalendar.set(Calendar.DAY_OF_WEEK, globalDateTime.getDayOfWeek());
        globalcalendar.set(Calendar.DAY_OF_YEAR, globalDateTime.getDayOfYear());
        globalcalendar.set(Calendar.HOUR, globalDateTime.getHour());
        globalcalendar.set(Calendar.MINUTE, globalDateTime.getMinute());
        globalcalendar.set(Calendar.SECOND, globalDateTime.getSecond());
        globalcalendar.set(Calendar.MILLISECOND, globalDateTime.getNano() / 1000000);

        return globalcalendar;
      case 51:
        // A complex value reuses handleComplexProperty with its own type and returns an
        // ODataPropMap.
        ComplexValue complexValue = (ComplexValue) value;
        return handleComplexProperty(complexValue, complexValue.getDataType());
      case 61:
        // The collection's item EDM type comes from convertTypeFromXScript on the list's item
        // type. Each element is converted recursively, in order.
        DataValueList dataValueList = (DataValueList) value;
        ODataMetaProperty.EDMType edmType = convertTypeFromXScript(dataValueList.getDataType().getItemType());
        List<Object> odataValues = new ArrayList<Object>();
        for (int i = 0; i < dataValueList.length(); i++) {
          odataValues.add(convertDataFromXScript(dataValueList.get(i)));
        }
        return new ODataValueCollectionDefaultImpl(odataValues, edmType);

      case 62:
        // Each item is converted through this method's complex case and cast back to ODataPropMap.
        // This relies on every item being a complex value.
        ComplexValueList complexValueList = (ComplexValueList) value;
        List<ODataPropMap> odataComplexValues = new ArrayList<ODataPropMap>();
        for (int i = 0; i < complexValueList.length(); i++) {
          odataComplexValues.add((ODataPropMap) convertDataFromXScript(complexValueList.get(i)));
        }
        return new ODataComplexValueCollectionDefaultImpl(odataComplexValues);

      case 83:
        // Structural and navigation property paths are carried only as their string form.
        DataPath structuralPropertyPath = (DataPath) value;
        return new ODataPropertyPathDefaultImpl(structuralPropertyPath.toString());

      case 84:
        DataPath navigationPropertyPath = (DataPath) value;
        return new ODataNavigationPropertyPathDefaultImpl(navigationPropertyPath.toString());

      default:
        // Unknown codes are reported as DataDeserializationError with the numeric code in the
        // message. The outer catch does not handle this exception unless it is a RuntimeException.
        ODataParserException e =
            new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, "Unrecognized data type: " + value.getDataType().getCode());
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
          OnlineODataStore.getLogger().logError("Unrecognized data type: " + value.getDataType().getCode(), e);
        }
        throw e;
    }
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge DataValue conversion error.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Reverses convertDataFromXScript, but the type code comes from the caller, for example the target
 * property's metadata, and not from the value. The value must already be the matching Java class,
 * or the cast throws ClassCastException, reported as InternalError. Example: an Integer passed
 * with code 8 fails the cast to Long. Codes 17, 51, 61, 62, 83 and 84 are not handled here.
 */
public DataValue convertDataToXScript(Object value, int xScriptTypeCode) throws ODataParserException {
  if (value == null) {
    return null;
  }
  try {
    switch (xScriptTypeCode) {
      case 1:
        return StringValue.of((String) value);
      case 2:
        return BinaryValue.of((byte[]) value);
      case 3:
        return BooleanValue.of((Boolean) value);
      case 4:
        return CharValue.of((Character) value);
      case 5:
        return ByteValue.of((Byte) value);
      case 6:
        return ShortValue.of((Short) value);
      case 7:
        return IntValue.of((Integer) value);
      case 8:
        return LongValue.of((Long) value);
      case 9:
        return IntegerValue.of((BigInteger) value);
      case 10:
        return DecimalValue.of((BigDecimal) value);
      case 11:
        return FloatValue.of((Float) value);
      case 12:
        return DoubleValue.of((Double) value);
      case 13:
        // The cast from Object to short requires value to be a Short before unboxing. A Byte or
        // Integer throws ClassCastException.
        return UnsignedByte.of((short) value);
      case 18:
        return GuidValue.of(GUID.fromBinary(((ODataGuid) value).guidAsBinary()));
      case 26:
        ODataDuration duration = (ODataDuration) value;
        // Whole seconds come from intValue, and the fractional part is moved 9 places to give
        // nanoseconds. Example: 5.25 seconds gives 5 seconds and 0.25 moved to 250000000 nanos.
        // This inverts case 26 of convertDataFromXScript.
        int sign = 1;
        if (duration.isNegative()) {
          sign = -1;
        }
        return DayTimeDuration.of(sign, duration.getDays(), duration.getHours(), duration.getMinutes(),
                                  duration.getSeconds().intValue(), duration.getSeconds().remainder(BigDecimal.ONE).movePointRight(9).intValue());
      case 27:
        // sign is declared in case 26 but shares the switch's scope. This case must assign it on
        // both branches before use, because Java does not treat it as definitely assigned when
        // execution jumps straight here.
        duration = (ODataDuration) value;
        if (duration.isNegative()) {
          sign = -1;
        } else {
          sign = 1;
        }
        return YearMonthDuration.of(sign, duration.getYears(), duration.getMonths());

      case 22:
        // The fields are read in the Calendar's own zone, and the zero-based month is shifted back
        // up by one.
        Calendar date_date = (Calendar) value;
        return LocalDate.of(date_date.get(Calendar.YEAR),
                            date_date.get(Calendar.MONTH) + 1, // months are zero based
                            date_date.get(Calendar.DATE));

      case 23:
        // Milliseconds are multiplied by 1000000 to give nanoseconds. Precision below a
        // millisecond cannot be restored.
        Calendar date_time = (Calendar) value;
        return LocalTime.of(date_time.get(Calendar.HOUR_OF_DAY),
                            date_time.get(Calendar.MINUTE),
                            date_time.get(Calendar.SECOND),
                            date_time.get(Calendar.MILLISECOND) * 1000000);

      case 24:
        // The fields are read in the calendar's own zone without conversion, so the local
        // date-time reflects whatever zone the caller used.
        Calendar calendar = (Calendar) value;
        return LocalDateTime.of(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1, // months are zero based
                                calendar.get(Calendar.DATE),
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                calendar.get(Calendar.SECOND),
                                calendar.get(Calendar.MILLISECOND) * 1000000);
        case 25:
        // The caller's instant is copied into a UTC calendar before its fields are read, so the
        // components come out in UTC regardless of the source calendar's zone. Example: 10:00 in a
        // UTC+2 calendar yields hour 8.
        Calendar globalDateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        globalDateTime.setTimeInMillis(((Calendar) value).getTimeInMillis());
        return GlobalDateTime.of(globalDateTime.get(Calendar.YEAR),
                                 globalDateTime.get(Calendar.MONTH) + 1, // months are zero based
                                 globalDateTime.get(Calendar.DATE),
                                 globalDateTime.get(Calendar.HOUR_OF_DAY),
                                 globalDateTime.get(Calendar.MINUTE),
                                 globalDateTime.get(Calendar.SECOND),
                                 globalDateTime.get(Calendar.MILLISECOND) * 1000000);
      default:
        // Unhandled codes are reported as DataSerializationError, the write-direction counterpart
        // of the read side's error.
        ODataParserException e =
            new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, "Unrecognized XScript type code: " + xScriptTypeCode);
        if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
          OnlineODataStore.getLogger().logError("Unrecognized XScript type code: " + xScriptTypeCode, e);
        }
        throw e;
    }
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge DataValue conversion error.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Builds an xscript EntityValue from an ODataEntity. The entity type comes from the CSDL by
 * oDataEntity.getEntityType(), and the entity set from parsing resourcePath. Every entity produced
 * gets the fixed ID string "unknown:". Links, media info, inline navigation content, the ETag and
 * non-null properties are then copied across. A null input returns null.
 */
public EntityValue createXScriptEntity(ODataEntity oDataEntity, String resourcePath, CsdlDocument csdlMetadata,
                                       DataContext dataContext, Map<String, String> contentIDStorage) throws ODataParserException {
  if (oDataEntity == null) {
    return null;
  } else {
    try {
      String entityTypeName = oDataEntity.getEntityType();
      EntityType entityType = csdlMetadata.getEntityType(entityTypeName);
      EntitySet entitySet;

      // The entity set is found by parsing the resource path against the metadata, and
      // contentIDStorage is passed through to URLParser unchanged.
      URLParser.URLParserResult parserResult = URLParser.parseURL(csdlMetadata, resourcePath, null, contentIDStorage);
      entitySet = null;
      String entitySetName = parserResult.getEntitySetName();
      if (entitySetName != null) {
        entitySet = csdlMetadata.getEntitySet(entitySetName);
      }

      // When the entity set cannot be determined, use a placeholder set named "unknown"
      if (entitySet == null) {
        // When parsing yields no set name, or the name is not in the CSDL, a new EntitySet named
        // "unknown" is used so that inSet still receives a set.
        entitySet = new EntitySet();
        entitySet.setLocalName("unknown");
      }

      EntityValue entityValue = EntityValue.ofType(entityType).inSet(entitySet);
      String entityId = "unknown:";
      entityValue.setEntityID(entityId);

      // Use the entity's own read and edit links when present
      if (oDataEntity.getResourcePath() != null) {
        entityValue.setReadLink(oDataEntity.getResourcePath());
      }
      if (oDataEntity.getEditResourcePath() != null) {
        entityValue.setEditLink(oDataEntity.getEditResourcePath());
      }

      // Media info propagates to media link entries
      if (oDataEntity.getMediaContentType() != null) {
        entityValue.setMediaType(oDataEntity.getMediaContentType());
      } if (oDataEntity.getMediaLink() != null) {
        entityValue.setMediaReadLink(oDataEntity.getMediaLink().toString());
      }

       if (oDataEntity.getEditMediaLink() != null) {
        entityValue.setMediaEditLink(oDataEntity.getEditMediaLink().toString());
      }

      // Convert navigation properties
      if (!oDataEntity.getNavigationPropertyNames().isEmpty()) {
        for (String navigationPropertyName : oDataEntity.getNavigationPropertyNames()) {
          ODataNavigationProperty navigationProperty = oDataEntity.getNavigationProperty(navigationPropertyName);
          if (navigationProperty.hasNavigationInline()) {
            switch (navigationProperty.getNavigationType()) {
              case Entity:
                Object navigationContent = navigationProperty.getNavigationContent();
                // The instanceof test already rejects null, and content of the wrong kind for the
                // navigation type is skipped.
                if (navigationContent != null && navigationContent instanceof ODataEntity) {
                  PropertyInfoList navigationProperties = entityType.getNavigationProperties();
                  PropertyInfo propInfo = null;
                  for (int i = 0; i < navigationProperties.length(); i++) {
                    if (navigationProperties.get(i).getName().equals(navigationPropertyName)) {
                      propInfo = navigationProperties.get(i);
                      break;
                    }
                  }

                  if (propInfo != null) {
                    // The recursion resolves the child's entity set from the child's own resource
                    // path, while the same metadata, dataContext and contentIDStorage are passed
                    // down.
                    entityValue.setEntity(propInfo, createXScriptEntity((ODataEntity) navigationContent, ((ODataEntity) navigationContent).getResourcePath(),
                                                                        csdlMetadata, dataContext, contentIDStorage));
                  }
                }
                break;

              case EntitySet:
                navigationContent = navigationProperty.getNavigationContent();
                if (navigationContent != null && navigationContent instanceof ODataEntitySet) {
                  PropertyInfoList navigationProperties = entityType.getNavigationProperties();
                  PropertyInfo propInfo = null;
                  for (int i = 0; i < navigationProperties.length(); i++) {
                    if (navigationProperties.get(i).getName().equals(navigationPropertyName)) {
                      propInfo = navigationProperties.get(i);
                      break;
                    }
                  }

                  if (propInfo != null) {
                    navigationContent = (ODataEntitySet) navigationContent;
                    // The inline feed is built by createFeed and then given the navigation
                    // property's declared type through withType before being attached.
                    EntityValueList xsfeed = createFeed((ODataEntitySet) navigationContent, csdlMetadata, dataContext);
                    entityValue.setEntityList(propInfo, xsfeed.withType(propInfo.getType()));
                  }
                }
                break;

              default:
                break;
            }
          }
        }
      }

      // The ETag is copied as is, even when it is null.
      entityValue.setEntityTag(oDataEntity.getEtag());
      ODataPropMap oDataProperties = oDataEntity.getProperties();
      Set<Map.Entry<String, ODataProperty>> propSet = oDataProperties.entrySet();
      for (Map.Entry<String, ODataProperty> entry : propSet) {
        String propertyName = entry.getKey();
        ODataProperty oDataProperty = entry.getValue();
        Object oDataValue = oDataProperty.getValue();
        // Properties whose value is null are skipped rather than set explicitly.
        if (oDataValue != null) {
          PropertyInfo propInfo = entityType.getProperty(propertyName);
          // The CSDL property type, not the Java class of the value, decides between complex and
          // scalar conversion and supplies the type code passed to convertDataToXScript.
          if (propInfo.getType().isComplex()) {
            ComplexValue complexValue = convertComplexPropToXScript(oDataValue, propInfo.getType());
            entityValue.setComplex(propInfo, complexValue);
          } else {
            DataValue dataValue = convertDataToXScript(oDataValue, propInfo.getType().getCode());
            entityValue.setValue(propInfo, dataValue);
          }
        }
      }
      return entityValue;
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert Entity.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
}

/**
 * Converts an ODataPropMap into a ComplexValue of the given type, looking up each entry by name on
 * the complex type. Nested complex values recurse with the child's type, and scalars go through
 * convertDataToXScript using the declared type code. A null child value gives a null result from
 * either path, which is then set as the child's value. oDataValue must be an ODataPropMap, or the
 * cast fails and the failure is reported as InternalError.
 */
private ComplexValue convertComplexPropToXScript(Object oDataValue, DataType dataType) throws ODataParserException {
  if (oDataValue == null) {
    return null;
  } else {
    try {
      ComplexType complexType = (ComplexType) dataType;
      ComplexValue complexValue = ComplexValue.ofType(complexType);
      ODataPropMap oDataComplexValue = (ODataPropMap) oDataValue;
      Set<Map.Entry<String, ODataProperty>> propSet = oDataComplexValue.entrySet();
      for (Map.Entry<String, ODataProperty> prop : propSet) {
        String prop_name = prop.getKey();
        PropertyInfo propInfo = complexType.getProperty(prop_name);
        Object childValue = oDataComplexValue.get(prop_name).getValue();
        if (propInfo.getType().isComplex()) {
          complexValue.setComplex(propInfo, convertComplexPropToXScript(childValue, propInfo.getType()));
        } else {
          complexValue.setValue(propInfo, convertDataToXScript(childValue, propInfo.getType().getCode()));
        }
      }
      return complexValue;
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to convert Complex Property.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
}

/**
 * Create an EntityValueList from an ODataEntitySet.
 *
 * @param entitySet - The OData provider entity set containing entities to be converted to legacy entity values
 * @param csdlMetadata - The metadata
 * @param dataContext - the data context
 * @return the created entity value list, or null if entitySet is null
 * @throws ODataParserException
 */
public EntityValueList createFeed(ODataEntitySet entitySet, CsdlDocument csdlMetadata, DataContext dataContext) throws ODataParserException {
  // Returns null for a null entity set. Otherwise the read and next links are copied when present,
  // and each entity is converted in order through createXScriptEntity.
  EntityValueList feed = null;
  if (entitySet != null) {
    try {
      feed = new EntityValueList();
      String resourcepath = entitySet.getResourcePath();

      if (resourcepath != null) {
        feed.setReadLink(resourcepath);
      }

      String nextResourcePath  = entitySet.getNextResourcePath();
      if (nextResourcePath != null) {
        feed.setNextLink(nextResourcePath);
      }

      List<ODataEntity> entities = entitySet.getEntities();
      EntityValue entityValue;
      if (entities != null) {
        for (ODataEntity entity : entities) {
          // Every entity is parsed against the feed's resource path rather than its own, so all
          // entries resolve to the same entity set. No content-ID map is used here.
          entityValue = createXScriptEntity(entity, resourcepath, csdlMetadata, dataContext, null);
          feed.add(entityValue);
        }
      }
      // The total count is the number of entities converted, so an empty or null entity list gives
      // 0.
      feed.setTotalCount(feed.length());
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Feed.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.DataSerializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
  return feed;
}

/**
 * Builds ODataMetadata from a CsdlDocument in four passes: schema namespaces, entity types,
 * complex types and entity containers. metadataXml is stored alongside the result unchanged. A
 * null document returns null.
 */
public ODataMetadata createMetadata(CsdlDocument csdl, String metadataXml) throws ODataParserException {
  if (csdl == null) {
    return null;
  } else {
    try {
      Set<String> metanamespaces = new HashSet<String>();
      DataSchemaMap schemas = csdl.getDataSchemas();
      // A document with no data schemas yields null rather than empty metadata.
      if (schemas.entries().length() == 0) {
        return null;
      }
      Map<String, ODataMetaEntityType> metaEntityTypeMap = new HashMap<String, ODataMetaEntityType>();
      Map<String, ODataMetaComplexType> metaComplexTypeMap = new HashMap<String, ODataMetaComplexType>();
      StringList keys = schemas.keys();
      for (int i = 0; i < keys.length(); i++) {
        metanamespaces.add(keys.get(i));
      }

      EntityTypeMap entityTypes = csdl.getEntityTypes();
      keys = entityTypes.keys();
      for (int i = 0; i < keys.length(); i++) {
        // Each entity type is converted with the document's XML namespaces, which resolve legacy
        // annotation prefixes.
        ODataMetaEntityType metaEntityType = createMetaEntityType(keys.get(i), entityTypes.get(keys.get(i)), csdl.getXmlNamespaces());
        metaEntityTypeMap.put(metaEntityType.getName(), metaEntityType);
      }

      ComplexTypeMap complexTypes = csdl.getComplexTypes();
      keys = complexTypes.keys();
      for (int i = 0; i < keys.length(); i++) {
        String fqName = keys.get(i);
        ComplexType complexType = complexTypes.get(fqName);
        PropertyInfoList propertyInfoList = complexType.getPropertyList();
        ArrayList<String> keyPropertyNames = new ArrayList<String>(propertyInfoList.length());
        for (int ii = 0; ii < propertyInfoList.length(); ii++) {
          keyPropertyNames.add(propertyInfoList.get(ii).getName());
        }
        // Complex types get meta properties and V4 annotations only; no string-form annotation map
        // is built for them. The result is keyed by the fully qualified name from the CSDL map.
        Map<String, ODataMetaProperty> metaPropertyMap = createODataMetaProperties(propertyInfoList, csdl.getXmlNamespaces());
        Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(complexType.getAnnotationList());
        ODataMetaComplexType metaComplexType = new ODataMetaComplexTypeDefaultImpl(metaPropertyMap, v4Annotations);
        metaComplexTypeMap.put(fqName, metaComplexType);
      }

      Map<String, ODataMetaEntityContainer> entityContainerMap = createEntityContainerMap(csdl.getEntityContainers(), csdl.getXmlNamespaces());
      return new ODataMetadataDefaultImpl(metanamespaces, metaEntityTypeMap,
                                                        metaComplexTypeMap, entityContainerMap, metadataXml);
    } catch (RuntimeException e) {
      if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
        OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Metadata.", e);
      }
      if (isXScriptException(e)) {
        throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
      } else {
        throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
      }
    }
  }
}

/**
 * Produces one meta entity type with structural and navigation properties, both taken from the
 * same property list, and with two views of the same annotation list: string-form and V4. This
 * method has no catch block, so runtime failures reach the caller's catch.
 */
private ODataMetaEntityType createMetaEntityType(String entityTypeName, EntityType entityType, StringMap xmlNamespaces) throws ODataParserException {
  PropertyInfoList propertyInfoList = entityType.getPropertyList();
  Map<String, ODataMetaProperty> properties = createODataMetaProperties(propertyInfoList, xmlNamespaces);
  Map<String, ODataMetaNavigationProperty> navigationProperties = createODataMetaNavigationProperties(propertyInfoList);
  Map<AnnotationName, String> annotations = createAnnotationsFromXS(entityType.getAnnotationList(), xmlNamespaces);
  Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(entityType.getAnnotationList());
  ODataMetaEntityType metaEntityType =
      new ODataMetaEntityTypeDefaultImpl(properties, entityTypeName,
                                         entityType.isMedia(), navigationProperties, annotations, v4Annotations);

  return metaEntityType;
}

/**
 * Converts every entity set of a container, keyed by the set's name, recording the name of its
 * entity type and both annotation forms.
 */
private Map<String, ODataMetaEntitySet> createODataMetaEntitySetMap(EntityContainer entityContainer, StringMap xmlNamespaces) throws ODataParserException {
  try {
    Map<String, ODataMetaEntitySet> result = new HashMap<String, ODataMetaEntitySet>(entityContainer.getEntitySets().entries().length());
    StringList keys = entityContainer.getEntitySets().keys();
    for (int i = 0; i < keys.length(); i++) {
      String key = keys.get(i);
      EntitySet xsEntitySet = entityContainer.getEntitySets().get(key);
      AnnotationList xsAnnotationList = xsEntitySet.getAnnotationList();
      Map<AnnotationName, String> annotations = createAnnotationsFromXS(xsAnnotationList, xmlNamespaces);
      Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(xsAnnotationList);
      result.put(xsEntitySet.getName(), new
                 ODataMetaEntitySetDefaultImpl(xsEntitySet.getName(), xsEntitySet.getEntityType().getName(), annotations, v4Annotations));
    }
    return result;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create MetaEntitySetMap.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Builds string-form annotations. The term's qualified name is split at its first dot into a
 * prefix and a name, and the prefix is resolved through xmlNamespaces. Example: sap.label gives
 * prefix sap and name label. A term name with no dot makes substring(0, -1) throw, which reaches
 * the caller's catch.
 */
private Map<AnnotationName, String> createAnnotationsFromXS(AnnotationList xsAnnotationList, StringMap xmlNamespaces) {

  Map<AnnotationName, String> result = new HashMap<AnnotationName, String>();
  if (xsAnnotationList != null) {
    for (int i = 0; i < xsAnnotationList.length(); i++) {
      Annotation xsAnnotation = xsAnnotationList.get(i);
      AnnotationTerm xsAnnotationTerm = xsAnnotation.getTerm();
      String xsQualifiedName = xsAnnotationTerm.getQualifiedName();
      String namespacePrefix = xsQualifiedName.substring(0, xsQualifiedName.indexOf('.'));
      String name = xsQualifiedName.substring(xsQualifiedName.indexOf('.') + 1);
      String namespace = xmlNamespaces.get(namespacePrefix);
      // A null value, or one whose toString throws JsonException, leaves the annotation with an
      // empty string form instead of dropping it.
      String stringForm = "";
      try {
        if (xsAnnotation.getValue() != null)
          stringForm = xsAnnotation.getValue().toString();
      } catch (JsonException e) {
        // The annotation is kept with an empty string form
      }
      result.put(new AnnotationNameDefaultImpl(namespace, name), stringForm);
    }
  }
  return result;
}

/**
 * Builds V4 annotations keyed by the namespace, meaning everything before the last dot of the
 * qualified name, together with the term's local name. Example: Org.OData.Core.V1.Description
 * gives namespace Org.OData.Core.V1. Each value is a full ODataMetaAnnotation with a converted
 * value and qualifier.
 */
private Map<AnnotationName, ODataMetaAnnotation> createV4AnnotationsFromXS(AnnotationList xsAnnotationList) throws ODataParserException {

  Map<AnnotationName, ODataMetaAnnotation> result = new HashMap<AnnotationName, ODataMetaAnnotation>();
  if (xsAnnotationList != null) {
    for (int i = 0; i < xsAnnotationList.length(); i++) {
      Annotation xsAnnotation = xsAnnotationList.get(i);
      AnnotationTerm xsAnnotationTerm = xsAnnotation.getTerm();

      String xsQualifiedName = xsAnnotationTerm.getQualifiedName();
      String namespace = xsQualifiedName.substring(0, xsQualifiedName.lastIndexOf('.'));
      result.put(new AnnotationNameDefaultImpl(namespace, xsAnnotationTerm.getLocalName()),
                 createODataAnnotationFromXS(xsAnnotation));
    }
  }

  return result;
}

private ODataMetaAnnotation createODataAnnotationFromXS(Annotation xsAnnotation) throws ODataParserException {
  // A null annotation gives null. Otherwise the term comes from the shared cache, and the value is
  // converted by convertDataFromXScript.
  return (xsAnnotation == null) ?
      null : new ODataAnnotationDefaultImpl(createODataAnotationTermFromXS(xsAnnotation.getTerm()),
                                            createAnotationValueFromXS(xsAnnotation.getValue()), xsAnnotation.getQualifier());
}

private Object createAnotationValueFromXS(DataValue xsValue) throws ODataParserException {
  return (xsValue == null) ? null : convertDataFromXScript(xsValue);
}

/**
 * Returns the cached term for a qualified name, or creates one. The new term is placed in the
 * static cache before init. A recursive reference back to the same name during init, through the
 * base term or the term's own annotations, therefore gets the same object instead of recursing
 * forever. The cache is shared by every metadata document handled.
 */
private ODataMetaAnnotationTerm createODataAnotationTermFromXS(AnnotationTerm term) throws ODataParserException {
  if (term == null) {
    return null;
  }

  String qualifiedName = term.getQualifiedName();
  ODataMetaAnnotationTerm annotationTerm = globalAnnotationTerms.get(qualifiedName);

  if (annotationTerm == null) {
    annotationTerm = new ODataAnnotationTermDefaultImpl();
    globalAnnotationTerms.put(qualifiedName, annotationTerm);
    // If anything below throws, the finally block removes the half-built term so a later call can
    // retry cleanly.
    boolean initialised = false;
    try {
      ODataMetaProperty.EDMType edmType;
      String typeName;
      // A complex term type keeps the type's own name. Any other type uses its EDM type's text as
      // the name.
      if (term.getType().isComplex()) {
        edmType= ODataMetaProperty.EDMType.Complex;
        typeName = term.getType().getName();
      } else {
        edmType = convertTypeFromXScript(term.getType());
        typeName = edmType.getText();
      }

      List<String> appliesTo = new ArrayList<String>();
      StringList xsAppliesTo = term.getAppliesTo();
      if (xsAppliesTo != null) {
        for (int i = 0; i < xsAppliesTo.length(); i++) {
          appliesTo.add(xsAppliesTo.get(i));
        }
      }

      Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(term.getAnnotationList());
      // The base term goes through this same method, so base terms are cached and shared as well.
      annotationTerm.init(term.getName(), term.getLocalName(), qualifiedName, edmType, typeName,
                          createODataAnotationTermFromXS(term.getBaseTerm()),
                          createAnotationValueFromXS(term.getDefaultValue()), appliesTo,
                          createFacetsFromXSAnnotationTerm(term), v4Annotations);
      initialised = true;
    } finally {
      if (!initialised) {
        globalAnnotationTerms.remove(qualifiedName);
      }
    }
  }

  return annotationTerm;
}

/**
 * Converts each entity container, keyed by its CSDL container name, bundling its function imports,
 * entity sets and both annotation forms.
 */
private Map<String, ODataMetaEntityContainer> createEntityContainerMap(EntityContainerMap entityContainers, StringMap xmlNamespaces) throws
    ODataParserException {
  try {
    Map<String, ODataMetaEntityContainer> result = new HashMap<String, ODataMetaEntityContainer>(entityContainers.entries().length());
    StringList keys = entityContainers.keys();
    for (int i = 0; i < keys.length(); i++) {
      String containerName = keys.get(i);
      EntityContainer entityContainer = entityContainers.get(containerName);

      Map<String, ODataMetaFunctionImport> functionImportMap = createFunctionImportMap(entityContainer, xmlNamespaces);
      Map<String, ODataMetaEntitySet> metaEntitySetMap = createODataMetaEntitySetMap(entityContainer, xmlNamespaces);
      Map<AnnotationName, String> annotations = createAnnotationsFromXS(entityContainer.getAnnotationList(), xmlNamespaces);
      Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(entityContainer.getAnnotationList());
      ODataMetaEntityContainer odataEntityContainer
          = new ODataMetaEntityContainerDefaultImpl(functionImportMap, metaEntitySetMap, annotations, v4Annotations);

      result.put(containerName, odataEntityContainer);
    }

    return result;

  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create EntityContainerMap.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Registers only imported data methods, keyed by method name. The return type is the EDM text, or
 * the type's own name when it maps to Complex. A null return type leaves the name null and the
 * collection flag false.
 */
private Map<String, ODataMetaFunctionImport> createFunctionImportMap(EntityContainer entityContainer, StringMap xmlNamespaces) throws ODataParserException {
  try {
    Map<String, ODataMetaFunctionImport> result = new HashMap<String, ODataMetaFunctionImport>();
    DataMethodMap dataMethods = entityContainer.getDataMethods();
    StringList keys = dataMethods.keys();
    for (int index = 0; index < keys.length(); index++) {
      DataMethod dataMethod = dataMethods.get(keys.get(index));
      if (dataMethod.isImported()) {
        // Evaluate return type
        boolean isReturnCollection = false;
        String returnType = null;
        DataType xsReturnType = dataMethod.getReturnType();
        if (xsReturnType != null) {
          ODataMetaProperty.EDMType edmReturnType = convertTypeFromXScript(xsReturnType);
          returnType = edmReturnType.getText();
          if (edmReturnType.equals(ODataMetaProperty.EDMType.Complex)) {
            returnType = dataMethod.getReturnType().getName();
          }
          if (dataMethod.getReturnType().isList()) {
            isReturnCollection = true;
            // For list return types, the collection flag is set and the final character of the
            // computed name is dropped. A name of length n keeps its first n minus 1 characters.
            returnType= returnType.substring(0, returnType.length() - 1);
          }
        }

        // Obtain other properties for function import registration
        Map<String, ODataMetaFunctionParameter> parameters = new HashMap<String, ODataMetaFunctionParameter>();
        ParameterList parameterList = dataMethod.getParameters();
        for (int i = 0; i < parameterList.length(); i++) {
          Parameter xsParameter = parameterList.get(i);
          ODataMetaProperty.EDMType edmType = convertTypeFromXScript(xsParameter.getType());
          String parameterType = edmType.getText();
          if (edmType.equals(ODataMetaProperty.EDMType.Complex)) {
            parameterType = xsParameter.getType().getName();
          }
          // Any mode value other than 3 or 2 stays IN.
          ODataMetaFunctionParameter.ParameterMode mode = ODataMetaFunctionParameter.ParameterMode.IN;
          // Mode 3 is in/out, mode 2 is out
          if (xsParameter.getMode() == 3) {
            mode = ODataMetaFunctionParameter.ParameterMode.INOUT;
          } else if (xsParameter.getMode() == 2) {
            mode = ODataMetaFunctionParameter.ParameterMode.OUT;
          }
          Map<AnnotationName, String> annotations =
              createAnnotationsFromXS(xsParameter.getAnnotationList(), xmlNamespaces);
          Map<String, String> facets = createFacetsFromXSParameter(xsParameter);
          ODataMetaFunctionParameter functionImportParameter =
              new ODataMetaFunctionParameterDefaultImpl(xsParameter.getName(), parameterType, xsParameter.getType().isList(), mode, annotations, facets);
          // Parameters are keyed by name, so a later parameter with the same name replaces an
          // earlier one.
          parameters.put(functionImportParameter.getName(), functionImportParameter);
        }

        Map<AnnotationName, String> annotations = createAnnotationsFromXS(dataMethod.getAnnotationList(), xmlNamespaces);
        String name = dataMethod.getName();
        String entitySetName = null;
        // The entity set name stays null when the method is not bound to a set.
        if (dataMethod.getEntitySet() != null) {
          entitySetName = dataMethod.getEntitySet().getName();
        }

        Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(dataMethod.getAnnotationList());
        result.put(name, new ODataMetaFunctionImportDefaultImpl(name, returnType,
                                                                                  isReturnCollection, entitySetName, dataMethod.getHttpMethod(), parameters,
                                                                                  annotations, v4Annotations));
      }
    }
    return result;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create FunctionImportMap.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Collects navigation properties, keyed by name. The target is the item type's name for entity
 * lists and the type's own name otherwise, and isEntityList supplies the collection flag.
 */
private Map<String, ODataMetaNavigationProperty> createODataMetaNavigationProperties(PropertyInfoList properties) throws ODataParserException {

  // Map of meta navigation properties by name
  Map<String, ODataMetaNavigationProperty> metaNavigationProperties = new HashMap<String, ODataMetaNavigationProperty>();
  try {
    int propertiesLength = properties.length();
    for (int i = 0; i < propertiesLength; i++) {
      PropertyInfo propInfo = properties.get(i);
      if (propInfo.isNavigation()) {
        // Obtain target entity type of navigation property
        String s = (propInfo.getType().isEntityList() ? propInfo.getType().getItemType().getName() : propInfo.getType().getName());
        Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(propInfo.getAnnotationList());
        ODataMetaNavigationProperty navigationProperty = new ODataMetaNavigationPropertyDefaultImpl(propInfo.getName(), s,
            propInfo.getType().isEntityList(), v4Annotations);
        // Register navigation property
        metaNavigationProperties.put(navigationProperty.getName(), navigationProperty);
      }
    }
    return metaNavigationProperties;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create MetaNavigationProperties.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}

/**
 * Collects every non-navigation property, keyed by name. Only isComplex() selects the type's own
 * name. A non-complex type whose code convertTypeFromXScript does not list is still reported as
 * Complex, but named by the EDM text.
 */
private Map<String, ODataMetaProperty> createODataMetaProperties(PropertyInfoList properties, StringMap xmlNamespaces) throws ODataParserException {
  Map<String, ODataMetaProperty> metaPropertyMap = new HashMap<String, ODataMetaProperty>();
  try {
    int propertiesLength = properties.length();
    for (int i = 0; i < propertiesLength; i++) {
      PropertyInfo propInfo = properties.get(i);
      if (!propInfo.isNavigation()) {

        ODataMetaProperty.EDMType edmType;
        String typeName;
        if (propInfo.getType().isComplex()) {
          edmType= ODataMetaProperty.EDMType.Complex;
          typeName = propInfo.getType().getName();
        } else {
          edmType = convertTypeFromXScript(propInfo.getType());
          typeName = edmType.getText();
        }

        Map<AnnotationName, String> annotations = createAnnotationsFromXS(propInfo.getAnnotationList(), xmlNamespaces);
        Map<String, String> facets = createFacetsFromXSPropertyInfo(propInfo);
        Map<AnnotationName, ODataMetaAnnotation> v4Annotations = createV4AnnotationsFromXS(propInfo.getAnnotationList());
        ODataMetaProperty metaProperty =
            new ODataMetaPropertyDefaultImpl(propInfo.getName(), edmType,
                                             typeName, propInfo.isKey(), annotations, facets, v4Annotations);
        metaPropertyMap.put(propInfo.getName(), metaProperty);
      }
    }
    return metaPropertyMap;
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create Metadata Properties.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.MetadataDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }

}

/**
 * Create facets map from XS parameter
 */
private Map<String, String> createFacetsFromXSParameter(Parameter xsParam) {
  // Adds a facet only for parameter attributes that are non-null, under fixed keys, with values
  // formatted by String.valueOf. Example: a maxLength of 40 gives MaxLength mapped to "40". A null
  // parameter gives an empty map.
  Map<String, String> facets = new HashMap<String, String>();

  if (xsParam != null) {
    Boolean isNullable = xsParam.isNullable();
    if (isNullable != null) {
      facets.put("Nullable", String.valueOf(isNullable));
    }

    Boolean isUnicode = xsParam.isUnicode();
    if (isUnicode != null) {
      facets.put("Unicode", String.valueOf(isUnicode));
    }

    Integer maxLength = xsParam.getMaxLength();
    if (maxLength != null) {
      facets.put("MaxLength", String.valueOf(maxLength));
    }

    Integer precision = xsParam.getPrecision();
    if (precision != null) {
      facets.put("Precision", String.valueOf(precision));
    }

    Integer scale = xsParam.getScale();
    if (scale != null) {
      facets.put("Scale", String.valueOf(scale));
    }

    Integer srid = xsParam.getSrid();
    if (srid != null) {
      facets.put("SRID", String.valueOf(srid));
    }
  }

  return facets;
}

/**
 * Create facets map from XS Annotation term
 */
private Map<String, String> createFacetsFromXSAnnotationTerm(AnnotationTerm xsAnnotationTerm) {
  // The only facet taken from a term is its default value, as a string. The same value is also
  // converted separately in createODataAnotationTermFromXS.
  Map<String, String> facets = new HashMap<String, String>();

  if (xsAnnotationTerm != null) {
    DataValue defaultValue = xsAnnotationTerm.getDefaultValue();
    if (defaultValue != null) {
      facets.put("DefaultValue", defaultValue.toString());
    }
  }

  return facets;
}

/**
 * Create facets map from XS property info
 */
private Map<String, String> createFacetsFromXSPropertyInfo(PropertyInfo xsPropertyInfo) {
  // Uses the same non-null rule and keys as the parameter facets, plus DefaultValue from the
  // value's toString. A null property info gives an empty map.
  Map<String, String> facets = new HashMap<String, String>();

  if (xsPropertyInfo != null) {
    Boolean isNullable = xsPropertyInfo.isNullable();
    if (isNullable != null) {
      facets.put("Nullable", String.valueOf(isNullable));
    }

    Boolean isUnicode = xsPropertyInfo.isUnicode();
    if (isUnicode != null) {
      facets.put("Unicode", String.valueOf(isUnicode));
    }

    Integer maxLength = xsPropertyInfo.getMaxLength();
    if (maxLength != null) {
      facets.put("MaxLength", String.valueOf(maxLength));
    }

    Integer precision = xsPropertyInfo.getPrecision();
    if (precision != null) {
      facets.put("Precision", String.valueOf(precision));
    }

    Integer scale = xsPropertyInfo.getScale();
    if (scale != null) {
      facets.put("Scale", String.valueOf(scale));
    }

    Integer srid = xsPropertyInfo.getSrid();
    if (srid != null) {
      facets.put("SRID", String.valueOf(srid));
    }

    DataValue defaultValue = xsPropertyInfo.getDefaultValue();
    if (defaultValue != null) {
      facets.put("DefaultValue", defaultValue.toString());
    }
  }

  return facets;
}

/**
 * Copies only the error's code and message. A null errorResponse throws a NullPointerException,
 * reported as InternalError, while xscript failures map to ODataErrorDeserializationError.
 */
public ODataError createODataError(ErrorResponse errorResponse) throws ODataParserException {
  try {
    return new ODataErrorDefaultImpl(errorResponse.getCode(), errorResponse.getMessage());
  } catch (RuntimeException e) {
    if (ClientLogLevel.ERROR.isEnabled(OnlineODataStore.getLogger().getLogLevel())) {
      OnlineODataStore.getLogger().logError("ODataAPIBridge was unable to create ODataError.", e);
    }
    if (isXScriptException(e)) {
      throw new ODataParserException(ODataParserException.ErrorCode.ODataErrorDeserializationError, e);
    } else {
      throw new ODataParserException(ODataParserException.ErrorCode.InternalError, e);
    }
  }
}
}
