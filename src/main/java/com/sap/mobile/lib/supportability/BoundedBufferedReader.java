package com.sap.mobile.lib.supportability;

import java.io.Reader;

/**
 * Line reader with a bounded line length. A buffer of one character keeps it from reading ahead,
 * so a caller's reader that is wrapped for a few lines loses none of the lines after them.
 */
@Deprecated
public class BoundedBufferedReader extends com.sap.smp.client.httpc.utils.BoundedBufferedReader
{
	public BoundedBufferedReader(Reader in)
	{
		super(in, 1);
	}
}
