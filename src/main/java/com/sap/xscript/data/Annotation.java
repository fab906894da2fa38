package com.sap.xscript.data;

/**
 * An annotation of a model element: a term, a value and an optional qualifier.
 */
public class Annotation {
	private AnnotationTerm term_;
	private DataValue value_;
	private String qualifier_;
	public Annotation(AnnotationTerm term, DataValue value, String qualifier) {
		this.term_ = term;
		this.value_ = value;
		this.qualifier_ = qualifier;
	}
	/**
	 * The qualifier, or null.
	 */
	public String getQualifier() {
		return this.qualifier_;
	}
	public AnnotationTerm getTerm() {
		return this.term_;
	}
	public DataValue getValue() {
		return this.value_;
	}
}
