package com.sap.xscript.core;

/**
 * A function of one argument.
 */
public interface Function1<A, R> {
	R call(A arg);
}
