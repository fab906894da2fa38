/*
 * Presents the result of a function import as an ODataEntry under a fixed placeholder collection
 * id, with a private schema that describes only the returned value. The full constructor builds
 * that schema from the function's return type. A complex return gets one property named after the
 * complex type, plus that type's definition. A simple return gets one property named after the
 * result element. putPropertyValue adds each new property name to the schema before delegating,
 * and the overridden setCollectionId and setSchema block outside changes. write stores the entry
 * data and then the schema, and read restores them in that order.
 */
package com.sap.mobile.lib.parser;

import com.sap.mobile.lib.persistence.PersistenceException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Deprecated
public class ODataReturnTypeEntry extends ODataEntry implements IODataEntry {
	/**
	 * The placeholder includes the double quotes as part of the string.
	 */
	protected static final String _RETURNTYPE_COLLECTION = "\"_RETURN_TYPE_COLLECTION\"";
	
	/**
	 * Answers every entity-type lookup with a type built over its own property list, whatever
	 * collection id is asked for, and every complex-type lookup with its single complex type.
	 */
	protected static class ODataReturnSchema extends ODataSchema implements ILocalSchema {
		protected List<IODataProperty> referenceProperties;
		
		protected ODataComplexType complexType;
		
		public ODataReturnSchema() {
			super();
			
			this.referenceProperties = new ArrayList<IODataProperty>();
			
			this.complexType = new ODataComplexType();
		}
		
		public ODataReturnSchema(List<IODataProperty> referenceProperties) {
			this(referenceProperties, new ODataComplexType());
		}
		
		public ODataReturnSchema(List<IODataProperty> referenceProperties, ODataComplexType complexType) {
			super();
			
			this.referenceProperties = referenceProperties;
			
			this.complexType = complexType;
		}
		
		public void addProperty(IODataProperty property){
			this.referenceProperties.add(property);
		}

		@Override
		public ODataEntityType getEntityTypeForCollection(String collectionId){
			// A new type object is built on each call, but all of them share the same list, so
			// properties added later through addProperty also appear in types returned earlier.
			return new ODataReturnEntityType(referenceProperties);
		}
		
		@Override
		public ODataComplexType getComplexType(String complexTypeReference){
			return this.complexType;
		}
		
		@Override
		public void read(BufferedReader inReader) throws PersistenceException {
			BufferedReader reader = inReader;			

			try {
				// The count travels as a single character, written by Writer.write(int) and read
				// by Reader.read(); at end of stream read returns -1, so the loop does not run.
				int propertiesCount = reader.read();
				
				for (int i = 0; i < propertiesCount; i++){
					ODataProperty property = new ODataProperty();
					// Properties are read in the order write stored them, and the complex type
					// follows them.
					property.read(reader);
					this.referenceProperties.add(property);
				}
				
				this.complexType.read(reader);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}			
		}
		
		@Override
		public void write(BufferedWriter outWriter) throws PersistenceException {
			BufferedWriter writer = outWriter;
			
			try {
				writer.write(referenceProperties.size());
				
				for (IODataProperty properties : this.referenceProperties) {
					properties.write(writer);
				}
				this.complexType.write(writer);
			} catch (IOException e) {
				throw new PersistenceException(e);
			}
		}
		
		protected static class ODataReturnEntityType extends ODataEntityType {
			protected List<IODataProperty> referenceProperties;
			
			public ODataReturnEntityType(List<IODataProperty> referenceProperties){
				this.referenceProperties = referenceProperties;
			}
			
			@Override
			public List<IODataProperty> getProperties(){
				return referenceProperties;
			}
		}
	}	
	
	
	public ODataReturnTypeEntry(boolean isComplex) {
		// The id is set through super, because this class's own setCollectionId ignores every
		// call.
		super(isComplex);

		//build a fake collection to hide the default return type
		super.setCollectionId(_RETURNTYPE_COLLECTION);
	}
	
