/*
 * Builds the URL text for an OData-style request from a DataQuery and a DataContext. format is the
 * entry point. It joins the query-option fragments from the format* helpers, then builds a
 * resource prefix from either a method call or an entity set with its key, property path, type
 * cast and count segment, and finally appends the parameter aliases held by the context. Each
 * option helper returns either "" or text that starts with the separator character it is given:
 * '&' at the top level and ';' inside a V4 expand. formatDataValue is the recursive dispatcher
 * that turns values, paths, filters, functions and operators into literal text, with a different
 * syntax for version codes below 400. The context carries the state these calls share: the version
 * code, bind-option bit 0x100 (switched on around key and V4 parameter formatting) and an alias
 * map that formatDataValue adds to through context.addAlias.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.Base16Binary;
import com.sap.xscript.core.Base64Binary;
import com.sap.xscript.core.BooleanFunction;
import com.sap.xscript.core.ByteFunction;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CharFunction;
import com.sap.xscript.core.DecimalFunction;
import com.sap.xscript.core.DoubleFunction;
import com.sap.xscript.core.FloatFunction;
import com.sap.xscript.core.GUID;
import com.sap.xscript.core.Ignore;
import com.sap.xscript.core.IntFunction;
import com.sap.xscript.core.IntegerFunction;
import com.sap.xscript.core.LongFunction;
import com.sap.xscript.core.NullableInt;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.NullableString;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.ShortFunction;
import com.sap.xscript.core.StringDefault;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.StringOperator;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.json.JsonValue;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class QueryFormatter {

   /**
    * When firstNested is true, opens a parenthesis and drops the first character of
    * stringToAppend, which is its separator. For example, ";$top=5" becomes "($top=5". Otherwise
    * the text is appended unchanged.
    */
   static void appendQueryExpandOption(boolean firstNested, String stringToAppend,
         CharBuffer options) {
      if (firstNested) {
         options.append("(");
         options.append(StringFunction.substring(stringToAppend, 1));
      } else {
         options.append(stringToAppend);
      }
   }

   /**
    * A URL set directly on the query is returned as is. Otherwise the result is relative: prefix,
    * then options, then alias suffix, with no service root.
    */
   public static String format(DataQuery query, DataContext context) {
      // There is the possibility of directly specifying url
      // So return that as the result
      String url = query.getUrl();
      if (url == null) {
         int version = context.getVersionCode();

         // The argument order fixes the order of options in the URL: $select, custom options,
         // $expand, $filter, $search, $orderby, $skip/$top, then the count option. Each non-empty
         // fragment starts with '&', so joining them gives text such as "&$select=Name&$top=5".
         String options = CharBuffer.join8(formatSelect(query, context, '&'),
               formatCustom(query, context, '&'),
               formatExpand(query, context, '&'),
               formatFilter(query, context, '&'),
               formatSearch(query, context, '&'),
               formatOrderBy(query, context, '&'),
               formatSkipTop(query, context, '&'),
               formatInlineCount(query, context, '&'));
         // Turns the leading separator into the query-string start, so "&$top=5" becomes
         // "?$top=5". When no options are present, options stays "".
         if (StringFunction.startsWith(options, CharFunction.toString('&'))) {
            options = CharBuffer.join2("?", StringFunction.substring(options, 1));
         }

         String prefix = "";
         EntitySet entitySet = query.getEntitySet();
         DataMethodCall methodCall = query.getMethodCall();
         // A method call takes precedence over the entity set. In that case the set and key are
         // used only inside formatCall, and only for a bound method.
         if (methodCall != null) {
            prefix = formatCall(query, methodCall, context);
            // Before V4, formatCall starts its parameters with '?', so the options must continue
            // with '&'. For example, "GetTop?n=3" followed by "&$skip=1", rather than a second
            // '?'.
            if (version < 400 && methodCall.getParameters().length() != 0 && StringFunction
                  .startsWith(options, "?")) {
               options = CharBuffer.join2("&", StringFunction.substring(options, 1));
            }
         } else if (entitySet != null) {
            EntityKey entityKey = query.getEntityKey();
            String keyString = "";
            // Singletons are addressed without a key, so any key on the query is ignored for them.
            if (entityKey != null && !entitySet.isSingleton()) {
               // bind option 0x100 is set while the key is formatted inside the resource path
               context.setBindOptions(context.getBindOptions() | 0x100);
               keyString = formatEntityKey(entityKey, entitySet.getEntityType(), context);
               // Clears the bit right after the key is written, so options and alias values
               // formatted afterwards are not treated as being inside the path.
               context.setBindOptions(context.getBindOptions() & ~0x100);
            }
            // Example: resource path "Customers" and key "(42)" give "Customers(42)". A property
            // path then adds "/Address", a derived type adds "/" plus its qualified name, and a
            // count-only query adds "/$count" last.
            prefix = CharBuffer.join2(
                  StringFunction.percentEncode(entitySet.getResourcePath()),
                  keyString);
            DataPath propertyPath = query.getPropertyPath();
            if (propertyPath != null) {
               prefix = CharBuffer.join3(prefix, "/", formatDataPath(propertyPath, context));
            }
            StructureType derivedType = query.getDerivedType();
            if (derivedType != null) {
               prefix = CharBuffer.join3(prefix, "/", StringFunction
                     .percentEncode(derivedType.getQualifiedName()));
            }
            if (query.getCountOnly()) {
               prefix = CharBuffer.join2(prefix, "/$count");
            }
         }

         String suffix = "";
         // Runs after the prefix and options are built, because formatDataValue calls
         // context.addAlias while formatting them.
         DataValueMap aliasValues = context.getAliasValues();
         if (aliasValues != null) {
            CharBuffer buffer = new CharBuffer();
            DataValueMap_EntryList entries = aliasValues.entries();
            int entryCount = entries.length();
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
               DataValueMap_Entry entry = entries.get(entryIndex);
               String name = entry.getKey();
               DataValue value = entry.getValue();
               // Only the first alias can open the query string, and only when there are no
               // options. For example, "People(@a1)" with no options becomes
               // "People(@a1)?@a1=..."; with options it becomes "...&@a1=...".
               buffer.add(buffer.getLength() == 0 && options.length() == 0 ? '?' : '&');
               buffer.add('@');
               buffer.append(name);
               buffer.add('=');

               // The alias value goes through formatDataValue in the usual way, so a string value
               // is written single-quoted and percent-encoded.
               buffer.append(formatDataValue(value, context));
            }
            suffix = buffer.toString();
         }
         url = CharBuffer.join3(prefix, options, suffix);
      }
      return url;
   }

   /**
    * Builds the path of a function or action call. For a bound method with both an entity set and
    * a key, it starts with "Set(key)/". From V4 on, parameters go inside parentheses, e.g.
    * "Name(a=1,b='x')". Before V4 they form a query string, e.g. "Name?a=1&b='x'".
    */
   static String formatCall(DataQuery query, DataMethodCall call, DataContext context) {
      int version = context.getVersionCode();
      final boolean atMostV2 = version <= 200;
      final boolean atLeastV4 = version >= 400;

      CharBuffer buffer = new CharBuffer();
      EntitySet entitySet = query.getEntitySet();
      EntityKey entityKey = query.getEntityKey();
      DataMethod dataMethod = call.getMethod();
      ParameterList parameters = call.getParameters().copy();

      // All three conditions must hold. If either the set or the key is missing, the output starts
      // directly with the method's resource path and has no binding segment.
      if (dataMethod.isBound() && entitySet != null && entityKey != null) {
         buffer.append(StringFunction.percentEncode(entitySet.getResourcePath()));
         String keyString = formatEntityKey(entityKey, entitySet.getEntityType(), context);
         buffer.append(keyString);
         buffer.add('/');
      }
      buffer.append(StringFunction.percentEncode(dataMethod.getResourcePath()));

      boolean first = true;
      // Parameters are left out when the method's HTTP method is POST, unless the version code is
      // 200 or lower, where they are always written.
      if (!NullableString.hasValue(dataMethod.getHttpMethod(), "POST") || atMostV2) {
         // In V4 the parentheses are written even when there are no parameters, which gives
         // "Name()". Before V4, no parameters means no '?' at all.
         if (atLeastV4) {
            buffer.add('(');
         }

         int paramCount = parameters.length();
         for (int paramIndex = 0; paramIndex < paramCount; paramIndex++) {
            Parameter param = parameters.get(paramIndex);
            if (first) {
               first = false;
               if (!atLeastV4) {
                  buffer.append("?");
               }
            } else {
               if (atLeastV4) {
                  buffer.append(",");
               } else {
                  buffer.append("&");
               }
            }
            buffer.append(StringFunction.percentEncode(param.getName()));
            buffer.add('=');
            // The in-path bit is set only for V4, because only there do the parameter values sit
            // inside the path segment. Before V4 they are in the query string.
            if (atLeastV4) {
               context.setBindOptions(context.getBindOptions() | 0x100);
            }
            buffer.append(formatDataValue(param.getValue(), context));
            if (atLeastV4) {
               context.setBindOptions(context.getBindOptions() & ~0x100);
            }
         }

         if (atLeastV4) {
            buffer.add(')');
         }
      }

      return buffer.toString();
   }

   /**
    * Same as the three-argument form with absolute false, so the result has no service-root
    * prefix.
    */
   public static String formatCanonicalURL(EntityValue entity, DataContext context) {
      return formatCanonicalURL(entity, context, false);
   }

   /**
    * A canonical URL already stored on the entity wins. Otherwise it is built as service root (if
    * absolute) + encoded set path + key, e.g. "Customers(42)"; for a singleton the key is omitted.
    * The computed value is returned but not stored back on the entity.
    */
   public static String formatCanonicalURL(EntityValue entity, DataContext context, boolean absolute) {
      String canon = entity.get_canon();
      if (canon == null) {
         EntityKey entityKey = entity.getEntityKey();
         EntitySet entitySet = entity.getEntitySet();
         EntityType entityType = entity.getEntityType();

         canon = CharBuffer.join3(absolute ? context.getServiceRoot() : "",
               StringFunction.percentEncode(entitySet.getResourcePath()),
               entitySet.isSingleton() ? "" : formatEntityKey(entityKey, entityType, context));
      }
      return canon;
   }

   /**
    * Writes each custom option as separator, name, '=' and value, with both name and value
    * percent-encoded. For example, {"a": "1"} with '&' gives "&a=1". The context is not used.
    */
   static String formatCustom(DataQuery query, DataContext context, char appendPrefix) {
      Ignore.valueOf_any(context);
      StringMap custom = query.getCustomOptions();
      if (custom == null) {
         return "";
      }
      CharBuffer buffer = new CharBuffer();
      StringMap_EntryList entries = custom.entries();
      int entryCount = entries.length();
      for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
         StringMap_Entry entry = entries.get(entryIndex);
         String name = entry.getKey();
         String value = entry.getValue();
         buffer.add(appendPrefix);
         buffer.append(StringFunction.percentEncode(name));
         buffer.add('=');
         buffer.append(StringFunction.percentEncode(value));
      }
      return buffer.toString();
   }

   /**
    * A path with explicit segments is written as segments joined by '/', e.g. ["Orders", "Items"]
    * becomes "Orders/Items". A path whose segment list is empty falls through to the structured
    * form below.
    */
   static String formatDataPath(DataPath path, DataContext context) {
      if (path.hasSegments()) {
         StringList segments = path.getPathSegments();
         if (segments.length() != 0) {
            CharBuffer buffer = new CharBuffer();
            int segmentCount = segments.length();
            for (int segmentIndex = 0; segmentIndex < segmentCount; segmentIndex++) {
               String segment = segments.get(segmentIndex);
               if (buffer.getLength() != 0) {
                  buffer.add('/');
               }
               buffer.append(StringFunction.percentEncode(segment));
            }
            return buffer.toString();
         }
      }

      // find item index and input, query to create property path
      String prefix = "";
      DataPath parent = path.getParentPath();
      if (parent != null) {
         // The parent is formatted first by recursion. For example, parent "Orders" and property
         // "Items" give "Orders/Items".
         prefix = CharBuffer.join2(formatDataPath(parent, context), "/");
      }

      String lambda = path.getLambdaVariable();
      if (lambda != null) {
         // The lambda variable is written as is, without percent-encoding.
         return CharBuffer.join2(prefix, lambda);
      }

      PropertyInfo prop = path.getDefinedProperty();
      if (prop != null) {
         String indexPath = null;
         // An item index is used only on list-typed properties, e.g. index 2 on "Emails" gives
         // "Emails(2)". An entity key is used only on entity-list properties, e.g. "Orders(42)".
         // If both apply, the index wins.
         if (path.getItemIndex() != null && prop.getDataType().isList()) {
            indexPath = CharBuffer.join2(CharBuffer.join2("(",
                  NullableInt.toString(path.getItemIndex())), ")");
         }
         String entityKeyPath = null;
         if (path.getEntityKey() != null && prop.getDataType().isEntityList()) {
            entityKeyPath = formatEntityKey((EntityKey) NullableObject.getValue(path.getEntityKey()),
                  prop.getItemEntityType(), context);
         }
         return CharBuffer.join3(prefix, StringFunction.percentEncode(prop.getName()),
               indexPath != null ? indexPath : entityKeyPath != null ? entityKeyPath : "");
      }
      String dynamic = path.getDynamicProperty();
      if (dynamic != null) {
         return CharBuffer.join2(prefix, StringFunction.percentEncode(dynamic));
      }
      // A path with no segments, lambda variable, defined property or dynamic property cannot be
      // written.
      throw new UndefinedException();
   }

   /**
    * List types are wrapped recursively, so a list of code-7 items becomes
    * "Collection(Edm.Int32)". Codes 1 and 4 both map to Edm.String, and codes 9 and 10 both map to
    * Edm.Decimal.
    */
   static String formatDataType(DataType type, DataContext context) {
      if (type.isList()) {
         return CharBuffer.join3("Collection(", formatDataType(type.getItemType(), context), ")");
      }

      int version = context.getVersionCode();
      switch (type.getCode()) {
         case 3:
            return "Edm.Boolean";
         case 1:
            return "Edm.String";
         case 13:
            return "Edm.Byte";
         case 5:
            return "Edm.SByte";
         case 4:
            return "Edm.String";
         case 6:
            return "Edm.Int16";
         case 7:
            return "Edm.Int32";
         case 8:
            return "Edm.Int64";
         case 11:
            return "Edm.Single";
         case 12:
            return "Edm.Double";
         case 2:
            return "Edm.Binary";
         case 18:
            return "Edm.Guid";
         case 22:
            return "Edm.Date";
         case 23:
            // Codes 23 and 26 both become "Edm.Time" before V4, and only differ from V4 on.
            return version >= 400 ? "Edm.TimeOfDay" : "Edm.Time";
         case 24:
            return "Edm.DateTime";
         case 25:
            return "Edm.DateTimeOffset";
         case 26:
            return version >= 400 ? "Edm.Duration" : "Edm.Time";
         case 9:
            return "Edm.Decimal";
         case 10:
            return "Edm.Decimal";
         default:
            // Any other code falls back to the type's own name.
            return type.getName();
      }
   }

   /**
    * Returns the URL literal for a value. null becomes the literal "null". Property, path,
    * query-value and query-type objects are checked by class before the type-code switch. A
    * QueryValue is unwrapped and formatted again, and a QueryType is written as its type name.
    */
   static String formatDataValue(DataValue value, DataContext context) {
      int version = context.getVersionCode();
      final boolean atMostV3 = version <= 300;

      String result;

      if (value == null) {
         result = "null";
      } else if (value instanceof PropertyInfo) {
         PropertyInfo propertyInfo = (PropertyInfo)value;
         result = propertyInfo.urlString();
      } else if (value instanceof DataPath) {
         DataPath dataPath = (DataPath)value;
         result = formatDataPath(dataPath, context);
      } else if (value instanceof QueryValue) {
         QueryValue queryValue = (QueryValue)value;
         result = formatDataValue(queryValue.unwrap(), context);
      } else if (value instanceof QueryType) {
         QueryType queryType = (QueryType)value;
         result = formatDataType(queryType.getDataType(), context);
      } else {
         DataType type = value.getDataType();
         int typeCode = type.getCode();

         // Version codes up to 300 add type suffixes ("L", "M", "F", "D") and typed quote prefixes
         // (guid', date', time' and others). Version 400 and above mostly writes bare text.
         switch (typeCode) {
            case 3:
               boolean boolValue = BooleanValue.unwrap(value);
               result = BooleanFunction.toString(boolValue);
               break;

            case 1: {
               String text = StringValue.unwrap(value);
               boolean useParameterAlias = false;
               // inside a path, text with characters to avoid is passed as a parameter alias
               if ((context.getBindOptions() & 0x100) != 0
                     && (context.getBindOptions() & 0x80) != 0) {
                  // includesAny is true when the text contains any of the characters listed in
                  // avoidInPaths. In that case the value is registered with addAlias and written
                  // as "@" plus the returned alias name, and format later writes it after the URL
                  // as "@name=value".
                  String avoidInPaths = context.getAvoidInPaths();
                  if (avoidInPaths != null) {
                     useParameterAlias = StringFunction.includesAny(text, avoidInPaths);
                  }
               }

               if (useParameterAlias) {
                  String alias = context.addAlias(value);
                  result = CharBuffer.join2("@", alias);
               } else {
                  result = singleQuotedText(text);
               }
               break;
            }

            case 4: {
               char charValue = CharValue.unwrap(value);
               // A single character is written as a one-character quoted string.
               result = singleQuotedText(CharFunction.toString(charValue));
               break;
            }

            case 13: {
               int unsignedByteValue = UnsignedByte.unwrap(value);
               result = IntFunction.toString(unsignedByteValue);
               break;
            }

            case 5: {
               byte byteValue = ByteValue.unwrap(value);
               result = ByteFunction.toString(byteValue);
               break;
            }

            case 6: {
               short shortValue = ShortValue.unwrap(value);
               result = ShortFunction.toString(shortValue);
               break;
            }

            case 14: {
               int unsignedShortValue = UnsignedShort.unwrap(value);
               result = IntFunction.toString(unsignedShortValue);
               break;
            }

            case 7: {
               int intValue = IntValue.unwrap(value);
               result = IntFunction.toString(intValue);
               break;
            }

            case 8: {
               long longValue = LongValue.unwrap(value);
               // For example, 42 becomes "42L" at version 300 and "42" at version 400.
               result = CharBuffer.join2(LongFunction.toString(longValue), atMostV3 ? "L" : "");
               break;
            }

            case 9: {
               BigInteger integerValue = IntegerValue.unwrap(value);
               // Code 9 holds a BigInteger but still gets the decimal suffix "M" up to version
               // 300, matching its Edm.Decimal name in formatDataType.
               result = CharBuffer.join2(IntegerFunction.toString(integerValue), atMostV3 ? "M" : "");
               break;
            }

            case 10: {
               BigDecimal decimalValue = DecimalValue.unwrap(value);
               result = CharBuffer.join2(DecimalFunction.toString(decimalValue), atMostV3 ? "M" : "");
               break;
            }

            case 11: {
               float floatValue = FloatValue.unwrap(value);
               // A finite value is written as its percent-encoded text plus "F" up to version 300.
               // NaN and infinity are handed to the FloatValue's toString3 instead, with no
               // suffix.
               if (!FloatFunction.isNaN(floatValue) && !FloatFunction.isInfinite(floatValue)) {
                  result = CharBuffer.join2(StringFunction
                        .percentEncode(FloatFunction.toString(floatValue)), atMostV3 ? "F" : "");
               } else {
                  result = Any_as_data_FloatValue.cast(value).toString3();
               }
               break;
            }

            case 12: {
               double doubleValue = DoubleValue.unwrap(value);
               // Same scheme as the float case, with suffix "D" and the DoubleValue's toString3
               // for non-finite values.
               if (!DoubleFunction.isNaN(doubleValue) && !DoubleFunction.isInfinite(doubleValue)) {
                  result = CharBuffer.join2(StringFunction
                        .percentEncode(DoubleFunction.toString(doubleValue)), atMostV3 ? "D" : "");
               } else {
                  result = Any_as_data_DoubleValue.cast(value).toString3();
               }
               break;
            }

            case 2: {
               byte[] bytes = BinaryValue.unwrap(value);
               // Up to version 300 binary is written as hexadecimal inside X'...'. From V4 it is
               // Base64 inside binary'...'.
               if (atMostV3) {
                  result = CharBuffer.join3("X'",Base16Binary.format(bytes),"'");
               } else {
                  result = CharBuffer.join3("binary'",Base64Binary
                        .formatPadSafe(bytes, true, true),"'");
               }
               break;
            }

            // Writes the type name followed by the value text in single quotes, without
            // percent-encoding. For example, type name "NS.Color" and text "Red" give
            // "NS.Color'Red'".
            case 17:
               result = CharBuffer.join4(type.getName(), "'", value.toString(), "'");
               break;

            case 18: {
               GUID guid = Any_as_data_GuidValue.cast(value).getValue();
               if (atMostV3) {
                  // The 36-character GUID text is quoted with a guid' prefix only up to version
                  // 300. From V4 it is written bare.
                  result = CharBuffer.join3("guid'",guid.toString36(),"'");
               } else {
                  result = guid.toString36();
               }
               break;
            }

            case 22: {
               LocalDate date = Any_as_data_LocalDate.cast(value);
               if (atMostV3) {
                  result = CharBuffer.join3("date'",date.toString(),"'");
               } else {
                  result = date.toString();
               }
               break;
            }

            case 23: {
               LocalTime time = Any_as_data_LocalTime.cast(value);
               if (atMostV3) {
                  // Up to version 300 a time of day is written inside time'...' as the text of a
                  // DayTimeDuration built from its hour, minute, second and nanosecond fields.
                  result = CharBuffer.join3("time'",DayTimeDuration.of(1, 0, time.getHour(), time
                        .getMinute(), time.getSecond(), time.getNano()).toString(),"'");
               } else {
                  result = time.toString();
               }
               break;
            }

            case 24: {
               LocalDateTime dateTime = Any_as_data_LocalDateTime.cast(value);
               if (atMostV3) {
                  result = CharBuffer.join3("datetime'",dateTime.toString(),"'");
               } else {
                  result = dateTime.toString();
               }
               break;
            }

            case 25: {
               GlobalDateTime globalDateTime = Any_as_data_GlobalDateTime.cast(value);
               if (atMostV3) {
                  result = CharBuffer.join3("datetimeoffset'",globalDateTime.toString(),"'");
               } else {
                  result = globalDateTime.toString();
               }
               break;
            }

            case 26: {
               DayTimeDuration duration = Any_as_data_DayTimeDuration.cast(value);
               // A duration is always quoted. Only the prefix depends on the version: time' up to
               // version 300, duration' from V4.
               result = CharBuffer.join3(atMostV3 ? "time'" : "duration'",duration
                     .toString(),"'");
               break;
            }

            case 51:
            case 61:
            case 62: {
               // These three codes are written as percent-encoded JSON text, built by JsonValue
               // from the value.
               result = jsonInURL(value, context);
               break;
            }

            case 91: {
               QueryFilter filter = Any_as_data_QueryFilter.cast(value);
               DataValue filterValue = filter.getValue();
               // A filter adds no syntax of its own, so only its wrapped expression is written.
               result = formatDataValue(filterValue, context);
               break;
            }

            case 92: {
               QueryFunctionCall call = Any_as_data_QueryFunctionCall.cast(value);
               result = formatQueryFunction(call, context);
               break;
            }

            case 93: {
               QueryOperatorCall call = Any_as_data_QueryOperatorCall.cast(value);
               result = formatQueryOperator(call, context);
               break;
            }

            default:
               // Geography and geometry values are written as percent-encoded WKT inside
               // geography'...' or geometry'...'. Any other unhandled type code throws a
               // DataQueryException naming the type and the value.
               if (value instanceof GeographyValue) {
                  GeographyValue geographyValue = (GeographyValue)value;
                  result = CharBuffer.join3("geography'",StringFunction
                        .percentEncode(geographyValue.formatWKT(true)), "'");
               } else if (value instanceof GeometryValue) {
                  GeometryValue geometryValue = (GeometryValue)value;
                  result = CharBuffer.join3("geometry'",StringFunction
                        .percentEncode(geometryValue.formatWKT(true)), "'");
               } else {
                  throw DataQueryException.withMessage(CharBuffer.join3(CharBuffer.join2(
                        "Cannot format: type = ", ObjectFunction.toString(type)), ", value = ", ObjectFunction
                        .toString(value)));
               }
         }
      }

      return result;
   }

   /**
    * An explicit entity ID is preferred. Otherwise the relative canonical URL is used, e.g.
    * "Customers(42)".
    */
   public static String formatEntityID(EntityValue entity, DataContext context) {
      String entityID = entity.getEntityID();
      if (entityID == null) {
         String id = formatCanonicalURL(entity, context);
         entityID = id;
      }
      return entityID;
   }

   /**
    * Walks the entity type's key properties in order and looks each value up by name in the key's
    * map. A single key property gives "(42)". Several give "(OrderID=1,ItemNo=2)", with names
    * percent-encoded and values formatted by formatDataValue.
    */
   public static String formatEntityKey(EntityKey entityKey, EntityType entityType, DataContext context) {
      CharBuffer buffer = new CharBuffer();
      buffer.add('(');
      int keyCount = entityType.getKeyProperties().length();
      int written = 0;
      PropertyInfoList propertyList = entityType.getKeyProperties();
      int propertyCount = propertyList.length();
      for (int propertyIndex = 0; propertyIndex < propertyCount; propertyIndex++) {
         PropertyInfo property = propertyList.get(propertyIndex);
         if (written > 0) {
            buffer.append(",");
         }
         DataValue dv = entityKey.getMap().get(property.getName());
         if (keyCount != 1) {
            buffer.append(StringFunction.percentEncode(property.getName()));
            buffer.add('=');
         }
         buffer.append(formatDataValue(dv, context));
         written += 1;
      }
      buffer.add(')');
      return buffer.toString();
   }

   /**
    * Produces a single "$expand=" option with items separated by ','. Before V4, nested expands
    * are flattened into slash paths, so Orders with nested Items gives "Orders,Orders/Items". From
    * V4 they are nested in parentheses, e.g. "Orders($expand=Items)".
    */
   static String formatExpand(DataQuery query, DataContext context, char appendPrefix) {
      int version = context.getVersionCode();
      ExpandItemList items = Default_empty_ExpandItemList.ifNull(query.getExpandItems());
      if (items.length() == 0) {
         return "";
      }

      CharBuffer buffer = new CharBuffer();
      buffer.add(appendPrefix);
      buffer.append("$expand=");

      boolean first = true;
      int itemCount = items.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
         ExpandItem item = items.get(itemIndex);
         buffer.append(first ? "" : ",");
         first = false;
         if (version < 400) {
            StringList paths = new StringList();
            // The V3 paths are formatted with DataContext.forConversionToString() rather than the
            // caller's context.
            v3ExpandPaths(item, paths, "");
            buffer.append(paths.join(","));
         } else {
            buffer.append(formatExpandItem(item, context));
         }
      }

      return buffer.toString();
   }

   /**
    * Writes one V4 expand item: its path, then, if it has a query, that query's options inside
    * parentheses, separated by ';'. The options come in this order: $select, custom options,
    * $filter, $search, $orderby, $skip/$top, then nested $expand, which recurses. No count option
    * is written here.
    */
   static String formatExpandItem(ExpandItem item, DataContext context) {
      CharBuffer buffer = new CharBuffer();
      DataPath path = item.getPath();
      DataQuery query = item.getQuery();
      buffer.append(formatDataPath(path, context));
      if (query != null) {
         SelectItemList selectItems = Default_empty_SelectItemList.ifNull(query.getSelectItems());

         String optionSelect = "";
         String optionExpand = "";
         if (selectItems.length() != 0) {
            optionSelect = "$select=";
            boolean selectFirst = true;
            int selectCount = selectItems.length();
            for (int selectIndex = 0; selectIndex < selectCount; selectIndex++) {
               SelectItem selectItem = selectItems.get(selectIndex);
               optionSelect = CharBuffer.join3(optionSelect, selectFirst ? "" : ",",
                     formatSelectItem(selectItem, context));
               selectFirst = false;
            }
         }
         ExpandItemList expandItems = Default_empty_ExpandItemList.ifNull(query.getExpandItems());
         if (expandItems.length() != 0) {
            optionExpand = ";$expand=";
            boolean expandFirst = true;
            int nestedCount = expandItems.length();
            for (int nestedIndex = 0; nestedIndex < nestedCount; nestedIndex++) {
               ExpandItem nestedItem = expandItems.get(nestedIndex);
               optionExpand = CharBuffer.join3(
                     optionExpand, expandFirst ? "" : ",",
                     formatExpandItem(nestedItem, context));
               expandFirst = false;
            }
         }
         String options = CharBuffer.join7(
               optionSelect,formatCustom(query, context, ';'),
               formatFilter(query, context, ';'),
               formatSearch(query, context, ';'), formatOrderBy(query, context, ';'),
               formatSkipTop(query, context, ';'), optionExpand);
         // Only the helper fragments start with ';', so the separator is stripped only when
         // $select is empty. For example, ";$top=5" gives "Orders($top=5)". A query with no
         // options at all still gives "Orders()".
         if (StringOperator.notEqual(options, "") && StringFunction
               .startsWith(options, CharFunction.toString(';'))) {
            options = StringFunction.substring(options, 1);
         }
         buffer.add('(');
         buffer.append(options);
         buffer.add(')');
      }
      return buffer.toString();
   }

   static String formatFilter(DataQuery query, DataContext context, char appendPrefix) {
      // The filter is left out whenever the query has a method call, even if a filter is set.
      if (query.getQueryFilter() == null || query.getMethodCall() != null) {
         return "";
      }
      CharBuffer buffer = new CharBuffer();
      buffer.add(appendPrefix);
      buffer.append("$filter=");
      buffer.append(formatDataValue(query.getQueryFilter(), context));
      return buffer.toString();
   }

   static String formatInlineCount(DataQuery query, DataContext context, char appendPrefix) {
      // The inline count option is "$inlinecount=allpages" below version 400 and "$count=true"
      // from V4 on.
      return query.getCountInline() ? (context.getVersionCode() < 400 ? CharBuffer.join2(CharFunction
            .toString(appendPrefix), "$inlinecount=allpages") : CharBuffer.join2(CharFunction
            .toString(appendPrefix), "$count=true")) : "";
   }

   static String formatOrderBy(DataQuery query, DataContext context, char appendPrefix) {
      SortItemList items = query.getSortItems();
      // A null list and an empty list both give itemCount 0, and no option is written.
      int itemCount = items == null ? 0 : ((SortItemList) NullableObject.getValue(items)).length();
      if (itemCount == 0) {
         return "";
      }

      SortItemList sortItems = (SortItemList) NullableObject.getValue(items);
      CharBuffer buffer = new CharBuffer();
      buffer.add(appendPrefix);
      buffer.append("$orderby=");
      for (int i = 0; i < itemCount; i++) {
         SortItem item = sortItems.get(i);
         QueryValue value = item.getValue();
         SortOrder order = item.getOrder();
         if (i > 0) {
            buffer.add(',');
         }
         buffer.append(formatDataValue(value, context));
         if (order == SortOrder.DESCENDING) {
            // The space before "desc" is already percent-encoded. Ascending order writes nothing,
            // so the output looks like "&$orderby=Name,Age%20desc".
            buffer.append("%20desc");
         }
      }
      return buffer.toString();
   }

   /**
    * Writes name(arguments) for zero to three arguments, e.g. "now()" or "f(a,b,c)". Four or more
    * arguments throw UndefinedException. The function code matters only for the pre-V4 swap below.
    */
   static String formatQueryFunction(QueryFunctionCall call, DataContext context) {
      int version = context.getVersionCode();
      QueryFunction fn = call.getQueryFunction();
      int code = fn.getCode();
      String name = fn.getName();
      DataValueList arguments = call.getCallArguments();

      switch (arguments.length()) {
         case 0:
            return CharBuffer.join2(name,"()");
         case 1: {
            DataValue argument = arguments.get(0);
            String argumentText = formatDataValue(argument, context);
            return CharBuffer.join4(name,"(", argumentText,")");
         }
         case 2: {
            DataValue first = arguments.get(0);
            DataValue second = arguments.get(1);
            // before V4 function code 1 is written as substringof with swapped arguments
            if (code == 1 && version < 400) {
               // With the arguments swapped, "name(A,B)" is written as "substringof(B,A)".
               DataValue swap = first;
               first = second;
               second = swap;
               name = "substringof";
            }

            String firstText = formatDataValue(first, context);
            String secondText = formatDataValue(second, context);
            return CharBuffer.join6(name,"(", firstText,",", secondText,")");
         }
         case 3: {
            DataValue first = arguments.get(0);
            DataValue second = arguments.get(1);
            DataValue third = arguments.get(2);

            String firstText = formatDataValue(first, context);
            String secondText = formatDataValue(second, context);
            String thirdText = formatDataValue(third, context);
            return CharBuffer.join8(name,"(", firstText,",", secondText,",", thirdText, ")");
         }
         default:
            throw new UndefinedException();
      }
   }

   static String formatQueryOperator(QueryOperatorCall call, DataContext context) {
      QueryOperator op = call.getQueryOperator();
      String name = op.getName();
      DataValueList arguments = call.getCallArguments();

      switch (op.getCode()) {
         case 16:
         case 17: {
            // lambda operators: value/op(variable:match)
            DataValue value = arguments.get(0);
            DataPath lambda = Any_as_data_DataPath.cast(arguments.get(1));
            DataValue match = arguments.get(2);
            return CharBuffer.join8(formatDataValue(value, context),"/", op
                  .getName(),"(", formatDataPath(lambda, context),":", formatDataValue(
                  match, context),")");
         }
         default:
            switch (arguments.length()) {
               case 0:
                  break;
               case 1: {
                  DataValue argument = arguments.getNullable(0);
                  String argumentText = formatDataValue(argument, context);
                  // A unary operator with name N and argument text A is written as "(N%20A)". Code
                  // 10 omits the space, giving "(NA)".
                  return CharBuffer.join5("(",name, op.getCode() == 10 ? "" : "%20", argumentText, ")");
               }
               case 2: {
                  DataValue first = arguments.getNullable(0);
                  DataValue second = arguments.getNullable(1);
                  String firstText = formatDataValue(first, context);
                  String secondText = formatDataValue(second, context);
                  // A binary operator is written infix with encoded spaces, "(A%20N%20B)". Both
                  // arguments are read with getNullable, so a missing one is written as "null".
                  return CharBuffer.join7("(",firstText,"%20", name, "%20", secondText,")");
               }
               default:
                  break;
            }
            // Operators with zero arguments or with more than two cannot be written.
            throw new UndefinedException();
      }
   }

   static String formatSearch(DataQuery query, DataContext context, char appendPrefix) {
      Ignore.valueOf_any(context);
      // A null search text and an empty one are treated the same, and no option is written for
      // either.
      String text = StringDefault.emptyIfNull(query.getSearchText());
      if (text.length() == 0) {
         return "";
      }
      // The encoded search text is always wrapped in parentheses, e.g. "&$search=(text)".
      return CharBuffer.join4(CharFunction.toString(appendPrefix),
            "$search=(", StringFunction.percentEncode(text), ")");

   }

   /**
    * Writes "$select=" when there are explicit items, or all-selected or key-selected is on.
    * Output order is explicit items, then the entity type's key properties, then '*'. For example,
    * "&$select=Name,ID,*". A key property already listed explicitly is written a second time.
    */
   static String formatSelect(DataQuery query, DataContext context, char appendPrefix) {
      SelectItemList items = Default_empty_SelectItemList.ifNull(query.getSelectItems());
      if (items.length() == 0 && !query.getAllSelected() && !query.getKeySelected()) {
         return "";
      }

      CharBuffer buffer = new CharBuffer();
      buffer.add(appendPrefix);
      buffer.append("$select=");

      boolean first = true;
      int itemCount = items.length();
      for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
         SelectItem item = items.get(itemIndex);
         buffer.append(first ? "" : ",");
         first = false;
         buffer.append(formatSelectItem(item, context));
      }
      if (query.getKeySelected()) {
         // Key selection needs the query's entity set. getRequiredEntitySet supplies it, and the
         // key properties come from its entity type.
         EntitySet entitySet = query.getRequiredEntitySet();
         EntityType entityType = entitySet.getEntityType();
         PropertyInfoList propertyList = entityType.getKeyProperties();
         int propertyCount = propertyList.length();
         for (int propertyIndex = 0; propertyIndex < propertyCount; propertyIndex++) {
            PropertyInfo property = propertyList.get(propertyIndex);
            buffer.append(first ? "" : ",");
            first = false;

            SelectItem propertyItem = SelectItem.of(property);
            buffer.append(formatSelectItem(propertyItem, context));
         }
      }

      if (query.getAllSelected()) {
         buffer.append(first ? "" : ",");
         buffer.add('*');
      }
      return buffer.toString();
   }

   static String formatSelectItem(SelectItem item, DataContext context) {
      Ignore.valueOf_any(context);
      return formatDataPath(item.getPath(), context);
   }

   /**
    * Each count gets its own separator, with $skip written before $top, e.g. "&$skip=20&$top=10".
    * A count of zero is still written; only null leaves it out.
    */
   static String formatSkipTop(DataQuery query, DataContext context, char appendPrefix) {
      Ignore.valueOf_any(context);
      Integer skipCount = query.getSkipCount();
      Integer topCount = query.getTopCount();
      if (skipCount == null && topCount == null) {
         return "";
      }

      CharBuffer buffer = new CharBuffer();
      if (skipCount != null) {
         int skip = NullableInt.getValue(skipCount);
         buffer.add(appendPrefix);
         buffer.append("$skip=");
         buffer.append(IntFunction.toString(skip));
      }
      if (topCount != null) {
         int top = NullableInt.getValue(topCount);
         buffer.add(appendPrefix);
         buffer.append("$top=");
         buffer.append(IntFunction.toString(top));
      }
      return buffer.toString();
   }

   private static String jsonInURL(DataValue value, DataContext context) {
      // The JSON text is percent-encoded whole so it can sit inside a URL.
      return StringFunction.percentEncode(JsonValue.fromDataValue(
            value, context).toString());
   }

   /**
    * Percent-encodes the text, then replaces each "%27" in the encoded text with two apostrophes,
    * and wraps the result in single quotes. For example, if the encoder turns the apostrophe in
    * O'Neil into %27, the result is 'O''Neil'.
    */
   private static String singleQuotedText(String text) {
      return CharBuffer.join3("'",StringFunction.replaceAll(
            StringFunction.percentEncode(text), "%27", "''"), "'");
   }

   /**
    * Depth-first: each item's full path is added before those of its nested items, and the path
    * becomes the prefix for its children. For example, Orders > Items > Product gives "Orders",
    * "Orders/Items" and "Orders/Items/Product".
    */
   private static void v3ExpandPaths( ExpandItem item, StringList paths, String prefix) {
      String path = formatDataPath(item.getPath(), DataContext.forConversionToString());
      if (prefix.length() != 0) {
         path = CharBuffer.join3(prefix, "/", path);
      }
      paths.add(path);
      DataQuery query = item.getQuery();
      if (query != null) {
         ExpandItemList expandItems = Default_empty_ExpandItemList.ifNull(query.getExpandItems());
         if (expandItems.length() != 0) {
            int nestedCount = expandItems.length();
            for (int nestedIndex = 0; nestedIndex < nestedCount; nestedIndex++) {
               ExpandItem nestedItem = expandItems.get(nestedIndex);
               v3ExpandPaths(nestedItem, paths, path);
            }
         }
      }
   }
}
