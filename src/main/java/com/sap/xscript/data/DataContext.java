package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.csdl.CsdlDocument;
import com.sap.xscript.http.HttpAddress;

import java.util.ArrayList;

/**
 * What reading and writing values and queries need around them: the parsed metadata (if any),
 * the OData version (200, 300 or 400), bind options, the service root, parameter aliases, and a
 * stack of the entity sets that the current payload or path is expected to hold.
 */
public class DataContext {
	private static final String[] EDM_NAMES = {"String", "Binary", "Boolean", "Byte", "SByte", "Int16", "Int32", "Int64", "Decimal", "Single", "Double", "Guid", "Stream", "Date", "TimeOfDay", "Time", "DateTime", "DateTimeOffset", "Duration",
		"Geography", "GeographyPoint", "GeographyMultiPoint", "GeographyLineString", "GeographyMultiLineString", "GeographyPolygon", "GeographyMultiPolygon", "GeographyCollection",
		"Geometry", "GeometryPoint", "GeometryMultiPoint", "GeometryLineString", "GeometryMultiLineString", "GeometryPolygon", "GeometryMultiPolygon", "GeometryCollection",
		"PrimitiveType", "Untyped", "ComplexType", "EntityType", "PropertyPath", "NavigationPropertyPath", "AnnotationPath", "ModelElementPath", "AnyPropertyPath"};
	private static final DataType[] EDM_TYPES = {BasicType.STRING, BasicType.BINARY, BasicType.BOOLEAN, BasicType.UNSIGNED_BYTE, BasicType.BYTE, BasicType.SHORT, BasicType.INT, BasicType.LONG, BasicType.DECIMAL, BasicType.FLOAT, BasicType.DOUBLE, BasicType.GUID_VALUE, BasicType.STREAM,
		BasicType.LOCAL_DATE, BasicType.LOCAL_TIME, BasicType.DAY_TIME_DURATION, BasicType.LOCAL_DATE_TIME, BasicType.GLOBAL_DATE_TIME, BasicType.DAY_TIME_DURATION,
		BasicType.GEOGRAPHY_VALUE, BasicType.GEOGRAPHY_POINT, BasicType.GEOGRAPHY_MULTI_POINT, BasicType.GEOGRAPHY_LINE_STRING, BasicType.GEOGRAPHY_MULTI_LINE_STRING, BasicType.GEOGRAPHY_POLYGON, BasicType.GEOGRAPHY_MULTI_POLYGON, BasicType.GEOGRAPHY_COLLECTION,
		BasicType.GEOMETRY_VALUE, BasicType.GEOMETRY_POINT, BasicType.GEOMETRY_MULTI_POINT, BasicType.GEOMETRY_LINE_STRING, BasicType.GEOMETRY_MULTI_LINE_STRING, BasicType.GEOMETRY_POLYGON, BasicType.GEOMETRY_MULTI_POLYGON, BasicType.GEOMETRY_COLLECTION,
		BasicType.ANY_VALUE, BasicType.ANY_VALUE, ComplexType.abstractBase, EntityType.abstractBase, BasicType.PATHS[1], BasicType.PATHS[2], BasicType.PATHS[3], BasicType.PATHS[4], BasicType.PATHS[5]};
	private CsdlDocument csdlDocument_;
	private int versionCode_ = 400;
	private int bindOptions_ = 0;
	private String serviceRoot_ = "";
	private String avoidInPaths_ = "/\\";
	private DataValueMap aliasValues_;
	private ArrayList<ExpectedItem> expected_ = new ArrayList<ExpectedItem>();
	/**
	 * A context without metadata, for OData V4.
	 */
	public DataContext() {
	}
	/**
	 * A context for the metadata, with its version.
	 */
	public DataContext(CsdlDocument csdl) {
		this.csdlDocument_ = csdl;
		this.versionCode_ = csdl.getVersionCode();
	}
	/**
	 * Registers the value as a parameter alias (@p1, @p2, ...) and gives its name without '@'.
	 */
	public String addAlias(DataValue value) {
		if (this.aliasValues_ == null) {
			this.aliasValues_ = new DataValueMap();
		}
		String alias = CharBuffer.join2("p", Integer.toString(this.aliasValues_.size() + 1));
		this.aliasValues_.set(alias, value);
		return alias;
	}
	/**
	 * The formal type, or the one of its subtypes (at any depth) with that qualified name, or
	 * null.
	 */
	public static ComplexType findActualComplex(ComplexType formal, String typeName) {
		if (formal.getQualifiedName().equals(typeName)) {
			return formal;
		}
		for (int i = 0; i < formal.getSubtypes().length(); i++) {
			ComplexType found = DataContext.findActualComplex(formal.getSubtypes().get(i), typeName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	/**
	 * The formal type, or the one of its subtypes (at any depth) with that qualified name, or
	 * null.
	 */
	public static EntityType findActualEntity(EntityType formal, String typeName) {
		if (formal.getQualifiedName().equals(typeName)) {
			return formal;
		}
		for (int i = 0; i < formal.getSubtypes().length(); i++) {
			EntityType found = DataContext.findActualEntity(formal.getSubtypes().get(i), typeName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	/**
	 * A fresh context without metadata, as used to show values and queries as text.
	 */
	public static DataContext forConversionToString() {
		return new DataContext();
	}
	/**
	 * The aliases that addAlias registered, or null if none.
	 */
	public DataValueMap getAliasValues() {
		return this.aliasValues_;
	}
	/**
	 * Characters that a text value in a path is not written with (bind option 0x80 passes such
	 * values as aliases instead).
	 */
	public String getAvoidInPaths() {
		return this.avoidInPaths_;
	}
	public int getBindOptions() {
		return this.bindOptions_;
	}
	public ComplexType getComplexType(String name) {
		DataType type = this.resolveAnyType(name);
		if (!(type instanceof ComplexType)) {
			throw UndefinedException.withMessage(CharBuffer.join3("Complex type '", name, "' was not found in the service metadata."));
		}
		return (ComplexType)type;
	}
	/**
	 * The metadata; a context without it is an UndefinedException.
	 */
	public CsdlDocument getCsdlDocument() {
		return (CsdlDocument)CheckProperty.isDefined(this, "DataContext.csdlDocument", this.csdlDocument_);
	}
	public DataMethod getDataMethod(String name) {
		return this.getCsdlDocument().getDataMethod(name);
	}
	public EntitySet getEntitySet(String name) {
		return this.getCsdlDocument().getEntitySet(name);
	}
	public EntityType getEntityType(String name) {
		return this.getCsdlDocument().getEntityType(name);
	}
	/**
	 * The entity set or singleton of that name, or null.
	 */
	public EntitySet getOptionalEntitySet(String name) {
		return this.hasMetadata() ? this.csdlDocument_.getLookupSets().get(name) : null;
	}
	public String getServiceRoot() {
		return this.serviceRoot_;
	}
	public int getVersionCode() {
		return this.versionCode_;
	}
	public boolean hasMetadata() {
		return this.csdlDocument_ != null;
	}
	public boolean hasStructureType(String name) {
		return this.hasMetadata() && (this.csdlDocument_.getEntityTypes().has(name) || this.csdlDocument_.getComplexTypes().has(name));
	}
	/**
	 * Expects the entity set named by a context URL (...#Set, #Set/$entity, #Set(key)/...): true
	 * (and the set pushed) if the metadata has it.
	 */
	public boolean inferEntitySet(String contextURL) {
		if (contextURL == null || !this.hasMetadata()) {
			return false;
		}
		String name = contextURL.substring(contextURL.indexOf('#') + 1);
		int end = name.length();
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '/' || name.charAt(i) == '(') {
				end = i;
				break;
			}
		}
		EntitySet set = this.getOptionalEntitySet(name.substring(0, end));
		if (set == null) {
			return false;
		}
		this.pushExpected(set);
		return true;
	}
	/**
	 * The URL relative to the service root, or the URL itself if it is relative; an absolute URL
	 * elsewhere gives null.
	 */
	public String makeRelative(String url) {
		if (HttpAddress.isRelative(url)) {
			return url;
		}
		return (this.serviceRoot_.length() != 0 && url.startsWith(this.serviceRoot_)) ? url.substring(this.serviceRoot_.length()) : null;
	}
	/**
	 * The URL relative to the service root where it lies below it, else as it is (null stays
	 * null).
	 */
	public String maybeRelative(String url) {
		if (url == null) {
			return null;
		}
		String relative = this.makeRelative(url);
		return (relative == null) ? url : relative;
	}
	public void popExpected() {
		if (!this.expected_.isEmpty()) {
			this.expected_.remove(this.expected_.size() - 1);
		}
	}
	/**
	 * Called by the payload writers before a value is written. A context that holds values in
	 * another form (a subclass) makes them ready here; this one has nothing to do.
	 */
	public void prepareToFormat(DataValue value) {
	}
	/**
	 * Called by the payload writers before a changed value is written in a patch, with its old
	 * value; this context has nothing to do.
	 */
	public void prepareToPatch(DataValue value, DataValue oldValue) {
	}
	public void pushExpected(EntitySet set) {
		this.expected_.add(new ExpectedItem(set, null));
	}
	/**
	 * The named type: an Edm type, Collection(T), or a type of the metadata (qualified or
	 * alias-qualified); null if there is none of that name.
	 */
	public DataType resolveAnyType(String name) {
		if (name.startsWith("Collection(") && name.endsWith(")")) {
			DataType item = this.resolveAnyType(name.substring(11, name.length() - 1));
			return (item == null) ? null : DataType.listOf(item);
		}
		if (name.startsWith("Edm.")) {
			for (int i = 0; i < DataContext.EDM_NAMES.length; i++) {
				if (DataContext.EDM_NAMES[i].equals(name.substring(4))) {
					return DataContext.EDM_TYPES[i];
				}
			}
			return null;
		}
		if (!this.hasMetadata()) {
			return null;
		}
		CsdlDocument csdl = this.csdlDocument_;
		DataType type = csdl.getEntityTypes().get(name);
		if (type == null) {
			type = csdl.getComplexTypes().get(name);
		}
		if (type == null) {
			type = csdl.getEnumTypes().get(name);
		}
		if (type == null) {
			type = csdl.getSimpleTypes().get(name);
		}
		if (type == null && csdl.getDataSchemas().size() != 0 && name.indexOf('.') != -1) {
			String alias = name.substring(0, name.lastIndexOf('.'));
			DataSchemaList schemas = csdl.getDataSchemas().values();
			for (int i = 0; i < schemas.length(); i++) {
				if (alias.equals(schemas.get(i).getAlias())) {
					return this.resolveAnyType(CharBuffer.join2(schemas.get(i).getName(), name.substring(alias.length())));
				}
			}
		}
		return type;
	}
	public void setBindOptions(int value) {
		this.bindOptions_ = value;
	}
	public void setServiceRoot(String value) {
		this.serviceRoot_ = value;
	}
	public void setVersionCode(int value) {
		this.versionCode_ = value;
	}
	/**
	 * The expected item on top, or one for EntitySet.undefined when nothing is expected.
	 */
	public ExpectedItem topExpected() {
		return this.expected_.isEmpty() ? new ExpectedItem(EntitySet.undefined, null) : this.expected_.get(this.expected_.size() - 1);
	}
	/**
	 * Expects the entity set; returns this.
	 */
	public DataContext withExpected(EntitySet set) {
		this.pushExpected(set);
		return this;
	}
}
