package com.sap.xscript.data;

/**
 * A parameter of a function or action, with its facets; in a call it also holds a value.
 */
public class Parameter {
	private String name_ = "";
	private DataType type_ = BasicType.STRING;
	private DataValue value_;
	private Integer maxLength_;
	private Integer precision_;
	private Integer scale_;
	private int srid_ = Integer.MAX_VALUE;
	private int mode_ = 0;
	private boolean unicode_ = true;
	private boolean nullable_ = true;
	private AnnotationList annotationList_ = new AnnotationList();
	public Parameter() {
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	public Integer getMaxLength() {
		return this.maxLength_;
	}
	/**
	 * 0 for an unspecified mode, 1 In, 2 Out, 3 InOut (the Mode attribute of OData V2).
	 */
	public int getMode() {
		return this.mode_;
	}
	public String getName() {
		return this.name_;
	}
	public Integer getPrecision() {
		return this.precision_;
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
	public DataValue getValue() {
		return this.value_;
	}
	public boolean isNullable() {
		return this.nullable_;
	}
	public boolean isUnicode() {
		return this.unicode_;
	}
	/**
	 * Sets the facets; null stands for a facet that the metadata does not give.
	 */
	public void setFacets(Integer maxLength, Integer precision, Integer scale, Integer srid, boolean unicode) {
		this.maxLength_ = maxLength;
		this.precision_ = precision;
		this.scale_ = scale;
		this.srid_ = (srid == null) ? Integer.MAX_VALUE : srid.intValue();
		this.unicode_ = unicode;
	}
	public void setMode(int value) {
		this.mode_ = value;
	}
	public void setName(String value) {
		this.name_ = value;
	}
	public void setNullable(boolean value) {
		this.nullable_ = value;
	}
	public void setType(DataType value) {
		this.type_ = value;
	}
	public void setValue(DataValue value) {
		this.value_ = value;
	}
}
