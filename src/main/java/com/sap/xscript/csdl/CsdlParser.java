/*
 * Turns the text of an EDMX metadata document into a CsdlDocument in several passes over Schema
 * elements. parse clears the per-run maps, reads the root, sets the version code, records aliases
 * and, with option 256 and a fetcher, gathers the schemas of referenced documents ahead of the
 * main ones. declareSchema then creates every named type, so the later passes (terms, type
 * members, methods, containers, external annotations) can resolve names regardless of declaration
 * order. The private maps carry the state those passes share: aliases, types and terms by
 * qualified name, V2/V3 associations, and each structure type's XML element and whether it is
 * already defined.
 */
package com.sap.xscript.csdl;

import com.sap.xscript.core.Base64Binary;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.SchemaFormat;
import com.sap.xscript.data.Annotation;
import com.sap.xscript.data.AnnotationList;
import com.sap.xscript.data.AnnotationTerm;
import com.sap.xscript.data.BasicType;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataFormatException;
import com.sap.xscript.data.DataMethod;
import com.sap.xscript.data.DataPath;
import com.sap.xscript.data.DataSchema;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntityContainer;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EnumType;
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
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.SimpleType;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.StructureType;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.http.HttpAddress;
import com.sap.xscript.xml.XmlAttribute;
import com.sap.xscript.xml.XmlAttributeList;
import com.sap.xscript.xml.XmlDocument;
import com.sap.xscript.xml.XmlElement;
import com.sap.xscript.xml.XmlElementList;
import com.sap.xscript.xml.XmlException;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Parses a service's metadata document (EDMX of OData V2, V3 or V4) into a CsdlDocument.
 * Options: 1 keeps XML attributes of other namespaces (such as sap:label) as annotations whose
 * term is named prefix.name; 256 loads the documents that edmx:Reference elements name through
 * the CsdlFetcher and takes their schemas in. A document that is not such metadata, or that names
 * a type, property or set it does not declare, is a CsdlException.
 */
public class CsdlParser {
	/**
	 * Options are bit flags combined with OR; for example, 257 turns on both.
	 */
	public static final int OPTION_ATTRIBUTE_ANNOTATIONS = 1;
	public static final int OPTION_RESOLVE_REFERENCES = 256;
	/**
	 * Consulted only when option 256 is set; without it, edmx:Reference elements contribute
	 * nothing but their Include aliases.
	 */
	private CsdlFetcher csdlFetcher_;
	private int csdlOptions_ = 0;
	/**
	 * The document under construction; each parse call replaces it, so a document already returned
	 * is not touched by later calls.
	 */
	private CsdlDocument document_;
	/**
	 * Alias to namespace, filled from edmx:Include and Schema Alias attributes, and read by
	 * qualify to rewrite alias-qualified names.
	 */
	private HashMap<String, String> aliases_;
	/**
	 * Every declared enum, simple, complex and entity type, keyed only by namespace-qualified
	 * name; alias forms reach it through qualify.
	 */
	private HashMap<String, DataType> types_;
	/**
	 * Terms are created on first mention by term(), so an annotation may use a term whose Term
	 * element comes later or is never declared.
	 */
	private HashMap<String, AnnotationTerm> terms_;
	/**
	 * V2/V3 Association elements by qualified name, kept whole so that navigationProperty can read
	 * their End elements.
	 */
	private HashMap<String, XmlElement> associations_;
	/**
	 * Absolute reference URLs already requested, so that each is fetched once even when documents
	 * reference each other in a cycle.
	 */
	private HashSet<String> fetched_;
	/**
	 * Structure types whose properties have been added; defineStructure checks it so that a type
	 * reached both directly and as a base type is defined once.
	 */
	private HashSet<StructureType> defined_;
	/**
	 * Links each complex or entity type to the element it was declared from, because properties
	 * are read in a later pass.
	 */
	private HashMap<StructureType, XmlElement> structureElements_;

	public CsdlParser() {
	}

	public void setCsdlFetcher(CsdlFetcher value) {
		this.csdlFetcher_ = value;
	}

	/**
	 * The value is a combination of the OPTION_ constants and is read on every parse call.
	 */
	public void setCsdlOptions(int value) {
		this.csdlOptions_ = value;
	}

	/**
	 * Parses the document text; url is where it came from, against which references resolve.
	 */
	public CsdlDocument parse(String xml, String url) {
		// Each call starts with empty maps, so nothing from an earlier document (aliases, types,
		// fetched URLs) carries over into this one.
		this.document_ = new CsdlDocument();
		this.aliases_ = new HashMap<String, String>();
		this.types_ = new HashMap<String, DataType>();
		this.terms_ = new HashMap<String, AnnotationTerm>();
		this.associations_ = new HashMap<String, XmlElement>();
		this.fetched_ = new HashSet<String>();
		this.defined_ = new HashSet<StructureType>();
		this.structureElements_ = new HashMap<StructureType, XmlElement>();
		try {
			XmlElement root = CsdlParser.readRoot(xml);
			// An Edmx Version starting with "4" gives 400; otherwise DataServiceVersion on
			// DataServices decides: "3.0" gives 300, while absent or any other value gives 200.
			String version = CsdlParser.attribute(root, "Version", "1.0");
			// DataServices is required before the version is examined, so a root without it fails
			// even when other parts are valid.
			XmlElement services = CsdlParser.required(root, "DataServices");
			if (version.startsWith("4")) {
				this.document_.setVersionCode(400);
			} else {
				String dsv = CsdlParser.attribute(services, "DataServiceVersion", "2.0");
				this.document_.setVersionCode(dsv.startsWith("3") ? 300 : 200);
			}
			// Include aliases are recorded even when references are not fetched, so that names
			// such as "Core.Description" still qualify to the referenced namespace.
			XmlElementList references = root.elementsNamed("Reference");
			for (int i = 0; i < references.length(); i++) {
				XmlElementList includes = references.get(i).elementsNamed("Include");
				for (int k = 0; k < includes.length(); k++) {
					if (includes.get(k).getAttribute("Alias") != null) {
						this.aliases_.put(includes.get(k).getAttribute("Alias"), CsdlParser.requiredAttribute(includes.get(k), "Namespace"));
					}
				}
			}
			// Schemas of referenced documents are placed in this list first and the main
			// document's after them; mainSchemas is kept apart because only the main document's
			// containers are read.
			XmlElementList schemas = new XmlElementList();
			if ((this.csdlOptions_ & OPTION_RESOLVE_REFERENCES) != 0 && this.csdlFetcher_ != null) {
				this.addReferences(root, url, schemas);
			}
			// The main document's prefixes are collected after those of any referenced documents.
			this.collectNamespaces(root);
			XmlElementList mainSchemas = services.elementsNamed("Schema");
			schemas.addAll(mainSchemas);
			// Declaring every schema first means each named type exists in types_ before any later
			// pass resolves a name, whatever schema or position declares it.
			for (int i = 0; i < schemas.length(); i++) {
				this.declareSchema(schemas.get(i));
			}
			// Terms get their types and default values before the first annotation that uses them
			// is built, because annotationValue falls back to a term's default value.
			for (int i = 0; i < schemas.length(); i++) {
				this.defineTerms(schemas.get(i));
			}
			// Structure members are added after terms and before methods, so parameter and return
			// types and key properties are complete when they are read.
			for (int i = 0; i < schemas.length(); i++) {
				this.defineTypes(schemas.get(i));
			}
			// Methods come before containers because a V4 FunctionImport or ActionImport copies
			// its declared function or action from getDataMethods.
			for (int i = 0; i < schemas.length(); i++) {
				this.defineMethods(schemas.get(i));
			}
			// Only the main document's containers are read; referenced documents add types, terms
			// and methods but no sets.
			for (int i = 0; i < mainSchemas.length(); i++) {
				this.defineContainers(mainSchemas.get(i));
			}
			// External annotations come last because their targets (properties, sets, imports)
			// exist only after the earlier passes.
			for (int i = 0; i < schemas.length(); i++) {
				this.applyExternalAnnotations(schemas.get(i));
			}
			// Reached when no container was found; the schema of the first main Schema element
			// becomes the main schema.
			if (this.document_.getMainSchema() == null && mainSchemas.length() != 0) {
				this.document_.setMainSchema(this.document_.getDataSchemas().get(CsdlParser.attribute(mainSchemas.get(0), "Namespace", "")));
			}
			return this.document_;
		} catch (CsdlException e) {
			throw e;
		} catch (DataFormatException e) {
			throw CsdlException.withMessage(CharBuffer.join2("Invalid metadata: ", e.getMessage()));
		}
	}

