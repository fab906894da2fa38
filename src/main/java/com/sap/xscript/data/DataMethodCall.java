package com.sap.xscript.data;

/**
 * A call of a function or action, with its parameter values.
 */
public class DataMethodCall {
	private DataMethod method_;
	private ParameterList parameters_ = ParameterList.empty;
	public DataMethodCall() {
	}
	public DataMethod getMethod() {
		return this.method_;
	}
	public ParameterList getParameters() {
		return this.parameters_;
	}
	public void setMethod(DataMethod value) {
		this.method_ = value;
	}
	public void setParameters(ParameterList value) {
		this.parameters_ = value;
	}
}
