/*
 * Converts a numeric DataValue of any supported kind into one Java numeric type (byte, short, int,
 * long, float, double, BigInteger, BigDecimal), and negates numeric values. Each method first
 * passes its input through notNull, then switches on the value's DataType code to pick the
 * matching unwrap helper and conversion. Plain Java casts handle most narrowing between
 * primitives, while the integer and decimal cases go through IntegerFunction, DecimalFunction or
 * SchemaFormat. A type code outside the numeric set ends in a DataQueryException, so callers never
 * get a result for a non-numeric value.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.DecimalFunction;
import com.sap.xscript.core.DecimalOperator;
import com.sap.xscript.core.IntegerFunction;
import com.sap.xscript.core.IntegerOperator;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.SchemaFormat;

import java.math.BigDecimal;
import java.math.BigInteger;

/*
 * 
 * Query numeric functions.
 *
 */
abstract class QueryNumber {

    /**
     * Narrows any numeric value to a byte. Cases that use a plain (byte) cast wrap around rather
     * than fail, e.g. an int of 300 becomes 44 (300 - 256), and a double of 300.7 is first
     * truncated to 300 and then wrapped to 44.
     */
    public static byte getByte(DataValue input) {
        // Checked before getDataType is read, so a null input raises a DataQueryException with a
        // message instead of a NullPointerException.
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            // Arbitrary-precision integers use the library helper rather than a cast, because a
            // BigInteger cannot be cast to byte directly.
            return IntegerFunction.toByte(IntegerValue.unwrap(value));

        case 6: // short
            return (byte) ShortValue.unwrap(value);

        case 7: // int
            return (byte) IntValue.unwrap(value);

        case 8: // long
            return (byte) LongValue.unwrap(value);

        case 5: // byte
            return ByteValue.unwrap(value);

        case 14: // unsigned short
            return (byte) UnsignedShort.unwrap(value);

        case 13: // unsigned byte
            return (byte) UnsignedByte.unwrap(value);

        case 10: // decimal
            return DecimalFunction.toByte(DecimalValue.unwrap(value));

        case 12: // double
            return (byte) DoubleValue.unwrap(value);

        case 11: // float
            return (byte) FloatValue.unwrap(value);

        // Any other type code, such as a string or boolean value, is not numeric here and is
        // reported as a cast failure naming the target type.
        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "byte"));
        }
    }

    /**
     * Widens any numeric value to a BigDecimal; the primitive cases go through DecimalFunction's
     * from-helpers.
     */
    public static BigDecimal getDecimal(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 5: // byte
            return DecimalFunction.fromByte(ByteValue.unwrap(value));

        case 6: // short
            return DecimalFunction.fromShort(ShortValue.unwrap(value));

        case 7: // int
            return DecimalFunction.fromInt(IntValue.unwrap(value));

        case 8: // long
            return DecimalFunction.fromLong(LongValue.unwrap(value));

        case 9: // integer
            // A BigInteger is turned into a decimal by way of its text form: IntegerFunction
            // writes the digits and SchemaFormat parses them back as a decimal.
            return SchemaFormat.toDecimal(IntegerFunction.toString(IntegerValue.unwrap(value)));

        case 10: // decimal
            return DecimalValue.unwrap(value);

        case 13: // unsigned byte
            // Unsigned byte and unsigned short unwrap to values that fit in an int, so the int
            // helper is used for both.
            return DecimalFunction.fromInt(UnsignedByte.unwrap(value));

        case 14: // unsigned short
            return DecimalFunction.fromInt(UnsignedShort.unwrap(value));

        case 12: // double
            return DecimalFunction.fromDouble(DoubleValue.unwrap(value));

        case 11: // float
            return DecimalFunction.fromFloat(FloatValue.unwrap(value));

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "decimal"));
        }
    }

    /**
     * Widens to double. The byte, short, int and float cases widen exactly; long values above 2^53
     * in size, and big integers or decimals, can lose precision in the helper or widening.
     */
    public static double getDouble(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 5: // byte
            return ByteValue.unwrap(value);

        case 6: // short
            return ShortValue.unwrap(value);

        case 7: // int
            return IntValue.unwrap(value);

        case 8: // long
            return LongValue.unwrap(value);

        case 9: // integer
            return IntegerFunction.toDouble(IntegerValue.unwrap(value));

        case 10: // decimal
            return DecimalFunction.toDouble(DecimalValue.unwrap(value));

        case 12: // double
            return DoubleValue.unwrap(value);

        case 11: // float
            return FloatValue.unwrap(value);

        case 13: // unsigned byte
            return UnsignedByte.unwrap(value);

        case 14: // unsigned short
            return UnsignedShort.unwrap(value);

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "double"));
        }
    }

    /**
     * Converts to float. Integer kinds widen implicitly; int and long values above 2^24 in size
     * can round, e.g. an int of 16777217 becomes 16777216.0f.
     */
    public static float getFloat(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            return IntegerFunction.toFloat(IntegerValue.unwrap(value));

        case 6: // short
            return ShortValue.unwrap(value);

        case 7: // int
            return IntValue.unwrap(value);

        case 8: // long
            return LongValue.unwrap(value);

        case 5: // byte
            return ByteValue.unwrap(value);

        case 14: // unsigned short
            return UnsignedShort.unwrap(value);

        case 13: // unsigned byte
            return UnsignedByte.unwrap(value);

        case 10: // decimal
            return DecimalFunction.toFloat(DecimalValue.unwrap(value));

        case 12: // double
            // Explicit cast needed because double to float narrows; values beyond float range
            // become infinity.
            return (float) DoubleValue.unwrap(value);

        case 11: // float
            return FloatValue.unwrap(value);

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "float"));
        }
    }

    /**
     * Converts to int. Casts from double and float truncate toward zero and saturate at the int
     * limits, with NaN giving 0; e.g. -2.9 becomes -2.
     */
    public static int getInt(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            return IntegerFunction.toInt(IntegerValue.unwrap(value));

        case 6: // short
            return ShortValue.unwrap(value);

        case 7: // int
            return IntValue.unwrap(value);

        case 8: // long
            // A long cast keeps only the low 32 bits, so 4294967297L becomes 1.
            return (int) LongValue.unwrap(value);

        case 5: // byte
            return ByteValue.unwrap(value);

        case 14: // unsigned short
            return UnsignedShort.unwrap(value);

        case 13: // unsigned byte
            return UnsignedByte.unwrap(value);

        case 10: // decimal
            return DecimalFunction.toInt(DecimalValue.unwrap(value));

        case 12: // double
            return (int) DoubleValue.unwrap(value);

        case 11: // float
            return (int) FloatValue.unwrap(value);

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "int"));
        }
    }

    /**
     * Widens any numeric value to a BigInteger; the decimal case parses the decimal's text form as
     * an integer rather than calling a direct conversion.
     */
    public static BigInteger getInteger(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            return IntegerValue.unwrap(value);

        case 6: // short
            return IntegerFunction.fromShort(ShortValue.unwrap(value));

        case 7: // int
            return IntegerFunction.fromInt(IntValue.unwrap(value));

        case 8: // long
            return IntegerFunction.fromLong(LongValue.unwrap(value));

        case 5: // byte
            return IntegerFunction.fromByte(ByteValue.unwrap(value));

        case 14: // unsigned short
            return IntegerFunction.fromInt(UnsignedShort.unwrap(value));

        case 13: // unsigned byte
            return IntegerFunction.fromInt(UnsignedByte.unwrap(value));

        case 10: // decimal
            return SchemaFormat.toInteger(DecimalFunction.toString(DecimalValue.unwrap(value)));

        case 12: // double
            return IntegerFunction.fromDouble(DoubleValue.unwrap(value));

        case 11: // float
            return IntegerFunction.fromFloat(FloatValue.unwrap(value));

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "integer"));
        }
    }

    /**
     * Converts to long. All integer kinds up to int widen exactly; double and float truncate
     * toward zero and saturate at the long limits.
     */
    public static long getLong(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            return IntegerFunction.toLong(IntegerValue.unwrap(value));

        case 6: // short
            return ShortValue.unwrap(value);

        case 7: // int
            return IntValue.unwrap(value);

        case 8: // long
            return LongValue.unwrap(value);

        case 5: // byte
            return ByteValue.unwrap(value);

        case 14: // unsigned short
            return UnsignedShort.unwrap(value);

        case 13: // unsigned byte
            return UnsignedByte.unwrap(value);

        case 10: // decimal
            return DecimalFunction.toLong(DecimalValue.unwrap(value));

        case 12: // double
            return (long) DoubleValue.unwrap(value);

        case 11: // float
            return (long) FloatValue.unwrap(value);

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "long"));
        }
    }

    /**
     * Converts to short. Int, long and unsigned short casts keep only the low 16 bits, so an
     * unsigned short of 40000 becomes -25536 (40000 - 65536).
     */
    public static short getShort(DataValue input) {
        DataValue value = notNull(input);
        DataType dataType = value.getDataType();

        switch (dataType.getCode()) {
        case 9: // integer
            return IntegerFunction.toShort(IntegerValue.unwrap(value));

        case 6: // short
            return ShortValue.unwrap(value);

        case 7: // int
            return (short) IntValue.unwrap(value);

        case 8: // long
            return (short) LongValue.unwrap(value);

        case 5: // byte
            return (short) ByteValue.unwrap(value);

        case 14: // unsigned short
            return (short) UnsignedShort.unwrap(value);

        case 13: // unsigned byte
            return (short) UnsignedByte.unwrap(value);

        case 10: // decimal
            return DecimalFunction.toShort(DecimalValue.unwrap(value));

        case 12: // double
            return (short) DoubleValue.unwrap(value);

        case 11: // float
            return (short) FloatValue.unwrap(value);

        default:
            throw DataQueryException.withCause(CastException.cannotCast(value, "short"));
        }
    }

	/**
	 * Returns the numeric negation as a new DataValue, choosing the result type per case; the
	 * result type is not always the input type.
	 */
	static DataValue negate(DataValue input) {
		DataValue value = notNull(input);
		DataType dataType = value.getDataType();
		switch (dataType.getCode()) {
		case 9: // integer
			return IntegerValue.of(IntegerOperator.negate(IntegerValue.unwrap(value)));

		case 6: // short
			// Short and byte results are wrapped as int because negating the smallest value does
			// not fit back: -(-32768) is 32768 and -(-128) is 128.
			return IntValue.of(-ShortValue.unwrap(value));

		case 7: // int
			// Java int negation wraps, so negating Integer.MIN_VALUE yields Integer.MIN_VALUE
			// itself; the long case behaves the same at Long.MIN_VALUE.
			return IntValue.of(-IntValue.unwrap(value));

		case 8: // long
			return LongValue.of(-LongValue.unwrap(value));

		case 5: // byte
			return IntValue.of(-ByteValue.unwrap(value));

		case 14: // unsigned short
			return UnsignedShort.of(-UnsignedShort.unwrap(value));

		case 13: // unsigned byte
			return UnsignedByte.of(-UnsignedByte.unwrap(value));

		case 10: // decimal
			return DecimalValue.of(DecimalOperator.negate(DecimalValue.unwrap(value)));

		case 12: // double
			return DoubleValue.of(-DoubleValue.unwrap(value));

		case 11: // float
			return FloatValue.of(-FloatValue.unwrap(value));

		default:
			// Unlike the get methods, failure here carries a plain message naming the type rather
			// than a CastException cause.
			throw DataQueryException.withMessage(CharBuffer.join2("Cannot negate ", ObjectFunction.toString(dataType)));
		}
	}

	/**
	 * Shared guard used at the start of every conversion and of negate; returns its argument
	 * unchanged when it is not null.
	 */
	static DataValue notNull(DataValue value) {
		if (value == null) {
			throw DataQueryException.withMessage("Unexpected null number value.");
		}
		return value;
	}
}