	/**
	 * Depth-first: a referenced document's own references are added before its schemas, so the
	 * innermost documents' schemas come first in the list.
	 */
	private void addReferences(XmlElement root, String url, XmlElementList schemas) {
		XmlElementList references = root.elementsNamed("Reference");
		for (int i = 0; i < references.length(); i++) {
			// A Reference without Uri yields "", which is still passed to the fetcher once.
			String uri = CsdlParser.attribute(references.get(i), "Uri", "");
			String absolute = uri;
			// A relative Uri is resolved against the referencing document's URL cut after its last
			// '/', that is, against its directory; when that URL is itself not absolute, the Uri
			// is used unchanged.
			if (HttpAddress.isRelative(uri) && HttpAddress.isAbsolute(url)) {
				absolute = HttpAddress.parse(uri, false).relativeTo(HttpAddress.parse(url.substring(0, url.lastIndexOf('/') + 1))).toString();
			}
			// Absolute URLs are compared as exact strings, so two spellings of the same address
			// are fetched twice.
			if (this.fetched_.add(absolute)) {
				String text = this.csdlFetcher_.fetch(absolute);
				// A null fetch result skips that reference silently; its aliases still come from
				// the Include elements read in parse.
				if (text != null) {
					XmlElement other = CsdlParser.readRoot(text);
					this.addReferences(other, absolute, schemas);
					this.collectNamespaces(other);
					// A fetched document without DataServices is a CsdlException, like the main
					// one.
					schemas.addAll(CsdlParser.required(other, "DataServices").elementsNamed("Schema"));
				}
			}
		}
	}

	/**
	 * Walks the whole element tree and records every "xmlns:prefix" declaration under its prefix;
	 * a default namespace declaration (plain xmlns) has no colon and is not recorded.
	 */
	private void collectNamespaces(XmlElement element) {
		XmlAttributeList attributes = element.getAttributes();
		for (int i = 0; i < attributes.length(); i++) {
			XmlAttribute a = attributes.get(i);
			if (a.getName().startsWith("xmlns:")) {
				this.document_.getXmlNamespaces().set(a.getLocalName(), a.getValue());
			}
		}
		XmlElementList children = element.getElements();
		for (int i = 0; i < children.length(); i++) {
			this.collectNamespaces(children.get(i));
		}
	}

	/**
	 * Registers the schema and creates its named types, so that later steps can refer to them in
	 * any order.
	 */
	private void declareSchema(XmlElement schema) {
		// Namespace is required, since every qualified name built below begins with it.
		String ns = CsdlParser.requiredAttribute(schema, "Namespace");
		String alias = schema.getAttribute("Alias");
		this.document_.getDataSchemas().set(ns, new DataSchema(ns, alias));
		if (alias != null) {
			this.aliases_.put(alias, ns);
		}
		XmlElementList list = schema.elementsNamed("EnumType");
		for (int i = 0; i < list.length(); i++) {
			XmlElement element = list.get(i);
			String name = CsdlParser.requiredAttribute(element, "Name");
			EnumType type = new EnumType(name, CharBuffer.join3(ns, ".", name));
			this.types_.put(type.getQualifiedName(), type);
			this.document_.getEnumTypes().set(type.getQualifiedName(), type);
			// The underlying type is resolved at once and defaults to Edm.Int32 when the attribute
			// is absent.
			type.setBaseType(this.resolveType(CsdlParser.attribute(element, "UnderlyingType", "Edm.Int32")));
			type.setFlags("true".equals(element.getAttribute("IsFlags")));
			XmlElementList members = element.elementsNamed("Member");
			// Members without Value count on from the previous one: non-flags members A, B
			// Value=5, C get 0, 5 and 6; flags members A, B, C get 1, 2 and 4, and after an
			// explicit Value 3 the next gets 6.
			long next = type.isFlags() ? 1 : 0;
			for (int k = 0; k < members.length(); k++) {
				String value = members.get(k).getAttribute("Value");
				long v = (value == null) ? next : CsdlParser.toLong(value, "enumeration member value");
				type.addMember(CsdlParser.requiredAttribute(members.get(k), "Name"), v);
				next = type.isFlags() ? v * 2 : v + 1;
			}
		}
		list = schema.elementsNamed("TypeDefinition");
		for (int i = 0; i < list.length(); i++) {
			XmlElement element = list.get(i);
			String name = CsdlParser.requiredAttribute(element, "Name");
			// The underlying type is resolved here, so it must be an Edm type or a type already
			// declared, such as an enum of this or an earlier schema; any other name is a
			// CsdlException.
			SimpleType type = new SimpleType(name, CharBuffer.join3(ns, ".", name), this.resolveType(CsdlParser.requiredAttribute(element, "UnderlyingType")));
			this.types_.put(type.getQualifiedName(), type);
			this.document_.getSimpleTypes().set(type.getQualifiedName(), type);
		}
		// Complex and entity types get only their names here; their properties, base types and
		// keys are added by defineStructure in the defineTypes pass.
		list = schema.elementsNamed("ComplexType");
		for (int i = 0; i < list.length(); i++) {
			ComplexType type = new ComplexType();
			this.declareStructure(ns, list.get(i), type);
			this.document_.getComplexTypes().set(type.getQualifiedName(), type);
		}
		list = schema.elementsNamed("EntityType");
		for (int i = 0; i < list.length(); i++) {
			EntityType type = new EntityType();
			this.declareStructure(ns, list.get(i), type);
			this.document_.getEntityTypes().set(type.getQualifiedName(), type);
		}
		// Associations are only stored here; navigationProperty reads their End elements later.
		list = schema.elementsNamed("Association");
		for (int i = 0; i < list.length(); i++) {
			this.associations_.put(CharBuffer.join3(ns, ".", CsdlParser.requiredAttribute(list.get(i), "Name")), list.get(i));
		}
	}

