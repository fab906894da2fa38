package com.sap.mobile.lib.persistence;

/**
 * Thrown when an object cannot be written to or read back from its persisted form.
 */
@Deprecated
public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
