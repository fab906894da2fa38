/*
 * Stand-in for the offline OData engine (a native embedded database with sync, which cannot be had
 * here): a plain Java engine in stubs/, see Store.
 */
package com.sap.smp.client.odata.offline.lodata;

import android.util.Base64;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A primitive value, held in its OData V2 JSON form. */
public class Value {
    private final EdmType edmType;
    private final Object json;

    private Value(EdmType edmType, Object json) {
        this.edmType = edmType;
        this.json = json == JSONObject.NULL ? null : json;
    }

    static Value fromJson(EdmType edmType, Object json) {
        return new Value(edmType, json);
    }

    /** The value of a type from its text (ISO form for date and time, Base64 for binary); null text gives null. */
    public static Value create(EdmType edmType, String text) {
        if (text == null) {
            return new Value(edmType, null);
        }
        switch (edmType) {
            case BYTE:
            case SBYTE:
            case INT16:
            case INT32:
                return new Value(edmType, Integer.valueOf(text.trim()));
            case BOOLEAN:
                return new Value(edmType, Boolean.valueOf(text.trim()));
            case DATETIME:
                return new Value(edmType, "/Date(" + parseIso(text) + ")/");
            case DATETIMEOFFSET:
                return new Value(edmType, "/Date(" + parseIso(text) + "+0000)/");
            default:
                return new Value(edmType, text);
        }
    }

    public static Value fromBinary(byte[] bytes) {
        return new Value(EdmType.BINARY, bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP));
    }

    Object toJson() {
        return json == null ? JSONObject.NULL : json;
    }

    public ValueType getType() {
        if (json == null) {
            return ValueType.NULL_TYPE;
        }
        switch (edmType) {
            case BINARY:
                return ValueType.BINARY_TYPE;
            case BOOLEAN:
                return ValueType.BOOLEAN_TYPE;
            case BYTE:
            case SBYTE:
            case INT16:
            case INT32:
                return ValueType.INT_TYPE;
            case INT64:
                return ValueType.LONG_TYPE;
            case DECIMAL:
                return ValueType.DECIMAL_TYPE;
            case DOUBLE:
            case SINGLE:
                return ValueType.DOUBLE_TYPE;
            case DATETIME:
                return ValueType.DATETIME_TYPE;
            case DATETIMEOFFSET:
                return ValueType.DATETIMEOFFSET_TYPE;
            case TIME:
                return ValueType.TIME_TYPE;
            case GUID:
                return ValueType.GUID_TYPE;
            default:
                return ValueType.STRING_TYPE;
        }
    }

    /** The text of the value: ISO form for date and time ("2020-01-31T12:00:00"), Base64 for binary; null for null. */
    public String getString() {
        if (json == null) {
            return null;
        }
        String s = String.valueOf(json);
        if ((edmType == EdmType.DATETIME || edmType == EdmType.DATETIMEOFFSET) && s.startsWith("/Date(")) {
            String ms = s.substring(6, s.indexOf(')'));
            int offset = Math.max(ms.indexOf('+'), ms.lastIndexOf('-'));
            if (offset > 0) {
                ms = ms.substring(0, offset);
            }
            return formatIso(Long.parseLong(ms)) + (edmType == EdmType.DATETIMEOFFSET ? "Z" : "");
        }
        return s;
    }

    public byte[] getBinary() {
        return json == null ? null : Base64.decode(String.valueOf(json), Base64.DEFAULT);
    }

    /** The value as a URI literal of the given type, such as 'text', 12L, X'0A1B' or datetime'2020-01-31T12:00:00'. */
    public static String toEdmLiteralForm(Value value, EdmType type) {
        String s = value.getString();
        if (s == null) {
            return "null";
        }
        switch (type) {
            case STRING:
                return "'" + s.replace("'", "''") + "'";
            case BINARY:
                StringBuilder hex = new StringBuilder("X'");
                for (byte b : value.getBinary()) {
                    hex.append(String.format("%02X", b & 0xff));
                }
                return hex.append('\'').toString();
            case INT64:
                return s + "L";
            case DECIMAL:
                return s + "M";
            case DOUBLE:
                return s + "d";
            case SINGLE:
                return s + "f";
            case GUID:
                return "guid'" + s + "'";
            case DATETIME:
                return "datetime'" + s + "'";
            case DATETIMEOFFSET:
                return "datetimeoffset'" + s + "'";
            case TIME:
                return "time'" + s + "'";
            default:
                return s;
        }
    }

    /** The text of a URI literal: "'O''Neil'" gives "O'Neil", "12L" gives "12", "guid'ab'" gives "ab". */
    static String fromLiteral(String literal) {
        String s = literal.trim();
        int quote = s.indexOf('\'');
        if (quote >= 0 && s.endsWith("'") && s.length() > quote + 1) {
            return s.substring(quote + 1, s.length() - 1).replace("''", "'");
        }
        if (s.length() > 1 && "LlMmDdFf".indexOf(s.charAt(s.length() - 1)) >= 0 && !s.startsWith("X")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static SimpleDateFormat iso(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatIso(long ms) {
        return iso(ms % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(ms));
    }

    private static long parseIso(String text) {
        String t = text.endsWith("Z") ? text.substring(0, text.length() - 1) : text;
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return iso(p).parse(t).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }
}
