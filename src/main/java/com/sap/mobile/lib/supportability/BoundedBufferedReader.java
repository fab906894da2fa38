package com.sap.mobile.lib.supportability;

import java.io.Reader;

/**
 * The bounded line reader of the HTTP utilities over a reader that other objects go on reading.
 * Its buffer holds a single character, so it never reads past the line it returns.
 */
@Deprecated
public class BoundedBufferedReader extends com.sap.smp.client.httpc.utils.BoundedBufferedReader {

    public BoundedBufferedReader(Reader in) {
        super(in, 1);
    }
}