	/**
	 * Registers the type in both maps so that defineStructure can find its element again from the
	 * type object.
	 */
	private void declareStructure(String ns, XmlElement element, StructureType type) {
		String name = CsdlParser.requiredAttribute(element, "Name");
		type.setNames(name, CharBuffer.join3(ns, ".", name));
		type.setOpenType("true".equals(element.getAttribute("OpenType")));
		this.types_.put(type.getQualifiedName(), type);
		this.structureElements_.put(type, element);
	}

	/**
	 * Terms come before the annotations that apply them, whichever schema holds them.
	 */
	private void defineTerms(XmlElement schema) {
		// term() returns the same object for a qualified name, so a term already mentioned as a
		// base term or in an annotation is filled in place here.
		String ns = CsdlParser.attribute(schema, "Namespace", "");
		XmlElementList list = schema.elementsNamed("Term");
		for (int i = 0; i < list.length(); i++) {
			XmlElement element = list.get(i);
			String name = CsdlParser.requiredAttribute(element, "Name");
			AnnotationTerm term = this.term(CharBuffer.join3(ns, ".", name));
			term.setType(this.resolveType(CsdlParser.requiredAttribute(element, "Type")));
			String appliesTo = element.getAttribute("AppliesTo");
			if (appliesTo != null) {
				// AppliesTo is trimmed and split on single spaces, for example "EntityType
				// Property" gives two entries.
				term.setAppliesTo(StringList.split(appliesTo.trim(), " "));
			}
			String base = element.getAttribute("BaseTerm");
			if (base != null) {
				term.setBaseTerm(this.term(this.qualify(base)));
			}
			String defaultValue = element.getAttribute("DefaultValue");
			if (defaultValue != null) {
				// The default is parsed with the term's own type, which must have been resolved on
				// the line above; a structured or list term type has no parser and fails.
				term.setDefaultValue(CsdlParser.parseValue(term.getType(), defaultValue));
			}
			this.addAnnotations(element, term.getAnnotationList());
		}
	}

	/**
	 * The second pass over a schema: type definitions and enum types receive only their
	 * annotations, while complex and entity types receive their members.
	 */
	private void defineTypes(XmlElement schema) {
		String ns = CsdlParser.attribute(schema, "Namespace", "");
		XmlElementList list = schema.elementsNamed("TypeDefinition");
		for (int i = 0; i < list.length(); i++) {
			this.addAnnotations(list.get(i), this.document_.getSimpleTypes().get(CharBuffer.join3(ns, ".", list.get(i).getAttribute("Name"))).getAnnotationList());
		}
		list = schema.elementsNamed("EnumType");
		for (int i = 0; i < list.length(); i++) {
			XmlElement element = list.get(i);
			EnumType type = (EnumType)this.types_.get(CharBuffer.join3(ns, ".", element.getAttribute("Name")));
			this.addAnnotations(element, type.getAnnotationList());
		}
		list = schema.elementsNamed("ComplexType");
		for (int i = 0; i < list.length(); i++) {
			// The lookup by namespace plus Name always finds the type, since declareSchema
			// required Name and registered the same qualified name.
			this.defineStructure((StructureType)this.types_.get(CharBuffer.join3(ns, ".", list.get(i).getAttribute("Name"))));
		}
		list = schema.elementsNamed("EntityType");
		for (int i = 0; i < list.length(); i++) {
			this.defineStructure((StructureType)this.types_.get(CharBuffer.join3(ns, ".", list.get(i).getAttribute("Name"))));
		}
	}

	/**
	 * Adds the properties: those of the base type first (defined before), then its own. An entity
	 * type takes its base type's keys, or its own Key element.
	 */
	private void defineStructure(StructureType type) {
		// The guard ends the recursion into base types: with B deriving from A and B listed first,
		// defining B defines A first, and A's later turn returns here at once.
		if (!this.defined_.add(type)) {
			return;
		}
		XmlElement element = this.structureElements_.get(type);
		String baseName = element.getAttribute("BaseType");
		if (baseName != null) {
			DataType base = this.resolveType(baseName);
			// The base must be a structure type with the same type code as the derived type; any
			// other named type is a CsdlException.
			if (!(base instanceof StructureType) || base.getCode() != type.getCode()) {
				throw CsdlException.withMessage(CharBuffer.join5("Invalid base type '", baseName, "' for type '", type.getQualifiedName(), "'."));
			}
			StructureType baseType = (StructureType)base;
			this.defineStructure(baseType);
			type.setBaseType(baseType);
			// Inherited properties are added before the type's own, so the property list starts
			// with the base's properties, and the PropertyInfo objects are the base's own.
			for (int i = 0; i < baseType.getPropertyList().length(); i++) {
				type.addProperty(baseType.getPropertyList().get(i));
			}
			// The derived entity type starts with the base's key properties and is registered as a
			// subtype of its base; a complex type is registered the same way.
			if (type instanceof EntityType) {
				((EntityType)type).getKeyProperties().addAll(((EntityType)baseType).getKeyProperties());
				((EntityType)baseType).getSubtypes().add((EntityType)type);
			} else {
				((ComplexType)baseType).getSubtypes().add((ComplexType)type);
			}
		}
		XmlElementList children = element.getElements();
		for (int i = 0; i < children.length(); i++) {
			XmlElement child = children.get(i);
			String kind = child.getLocalName();
			if (kind.equals("Property")) {
				PropertyInfo property = new PropertyInfo(CsdlParser.requiredAttribute(child, "Name"), this.facetedType(child));
				// Nullable and Unicode are true unless the attribute is exactly "false"; absent
				// facets become null.
				property.setNullable(!"false".equals(child.getAttribute("Nullable")));
				property.setFacets(CsdlParser.facet(child, "MaxLength"), CsdlParser.facet(child, "Precision"), CsdlParser.facet(child, "Scale"), CsdlParser.facet(child, "SRID"), !"false".equals(child.getAttribute("Unicode")));
				String defaultValue = child.getAttribute("DefaultValue");
				if (defaultValue != null) {
					property.setDefaultValue(CsdlParser.parseValue(property.getType(), defaultValue));
				}
				this.addAnnotations(child, property.getAnnotationList());
				type.addProperty(property);
			} else if (kind.equals("NavigationProperty")) {
				PropertyInfo property = this.navigationProperty(type, child);
				this.addAnnotations(child, property.getAnnotationList());
				type.addProperty(property);
			}
		}
		// The base type was defined first, so its media flag is already final when a derived type
		// inherits it.
		if (type instanceof EntityType) {
			EntityType entityType = (EntityType)type;
			entityType.setMedia("true".equals(element.getAttribute("HasStream")) || (entityType.getBaseType() != null && ((EntityType)entityType.getBaseType()).isMedia()));
			// Key properties are looked up in the property map, which includes inherited
			// properties, and are added after any keys taken from the base type.
			XmlElement key = element.getElement("Key");
			if (key != null) {
				XmlElementList refs = key.elementsNamed("PropertyRef");
				for (int i = 0; i < refs.length(); i++) {
					String name = CsdlParser.requiredAttribute(refs.get(i), "Name");
					PropertyInfo property = type.getPropertyMap().get(name);
					if (property == null) {
						throw CsdlException.withMessage(CharBuffer.join5("Key property '", name, "' not found in entity type '", type.getQualifiedName(), "'."));
					}
					property.setKey(true);
					entityType.getKeyProperties().add(property);
				}
			}
		}
		// The type's own Annotation children are added after its properties, so the key and
		// property lists are complete first.
		this.addAnnotations(element, type.getAnnotationList());
	}

