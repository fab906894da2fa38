package com.sap.xscript.atom;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.data.DataFormatException;

/**
 * Thrown when an Atom XML document does not hold what its reader expects.
 */
public class AtomException extends DataFormatException {
    protected AtomException(String message, Throwable cause) {
        super(message, cause);
    }
    public AtomException() {
        super();
    }
    /**
     * Builds "Cannot parse value '<value>' as type '<type>'.".
     */
    public static AtomException cannotParse(String value, String type) {
        return AtomException.withMessage(CharBuffer.join5("Cannot parse value '", value, "' as type '", type, "'."));
    }
    public static AtomException withCause(RuntimeException cause) {
        AtomException exception = new AtomException(null, cause);
        exception.setCause(cause);
        return exception;
    }
    public static AtomException withMessage(String message) {
        AtomException exception = new AtomException(message, null);
        exception.setMessage(message);
        return exception;
    }
}
