package com.sap.xscript.data;

/**
 * A term that annotations apply: a Term element of the metadata, or a term that annotations name
 * without a declaration (an XML attribute of another namespace, or an undeclared term).
 */
public class AnnotationTerm {
	private String name_ = "";
	private String qualifiedName_ = "";
	private DataType type_ = BasicType.STRING;
	private DataValue defaultValue_;
	private StringList appliesTo_ = new StringList();
	private AnnotationTerm baseTerm_;
	private AnnotationList annotationList_ = new AnnotationList();
	public AnnotationTerm(String name, String qualifiedName) {
		this.name_ = name;
		this.qualifiedName_ = qualifiedName;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	/**
	 * The kinds of model elements that the term applies to (the AppliesTo attribute).
	 */
	public StringList getAppliesTo() {
		return this.appliesTo_;
	}
	/**
	 * The term this one specializes, or null.
	 */
	public AnnotationTerm getBaseTerm() {
		return this.baseTerm_;
	}
	public DataValue getDefaultValue() {
		return this.defaultValue_;
	}
	public String getLocalName() {
		return this.name_;
	}
	public String getName() {
		return this.name_;
	}
	public String getQualifiedName() {
		return this.qualifiedName_;
	}
	public DataType getType() {
		return this.type_;
	}
	public void setAppliesTo(StringList value) {
		this.appliesTo_ = value;
	}
	public void setBaseTerm(AnnotationTerm value) {
		this.baseTerm_ = value;
	}
	public void setDefaultValue(DataValue value) {
		this.defaultValue_ = value;
	}
	public void setType(DataType value) {
		this.type_ = value;
	}
}