	/**
	 * V4: Type is the target type or a collection of it. V2/V3: the association's end of the
	 * ToRole gives the type, and its multiplicity "*" a collection.
	 */
	private PropertyInfo navigationProperty(StructureType owner, XmlElement element) {
		// Example (V2): ToRole "Items" whose End has Multiplicity "*" and Type "NS.Item" gives
		// "Collection(NS.Item)" and a nullable property; "0..1" gives "NS.Item", nullable; "1", or
		// no Multiplicity, gives "NS.Item", not nullable.
		String name = CsdlParser.requiredAttribute(element, "Name");
		String typeName = element.getAttribute("Type");
		boolean nullable = !"false".equals(element.getAttribute("Nullable"));
		if (typeName == null) {
			String relationship = CsdlParser.requiredAttribute(element, "Relationship");
			// The Relationship is alias-qualified before lookup, since associations_ is keyed by
			// namespace-qualified name.
			XmlElement association = this.associations_.get(this.qualify(relationship));
			XmlElement end = (association == null) ? null : CsdlParser.roleEnd(association, CsdlParser.requiredAttribute(element, "ToRole"));
			if (end == null) {
				throw CsdlException.withMessage(CharBuffer.join5("Association end for navigation property '", name, "' of type '", owner.getQualifiedName(), "' not found."));
			}
			String multiplicity = CsdlParser.attribute(end, "Multiplicity", "1");
			String target = CsdlParser.requiredAttribute(end, "Type");
			typeName = multiplicity.equals("*") ? CharBuffer.join3("Collection(", target, ")") : target;
			nullable = !multiplicity.equals("1");
		}
		DataType type = this.resolveType(typeName);
		// Whether read from Type or derived from the association, the target must be an entity
		// type or a list of entity types.
		if (!type.isEntity() && !type.isEntityList()) {
			throw CsdlException.withMessage(CharBuffer.join5("Navigation property '", name, "' of type '", owner.getQualifiedName(), "' does not refer to an entity type."));
		}
		PropertyInfo property = new PropertyInfo(name, type);
		property.setNullable(nullable);
		return property;
	}

	/**
	 * Returns the first End whose Role matches, or null when none does.
	 */
	private static XmlElement roleEnd(XmlElement association, String role) {
		XmlElementList ends = association.elementsNamed("End");
		for (int i = 0; i < ends.length(); i++) {
			if (role.equals(ends.get(i).getAttribute("Role"))) {
				return ends.get(i);
			}
		}
		return null;
	}

	/**
	 * V4 schema functions and actions, keyed by qualified name; a second one of the same name
	 * marks the first as overloaded.
	 */
	private void defineMethods(XmlElement schema) {
		// Only Action and Function children are read; a later declaration with an already used
		// qualified name is skipped after flagging the first, so only the first declaration's
		// parameters and return type are kept.
		String ns = CsdlParser.attribute(schema, "Namespace", "");
		XmlElementList children = schema.getElements();
		for (int i = 0; i < children.length(); i++) {
			XmlElement element = children.get(i);
			boolean action = element.getLocalName().equals("Action");
			if (!action && !element.getLocalName().equals("Function")) {
				continue;
			}
			String name = CsdlParser.requiredAttribute(element, "Name");
			String qualified = CharBuffer.join3(ns, ".", name);
			DataMethod existing = this.document_.getDataMethods().get(qualified);
			if (existing != null) {
				existing.setOverloaded(true);
				continue;
			}
			DataMethod method = new DataMethod(name, qualified);
			method.setTargetPath(qualified);
			method.setAction(action);
			// Actions are called with POST and functions with GET.
			method.setHttpMethod(action ? "POST" : "GET");
			method.setBound("true".equals(element.getAttribute("IsBound")));
			this.addParameters(element, method);
			XmlElement returnType = element.getElement("ReturnType");
			if (returnType != null) {
				method.setReturnType(this.facetedType(returnType));
				method.setNullable(!"false".equals(returnType.getAttribute("Nullable")));
			}
			this.addAnnotations(element, method.getAnnotationList());
			this.document_.getDataMethods().set(qualified, method);
			this.document_.getLookupMethods().set(qualified, method);
			if (method.isBound() && method.getParameters().length() != 0) {
				// A bound method is written by its qualified name after its binding entity, and a
				// query looks it up under the binding type's qualified name and its own name.
				method.setResourcePath(qualified);
				// Example: action Approve of namespace NS bound to Collection(NS.Order) is found
				// as "NS.Approve" and, through the item type, as "NS.Order.Approve".
				DataType binding = method.getParameters().get(0).getType();
				binding = binding.isEntityList() ? binding.getItemType() : binding;
				if (binding.isEntity()) {
					this.document_.getLookupMethods().set(CharBuffer.join3(((EntityType)binding).getQualifiedName(), ".", name), method);
				}
			}
		}
	}

