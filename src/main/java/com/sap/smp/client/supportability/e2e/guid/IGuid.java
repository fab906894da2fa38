package com.sap.smp.client.supportability.e2e.guid;

/**
 * A globally unique identifier in its binary and textual forms.
 */
public interface IGuid {

	/** The 16 bytes of the identifier, most significant first. */
	byte[] getBytes();

	/** The identifier in its dashed hexadecimal form. */
	String getHex();

	/** The identifier as 32 hexadecimal digits. */
	String toHexBinary();
}
