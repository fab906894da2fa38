package com.sap.xscript.csdl;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.data.ComplexTypeMap;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataMethodMap;
import com.sap.xscript.data.DataSchema;
import com.sap.xscript.data.DataSchemaMap;
import com.sap.xscript.data.EntityContainerMap;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntitySetMap;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityTypeMap;
import com.sap.xscript.data.EnumTypeMap;
import com.sap.xscript.data.SimpleTypeMap;
import com.sap.xscript.data.StringMap;

/**
 * A parsed metadata document. Types are keyed by qualified name, entity sets and singletons by
 * name, methods by target path (the import name, or the qualified name of a schema method). The
 * lookup maps also hold the alias-qualified and unqualified names.
 */
public class CsdlDocument {
	private int versionCode_ = 400;
	private DataSchema mainSchema_;
	private DataSchemaMap dataSchemas_ = new DataSchemaMap();
	private EntityContainerMap entityContainers_ = new EntityContainerMap();
	private EntityTypeMap entityTypes_ = new EntityTypeMap();
	private ComplexTypeMap complexTypes_ = new ComplexTypeMap();
	private EnumTypeMap enumTypes_ = new EnumTypeMap();
	private SimpleTypeMap simpleTypes_ = new SimpleTypeMap();
	private DataMethodMap dataMethods_ = new DataMethodMap();
	private DataMethodMap lookupMethods_ = new DataMethodMap();
	private EntitySetMap entitySets_ = new EntitySetMap();
	private EntitySetMap singletons_ = new EntitySetMap();
	private EntitySetMap lookupSets_ = new EntitySetMap();
	private StringMap xmlNamespaces_ = new StringMap();
	private boolean canChangeAnything_ = false;
	private boolean canRemoveAnything_ = false;
	private boolean generatedProxies_ = false;
	private boolean openEnumerations_ = false;
	public CsdlDocument() {
	}
	/**
	 * True if a newer document may change any model element (the compatibility check then
	 * accepts changes instead of rejecting them).
	 */
	public boolean getCanChangeAnything() {
		return this.canChangeAnything_;
	}
	/**
	 * True if a newer document may remove any model element.
	 */
	public boolean getCanRemoveAnything() {
		return this.canRemoveAnything_;
	}
	public ComplexTypeMap getComplexTypes() {
		return this.complexTypes_;
	}
	/**
	 * The method of that name (import name, qualified or alias-qualified name); an unknown name
	 * is an UndefinedException.
	 */
	public DataMethod getDataMethod(String name) {
		DataMethod method = this.lookupMethods_.get(name);
		if (method == null) {
			throw UndefinedException.withMessage(CharBuffer.join3("Data method '", name, "' was not found in the service metadata."));
		}
		return method;
	}
	public DataMethodMap getDataMethods() {
		return this.dataMethods_;
	}
	public DataSchemaMap getDataSchemas() {
		return this.dataSchemas_;
	}
	public EntityContainerMap getEntityContainers() {
		return this.entityContainers_;
	}
	/**
	 * The entity set or singleton of that name; an unknown name is an UndefinedException.
	 */
	public EntitySet getEntitySet(String name) {
		EntitySet set = this.lookupSets_.get(name);
		if (set == null) {
			throw UndefinedException.withMessage(CharBuffer.join3("Entity set '", name, "' was not found in the service metadata."));
		}
		return set;
	}
	public EntitySetMap getEntitySets() {
		return this.entitySets_;
	}
	/**
	 * The entity type of that qualified (or alias-qualified) name; an unknown name is an
	 * UndefinedException.
	 */
	public EntityType getEntityType(String name) {
		EntityType type = this.entityTypes_.get(name);
		for (int i = 0; type == null && i < this.dataSchemas_.size(); i++) {
			DataSchema schema = this.dataSchemas_.values().get(i);
			if (schema.getAlias() != null && name.startsWith(CharBuffer.join2(schema.getAlias(), "."))) {
				type = this.entityTypes_.get(CharBuffer.join2(schema.getName(), name.substring(schema.getAlias().length())));
			}
		}
		if (type == null) {
			throw UndefinedException.withMessage(CharBuffer.join3("Entity type '", name, "' was not found in the service metadata."));
		}
		return type;
	}
	public EntityTypeMap getEntityTypes() {
		return this.entityTypes_;
	}
	public EnumTypeMap getEnumTypes() {
		return this.enumTypes_;
	}
	public DataMethodMap getLookupMethods() {
		return this.lookupMethods_;
	}
	public EntitySetMap getLookupSets() {
		return this.lookupSets_;
	}
	/**
	 * The schema holding the (first) entity container, else the first schema, or null.
	 */
	public DataSchema getMainSchema() {
		return this.mainSchema_;
	}
	public SimpleTypeMap getSimpleTypes() {
		return this.simpleTypes_;
	}
	public EntitySetMap getSingletons() {
		return this.singletons_;
	}
	/**
	 * 200, 300 or 400 for an OData V2, V3 or V4 document.
	 */
	public int getVersionCode() {
		return this.versionCode_;
	}
	/**
	 * XML namespace prefixes of the document and the namespace URIs they stand for.
	 */
	public StringMap getXmlNamespaces() {
		return this.xmlNamespaces_;
	}
	/**
	 * True if the application uses generated proxy classes for this document.
	 */
	public boolean hasGeneratedProxies() {
		return this.generatedProxies_;
	}
	/**
	 * True if a newer document may add enumeration members.
	 */
	public boolean hasOpenEnumerations() {
		return this.openEnumerations_;
	}
	public void setCanChangeAnything(boolean value) {
		this.canChangeAnything_ = value;
	}
	public void setCanRemoveAnything(boolean value) {
		this.canRemoveAnything_ = value;
	}
	public void setMainSchema(DataSchema value) {
		this.mainSchema_ = value;
	}
	public void setOpenEnumerations(boolean value) {
		this.openEnumerations_ = value;
	}
	public void setVersionCode(int value) {
		this.versionCode_ = value;
	}
}