	/**
	 * Parameters are added in document order, so the binding parameter of a bound method is the
	 * first one.
	 */
	private void addParameters(XmlElement element, DataMethod method) {
		XmlElementList params = element.elementsNamed("Parameter");
		for (int k = 0; k < params.length(); k++) {
			XmlElement p = params.get(k);
			Parameter parameter = new Parameter();
			parameter.setName(CsdlParser.requiredAttribute(p, "Name"));
			parameter.setType(this.facetedType(p));
			parameter.setNullable(!"false".equals(p.getAttribute("Nullable")));
			parameter.setFacets(CsdlParser.facet(p, "MaxLength"), CsdlParser.facet(p, "Precision"), CsdlParser.facet(p, "Scale"), CsdlParser.facet(p, "SRID"), !"false".equals(p.getAttribute("Unicode")));
			String mode = CsdlParser.attribute(p, "Mode", "");
			// Mode "In" gives 1, "Out" 2 and "InOut" 3; an absent or other Mode gives 0.
			parameter.setMode(mode.equals("In") ? 1 : (mode.equals("Out") ? 2 : (mode.equals("InOut") ? 3 : 0)));
			this.addAnnotations(p, parameter.getAnnotationList());
			method.getParameters().add(parameter);
		}
	}

	/**
	 * Each container is keyed by namespace-qualified name; the first container met makes its
	 * schema the main schema, and a later one marked IsDefaultEntityContainer="true" takes that
	 * over.
	 */
	private void defineContainers(XmlElement schema) {
		String ns = CsdlParser.attribute(schema, "Namespace", "");
		XmlElementList containers = schema.elementsNamed("EntityContainer");
		for (int i = 0; i < containers.length(); i++) {
			XmlElement element = containers.get(i);
			String name = CsdlParser.requiredAttribute(element, "Name");
			EntityContainer container = new EntityContainer(name, CharBuffer.join3(ns, ".", name));
			this.document_.getEntityContainers().set(container.getQualifiedName(), container);
			if (this.document_.getMainSchema() == null || "true".equals(element.getAttribute("IsDefaultEntityContainer"))) {
				this.document_.setMainSchema(this.document_.getDataSchemas().get(ns));
			}
			// The first loop creates all sets and singletons, so the second loop's bindings and
			// imports can refer to any set of the container regardless of element order.
			XmlElementList children = element.getElements();
			for (int k = 0; k < children.length(); k++) {
				XmlElement child = children.get(k);
				String kind = child.getLocalName();
				if (kind.equals("EntitySet") || kind.equals("Singleton")) {
					String setName = CsdlParser.requiredAttribute(child, "Name");
					String typeName = kind.equals("Singleton") ? CsdlParser.requiredAttribute(child, "Type") : CsdlParser.requiredAttribute(child, "EntityType");
					DataType type = this.resolveType(typeName);
					if (!type.isEntity()) {
						throw CsdlException.withMessage(CharBuffer.join5("Entity set '", setName, "' refers to '", typeName, "', which is not an entity type."));
					}
					EntitySet set = new EntitySet(setName, (EntityType)type);
					set.setSingleton(kind.equals("Singleton"));
					this.addAnnotations(child, set.getAnnotationList());
					container.getEntitySets().set(setName, set);
					(set.isSingleton() ? this.document_.getSingletons() : this.document_.getEntitySets()).set(setName, set);
					this.document_.getLookupSets().set(setName, set);
					// Each set is found by its plain name and by container path, for example both
					// "Orders" and "NS.Container/Orders".
					this.document_.getLookupSets().set(CharBuffer.join3(container.getQualifiedName(), "/", setName), set);
				}
			}
			// Imports, V4 navigation bindings and V2/V3 association sets are handled in element
			// order in this second loop.
			for (int k = 0; k < children.length(); k++) {
				XmlElement child = children.get(k);
				String kind = child.getLocalName();
				if (kind.equals("FunctionImport") || kind.equals("ActionImport")) {
					DataMethod method = this.methodImport(child, kind.equals("ActionImport"));
					container.getDataMethods().set(method.getName(), method);
					this.document_.getDataMethods().set(method.getTargetPath(), method);
					this.document_.getLookupMethods().set(method.getName(), method);
				} else if (kind.equals("EntitySet") || kind.equals("Singleton")) {
					XmlElementList bindings = child.elementsNamed("NavigationPropertyBinding");
					EntitySet set = container.getEntitySets().get(child.getAttribute("Name"));
					for (int b = 0; b < bindings.length(); b++) {
						String target = CsdlParser.requiredAttribute(bindings.get(b), "Target");
						// Each binding maps a navigation path to the set that entitySet resolves
						// for its Target, which may be in another container.
						set.getPathBindings().set(CsdlParser.requiredAttribute(bindings.get(b), "Path"), this.entitySet(container, target));
					}
				} else if (kind.equals("AssociationSet")) {
					this.bindAssociationSet(container, child);
				}
			}
			this.addAnnotations(element, container.getAnnotationList());
		}
	}

	/**
	 * A plain set name is first looked up in this container; otherwise an alias-qualified path
	 * works too, because qualify splits at the last dot: "A.Container/Orders" with alias A for NS
	 * becomes "NS.Container/Orders", a lookup key.
	 */
	private EntitySet entitySet(EntityContainer container, String target) {
		EntitySet set = container.getEntitySets().get(target);
		if (set == null) {
			set = this.document_.getLookupSets().get(this.qualify(target));
		}
		if (set == null) {
			throw CsdlException.withMessage(CharBuffer.join3("Entity set '", target, "' not found."));
		}
		return set;
	}

	/**
	 * V2/V3: each navigation property of one end's set over the association binds to the set of
	 * the other end.
	 */
	private void bindAssociationSet(EntityContainer container, XmlElement element) {
		// The association name is qualified so that it compares equal to the qualified
		// Relationship of each navigation property.
		String association = this.qualify(CsdlParser.requiredAttribute(element, "Association"));
		XmlElementList ends = element.elementsNamed("End");
		// Only an association set with exactly two ends binds anything; i = 0 binds from the first
		// end's set to the second's, and i = 1 the reverse.
		for (int i = 0; i < ends.length() && ends.length() == 2; i++) {
			EntitySet from = this.entitySet(container, CsdlParser.requiredAttribute(ends.get(i), "EntitySet"));
			EntitySet to = this.entitySet(container, CsdlParser.requiredAttribute(ends.get(1 - i), "EntitySet"));
			String fromRole = ends.get(i).getAttribute("Role");
			// Only navigation properties declared on the set's own entity type element are
			// considered, not those inherited from a base type.
			XmlElement typeElement = this.structureElements_.get(from.getEntityType());
			XmlElementList navs = (typeElement == null) ? new XmlElementList() : typeElement.elementsNamed("NavigationProperty");
			for (int k = 0; k < navs.length(); k++) {
				XmlElement nav = navs.get(k);
				String relationship = nav.getAttribute("Relationship");
				// A navigation property is bound when its Relationship names this association and,
				// if the End has a Role, its FromRole equals that Role.
				if (relationship != null && this.qualify(relationship).equals(association) && (fromRole == null || fromRole.equals(nav.getAttribute("FromRole")))) {
					from.getPathBindings().set(nav.getAttribute("Name"), to);
				}
			}
		}
	}

