/*
 * Describes one property of a structured type (its name, type, facets and flags) and reads or
 * writes that property's value inside the StructureBase passed to each accessor. No value is
 * stored here. getValue, getRequiredValue, getOptionalValue and setValue hand the property itself
 * to the structure, and every typed accessor is built on them. A required getter unwraps what
 * getRequiredValue returns, while a nullable getter reads getValue and returns null before
 * unwrapping when nothing is there. setId and setOwningType are package-private, so only this
 * package can assign the id and the owning type.
 */
package com.sap.xscript.data;

/**
 * A property of a complex or entity type. Its id is its index in the owning type's property list.
 * The typed getters and setters read and write the property in a structure value: a getter of a
 * kind that the value does not have is a CastException, as is a required value that is null.
 */
public class PropertyInfo extends PropertyPath {
	private String name_ = "";
	private String owningType_ = "";
	private int id_ = 0;
	/**
	 * The only constructor overwrites this default with its type argument.
	 */
	private DataType type_ = BasicType.STRING;
	private int srid_ = Integer.MAX_VALUE;
	/**
	 * Stays null unless setDefaultValue is called.
	 */
	private DataValue defaultValue_;
	/**
	 * maxLength, precision and scale are boxed so that null can stand for absence. They are
	 * assigned only through setFacets, which overwrites all three at once, even with nulls.
	 */
	private Integer maxLength_;
	private Integer precision_;
	private Integer scale_;
	/**
	 * True until setFacets runs. setFacets always overwrites it because its parameter is a
	 * primitive.
	 */
	private boolean unicode_ = true;
	private boolean key_ = false;
	private boolean nullable_ = false;
	/**
	 * There is no setter for this flag; only the constructor sets it.
	 */
	private boolean navigation_ = false;
	private boolean removed_ = false;
	private boolean extension_ = false;
	private boolean canBeRemoved_ = false;
	private AnnotationList annotationList_ = new AnnotationList();
	private CustomPath customPath_;
	public PropertyInfo(String name, DataType type) {
		this.name_ = name;
		this.type_ = type;
		// The flag is derived once from the constructor's type, and type_ has no setter, so it
		// cannot drift from the type. For example, an entity list type gives true here, so
		// isStructural is false and getEntityType returns the item type.
		this.navigation_ = type.isEntity() || type.isEntityList();
	}
	/**
	 * The Atom element that carries the property (see EntityType.getCustomPaths), or null.
	 */
	public CustomPath getCustomPath() {
		return this.customPath_;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	/**
	 * The property's own type (as getType).
	 */
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	/**
	 * The default value from the metadata, or null.
	 */
	public DataValue getDefaultValue() {
		return this.defaultValue_;
	}
	/**
	 * The target entity type of a navigation property (the item type for a collection), else
	 * null.
	 */
	public EntityType getEntityType() {
		// getEntityType is non-null exactly when isNavigation is true, since both test isEntity or
		// isEntityList on the same type.
		if (this.type_.isEntity()) {
			return Any_as_data_EntityType.cast(this.type_);
		} else if (this.type_.isEntityList()) {
			return Any_as_data_EntityType.cast(this.type_.getItemType());
		}
		return null;
	}
	public int getId() {
		return this.id_;
	}
	/**
	 * The item entity type of a collection navigation property, else null.
	 */
	public EntityType getItemEntityType() {
		// Unlike getEntityType, a single-entity navigation property gives null here.
		return this.type_.isEntityList() ? Any_as_data_EntityType.cast(this.type_.getItemType()) : null;
	}
	public Integer getMaxLength() {
		return this.maxLength_;
	}
	public String getName() {
		return this.name_;
	}
	/**
	 * This property is passed as the lookup key; the structure decides what comes back for an
	 * unset property.
	 */
	public DataValue getOptionalValue(StructureBase value) {
		return value.getOptionalValue(this);
	}
	/**
	 * The qualified name of the owning type.
	 */
	public String getOwningType() {
		return this.owningType_;
	}
	public Integer getPrecision() {
		return this.precision_;
	}
	/**
	 * The owning type's qualified name and this name, joined by '/'.
	 */
	public String getQualifiedName() {
		// Example: owning type "NS.Customer" and name "Address" give "NS.Customer/Address". Until
		// setOwningType runs, the owning part is the field's initial value.
		return com.sap.xscript.core.CharBuffer.join3(this.owningType_, "/", this.name_);
	}
	public DataValue getRequiredValue(StructureBase value) {
		return value.getRequiredValue(this);
	}
	public Integer getScale() {
		return this.scale_;
	}
	/**
	 * The SRID facet, or Integer.MAX_VALUE when the metadata gives none.
	 */
	public int getSrid() {
		return this.srid_;
	}
	public DataType getType() {
		return this.type_;
	}
	/**
	 * The nullable getters treat a null result from this as no value and return null without
	 * unwrapping.
	 */
	public DataValue getValue(StructureBase value) {
		return value.getDataValue(this);
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public boolean isKey() {
		return this.key_;
	}
	public boolean isNavigation() {
		return this.navigation_;
	}
	public boolean isNullable() {
		return this.nullable_;
	}
	public boolean isRemoved() {
		return this.removed_;
	}
	public boolean isStream() {
		// Stream-ness comes from the type, not from a stored flag.
		return this.type_.isStream();
	}
	public boolean isStructural() {
		// This is exactly the complement of isNavigation, so every property is either structural
		// or navigation, never both.
		return !this.navigation_;
	}
	public boolean isUnicode() {
		return this.unicode_;
	}
	public void setDefaultValue(DataValue value) {
		this.defaultValue_ = value;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	/**
	 * Sets the facets; null stands for a facet that the metadata does not give.
	 */
	public void setFacets(Integer maxLength, Integer precision, Integer scale, Integer srid, boolean unicode) {
		this.maxLength_ = maxLength;
		this.precision_ = precision;
		this.scale_ = scale;
		// A null srid is stored as Integer.MAX_VALUE, so getSrid never needs a null check. For
		// example, 4326 is stored as 4326, and null becomes 2147483647.
		this.srid_ = (srid == null) ? Integer.MAX_VALUE : srid.intValue();
		this.unicode_ = unicode;
	}
	/**
	 * Package-private: code outside this package cannot change the id.
	 */
	void setId(int value) {
		this.id_ = value;
	}
	public void setKey(boolean value) {
		this.key_ = value;
	}
	public void setNullable(boolean value) {
		this.nullable_ = value;
	}
	void setOwningType(String value) {
		this.owningType_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
	/**
	 * Every typed setter ends here; the structure stores v against this property.
	 */
	public void setValue(StructureBase value, DataValue v) {
		value.setDataValue(this, v);
	}
	/**
	 * A one-step path to this property.
	 */
	@Override
	public DataPath toPath() {
		// Wraps this single property with DataPath.of, so a property can be used wherever a path
		// is expected.
		return DataPath.of(this);
	}
	@Override
	public String toString() {
		// Returns the raw name, while urlString percent-encodes it, so use urlString when building
		// URLs.
		return this.name_;
	}
	/**
	 * The name as a URL writes it (percent-encoded).
	 */
	public String urlString() {
		return com.sap.xscript.core.StringFunction.percentEncode(this.name_);
	}
	public byte[] getBinary(StructureBase value) {
		// Each required getter goes through getRequiredValue and unwraps with the matching value
		// class. The same pattern repeats for every scalar kind below.
		return BinaryValue.unwrap(this.getRequiredValue(value));
	}
	public byte[] getNullableBinary(StructureBase value) {
		DataValue dv = this.getValue(value);
		// The null test runs before unwrap, so an absent value comes back as null instead of
		// reaching BinaryValue.unwrap.
		return (dv == null) ? null : BinaryValue.unwrap(dv);
	}
	public void setBinary(StructureBase value, byte[] v) {
		// Required setters wrap with the value class's of method. Nullable setters use ofNullable,
		// whose argument may be null.
		this.setValue(value, BinaryValue.of(v));
	}
	public void setNullableBinary(StructureBase value, byte[] v) {
		this.setValue(value, BinaryValue.ofNullable(v));
	}
	public boolean getBoolean(StructureBase value) {
		// A primitive boolean return cannot express absence; only getNullableBoolean can give
		// null.
		return BooleanValue.unwrap(this.getRequiredValue(value));
	}
	public Boolean getNullableBoolean(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : BooleanValue.unwrap(dv);
	}
	public void setBoolean(StructureBase value, boolean v) {
		this.setValue(value, BooleanValue.of(v));
	}
	public void setNullableBoolean(StructureBase value, Boolean v) {
		this.setValue(value, BooleanValue.ofNullable(v));
	}
	public byte getByte(StructureBase value) {
		return ByteValue.unwrap(this.getRequiredValue(value));
	}
	public Byte getNullableByte(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : ByteValue.unwrap(dv);
	}
	public void setByte(StructureBase value, byte v) {
		this.setValue(value, ByteValue.of(v));
	}
	public void setNullableByte(StructureBase value, Byte v) {
		this.setValue(value, ByteValue.ofNullable(v));
	}
	/**
	 * Both forms return BigDecimal objects. They differ only in whether absence yields null or
	 * goes through getRequiredValue.
	 */
	public java.math.BigDecimal getDecimal(StructureBase value) {
		return DecimalValue.unwrap(this.getRequiredValue(value));
	}
	public java.math.BigDecimal getNullableDecimal(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : DecimalValue.unwrap(dv);
	}
	public void setDecimal(StructureBase value, java.math.BigDecimal v) {
		this.setValue(value, DecimalValue.of(v));
	}
	public void setNullableDecimal(StructureBase value, java.math.BigDecimal v) {
		this.setValue(value, DecimalValue.ofNullable(v));
	}
	public double getDouble(StructureBase value) {
		return DoubleValue.unwrap(this.getRequiredValue(value));
	}
	public Double getNullableDouble(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : DoubleValue.unwrap(dv);
	}
	public void setDouble(StructureBase value, double v) {
		this.setValue(value, DoubleValue.of(v));
	}
	public void setNullableDouble(StructureBase value, Double v) {
		this.setValue(value, DoubleValue.ofNullable(v));
	}
	public float getFloat(StructureBase value) {
		return FloatValue.unwrap(this.getRequiredValue(value));
	}
	public Float getNullableFloat(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : FloatValue.unwrap(dv);
	}
	public void setFloat(StructureBase value, float v) {
		this.setValue(value, FloatValue.of(v));
	}
	public void setNullableFloat(StructureBase value, Float v) {
		this.setValue(value, FloatValue.ofNullable(v));
	}
	public int getInt(StructureBase value) {
		return IntValue.unwrap(this.getRequiredValue(value));
	}
	public Integer getNullableInt(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : IntValue.unwrap(dv);
	}
	public void setInt(StructureBase value, int v) {
		this.setValue(value, IntValue.of(v));
	}
	public void setNullableInt(StructureBase value, Integer v) {
		this.setValue(value, IntValue.ofNullable(v));
	}
	public java.math.BigInteger getInteger(StructureBase value) {
		// Uses BigInteger, separate from getInt and getLong, which return int and long.
		return IntegerValue.unwrap(this.getRequiredValue(value));
	}
	public java.math.BigInteger getNullableInteger(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : IntegerValue.unwrap(dv);
	}
	public void setInteger(StructureBase value, java.math.BigInteger v) {
		this.setValue(value, IntegerValue.of(v));
	}
	public void setNullableInteger(StructureBase value, java.math.BigInteger v) {
		this.setValue(value, IntegerValue.ofNullable(v));
	}
	public long getLong(StructureBase value) {
		return LongValue.unwrap(this.getRequiredValue(value));
	}
	public Long getNullableLong(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : LongValue.unwrap(dv);
	}
	public void setLong(StructureBase value, long v) {
		this.setValue(value, LongValue.of(v));
	}
	public void setNullableLong(StructureBase value, Long v) {
		this.setValue(value, LongValue.ofNullable(v));
	}
	public short getShort(StructureBase value) {
		return ShortValue.unwrap(this.getRequiredValue(value));
	}
	public Short getNullableShort(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : ShortValue.unwrap(dv);
	}
	public void setShort(StructureBase value, short v) {
		this.setValue(value, ShortValue.of(v));
	}
	public void setNullableShort(StructureBase value, Short v) {
		this.setValue(value, ShortValue.ofNullable(v));
	}
	public String getString(StructureBase value) {
		return StringValue.unwrap(this.getRequiredValue(value));
	}
	public String getNullableString(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : StringValue.unwrap(dv);
	}
	public void setString(StructureBase value, String v) {
		this.setValue(value, StringValue.of(v));
	}
	public void setNullableString(StructureBase value, String v) {
		this.setValue(value, StringValue.ofNullable(v));
	}
	public ComplexValue getComplex(StructureBase value) {
		// Complex, entity, enum and guid values are already DataValue instances, so these getters
		// cast instead of unwrapping, and their setters store v directly.
		return Any_as_data_ComplexValue.cast(this.getRequiredValue(value));
	}
	public ComplexValue getNullableComplex(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : Any_as_data_ComplexValue.cast(dv);
	}
	public void setComplex(StructureBase value, ComplexValue v) {
		// setComplex and setNullableComplex have the same body. Neither wraps v, so a null is
		// handed straight to setValue.
		this.setValue(value, v);
	}
	public void setNullableComplex(StructureBase value, ComplexValue v) {
		this.setValue(value, v);
	}
	public EntityValue getEntity(StructureBase value) {
		return Any_as_data_EntityValue.cast(this.getRequiredValue(value));
	}
	public EntityValue getNullableEntity(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : Any_as_data_EntityValue.cast(dv);
	}
	public void setEntity(StructureBase value, EntityValue v) {
		this.setValue(value, v);
	}
	public void setNullableEntity(StructureBase value, EntityValue v) {
		this.setValue(value, v);
	}
	public EnumValue getEnum(StructureBase value) {
		return Any_as_data_EnumValue.cast(this.getRequiredValue(value));
	}
	public EnumValue getNullableEnum(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : Any_as_data_EnumValue.cast(dv);
	}
	public void setEnum(StructureBase value, EnumValue v) {
		this.setValue(value, v);
	}
	public void setNullableEnum(StructureBase value, EnumValue v) {
		this.setValue(value, v);
	}
	public GuidValue getGuid(StructureBase value) {
		return Any_as_data_GuidValue.cast(this.getRequiredValue(value));
	}
	public GuidValue getNullableGuid(StructureBase value) {
		DataValue dv = this.getValue(value);
		return (dv == null) ? null : Any_as_data_GuidValue.cast(dv);
	}
	public void setGuid(StructureBase value, GuidValue v) {
		this.setValue(value, v);
	}
	public void setNullableGuid(StructureBase value, GuidValue v) {
		this.setValue(value, v);
	}
	public DataValueList getBasicList(StructureBase value) {
		// List kinds have only required getters, with no nullable variant, so every list read
		// passes through getRequiredValue.
		return Any_as_data_DataValueList.cast(this.getRequiredValue(value));
	}
	public void setBasicList(StructureBase value, DataValueList v) {
		this.setValue(value, v);
	}
	public ComplexValueList getComplexList(StructureBase value) {
		return Any_as_data_ComplexValueList.cast(this.getRequiredValue(value));
	}
	public void setComplexList(StructureBase value, ComplexValueList v) {
		this.setValue(value, v);
	}
	public EntityValueList getEntityList(StructureBase value) {
		// As with the other list getters, the stored value is cast to the list type rather than
		// unwrapped.
		return Any_as_data_EntityValueList.cast(this.getRequiredValue(value));
	}
	public void setEntityList(StructureBase value, EntityValueList v) {
		this.setValue(value, v);
	}
}
