package com.sap.mobile.lib.sdmpersistence;

import java.io.BufferedReader;
import java.io.BufferedWriter;

/**
 * An object that writes itself as text and reads itself back from that text.
 */
@Deprecated
public interface ISDMPersistable
{
	void write(BufferedWriter writer) throws Exception;
	
	void read(BufferedReader reader) throws Exception;
}