	/**
	 * The import is keyed by its own name; a V4 import copies action flag, HTTP method, return
	 * type, nullability, overload flag and parameter objects from the function or action it names.
	 */
	private DataMethod methodImport(XmlElement element, boolean actionImport) {
		String name = CsdlParser.requiredAttribute(element, "Name");
		DataMethod method = new DataMethod(name, name);
		method.setImported(true);
		String target = element.getAttribute(actionImport ? "Action" : "Function");
		if (target != null) {
			DataMethod declared = this.document_.getDataMethods().get(this.qualify(target));
			if (declared == null) {
				throw CsdlException.withMessage(CharBuffer.join3("Function or action '", target, "' not found."));
			}
			method.setAction(declared.isAction());
			method.setHttpMethod(declared.getHttpMethod());
			method.setReturnType(declared.getReturnType());
			method.setNullable(declared.isNullable());
			method.setOverloaded(declared.isOverloaded());
			for (int i = 0; i < declared.getParameters().length(); i++) {
				method.getParameters().add(declared.getParameters().get(i));
			}
		} else {
			String httpMethod = CsdlParser.attribute(element, "HttpMethod", "");
			String returnType = element.getAttribute("ReturnType");
			if (returnType != null) {
				method.setReturnType(this.resolveType(returnType));
			}
			// V3: a function import is an action unless IsSideEffecting is "false"; otherwise an
			// action only when HttpMethod is "POST". Example: a V2 import with no HttpMethod is a
			// GET function, while a V3 import with no IsSideEffecting is a POST action.
			boolean action = (this.document_.getVersionCode() == 300) ? !"false".equals(element.getAttribute("IsSideEffecting")) : httpMethod.equals("POST");
			method.setAction(action);
			method.setHttpMethod(httpMethod.length() != 0 ? httpMethod : (action ? "POST" : "GET"));
			this.addParameters(element, method);
		}
		// The set is tried by plain name, then by the alias-qualified path; if neither matches,
		// the import's entity set stays null without any error.
		String setName = element.getAttribute("EntitySet");
		if (setName != null) {
			EntitySet set = this.document_.getLookupSets().get(setName);
			method.setEntitySet((set == null) ? this.document_.getLookupSets().get(this.qualify(setName)) : set);
		}
		this.addAnnotations(element, method.getAnnotationList());
		return method;
	}

	/**
	 * Annotations elements with a Target: a type, a type's property, an entity container, or a
	 * container's set or import.
	 */
	private void applyExternalAnnotations(XmlElement schema) {
		// Target is split at the first '/': "NS.Person/Name" gives head "NS.Person" and member
		// "Name"; a target that matches nothing is skipped silently.
		XmlElementList list = schema.elementsNamed("Annotations");
		for (int i = 0; i < list.length(); i++) {
			XmlElement element = list.get(i);
			String target = CsdlParser.requiredAttribute(element, "Target");
			String head = target;
			String member = null;
			int slash = target.indexOf('/');
			if (slash != -1) {
				head = target.substring(0, slash);
				member = target.substring(slash + 1);
			}
			AnnotationList annotations = this.targetAnnotations(this.qualify(head), member);
			if (annotations != null) {
				this.addAnnotations(element, annotations);
			}
		}
	}

	/**
	 * Types are tried first and containers second; a member on an enum or simple type falls
	 * through to the container lookup, which finds nothing and returns null.
	 */
	private AnnotationList targetAnnotations(String head, String member) {
		DataType type = this.types_.get(head);
		if (type instanceof StructureType) {
			StructureType structure = (StructureType)type;
			if (member == null) {
				return structure.getAnnotationList();
			}
			// The property map includes inherited properties, and a member path with more
			// segments, such as "Address/City", is not found and yields null.
			PropertyInfo property = structure.getPropertyMap().get(member);
			return (property == null) ? null : property.getAnnotationList();
		} else if (type instanceof EnumType && member == null) {
			return ((EnumType)type).getAnnotationList();
		} else if (type instanceof SimpleType && member == null) {
			return ((SimpleType)type).getAnnotationList();
		}
		EntityContainer container = this.document_.getEntityContainers().get(head);
		if (container != null) {
			if (member == null) {
				return container.getAnnotationList();
			}
			EntitySet set = container.getEntitySets().get(member);
			if (set != null) {
				return set.getAnnotationList();
			}
			DataMethod method = container.getDataMethods().get(member);
			return (method == null) ? null : method.getAnnotationList();
		}
		return null;
	}

	/**
	 * Adds the element's Annotation children and, with option 1, its attributes of other
	 * namespaces.
	 */
	private void addAnnotations(XmlElement element, AnnotationList annotations) {
		// Term names are alias-qualified before the lookup, and an absent Qualifier stays null.
		XmlElementList list = element.elementsNamed("Annotation");
		for (int i = 0; i < list.length(); i++) {
			XmlElement a = list.get(i);
			AnnotationTerm term = this.term(this.qualify(CsdlParser.requiredAttribute(a, "Term")));
			annotations.add(new Annotation(term, this.annotationValue(a, term), a.getAttribute("Qualifier")));
		}
		// Example: sap:label="Name" on an element, with xmlns:sap declared anywhere in the
		// documents, becomes term "sap.label" with the string "Name"; the term is named by the
		// prefix, not the namespace URI.
		if ((this.csdlOptions_ & OPTION_ATTRIBUTE_ANNOTATIONS) != 0) {
			XmlAttributeList attributes = element.getAttributes();
			for (int i = 0; i < attributes.length(); i++) {
				XmlAttribute attribute = attributes.get(i);
				String name = attribute.getName();
				int colon = name.indexOf(':');
				String prefix = (colon == -1) ? "" : name.substring(0, colon);
				String uri = this.document_.getXmlNamespaces().get(prefix);
				// Unprefixed attributes, xmlns declarations, prefixes never declared and OData's
				// own namespaces are ignored.
				if (colon != -1 && !prefix.equals("xmlns") && uri != null && !CsdlParser.isODataNamespace(uri)) {
					AnnotationTerm term = this.term(CharBuffer.join3(prefix, ".", attribute.getLocalName()));
					annotations.add(new Annotation(term, StringValue.of(attribute.getValue()), null));
				}
			}
		}
	}

