/*
 * Wraps a parsed Property element. EDM attributes are read directly, and SAP annotation attributes
 * are read through the prefix that prefixMapping holds for their namespace. Boolean flags follow
 * two defaults: nullable, creatable, updatable, deletable, searchable and filterable are true
 * unless the attribute equals "false" in any case, while fixed length and unicode are false unless
 * the attribute equals "true". Numeric attributes parse to int and fall back to zero. Nested
 * Property documents hold complex-type members, which are added with putChildPropertyData and
 * found by name or by attribute.
 */
package com.sap.mobile.lib.parser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Deprecated
public class ODataProperty extends ParserDocument implements IODataProperty {

	private static final long serialVersionUID = 2788236361666405931L;

	public ODataProperty(){
		super("Property");
	}
	
	protected ODataProperty(int[] routes, String[] values) {
		super(routes, values);
	}

	public ODataProperty(ParserDocument doc) {
		super(doc);
	}

	@Override
	public String getName() {
		return getAttribute("Name");
	}

	@Override
	public String getType() {
		return getAttribute("Type");
	}

	@Override
	public String getLabel() {
		String prefix = prefixMapping.get("http://www.sap.com/Protocols/SAPData");

		return getAttribute(prefix + ":" + "label");
	}
	
	@Override
	public boolean isNullable() {
		// "FALSE" gives false, and any other text gives true; equalsIgnoreCase is false for a null
		// argument, so an absent attribute also gives true.
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute("Nullable")));
	}	
	
	@Override
	public boolean hasFixedLength(){
		// The opposite default: only "true" in any case gives true, and an absent attribute gives
		// false.
		return Boolean.TRUE.toString().equalsIgnoreCase(getAttribute("FixedLength"));
	}

	@Override
	public boolean isCreatable() {
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute(
				prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
						+ "creatable")));
	}

	@Override
	public boolean isUpdatable() {
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute(
				prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
						+ "updatable")));
	}

	@Override
	public boolean isDeletable() {
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute(
				prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
						+ "deletable")));
	}

	@Override
	public boolean isSearchable() {
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute(
				prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
						+ "searchable")));
	}

	@Override
	public boolean isFilterable() {
		return !(Boolean.FALSE.toString().equalsIgnoreCase(getAttribute(
				prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
						+ "filterable")));
	}
	
	@Override
	public boolean isUnicode(){
		return Boolean.TRUE.toString().equalsIgnoreCase(getAttribute("Unicode"));
	}
	
	@Override
	public String getDefaultValue(){
		return getAttribute("DefaultValue");
	}
	
	@Override
	public String getPrecision(){
		return getAttribute("Precision");
	}
	
	@Override
	public String getScale(){
		return getAttribute("Scale");
	}
	
	@Override
	public String getCollation(){
		return getAttribute("Collation");
	}

	@Override
	public String getSemantics() {
		return getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData") + ":"
				+ "semantics");
	}	
	
	@Override
	public int getMaxLength() {
		int i = 0;
		
		try{
			// Any parse failure, such as "abc" or an absent attribute, leaves 0, so callers cannot
			// tell that apart from an explicit MaxLength of 0.
			i = Integer.parseInt(getAttribute("MaxLength"));
		} catch (Exception uncritical) {			
		}
		
		return i;
	}
	
	protected static final String DISPLAY_ORDER = "display-order";

	@Override
	public int getListDisplayOrder() {
		int i = 0;
		
		try{
			i = Integer.parseInt(getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData/GenericPlayer") + ":"
					+ DISPLAY_ORDER));
		} catch (Exception uncritical) {			
		}
		
		return i;
	}

	@Override
	public int getDetailDisplayOrder() {
		int i = 0;
		
		try{
			// Reads the same display-order attribute as getListDisplayOrder, so both methods
			// return the same number for a property.
			i = Integer.parseInt(getAttribute(prefixMapping.get("http://www.sap.com/Protocols/SAPData/GenericPlayer") + ":"
					+ DISPLAY_ORDER));
		} catch (Exception uncritical) {			
		}
		
		return i;
	}

	@Override
	public boolean isComplex(){
		boolean b = false;
		
		// "Edm.String" becomes "EDM.STRING" and is treated as simple. "MyNs.Address" becomes
		// "MYNS.ADDRESS", which cannot be an enum constant name because of the dot, so valueOf
		// throws and the type counts as complex.
		String upperType = getAttribute("Type").toUpperCase(Locale.ENGLISH);
		if (!upperType.startsWith("EDM.")) {
			try {
				IParserDocument.EDMSIMPLETYPES.valueOf(upperType);
			} catch (java.lang.IllegalArgumentException e) {
				b = true;
			}
		}			

		return b;
	}
	
	@Override
	public void putChildPropertyData(IODataProperty property){
		putDocument(property);
	}
	
	@Override
	public IODataProperty getChildPropertyData(String propertyName) {
		if (propertyName == null) {
			throw new IllegalArgumentException("Argument 'propertyName' must not be null.");
		}

		// Searches the direct Property children by their Name attribute; the first match wins, and
		// no match returns null.
		List<IParserDocument> documents = this.getDocumentsWithAttribute("Name",
				propertyName, "Property");
		
		return (documents != null && !documents.isEmpty()) ? new ODataProperty((ParserDocument) documents
				.get(0))
				: null;
	}
	
	@Override
	public List<IODataProperty> getChildPropertiesDataWithAttribute(
			String attributeName, String attributeValue) {
		// The short form passes false for addByDefault.
		return getChildPropertiesDataWithAttribute(attributeName, attributeValue, false);
	}

	@Override
	public List<IODataProperty> getChildPropertiesDataWithAttribute(
			String attributeName, String attributeValue,
			boolean addByDefault) {
		if (attributeName == null) {
			throw new IllegalArgumentException("Argument 'attributeName' must not be null.");
		}
		if (attributeValue == null) {
			throw new IllegalArgumentException("Argument 'attributeValue' must not be null.");
		}

		// Both arguments were checked for null above; addByDefault goes unchanged to
		// getDocumentsWithAttribute.
		List<IParserDocument> documents = this.getDocumentsWithAttribute(
				attributeName, attributeValue, addByDefault, "Property");

		List<IODataProperty> properties = new ArrayList<IODataProperty>();
		for (IParserDocument document : documents) {
			properties.add(new ODataProperty((ParserDocument) document));
		}

		return properties;
	}
	
	@Override
	public List<IODataProperty> getChildPropertiesData() {
		List<IParserDocument> documents = this.getDocuments("Property");
		
		List<IODataProperty> properties = new ArrayList<IODataProperty>();
		for (IParserDocument document : documents) {
			properties.add(new ODataProperty((ParserDocument) document));
		}				

		return properties;
	}
	
	@Override
	public String getValue(){
		return super.getValue();
	}
	
	@Override
	public void setValue(String value){
		// A null value is ignored, so the previous value stays in place.
		if (value != null){
			super.putValue(value);
		}
	}
	
	/**
	 * Non-static inner class, so an instance needs an enclosing property, e.g. prop.new
	 * ListDisplayOrderComparator().
	 */
	public class ListDisplayOrderComparator implements Comparator<IODataProperty> {
		@Override
		public int compare(IODataProperty arg0, IODataProperty arg1) {
			// A null arg1 returns -1, and otherwise a null arg0 returns 1, so null properties sort
			// after others. Orders 3 and 7 give -4, so the lower order sorts first.
			return (arg1 == null) ? -1 : ((arg0 == null) ? 1
					: (arg0.getListDisplayOrder() - arg1.getListDisplayOrder()));
		}				
	}
	
	public class DetailDisplayOrderComparator implements Comparator<IODataProperty> {
		@Override
		public int compare(IODataProperty arg0, IODataProperty arg1) {
			// Same ordering as the list comparator, but based on getDetailDisplayOrder.
			return (arg1 == null) ? -1 : ((arg0 == null) ? 1
					: (arg0.getDetailDisplayOrder() - arg1.getDetailDisplayOrder()));
		}				
	}
}
