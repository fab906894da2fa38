/*
 * Wraps a UUID built from its text form, from 16 raw bytes, or at random. It gives the value back
 * as bytes, as dashed text, or as plain hex digits. ByteBuffer's default big-endian order makes
 * getBytes return the same array that the byte constructor read.
 */
package com.sap.smp.client.supportability.e2e.guid;

import java.nio.ByteBuffer;
import java.util.UUID;

class GuidImpl implements IGuid {

    UUID myID;

    public GuidImpl(String id) {
        myID = UUID.fromString(id);
    }

    public GuidImpl(byte[] id) {
        // Bytes 0-7 become the most significant half and bytes 8-15 the least significant half. A
        // shorter array makes getLong throw BufferUnderflowException, and bytes past the 16th are
        // ignored.
        ByteBuffer bb = ByteBuffer.wrap(id);
        long firstLong = bb.getLong();
        long secondLong = bb.getLong();
        myID = new UUID(firstLong, secondLong);
    }

    public GuidImpl() {
        myID = UUID.randomUUID();
    }

    @Override
    public byte[] getBytes() {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(myID.getMostSignificantBits());
        bb.putLong(myID.getLeastSignificantBits());

        return bb.array();
    }

    @Override
    public String getHex() {
        return myID.toString();
    }

    @Override
    public String toHexBinary() {
        // Dropping the four dashes of the 36-character form leaves 32 hex digits.
        return myID.toString().replaceAll("-", "");
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj.getClass() == this.getClass()) {
            UUID objUUID = ((GuidImpl)obj).getID();
            if (objUUID.getLeastSignificantBits() == myID.getLeastSignificantBits() &&
                objUUID.getMostSignificantBits() == myID.getMostSignificantBits()) {
              equal = true;
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
      assert false : "hashCode not designed";
      return 42; // like any other constant :)
    }

    private UUID getID() {
        return myID;
    }
}
