package com.sap.xscript.data;

/**
 * A function or action: an import of an entity container, or one declared in a schema (bound or
 * unbound).
 */
public class DataMethod {
	private String name_ = "";
	private String qualifiedName_ = "";
	private String resourcePath_ = "";
	private String targetPath_ = "";
	private String httpMethod_ = "GET";
	private EntitySet entitySet_;
	private ParameterList parameters_ = new ParameterList();
	private DataType returnType_ = DataType.unknown;
	private AnnotationList annotationList_ = new AnnotationList();
	private boolean nullable_ = true;
	private boolean action_ = false;
	private boolean bound_ = false;
	private boolean imported_ = false;
	private boolean overloaded_ = false;
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	/**
	 * A method of the name and qualified name; resource and target path start as the name.
	 */
	public DataMethod(String name, String qualifiedName) {
		this.name_ = name;
		this.qualifiedName_ = qualifiedName;
		this.resourcePath_ = name;
		this.targetPath_ = name;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	/**
	 * The entity set of the result, or null.
	 */
	public EntitySet getEntitySet() {
		return this.entitySet_;
	}
	public String getHttpMethod() {
		return this.httpMethod_;
	}
	public String getName() {
		return this.name_;
	}
	public ParameterList getParameters() {
		return this.parameters_;
	}
	public String getResourcePath() {
		return this.resourcePath_;
	}
	/**
	 * The return type, or DataType.unknown for none.
	 */
	public DataType getReturnType() {
		return this.returnType_;
	}
	public String getTargetPath() {
		return this.targetPath_;
	}
	public boolean isAction() {
		return this.action_;
	}
	public boolean isBound() {
		return this.bound_;
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public boolean isFunction() {
		return !this.action_;
	}
	public boolean isImported() {
		return this.imported_;
	}
	/**
	 * True if the schema declares more than one method of this name.
	 */
	public boolean isOverloaded() {
		return this.overloaded_;
	}
	public boolean isNullable() {
		return this.nullable_;
	}
	public boolean isRemoved() {
		return this.removed_;
	}
	public void setAction(boolean value) {
		this.action_ = value;
	}
	public void setBound(boolean value) {
		this.bound_ = value;
	}
	public void setEntitySet(EntitySet value) {
		this.entitySet_ = value;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	public void setHttpMethod(String value) {
		this.httpMethod_ = value;
	}
	public void setImported(boolean value) {
		this.imported_ = value;
	}
	public void setNullable(boolean value) {
		this.nullable_ = value;
	}
	public void setOverloaded(boolean value) {
		this.overloaded_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
	public void setResourcePath(String value) {
		this.resourcePath_ = value;
	}
	public void setReturnType(DataType value) {
		this.returnType_ = value;
	}
	public void setTargetPath(String value) {
		this.targetPath_ = value;
	}
}
