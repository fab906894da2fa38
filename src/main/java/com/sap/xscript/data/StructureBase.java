package com.sap.xscript.data;

import com.sap.xscript.core.BooleanArray;
import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.core.UsageException;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class StructureBase
        extends DataValue
{
    public String getValuePath()
    {
        return valuePath_;
    }

    private int checkID(com.sap.xscript.data.PropertyInfo property)
    {
        int id = property.getId();

        com.sap.xscript.data.PropertyInfo check;
        {
            com.sap.xscript.data.PropertyInfoList props = getStructureType().getPropertyList();
            if (id >= 0 && id < props.length()) {
                check = props.get(id);
            } else {
                check = null;
            }
        }
        if (!com.sap.xscript.core.NullableObject.hasValue(check, property)) {
            String complexOrEntity;
            if (getDataType().isComplex()) {
                complexOrEntity = "complex";
            } else {
                complexOrEntity = "entity";
            }
            if (com.sap.xscript.core.StringOperator.equal(property.getOwningType(), getStructureType().getQualifiedName())) {
                String s;
                if (property.isRemoved()) {
                    s = com.sap.xscript.core.CharBuffer.join3(" This property has been removed from the latest service metadata - if this application is using proxy classes", " they should be regenerated with the \"-nullable:properties\" option.", " That will permit the use of null values to represent removed properties.");
                } else {
                    s = "";
                }
                throw UsageException.withMessage(com.sap.xscript.core.CharBuffer.join2(com.sap.xscript.core.CharBuffer.join5("Invalid property reference: the application attempted to access property '", property.getQualifiedName(), "' in a value of ", complexOrEntity, " type '"), com.sap.xscript.core.CharBuffer.join5(getStructureType().getQualifiedName(), "', but the property reference and ", complexOrEntity, " type were obtained from different parsed metadata documents.", s)));
            } else {
                throw UsageException.withMessage(com.sap.xscript.core.CharBuffer.join7("Invalid property reference: the application attempted to access property '", property.getQualifiedName(), "' in a value of ", complexOrEntity, " type '", getStructureType().getQualifiedName(), "'."));
            }
        }
        return id;
    }

    private void checkPropertyGet(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue dv)
    {
        if (dv == null) {
            if (!get_has().get(property.getId())) {
                throw com.sap.xscript.core.UndefinedException.withMessage(com.sap.xscript.core.CharBuffer.join2(com.sap.xscript.core.CharBuffer.join6("Cannot get property '", property.getName(), "' of type '", property.getType().getName(), property.isNullable() ? "?" : "", "' in"), com.sap.xscript.core.CharBuffer.join6(getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "', because the value is not set.", explainUndefinedProperties())));
            }
            if (!property.isNullable()) {
                throw CastException.withMessage(CharBuffer.join2(CharBuffer.join5("Cannot get non-nullable property '", property.getName(), "' of type '", property.getType().getName(), "' in"), CharBuffer.join5(getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "', because the value is unexpectedly null.")));
            }
        } else {
            if (dv.getTypeCode() == 52) {
                com.sap.xscript.data.EntityValue entity = com.sap.xscript.data.Any_as_data_EntityValue.cast(dv);
                if (entity.isDefault()) {
                    entity.setDefault(false);
                    entity.setDefaultValues(true, true);
                }
            }
            if (!checkPropertyType(property, dv)) {
                throw com.sap.xscript.core.CastException.withMessage(com.sap.xscript.core.CharBuffer.join2(com.sap.xscript.core.CharBuffer.join6("Cannot get property '", property.getName(), "' of type '", property.getType().getName(), property.isNullable() ? "?" : "", "' in"), com.sap.xscript.core.CharBuffer.join7(getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "' as value of type '", dv.getDataType().getName(), "'.")));
            }
        }
    }

    private void checkPropertySet(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue dv)
    {
        if (dv == null) {
            if (!property.isNullable()) {
                throw CastException.withMessage(CharBuffer.join2(CharBuffer.join5("Cannot set non-nullable property '", property.getName(), "' of type '", property.getType().getName(), "' in"), CharBuffer.join5(getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "', because the value is unexpectedly null.")));
            }
        } else {
            if (!checkPropertyType(property, dv)) {
                throw com.sap.xscript.core.CastException.withMessage(com.sap.xscript.core.CharBuffer.join2(com.sap.xscript.core.CharBuffer.join6("Cannot set property '", property.getName(), "' of type '", property.getType().getName(), property.isNullable() ? "?" : "", "' in"), com.sap.xscript.core.CharBuffer.join7(getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "' to value of type '", dv.getDataType().getName(), "'.")));
            }
        }
    }

    private boolean checkPropertyType(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue dv)
    {
        boolean result = true;

        {
            com.sap.xscript.data.DataType t1 = property.getType();
            com.sap.xscript.data.DataType t2 = dv.getDataType();

            if (t1.isDerived() && t1.isBasic() && !t1.isEnum()) {
                t1 = t1.getBaseType();
            }
            if (t1 != t2) {
                if (t2.isDerived()) {
                    // Walk up the base types of the value's type looking for the property type.
                    do {
                        t2 = t2.getBaseType();
                        if (t1 == t2) {
                            return true;
                        }
                    } while (t2.isDerived());
                    result = t1 == ComplexType.abstractBase ? t2.isComplex() : (t1 == EntityType.abstractBase ? t2.isEntity() : false);
                } else if (!t2.isPath()) {
                    if (t1 == ComplexType.abstractBase) {
                        result = t2.isComplex();
                    } else {
                        if (t1 == EntityType.abstractBase) {
                            result = t2.isEntity();
                        } else {
                            if (t1.getCode() == 49) {
                                result = t2.isBasic();
                            } else {
                                boolean sameListType;
                                boolean bothStreams;

                                sameListType = (t1.isList() && t2.isList()) && (t1.getItemType() == t2.getItemType());
                                bothStreams = t1.isStream() && (t2.getCode() == 21);
                                result = sameListType || bothStreams;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    void copyDynamicProperties(com.sap.xscript.data.StructureBase from)
    {
        com.sap.xscript.data.DataValueMap dynamic;

        dynamic = from._dynamic;
        if (dynamic != null) {
            com.sap.xscript.data.DataValueMap copy;

            copy = new com.sap.xscript.data.DataValueMap(dynamic.size());
            {
                com.sap.xscript.data.DataValueMap_EntryList key_value_list;

                key_value_list = dynamic.entries();
                {
                    int key_value_count;

                    key_value_count = key_value_list.length();
                    for (int key_value_index = 0; key_value_index < key_value_count; key_value_index++) {
                        com.sap.xscript.data.DataValueMap_Entry key_value;

                        key_value = key_value_list.get(key_value_index);
                        {
                            String key;

                            key = key_value.getKey();
                            {
                                com.sap.xscript.data.DataValue value;

                                value = key_value.getValue();
                                copy.set(key, DataValue.cloneMutable(value));
                            }
                        }
                    }
                }
            }
            _dynamic = copy;
        } else {
            _dynamic = null;
        }
    }

    final void dataInit()
    {
        com.sap.xscript.data.StructureType type;
        int n;
        com.sap.xscript.data.DataValueList data;
        com.sap.xscript.core.BooleanArray has;

        type = getStructureType();
        n = type.getPropertyList().length();
        data = new com.sap.xscript.data.DataValueList(n);
        data.getUntypedList().addNulls(n);
        has = new com.sap.xscript.core.BooleanArray(n);
        set_data(data);
        set_has(has);
        n = type.getStreamProperties().length();
        for (int i = 0; i < n; i++) {
            com.sap.xscript.data.PropertyInfo property;
            int id;

            property = type.getStreamProperties().get(i);
            id = property.getId();
            data.set(id, createStreamLink(property, type));
            has.set(id, true);
        }
    }

    private com.sap.xscript.data.DataValue defaultForProperty(com.sap.xscript.data.PropertyInfo property)
    {
        com.sap.xscript.data.DataValue result;

        {
            com.sap.xscript.data.DataType type;

            type = property.getType();
            switch (type.getCode()) {
            case 3:
                result = com.sap.xscript.data.BooleanValue.of(false);
                break;
            case 5:
                result = com.sap.xscript.data.ByteValue.zero;
                break;
            case 6:
                result = com.sap.xscript.data.ShortValue.zero;
                break;
            case 7:
                result = com.sap.xscript.data.IntValue.zero;
                break;
            case 8:
                result = com.sap.xscript.data.LongValue.zero;
                break;
            case 9:
                result = com.sap.xscript.data.IntegerValue.zero;
                break;
            case 11:
                result = com.sap.xscript.data.FloatValue.zero;
                break;
            case 12:
                result = com.sap.xscript.data.DoubleValue.zero;
                break;
            case 10:
                result = com.sap.xscript.data.DecimalValue.zero;
                break;
            case 13:
                result = UnsignedByte.of(0);
                break;
            case 14:
                result = UnsignedShort.of(0);
                break;
            case 1:
                result = com.sap.xscript.data.StringValue.empty;
                break;
            case 4:
                result = com.sap.xscript.data.CharValue.of('\u0000');
                break;
            case 22:
                result = DEFAULT_LOCAL_DATE;
                break;
            case 23:
                result = DEFAULT_LOCAL_TIME;
                break;
            case 24:
                result = DEFAULT_LOCAL_DATE_TIME;
                break;
            case 25:
                result = DEFAULT_GLOBAL_DATE_TIME;
                break;
            case 26:
                result = DEFAULT_DAY_TIME_DURATION;
                break;
            case 27:
                result = DEFAULT_YEAR_MONTH_DURATION;
                break;
            case 18:
                result = DEFAULT_GUID_VALUE;
                break;
            case 2:
                result = com.sap.xscript.data.BinaryValue.empty;
                break;
            case 51:
                {
                    com.sap.xscript.data.ComplexType complexType;
                    com.sap.xscript.data.ComplexValue complex;

                    complexType = com.sap.xscript.data.Any_as_data_ComplexType.cast(type);
                    complex = com.sap.xscript.data.ComplexValue.ofType(complexType);
                    result = complex;
                }
                break;
            case 61:
                result = new com.sap.xscript.data.DataValueList().withType(type);
                break;
            case 62:
                result = new com.sap.xscript.data.ComplexValueList().withType(type);
                break;
            case 52:
                {
                    com.sap.xscript.data.EntityType entityType;
                    com.sap.xscript.data.EntityValue entity;

                    entityType = com.sap.xscript.data.Any_as_data_EntityType.cast(type);
                    entity = com.sap.xscript.data.EntityValue.ofType(entityType);
                    entity.setDefault(true);
                    result = entity;
                }
                break;
            case 63:
                result = new com.sap.xscript.data.EntityValueList().withType(type);
                break;
            case 31:
            case 32:
                {
                    GeographyPoint point;

                    point = GeographyPoint.withXY(0.0, 0.0);
                    result = point;
                    point.setSrsCode(defaultGeographySRID(property));
                }
                break;
            case 33:
                result = createGeographyMultiPoint(defaultGeographySRID(property), MultiPointCoordinates.empty);
                break;
            case 34:
                result = createGeographyLineString(defaultGeographySRID(property), LineStringCoordinates.empty);
                break;
            case 35:
                result = createGeographyMultiLineString(defaultGeographySRID(property), MultiLineStringCoordinates.empty);
                break;
            case 36:
                result = createGeographyPolygon(defaultGeographySRID(property), PolygonCoordinates.empty);
                break;
            case 37:
                result = createGeographyMultiPolygon(defaultGeographySRID(property), MultiPolygonCoordinates.empty);
                break;
            case 38:
                result = createGeographyCollection(GeographyValueList.empty, defaultGeographySRID(property));
                break;
            case 41:
            case 42:
                {
                    GeometryPoint point;

                    point = GeometryPoint.withXY(0.0, 0.0);
                    point.setSrsCode(defaultGeometrySRID(property));
                    result = point;
                }
                break;
            case 43:
                result = createGeometryMultiPoint(defaultGeometrySRID(property), MultiPointCoordinates.empty);
                break;
            case 44:
                result = createGeometryLineString(defaultGeometrySRID(property), LineStringCoordinates.empty);
                break;
            case 45:
                result = createGeometryMultiLineString(defaultGeometrySRID(property), MultiLineStringCoordinates.empty);
                break;
            case 46:
                result = createGeometryPolygon(defaultGeometrySRID(property), PolygonCoordinates.empty);
                break;
            case 47:
                result = createGeometryMultiPolygon(defaultGeometrySRID(property), MultiPolygonCoordinates.empty);
                break;
            case 48:
                result = createGeometryCollection(GeometryValueList.empty, defaultGeometrySRID(property));
                break;
            case 17:
                {
                    com.sap.xscript.data.EnumType enumType;
                    com.sap.xscript.data.EnumValueList members;

                    enumType = com.sap.xscript.data.Any_as_data_EnumType.cast(type);
                    members = enumType.getMemberList();
                    if (members.length() == 0) {
                        throw com.sap.xscript.core.UndefinedException.withMessage(com.sap.xscript.core.CharBuffer.join3("Enum type '", enumType.getQualifiedName(), "' has no members!"));
                    }
                    result = members.get(0);
                }
                break;
            case 49:
                result = StringValue.empty;
                break;
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 87:
                result = com.sap.xscript.data.DataPath.withSegments(type.getCode(), com.sap.xscript.data.StringList.empty);
                break;
            default:
                throw UndefinedException.withMessage(CharBuffer.join2(CharBuffer.join2("No default value for type' ", ObjectFunction.toString(type)), "'."));
            }
        }
        return result;
    }

    private int defaultGeographySRID(com.sap.xscript.data.PropertyInfo property)
    {
        int srid;
        {
            srid = property.getSrid();
            if (srid == Integer.MAX_VALUE) {
                srid = 4326;
            }
        }
        return srid;
    }

    private int defaultGeometrySRID(com.sap.xscript.data.PropertyInfo property)
    {
        int srid;
        {
            srid = property.getSrid();
            if (srid == Integer.MAX_VALUE) {
                srid = 0;
            }
        }
        return srid;
    }

    private String explainUndefinedProperties()
    {
        String s;

        {
            String s2;
            if (isProxy()) {
                s2 = com.sap.xscript.core.CharBuffer.join2(", or by specifying 'true' for the 'withDefaults' parameter of the proxy class ", "constructor");
            } else {
                s2 = "";
            }
            s = com.sap.xscript.core.CharBuffer.join5(" This exception occurs because an undefined property is considered distinct from a null property", " (regardless of whether the property is defined as nullable in the service metadata).", " The attempt to access an undefined property may be evidence of a flaw in this client application (trying to access property values before initializing them),", " or may be evidence of a flaw in the service implementation (failing to return properties that are requested by the client application using $select or $expand).", " Depending on the root cause, options to avoid this exception include:");
            s = com.sap.xscript.core.CharBuffer.join2(s, com.sap.xscript.core.CharBuffer.join6(" (1) Getting the service implementor to fix the service if it is unexpectedly omitting expected property values in responses;", " (2) Initializing all properties in newly created objects before trying to access the properties (using the 'setDefaultValues' function", s2, ");", " (3) Using the 'hasDataValue' function to check if properties are defined before trying to access them;", " (4) With the dynamic API, using the 'getOptionalValue' function instead of using the 'getDataValue' function."));
        }
        return s;
    }

    void fixInferred()
    {
        com.sap.xscript.data.StructureType type;
        com.sap.xscript.data.DataValueList data;
        com.sap.xscript.core.BooleanArray has;
        int h;
        int n;

        type = getStructureType();
        data = get_data();
        has = get_has();
        h = has.length();
        n = type.getPropertyList().length();
        if (h < n) {
            com.sap.xscript.data.DataValueList newData;
            com.sap.xscript.core.BooleanArray newHas;

            newData = new com.sap.xscript.data.DataValueList();
            newHas = new com.sap.xscript.core.BooleanArray(n);
            for (int i = 0; i < h; i++) {
                newData.addNullable(data.getNullable(i));
                newHas.set(i, has.get(i));
            }
            while (h < n) {
                newData.addNullable(null);
                h++;
            }
            set_data(newData);
            set_has(newHas);
        }
    }

    public com.sap.xscript.data.DataValueList getBasicList(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getBasicList(this);
    }

    public byte[] getBinary(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getBinary(this);
    }

    public boolean getBoolean(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getBoolean(this);
    }

    public byte getByte(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getByte(this);
    }

    public com.sap.xscript.data.ComplexValue getComplex(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getComplex(this);
    }

    public com.sap.xscript.data.ComplexValueList getComplexList(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getComplexList(this);
    }

    public com.sap.xscript.data.DataValue getDataValue(com.sap.xscript.data.PropertyInfo property)
    {
        com.sap.xscript.data.DataValue dv;

        if (property.isRemoved()) {
            dv = defaultForProperty(property);
        } else {
            int id;

            id = checkID(property);
            if (!get_has().get(id)) {
                dv = null;
            } else {
                dv = get_data().getNullable(id);
                if (dv == null && !property.isNullable()) {
                    dv = null;
                } else {
                    checkPropertyGet(property, dv);
                }
            }
        }
        return dv;
    }

    public DayTimeDuration getDayTimeDuration(com.sap.xscript.data.PropertyInfo property)
    {
        return DayTimeDuration.castRequired(property.getRequiredValue(this));
    }

    public BigDecimal getDecimal(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getDecimal(this);
    }

    public double getDouble(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getDouble(this);
    }

    public com.sap.xscript.data.DataValue getDynamic(String name)
    {
        return getDynamicProperties().get(name);
    }

    public com.sap.xscript.data.DataValueMap getDynamicProperties()
    {
        com.sap.xscript.data.DataValueMap result;

        result = _dynamic;
        if (result == null) {
            result = new com.sap.xscript.data.DataValueMap();
            _dynamic = result;
        }
        return result;
    }

    public com.sap.xscript.data.EntityValue getEntity(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getEntity(this);
    }

    public com.sap.xscript.data.EntityValueList getEntityList(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getEntityList(this);
    }

    public com.sap.xscript.data.EnumValue getEnum(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getEnum(this);
    }

    public float getFloat(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getFloat(this);
    }

    public GlobalDateTime getGlobalDateTime(com.sap.xscript.data.PropertyInfo property)
    {
        return GlobalDateTime.castRequired(property.getRequiredValue(this));
    }

    public GuidValue getGuid(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getGuid(this);
    }

    public int getInt(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getInt(this);
    }

    public BigInteger getInteger(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getInteger(this);
    }

    public LocalDate getLocalDate(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalDate.castRequired(property.getRequiredValue(this));
    }

    public LocalDateTime getLocalDateTime(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalDateTime.castRequired(property.getRequiredValue(this));
    }

    public LocalTime getLocalTime(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalTime.castRequired(property.getRequiredValue(this));
    }

    public long getLong(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getLong(this);
    }

    public byte[] getNullableBinary(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableBinary(this);
    }

    public Boolean getNullableBoolean(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableBoolean(this);
    }

    public Byte getNullableByte(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableByte(this);
    }

    public com.sap.xscript.data.ComplexValue getNullableComplex(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableComplex(this);
    }

    public DayTimeDuration getNullableDayTimeDuration(com.sap.xscript.data.PropertyInfo property)
    {
        return DayTimeDuration.castOptional(property.getValue(this));
    }

    public BigDecimal getNullableDecimal(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableDecimal(this);
    }

    public Double getNullableDouble(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableDouble(this);
    }

    public com.sap.xscript.data.EntityValue getNullableEntity(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableEntity(this);
    }

    public com.sap.xscript.data.EnumValue getNullableEnum(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableEnum(this);
    }

    public Float getNullableFloat(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableFloat(this);
    }

    public GlobalDateTime getNullableGlobalDateTime(com.sap.xscript.data.PropertyInfo property)
    {
        return GlobalDateTime.castOptional(property.getValue(this));
    }

    public GuidValue getNullableGuid(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableGuid(this);
    }

    public Integer getNullableInt(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableInt(this);
    }

    public BigInteger getNullableInteger(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableInteger(this);
    }

    public LocalDate getNullableLocalDate(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalDate.castOptional(property.getValue(this));
    }

    public LocalDateTime getNullableLocalDateTime(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalDateTime.castOptional(property.getValue(this));
    }

    public LocalTime getNullableLocalTime(com.sap.xscript.data.PropertyInfo property)
    {
        return LocalTime.castOptional(property.getValue(this));
    }

    public Long getNullableLong(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableLong(this);
    }

    public Short getNullableShort(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableShort(this);
    }

    public String getNullableString(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getNullableString(this);
    }

    public Integer getNullableUnsignedByte(com.sap.xscript.data.PropertyInfo property)
    {
        return UnsignedByte.toNullable(property.getValue(this));
    }

    public com.sap.xscript.data.DataValue getOptionalValue(com.sap.xscript.data.PropertyInfo property)
    {
        com.sap.xscript.data.DataValue dv;

        if (property.isRemoved()) {
            dv = null;
        } else {
            int id;

            id = checkID(property);
            dv = get_data().getNullable(id);
            if (dv != null) {
                checkPropertyGet(property, dv);
            }
        }
        return dv;
    }

    public com.sap.xscript.data.DataValue getRequiredValue(com.sap.xscript.data.PropertyInfo property)
    {
        com.sap.xscript.data.DataValue dv;

        dv = getDataValue(property);
        if (dv == null) {
            throw com.sap.xscript.core.CastException.withMessage(com.sap.xscript.core.CharBuffer.join2(com.sap.xscript.core.CharBuffer.join5("Cannot get required value for property '", property.getName(), "' of type '", property.getType().getName(), property.isNullable() ? "?" : ""), com.sap.xscript.core.CharBuffer.join6("' in", getDataType().isComplex() ? " complex" : "", getDataType().isEntity() ? " entity" : "", " type '", getStructureType().getQualifiedName(), "', because the value is null.")));
        }
        return dv;
    }

    public short getShort(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getShort(this);
    }

    public com.sap.xscript.data.StreamLink getStreamLink(com.sap.xscript.data.PropertyInfo property)
    {
        if (!property.getType().isStream()) {
            throw UsageException.withMessage("The getStreamLink function can only be applied to a stream property.");
        }
        {
            com.sap.xscript.data.DataValue dv;

            dv = getOptionalValue(property);
            if (dv == null) {
                throw com.sap.xscript.core.UndefinedException.withMessage(com.sap.xscript.core.CharBuffer.join5("Stream link not found for property ", property.getName(), " in type ", getStructureType().getName(), "."));
            }
            return Any_as_data_StreamLink.cast(dv);
        }
    }

    public String getString(com.sap.xscript.data.PropertyInfo property)
    {
        return property.getString(this);
    }

    public com.sap.xscript.data.StructureType getStructureType()
    {
        return com.sap.xscript.data.Any_as_data_StructureType.cast(getDataType());
    }

    public int getUnsignedByte(com.sap.xscript.data.PropertyInfo property)
    {
        return UnsignedByte.unwrap(property.getValue(this));
    }

    public com.sap.xscript.data.DataValue getValue(com.sap.xscript.data.PropertyInfo property)
    {
        return getDataValue(property);
    }

    public com.sap.xscript.data.DataValue getValueIfAvailable(com.sap.xscript.data.PropertyInfo property)
    {
        return getOptionalValue(property);
    }

    com.sap.xscript.data.DataValueList get_data()
    {
        return (com.sap.xscript.data.DataValueList)CheckProperty.isDefined(this, "StructureBase._data", _data_);
    }

    com.sap.xscript.core.BooleanArray get_has()
    {
        return (com.sap.xscript.core.BooleanArray)CheckProperty.isDefined(this, "StructureBase._has", _has_);
    }

    public boolean hasDataType(com.sap.xscript.data.DataType type)
    {
        boolean result;

        result = true;
        if (type != getDataType()) {
            if (type instanceof com.sap.xscript.data.ComplexType) {
                com.sap.xscript.data.ComplexType complexType;
                com.sap.xscript.data.ComplexTypeList subtypes;

                complexType = (com.sap.xscript.data.ComplexType)type;
                subtypes = complexType.getSubtypes();
                if (subtypes != null) {
                    int subtypeCount;

                    subtypeCount = subtypes.length();
                    for (int subtypeIndex = 0; subtypeIndex < subtypeCount; subtypeIndex++) {
                        com.sap.xscript.data.ComplexType subtype;

                        subtype = subtypes.get(subtypeIndex);
                        if (hasDataType(subtype)) {
                            return result;
                        }
                    }
                }
            } else {
                if (type instanceof com.sap.xscript.data.EntityType) {
                    com.sap.xscript.data.EntityType entityType;
                    com.sap.xscript.data.EntityTypeList subtypes;

                    entityType = (com.sap.xscript.data.EntityType)type;
                    subtypes = entityType.getSubtypes();
                    if (subtypes != null) {
                        int subtypeCount;

                        subtypeCount = subtypes.length();
                        for (int subtypeIndex = 0; subtypeIndex < subtypeCount; subtypeIndex++) {
                            com.sap.xscript.data.EntityType subtype;

                            subtype = subtypes.get(subtypeIndex);
                            if (hasDataType(subtype)) {
                                return result;
                            }
                        }
                    }
                }
            }
            result = false;
        }
        return result;
    }

    public boolean hasDataValue(com.sap.xscript.data.PropertyInfo property)
    {
        boolean result;

        if (property.isRemoved()) {
            result = false;
        } else {
            int id;

            id = checkID(property);
            result = get_has().get(id);
        }
        return result;
    }

    public boolean hasValue(com.sap.xscript.data.PropertyInfo property)
    {
        return hasDataValue(property);
    }

    public boolean isNull(com.sap.xscript.data.PropertyInfo property)
    {
        return getDataValue(property) == null;
    }

    public boolean isProxy()
    {
        return false;
    }

    public void setBasicList(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValueList value)
    {
        property.setBasicList(this, value);
    }

    public void setBinary(com.sap.xscript.data.PropertyInfo property, byte[] value)
    {
        property.setBinary(this, value);
    }

    public void setBoolean(com.sap.xscript.data.PropertyInfo property, boolean value)
    {
        property.setBoolean(this, value);
    }

    public void setByte(com.sap.xscript.data.PropertyInfo property, byte value)
    {
        property.setByte(this, value);
    }

    public void setComplex(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.ComplexValue value)
    {
        property.setComplex(this, value);
    }

    public void setComplexList(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.ComplexValueList value)
    {
        property.setComplexList(this, value);
    }

    public void setDataValue(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue value)
    {
        int id;

        id = checkID(property);
        if (value == null) {
            if (property.isStream()) {
                return ;
            }
            if (!property.isNullable()) {
                get_data().setNullable(id, value);
                get_has().set(id, true);
                return ;
            }
        }
        checkPropertySet(property, value);
        get_data().setNullable(id, value);
        get_has().set(id, true);
    }

    public void setDayTimeDuration(com.sap.xscript.data.PropertyInfo property, DayTimeDuration value)
    {
        property.setValue(this, value);
    }

    public void setDecimal(com.sap.xscript.data.PropertyInfo property, BigDecimal value)
    {
        property.setDecimal(this, value);
    }

    public void setDefaultValues()
    {
        setDefaultValues(true, false);
    }

    public void setDefaultValues(boolean nestedComplex)
    {
        setDefaultValues(nestedComplex, false);
    }

    public void setDefaultValues(boolean nestedComplex, boolean nestedEntity)
    {
        PropertyInfoList property_list;

        property_list = getStructureType().getPropertyList();
        {
            int property_count;

            property_count = property_list.length();
            for (int property_index = 0; property_index < property_count; property_index++) {
                PropertyInfo property;

                property = property_list.get(property_index);
                {
                    com.sap.xscript.data.DataType type;
                    int typeCode;

                    type = property.getType();
                    typeCode = type.getCode();
                    if (!hasDataValue(property)) {
                        boolean processChildValues = false;
                        switch (typeCode) {
                        case 51:
                            if (nestedComplex) {
                                processChildValues = true;
                            }
                            break;
                        case 52:
                            if (nestedEntity) {
                                processChildValues = true;
                            }
                            break;
                        default:
                            processChildValues = true;
                            break;
                        }
                        if (processChildValues) {
                            com.sap.xscript.data.DataValue defaultValue;
                            if (property.isRemoved()) {
                                defaultValue = null;
                            } else {
                                defaultValue = property.getDefaultValue();
                            }
                            if (defaultValue != null && !(type.isComplex() || type.isEntity())) {
                                setDataValue(property, defaultValue);
                            } else if (property.isNullable() && !type.isList()) {
                                setDataValue(property, null);
                            } else if (!type.isEntity()) {
                                setDataValue(property, defaultForProperty(property));
                            }
                        }
                    }
                    switch (typeCode) {
                    case 51:
                        if (nestedComplex && hasDataValue(property)) {
                            com.sap.xscript.data.ComplexValue complex;

                            complex = property.getNullableComplex(this);
                            if (complex != null) {
                                complex.setDefaultValues(nestedComplex, nestedEntity);
                            }
                        }
                        break;
                    case 52:
                        if (nestedEntity && hasDataValue(property)) {
                            com.sap.xscript.data.EntityValue entity;

                            entity = property.getNullableEntity(this);
                            if (entity != null) {
                                if (!entity.isDefault()) {
                                    entity.setDefaultValues(nestedComplex, nestedEntity);
                                }
                            }
                        }
                        break;
                    case 62:
                        if (nestedComplex && hasDataValue(property)) {
                            com.sap.xscript.data.ComplexValueList list;

                            list = property.getComplexList(this);
                            {
                                int n;

                                n = list.length();
                                for (int i = 0; i < n; i++) {
                                    com.sap.xscript.data.ComplexValue item;

                                    item = list.getNullable(i);
                                    if (item != null) {
                                        item.setDefaultValues(nestedComplex, nestedEntity);
                                    }
                                }
                            }
                        }
                        break;
                    case 63:
                        if (nestedEntity && hasDataValue(property)) {
                            com.sap.xscript.data.EntityValueList entityList;

                            entityList = property.getEntityList(this);
                            {
                                int count;

                                count = entityList.length();
                                for (int i = 0; i < count; i++) {
                                    com.sap.xscript.data.EntityValue item;

                                    item = entityList.getNullable(i);
                                    if (item != null) {
                                        item.setDefaultValues(nestedComplex, nestedEntity);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    public void setDouble(com.sap.xscript.data.PropertyInfo property, double value)
    {
        property.setDouble(this, value);
    }

    public void setDynamic(String name, com.sap.xscript.data.DataValue value)
    {
        getDynamicProperties().set(name, value);
    }

    public void setDynamicProperties(com.sap.xscript.data.DataValueMap value)
    {
        _dynamic = value;
    }

    public void setEntity(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.EntityValue value)
    {
        property.setEntity(this, value);
    }

    public void setEntityList(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.EntityValueList value)
    {
        property.setEntityList(this, value);
    }

    public void setEnum(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.EnumValue value)
    {
        property.setEnum(this, value);
    }

    public void setFloat(com.sap.xscript.data.PropertyInfo property, float value)
    {
        property.setFloat(this, value);
    }

    public void setGlobalDateTime(com.sap.xscript.data.PropertyInfo property, GlobalDateTime value)
    {
        property.setValue(this, value);
    }

    public void setGuid(com.sap.xscript.data.PropertyInfo property, GuidValue value)
    {
        property.setGuid(this, value);
    }

    public void setInt(com.sap.xscript.data.PropertyInfo property, int value)
    {
        property.setInt(this, value);
    }

    public void setInteger(com.sap.xscript.data.PropertyInfo property, BigInteger value)
    {
        property.setInteger(this, value);
    }

    public void setLocalDate(com.sap.xscript.data.PropertyInfo property, LocalDate value)
    {
        property.setValue(this, value);
    }

    public void setLocalDateTime(com.sap.xscript.data.PropertyInfo property, LocalDateTime value)
    {
        property.setValue(this, value);
    }

    public void setLocalTime(com.sap.xscript.data.PropertyInfo property, LocalTime value)
    {
        property.setValue(this, value);
    }

    public void setLong(com.sap.xscript.data.PropertyInfo property, long value)
    {
        property.setLong(this, value);
    }

    public void setNull(com.sap.xscript.data.PropertyInfo property)
    {
        setDataValue(property, null);
    }

    public void setNullableBinary(com.sap.xscript.data.PropertyInfo property, byte[] value)
    {
        property.setNullableBinary(this, value);
    }

    public void setNullableBoolean(com.sap.xscript.data.PropertyInfo property, Boolean value)
    {
        property.setNullableBoolean(this, value);
    }

    public void setNullableByte(com.sap.xscript.data.PropertyInfo property, Byte value)
    {
        property.setNullableByte(this, value);
    }

    public void setNullableComplex(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.ComplexValue value)
    {
        property.setNullableComplex(this, value);
    }

    public void setNullableDayTimeDuration(com.sap.xscript.data.PropertyInfo property, DayTimeDuration value)
    {
        property.setValue(this, value);
    }

    public void setNullableDecimal(com.sap.xscript.data.PropertyInfo property, BigDecimal value)
    {
        property.setNullableDecimal(this, value);
    }

    public void setNullableDouble(com.sap.xscript.data.PropertyInfo property, Double value)
    {
        property.setNullableDouble(this, value);
    }

    public void setNullableEntity(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.EntityValue value)
    {
        property.setNullableEntity(this, value);
    }

    public void setNullableEnum(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.EnumValue value)
    {
        property.setNullableEnum(this, value);
    }

    public void setNullableFloat(com.sap.xscript.data.PropertyInfo property, Float value)
    {
        property.setNullableFloat(this, value);
    }

    public void setNullableGlobalDateTime(com.sap.xscript.data.PropertyInfo property, GlobalDateTime value)
    {
        property.setValue(this, value);
    }

    public void setNullableGuid(com.sap.xscript.data.PropertyInfo property, GuidValue value)
    {
        property.setNullableGuid(this, value);
    }

    public void setNullableInt(com.sap.xscript.data.PropertyInfo property, Integer value)
    {
        property.setNullableInt(this, value);
    }

    public void setNullableInteger(com.sap.xscript.data.PropertyInfo property, BigInteger value)
    {
        property.setNullableInteger(this, value);
    }

    public void setNullableLocalDate(com.sap.xscript.data.PropertyInfo property, LocalDate value)
    {
        property.setValue(this, value);
    }

    public void setNullableLocalDateTime(com.sap.xscript.data.PropertyInfo property, LocalDateTime value)
    {
        property.setValue(this, value);
    }

    public void setNullableLocalTime(com.sap.xscript.data.PropertyInfo property, LocalTime value)
    {
        property.setValue(this, value);
    }

    public void setNullableLong(com.sap.xscript.data.PropertyInfo property, Long value)
    {
        property.setNullableLong(this, value);
    }

    public void setNullableShort(com.sap.xscript.data.PropertyInfo property, Short value)
    {
        property.setNullableShort(this, value);
    }

    public void setNullableString(com.sap.xscript.data.PropertyInfo property, String value)
    {
        property.setNullableString(this, value);
    }

    public void setNullableUnsignedByte(com.sap.xscript.data.PropertyInfo property, Integer value)
    {
        property.setValue(this, UnsignedByte.ofNullable(value));
    }

    public void setOptionalValue(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue value)
    {
        if (!property.isRemoved()) {
            if (value == null && !property.isNullable()) {
                unsetDataValue(property);
            } else {
                setDataValue(property, value);
            }
        }
    }

    public void setRequiredValue(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue value)
    {
        setDataValue(property, value);
    }

    public void setShort(com.sap.xscript.data.PropertyInfo property, short value)
    {
        property.setShort(this, value);
    }

    public void setString(com.sap.xscript.data.PropertyInfo property, String value)
    {
        property.setString(this, value);
    }

    public void setUnsignedByte(com.sap.xscript.data.PropertyInfo property, int value)
    {
        property.setValue(this, UnsignedByte.of(value));
    }

    public void setValue(com.sap.xscript.data.PropertyInfo property, com.sap.xscript.data.DataValue value)
    {
        setDataValue(property, value);
    }

    public void setValuePath(String value)
    {
        valuePath_ = value;
    }

    void set_data(com.sap.xscript.data.DataValueList value)
    {
        _data_ = value;
    }

    void set_has(com.sap.xscript.core.BooleanArray value)
    {
        _has_ = value;
    }

    public void unsetDataValue(com.sap.xscript.data.PropertyInfo property)
    {
        int id;

        id = checkID(property);
        if (!property.isStream()) {
            get_data().setNullable(id, null);
            get_has().set(id, false);
        }
    }

    private static final GuidValue DEFAULT_GUID_VALUE = (GuidValue)NullableObject.getValue(GuidValue.parse("00000000-0000-0000-0000-000000000000"));

    private static final LocalDate DEFAULT_LOCAL_DATE = LocalDate.of(2000, 1, 1);

    private static final LocalTime DEFAULT_LOCAL_TIME = LocalTime.of(0, 0, 0, 0);

    private static final LocalDateTime DEFAULT_LOCAL_DATE_TIME = LocalDateTime.of(2000, 1, 1, 0, 0, 0, 0);

    private static final GlobalDateTime DEFAULT_GLOBAL_DATE_TIME = GlobalDateTime.of(2000, 1, 1, 0, 0, 0, 0);

    private static final DayTimeDuration DEFAULT_DAY_TIME_DURATION = DayTimeDuration.of(0, 0, 0, 0, 0, 0);

    private static final YearMonthDuration DEFAULT_YEAR_MONTH_DURATION = YearMonthDuration.of(0, 0, 0);

    private DataValueList _data_;

    private DataValueMap _dynamic;

    private BooleanArray _has_;

    private String valuePath_;

    private static StreamLink createStreamLink(PropertyInfo streamProperty, StructureType owningType)
    {
        StreamLink x;

        x = new StreamLink();
        x.setStreamProperty(streamProperty);
        x.setOwningType(owningType);
        return x;
    }

    private static GeographyMultiPoint createGeographyMultiPoint(int srsCode, MultiPointCoordinates coordinates)
    {
        GeographyMultiPoint x;

        x = new GeographyMultiPoint();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeographyLineString createGeographyLineString(int srsCode, LineStringCoordinates coordinates)
    {
        GeographyLineString x;

        x = new GeographyLineString();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeographyPolygon createGeographyPolygon(int srsCode, PolygonCoordinates coordinates)
    {
        GeographyPolygon x;

        x = new GeographyPolygon();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeographyMultiLineString createGeographyMultiLineString(int srsCode, MultiLineStringCoordinates coordinates)
    {
        GeographyMultiLineString x;

        x = new GeographyMultiLineString();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeographyMultiPolygon createGeographyMultiPolygon(int srsCode, MultiPolygonCoordinates coordinates)
    {
        GeographyMultiPolygon x;

        x = new GeographyMultiPolygon();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeographyCollection createGeographyCollection(GeographyValueList geographies, int srsCode)
    {
        GeographyCollection x;

        x = new GeographyCollection();
        x.setGeographies(geographies);
        x.setSrsCode(srsCode);
        return x;
    }

    private static GeometryMultiPoint createGeometryMultiPoint(int srsCode, MultiPointCoordinates coordinates)
    {
        GeometryMultiPoint x;

        x = new GeometryMultiPoint();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeometryLineString createGeometryLineString(int srsCode, LineStringCoordinates coordinates)
    {
        GeometryLineString x;

        x = new GeometryLineString();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeometryPolygon createGeometryPolygon(int srsCode, PolygonCoordinates coordinates)
    {
        GeometryPolygon x;

        x = new GeometryPolygon();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeometryMultiLineString createGeometryMultiLineString(int srsCode, MultiLineStringCoordinates coordinates)
    {
        GeometryMultiLineString x;

        x = new GeometryMultiLineString();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeometryMultiPolygon createGeometryMultiPolygon(int srsCode, MultiPolygonCoordinates coordinates)
    {
        GeometryMultiPolygon x;

        x = new GeometryMultiPolygon();
        x.setSrsCode(srsCode);
        x.setCoordinates(coordinates);
        return x;
    }

    private static GeometryCollection createGeometryCollection(GeometryValueList geometries, int srsCode)
    {
        GeometryCollection x;

        x = new GeometryCollection();
        x.setGeometries(geometries);
        x.setSrsCode(srsCode);
        return x;
    }
}