	/**
	 * Matches the URI prefixes of the namespaces OData's own EDMX and EDM vocabulary use, so their
	 * attributes are never turned into annotations.
	 */
	private static boolean isODataNamespace(String uri) {
		return uri.startsWith("http://schemas.microsoft.com/ado/") || uri.startsWith("http://docs.oasis-open.org/odata/");
	}

	/**
	 * The value of an annotation or of one of its nested expressions: a constant or path
	 * attribute, or a constant, Collection or Record element. Without any, the term's default
	 * value, else true.
	 */
	private DataValue annotationValue(XmlElement element, AnnotationTerm term) {
		// Attribute forms are tried in this array's order, and the first present one wins.
		String[] kinds = {"String", "Bool", "Int", "Decimal", "Float", "Date", "DateTimeOffset", "TimeOfDay", "Duration", "Guid", "Binary", "EnumMember", "Path", "PropertyPath", "NavigationPropertyPath", "AnnotationPath"};
		for (int i = 0; i < kinds.length; i++) {
			String text = element.getAttribute(kinds[i]);
			if (text != null) {
				return CsdlParser.constant(kinds[i], text);
			}
		}
		// Only the first child that is not an Annotation is used; Annotation children here are
		// skipped and not attached anywhere.
		XmlElementList children = element.getElements();
		for (int i = 0; i < children.length(); i++) {
			XmlElement child = children.get(i);
			String kind = child.getLocalName();
			if (kind.equals("Collection")) {
				DataValueList items = new DataValueList();
				XmlElementList members = child.getElements();
				for (int k = 0; k < members.length(); k++) {
					items.addNullable(this.expression(members.get(k)));
				}
				// Collection items are kept in order, including nulls from Null elements, in a
				// list typed as ANY_VALUE items.
				return items.withType(DataType.listOf(BasicType.ANY_VALUE));
			} else if (!kind.equals("Annotation")) {
				return this.expression(child);
			}
		}
		if (term.getDefaultValue() != null) {
			return term.getDefaultValue();
		}
		// Example: an Annotation with no value, such as a bare Term="Core.Immutable", gets the
		// term's DefaultValue if it has one, else true.
		return BooleanValue.of(true);
	}

	private DataValue expression(XmlElement element) {
		String kind = element.getLocalName();
		// A Record becomes a fresh complex type named after the last segment of its Type, e.g.
		// "UI.DataField" gives name "DataField", or "Record" when Type is absent.
		if (kind.equals("Record")) {
			ComplexType type = new ComplexType();
			String typeName = CsdlParser.attribute(element, "Type", "Record");
			type.setNames(typeName.substring(typeName.lastIndexOf('.') + 1), typeName);
			XmlElementList values = element.elementsNamed("PropertyValue");
			DataValue[] data = new DataValue[values.length()];
			for (int i = 0; i < values.length(); i++) {
				data[i] = this.annotationValue(values.get(i), this.term(""));
				// Each property takes its type from its value, or ANY_VALUE for a Null value, and
				// is nullable so that a Null value can be stored.
				PropertyInfo property = new PropertyInfo(CsdlParser.requiredAttribute(values.get(i), "Property"), (data[i] == null) ? BasicType.ANY_VALUE : data[i].getDataType());
				property.setNullable(true);
				type.addProperty(property);
			}
			ComplexValue record = ComplexValue.ofType(type);
			// The loop relies on the new type holding exactly these properties in the same order
			// as data.
			for (int i = 0; i < data.length; i++) {
				record.setDataValue(type.getPropertyList().get(i), data[i]);
			}
			return record;
		} else if (kind.equals("Null")) {
			return null;
		} else if (kind.equals("Collection")) {
			DataValueList items = new DataValueList();
			XmlElementList members = element.getElements();
			for (int k = 0; k < members.length(); k++) {
				items.addNullable(this.expression(members.get(k)));
			}
			return items.withType(DataType.listOf(BasicType.ANY_VALUE));
		}
		// Any other element is a constant named by its local name, with trimmed text, e.g.
		// <Int>5</Int>.
		return CsdlParser.constant(kind, element.getText().trim());
	}

	private static DataValue constant(String kind, String text) {
		DataValue value;
		if (kind.equals("Bool")) {
			value = BooleanValue.ofNullable(SchemaFormat.parseBoolean(text));
		} else if (kind.equals("Int")) {
			Long v = SchemaFormat.parseLong(text);
			// A value that fits an int becomes IntValue: "5" gives IntValue 5, while "3000000000"
			// changes under the (int) cast and becomes LongValue.
			value = (v == null) ? null : ((v.longValue() == (int)v.longValue()) ? (DataValue)IntValue.of((int)v.longValue()) : LongValue.of(v.longValue()));
		} else if (kind.equals("Decimal")) {
			value = DecimalValue.ofNullable(SchemaFormat.parseDecimal(text));
		} else if (kind.equals("Float")) {
			value = DoubleValue.ofNullable(SchemaFormat.parseDouble(text));
		} else if (kind.equals("Date")) {
			value = LocalDate.parse(text);
		} else if (kind.equals("DateTimeOffset")) {
			value = GlobalDateTime.parse(text);
		} else if (kind.equals("TimeOfDay")) {
			value = LocalTime.parse(text);
		} else if (kind.equals("Duration")) {
			value = DayTimeDuration.parse(text);
		} else if (kind.equals("Guid")) {
			value = GuidValue.parse(text);
		} else if (kind.equals("Binary")) {
			value = BinaryValue.of(Base64Binary.parse(text));
		} else if (kind.endsWith("Path")) {
			int code = kind.equals("PropertyPath") ? 81 : (kind.equals("NavigationPropertyPath") ? 82 : (kind.equals("AnnotationPath") ? 83 : 80));
			value = DataPath.withSegments(code, StringList.split(text, "/"));
		} else {
			// String, EnumMember and any element name without a case of its own are kept as text.
			value = StringValue.of(text);
		}
		// A parser that rejects the text returns null here, which becomes a CsdlException naming
		// the kind and text.
		if (value == null) {
			throw CsdlException.withMessage(CharBuffer.join5("Invalid ", kind, " value '", text, "' in annotation."));
		}
		return value;
	}

