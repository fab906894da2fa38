package com.sap.mobile.lib.parser;

/**
 * Thrown when a payload cannot be parsed.
 */
@Deprecated
public class ParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParserException(Throwable cause) {
        super(cause);
    }
}