	public ODataReturnTypeEntry(ParserDocument document,
			IODataFunctionImport function, IODataSchema schema,
			boolean isComplex) {
		this(isComplex);
		
		if (document == null) {
			throw new IllegalArgumentException(
					"Argument 'document' must not be null");
		}
		if (function == null) {
			throw new IllegalArgumentException(
					"Argument 'functionImport' must not be null");
		}
		if (schema == null) {
			throw new IllegalArgumentException(
					"Argument 'schema' must not be null");
		}
		String returnType = function.getReturnType();
		if (returnType == null) {
			throw new IllegalArgumentException(
					"Argument 'functionImport' must contain the valid Return Type description");
		}
		IODataFunctionImport.RETURNTYPE_ENUM returnTypeEnum = function.getReturnTypeEnum();
		// Example: "Collection(NS.Addr)" becomes "NS.Addr", the text between the first "(" and the
		// first ")"; the prefix check ignores case.
		if (returnType.toUpperCase(Locale.ENGLISH).startsWith("COLLECTION(")){
			//extract what's inside the parenthesis
			returnType = returnType.substring(returnType.indexOf("(") + 1,
					returnType.indexOf(")"));
		}	
		// Complex and complex-collection returns share this branch, simple returns take the next
		// one, and any other kind is rejected.
		if (returnTypeEnum == IODataFunctionImport.RETURNTYPE_ENUM.RETURNTYPE_COMPLEX
				|| returnTypeEnum == IODataFunctionImport.RETURNTYPE_ENUM.RETURNTYPE_COMPLEX_COLLECTION) {
			IODataComplexType complexType = schema.getComplexType(returnType);
			if (complexType == null) {
				throw new IllegalArgumentException(
						"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
			}
			String complexTypeName = complexType.getName();		
			if (complexTypeName == null) {
				throw new IllegalArgumentException(
						"Argument 'schema' must contain the valid Complex Type description for the return Complex Type");
			}
			
			List<IODataProperty> referenceProperties = new ArrayList<IODataProperty>();
			//explicitly add name based property. so that they can specify the data with the short name
			IODataProperty newProperty = new ODataProperty();			
			// putAttribute takes the value first and the attribute name second.
			newProperty.putAttribute(complexTypeName, "Name");
			newProperty.putAttribute(returnType, "Type");
			referenceProperties.add(newProperty);
			
			super.setSchema(new ODataReturnSchema(referenceProperties, (ODataComplexType)complexType));
		} else if (returnTypeEnum == IODataFunctionImport.RETURNTYPE_ENUM.RETURNTYPE_SIMPLE){
			//-- A simple property
			List<IODataProperty> referenceProperties = new ArrayList<IODataProperty>();
			IODataProperty newProperty = new ODataProperty();			
			// For a simple return, the property is named after the result element, with the return
			// type such as "Edm.String" as its type.
			newProperty.putAttribute(document.getElementName(), "Name");
			newProperty.putAttribute(returnType, "Type");
			referenceProperties.add(newProperty);

			// No complex type is given here, so the schema holds an empty ODataComplexType.
			ODataReturnSchema returnSchema = new ODataReturnSchema(referenceProperties);
			super.setSchema(returnSchema);
		} else {
			throw new IllegalArgumentException("ODataReturnTypeEntry should be used for Simple or Compley return type only.");
		}
		
		
		
		String atomPrefix = super.prefixMapping.get("http://www.w3.org/2005/Atom");		
		String mPrefix = super.prefixMapping.get("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata");

		//finally put the data into the object itself
		super.putDocument(document);
	}
	
	
	@Override
	public void putPropertyValue(String propertyName, String propertyValue){
		// The short form always assumes the SAP data services namespace for unprefixed names.
		this.putPropertyValue(propertyName, propertyValue, true);
	}
	
	@Override
	public void putPropertyValue(String propertyName, String propertyValue,
			boolean assumedAsSapDataServices){
		Map<String, String> propertyValues = getPropertyValues();
		
		String prefixPropertyName = propertyName;
		if (propertyName != null) {
			int prefixSeparatorPosition;
			
			if (assumedAsSapDataServices) {
				// A name without a colon gets the data services prefix, so "Amount" is looked up
				// as "d:Amount" if that namespace maps to d.
				prefixSeparatorPosition = propertyName.indexOf(":");
				if (prefixSeparatorPosition < 0){
					String dataServiceNSPrefx = this.getPrefix("http://schemas.microsoft.com/ado/2007/08/dataservices");
					prefixPropertyName = dataServiceNSPrefx + ":" + propertyName;
				}
			}
				
			// The first value stored for a name wins; later calls for the same name change neither
			// the value nor the schema.
			if (propertyValues.containsKey(prefixPropertyName) == true) {
				//-- the property is already filled, leave it unchanged
				return;
			}
			
			//in case of return type entry, we assume that the property is not in the schema yet
			IODataProperty newProperty = new ODataProperty();			
			// The schema property uses the name exactly as passed in, not the prefixed form used
			// for the lookup above.
			newProperty.putAttribute(propertyName, "Name");
			// The cast holds whenever a schema is set: the full constructor, setSchema and read set
			// only an ODataReturnSchema.
			ODataReturnSchema currentSchema = (ODataReturnSchema)this.getSchema();
			currentSchema.addProperty(newProperty);
		}		
		
		// A null name skips the schema step and goes straight to the parent.
		super.putPropertyValue(propertyName, propertyValue, assumedAsSapDataServices);
	}
	
	
	/**
	 * Keeps the placeholder id set by the constructor.
	 */
	@Override
	public void setCollectionId(String collectionId) {
		//ignore any set
	}
	
	/**
	 * Only an ODataReturnSchema is accepted; any other schema is dropped without an error.
	 */
	@Override
	public void setSchema(IODataSchema schema) {
		//ignore any set but that of a return schema
		if (schema instanceof ODataReturnSchema) {
			super.setSchema(schema);
		}
	}
	

	@Override
	public void read(BufferedReader inReader) throws PersistenceException {
		BufferedReader reader = inReader;
		
		
		// The entry data comes first and the schema second, mirroring write.
		super.read(reader);

		//also need to stream the special schema for this
		ODataReturnSchema returnSchema = new ODataReturnSchema();
		returnSchema.read(inReader);
		super.setSchema(returnSchema);
	}

	@Override
	public void write(BufferedWriter outWriter) throws PersistenceException {
		BufferedWriter writer = outWriter;

		super.write(writer);
		
		// The schema follows the entry data, which is the position where read expects it.
		getSchema().write(writer);
	}
}