	private AnnotationTerm term(String qualifiedName) {
		AnnotationTerm term = this.terms_.get(qualifiedName);
		if (term == null) {
			// The simple name is the part after the last dot, e.g. "NS.Vocab.Description" gives
			// "Description"; one object is cached per qualified name.
			term = new AnnotationTerm(qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1), qualifiedName);
			this.terms_.put(qualifiedName, term);
		}
		return term;
	}

	/**
	 * An alias-qualified name with the alias replaced by its namespace; other names unchanged.
	 */
	private String qualify(String name) {
		// Splits at the last dot, so with alias Core for NS.Core, "Core.Description" becomes
		// "NS.Core.Description" and "A.Container/Orders" becomes "NS.Container/Orders" for alias
		// A.
		int dot = name.lastIndexOf('.');
		if (dot != -1) {
			String ns = this.aliases_.get(name.substring(0, dot));
			if (ns != null) {
				return CharBuffer.join3(ns, ".", name.substring(dot + 1));
			}
		}
		return name;
	}

	/**
	 * The type of the element's Type attribute. Edm.Decimal with Scale 0, or without Scale (which
	 * then defaults to 0), holds integers (code 9).
	 */
	private DataType facetedType(XmlElement element) {
		DataType type = this.resolveType(CsdlParser.requiredAttribute(element, "Type"));
		String scale = element.getAttribute("Scale");
		// Example: Edm.Decimal with no Scale or Scale="0" becomes INTEGER and
		// Collection(Edm.Decimal) a list of INTEGER, while Scale="2" or "variable" keeps DECIMAL.
		if (scale == null || scale.equals("0")) {
			if (type == BasicType.DECIMAL) {
				return BasicType.INTEGER;
			} else if (type.isList() && type.getItemType() == BasicType.DECIMAL) {
				return DataType.listOf(BasicType.INTEGER);
			}
		}
		return type;
	}

	/**
	 * An Edm type, Collection(T), or a type that the schemas declare (qualified or
	 * alias-qualified); any other name is a CsdlException.
	 */
	private DataType resolveType(String name) {
		// "Collection(" has 11 characters, so the substring is the item type name; nested
		// collections recurse.
		if (name.startsWith("Collection(") && name.endsWith(")")) {
			return DataType.listOf(this.resolveType(name.substring(11, name.length() - 1)));
		}
		DataType type = CsdlParser.edmType(name);
		if (type == null) {
			// Non-Edm names are alias-qualified first, so "A.Order" with alias A for NS finds
			// "NS.Order".
			type = this.types_.get(this.qualify(name));
		}
		if (type == null) {
			throw CsdlException.withMessage(CharBuffer.join3("Unknown type '", name, "'."));
		}
		return type;
	}

	private static DataType edmType(String name) {
		return name.startsWith("Edm.") ? DataContext.forConversionToString().resolveAnyType(name) : null;
	}

	/**
	 * A default value of a basic or enumeration type; a text the type cannot take is a
	 * CsdlException.
	 */
	private static DataValue parseValue(DataType type, String text) {
		DataValue value;
		// Each type code that has a case picks a parser; other codes, such as those of structure
		// or list types, leave null and end in a CsdlException.
		switch (type.getCode()) {
			case 1: value = StringValue.of(text); break;
			case 3: value = BooleanValue.ofNullable(SchemaFormat.parseBoolean(text)); break;
			case 5: value = ByteValue.ofNullable(SchemaFormat.parseByte(text)); break;
			case 6: value = ShortValue.ofNullable(SchemaFormat.parseShort(text)); break;
			case 7: value = IntValue.ofNullable(SchemaFormat.parseInt(text)); break;
			case 8: value = LongValue.ofNullable(SchemaFormat.parseLong(text)); break;
			case 9: value = IntegerValue.ofNullable(SchemaFormat.parseInteger(text)); break;
			case 10: value = DecimalValue.ofNullable(SchemaFormat.parseDecimal(text)); break;
			case 11: value = FloatValue.ofNullable(SchemaFormat.parseFloat(text)); break;
			case 12: value = DoubleValue.ofNullable(SchemaFormat.parseDouble(text)); break;
			case 13: value = UnsignedByte.ofNullable(SchemaFormat.parseUnsignedByte(text)); break;
			// An enumeration default is matched through findMember on the enum type with the text
			// as given.
			case 17: value = (type instanceof EnumType) ? ((EnumType)type).findMember(text) : null; break;
			case 18: value = GuidValue.parse(text); break;
			case 22: value = LocalDate.parse(text); break;
			case 23: value = LocalTime.parse(text); break;
			case 24: value = LocalDateTime.parse(text); break;
			case 25: value = GlobalDateTime.parse(text); break;
			case 26: value = DayTimeDuration.parse(text); break;
			default: value = null; break;
		}
		if (value == null) {
			throw CsdlException.withMessage(CharBuffer.join5("Invalid default value '", text, "' for type '", type.getName(), "'."));
		}
		return value;
	}

	private static String attribute(XmlElement element, String name, String defaultValue) {
		String value = element.getAttribute(name);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * A numeric facet; an absent facet, or one of the words (max, variable, floating), is null.
	 */
	private static Integer facet(XmlElement element, String name) {
		String value = element.getAttribute(name);
		// SchemaFormat.parseInt returns null for text that is not an integer, so such a facet is
		// stored as absent.
		return (value == null) ? null : SchemaFormat.parseInt(value);
	}

	private static XmlElement readRoot(String xml) {
		XmlElement root;
		try {
			// Any XML syntax error is reported as a CsdlException, like other invalid metadata.
			root = XmlDocument.parseMixed(xml, false).getRootElement();
		} catch (XmlException e) {
			throw CsdlException.withMessage(CharBuffer.join2("Invalid metadata: ", e.getMessage()));
		}
		// Only the root's local name is checked, so the namespace prefix of Edmx is not checked.
		if (root == null || !root.getLocalName().equals("Edmx")) {
			throw CsdlException.withMessage("Invalid metadata: the root element is not edmx:Edmx.");
		}
		return root;
	}

	private static XmlElement required(XmlElement element, String name) {
		// Returns the first child of that name.
		XmlElement child = element.getElement(name);
		if (child == null) {
			throw CsdlException.withMessage(CharBuffer.join5("Invalid metadata: element '", element.getLocalName(), "' has no '", name, "' element."));
		}
		return child;
	}

	private static String requiredAttribute(XmlElement element, String name) {
		String value = element.getAttribute(name);
		if (value == null) {
			throw CsdlException.withMessage(CharBuffer.join5("Invalid metadata: element '", element.getLocalName(), "' has no '", name, "' attribute."));
		}
		return value;
	}

	/**
	 * Used for enum member values, which must be whole numbers that parseLong accepts; the message
	 * names the text and what it was for.
	 */
	private static long toLong(String text, String what) {
		Long v = SchemaFormat.parseLong(text);
		if (v == null) {
			throw CsdlException.withMessage(CharBuffer.join5("Invalid ", what, " '", text, "'."));
		}
		return v.longValue();
	}
}
