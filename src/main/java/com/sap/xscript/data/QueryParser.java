/*
 * Turns OData-style request paths and query strings into a DataQuery. Text is first split by
 * tokenize into typed tokens (names, paths, numbers, strings, symbols, whitespace, GUIDs, JSON),
 * accepting percent-encoded forms of the special characters. parseRequestPath and parseQueryString
 * then interpret the token lists, with parseValue building literals, property paths, function
 * calls and operator trees recursively. The shared DataContext supplies the metadata, a version
 * code that switches literal and parameter syntax, and a stack of expected entity sets, which
 * parseQueryStringTokens pushes and pops so that names in $select, $expand, $filter and $orderby
 * resolve against the right entity type. Alias references (@name) are kept as QueryAlias
 * placeholders and replaced in parse only after both the path and the query string are read.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.Assert;
import com.sap.xscript.core.Base16Binary;
import com.sap.xscript.core.Base64Binary;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CharFunction;
import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.DebugConsole;
import com.sap.xscript.core.DoubleConstant;
import com.sap.xscript.core.Ignore;
import com.sap.xscript.core.IntDefault;
import com.sap.xscript.core.IntMath;
import com.sap.xscript.core.NullableDouble;
import com.sap.xscript.core.NullableFloat;
import com.sap.xscript.core.NullableLong;
import com.sap.xscript.core.NullableObject;
import com.sap.xscript.core.NumberParser;
import com.sap.xscript.core.ObjectFunction;
import com.sap.xscript.core.SchemaFormat;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.StringOperator;
import com.sap.xscript.json.JsonElement;
import com.sap.xscript.xml.XmlDuration;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An instance holds nothing but its context, so parseExpand and the static helpers create fresh
 * parsers over the same DataContext; everything stateful, such as the expected entity set stack
 * and the version code, lives in that shared context.
 */
public class QueryParser {

  private static final char AMP = '&';
  private static final char AT = '@';
  /**
   * The percent-encoded constants are the three-character URL forms of the matching special
   * characters; tokenize and jsonInURL accept each in place of the raw character and use
   * ifPercentThen2 to step over the two extra characters.
   */
  private static final String BEGIN_ARRAY = "%5B";
  private static final String BEGIN_OBJECT = "%7B";
  private static final char CLOSE = ')';
  private static final char COLON = ':';
  private static final char COMMA = ',';
  private static final String END_ARRAY = "%5D";
  private static final String END_OBJECT = "%7D";
  private static final char EQ = '=';
  private static final char OPEN = '(';
  private static final char PERCENT = '%';
  private static final String PERCENT_AT = "%40";
  private static final String PERCENT_BACKSLASH = "%5C";
  private static final String PERCENT_CLOSE = "%29";
  private static final String PERCENT_COLON = "%3A";
  private static final String PERCENT_COMMA = "%2C";
  private static final String PERCENT_DQUOTE = "%22";
  private static final String PERCENT_OPEN = "%28";
  private static final String PERCENT_PLUS = "%2B";
  private static final String PERCENT_SEMI = "%3B";
  private static final String PERCENT_SLASH = "%2F";
  private static final String PERCENT_SPACE = "%20";
  private static final String PERCENT_SQUOTE = "%27";
  private static final String PERCENT_STAR = "%2A";
  private static final String PERCENT_TAB = "%09";
  private static final char PLUS = '+';
  private static final char SEMI = ';';
  private static final char SLASH = '/';
  private static final char SPACE = ' ';
  private static final char SQUOTE = '\'';
  private static final char STAR = '*';
  private static final char TAB = '\t';
  @SuppressWarnings("unused")
  private static final BigInteger MIN_LONG = new BigInteger("-9223372036854775808");
  @SuppressWarnings("unused")
  private static final BigInteger MAX_LONG = new BigInteger("9223372036854775807");
  /**
   * Shared with nested parsers; parseRequestPath may change its version code, and
   * parseQueryStringTokens pushes and pops its expected entity sets, so the context carries state
   * across parse calls.
   */
  private DataContext context_;

  public QueryParser(DataContext context) {
    this.setContext(context);
  }

  /**
   * Rebuilds text from tokens by concatenating each token's toString, used for error messages and
   * for the $deltatoken value; a run of whitespace comes back as the single space token tokenize
   * made from it.
   */
  private String appendTokens(QueryTokenList tokens) {
    CharBuffer b = new CharBuffer();
    for (QueryToken token : tokens) {
      b.append(token.toString());
    }
    return b.toString();
  }

  /**
   * Brings a parsed literal to the declared type of a key property or parameter. null and
   * QueryAlias placeholders pass through untouched, because aliases are only converted after parse
   * has looked up their values. A value whose data type already matches is returned as is.
   */
  private DataValue convertValue(DataValue value, DataType type) {
    if (value == null) {
      value = null;

    } else if (value instanceof QueryAlias) {
      // An alias reference is converted once parse has resolved it.
    } else if (value.getDataType() != type) {
      // The target type code selects one QueryNumber conversion; for example code 8 wraps
      // QueryNumber.getLong(value) in a LongValue. Codes without a case leave the value unchanged,
      // so non-numeric targets receive the literal exactly as parsed.
      switch (type.getCode()) {
        case 5:
          value = ByteValue.of(QueryNumber.getByte(value));
          break;
        case 6:
          value = ShortValue.of(QueryNumber.getShort(value));
          break;
        case 7:
          value = IntValue.of(QueryNumber.getInt(value));
          break;
        case 8:
          value = LongValue.of(QueryNumber.getLong(value));
          break;
        case 9:
          value = IntegerValue.of(QueryNumber.getInteger(value));
          break;
        case 10:
          value = DecimalValue.of(QueryNumber.getDecimal(value));
          break;
        case 11:
          value = FloatValue.of(QueryNumber.getFloat(value));
          break;
        case 12:
          value = DoubleValue.of(QueryNumber.getDouble(value));
          break;
        case 13:
          value = UnsignedByte.of(QueryNumber.getInt(value));
          break;
      }
    }

    return value;
  }

  /**
   * Scans [from, to) keeping a nesting level and returns the index of the first ')' that brings
   * the level back to zero, the partner of the '(' at from when from holds one. Example: for ( a )
   * eq ( b ) starting at 0 the result is 2, not the final index. If the level never returns to
   * zero, as in ( ( a ), it throws with the scanned tokens in the message.
   */
  private int findCloseParen(QueryTokenList tokens, int from, int to) {
    int parenLevel = 0;

    for (int i = from; i < to; i++) {
      QueryToken token = tokens.get(i);
      if (token.hasSymbol(OPEN)) {
        parenLevel++;
      } else if (token.hasSymbol(CLOSE)) {
        parenLevel--;
        if (parenLevel == 0) {
          return i;
        }
      }
    }

    throw DataQueryException.withMessage(CharBuffer.join2("Missing closing parentheses: ", this
            .appendTokens(tokens.slice(from, to))));
  }

  private DataContext getContext() {
    return (DataContext) CheckProperty.isDefined(this, "QueryParser.context", this.context_);
  }

  /**
   * Callers already consume one character of the current input, so a '%' that begins a
   * three-character escape needs 2 more; any other character needs none.
   */
  private int ifPercentThen2(char value) {
    return (value == PERCENT ? 2 : 0);
  }

  // Infers the entity set used by an OData URL, or returns null if it cannot be inferred.
  public static EntitySet inferEntitySet(String url, DataContext context) {
    // Any runtime error from tokenizing or from metadata lookups is logged as a warning and turned
    // into the null returned at the end.
    try {
      QueryParser parser = new QueryParser(context);

      // Keep only the part after a fragment identifier, if there is one.
      String path = url;
      {
        // Example: for base#Customers(1) only Customers(1) remains; text without '#' is used
        // whole.
        int hashPos = StringFunction.indexOf(path, "#");

        if (hashPos != -1) {
          path = StringFunction.slice(path, hashPos + 1);
        }
      }

      // Remove any trailing delta response segment from the path before further processing.
      {
        // The last '/$' segment is cut only when the path ends with one of the listed markers, so
        // Customers/$entity becomes Customers; any other trailing $ segment stays in place.
        int sdPos = StringFunction.lastIndexOf(path, "/$");

        if (sdPos != -1) {
          if (StringFunction.endsWith(path, "/$delta") || StringFunction.endsWith(path, "/$entity")
                  || StringFunction.endsWith(path, "/$link")
                  || StringFunction.endsWith(path, "/$deletedEntity")
                  || StringFunction.endsWith(path, "/$deleted-entry")
                  || StringFunction.endsWith(path, "/$deletedLink")
                  || StringFunction.endsWith(path, "/$deleted-link")) {
            path = StringFunction.slice(path, 0, sdPos);
          }
        }
      }

      QueryTokenList tokens = parser.tokenize(path, 0);
      int n = tokens.length();

      // Only a leading name that the context knows as an entity set or singleton can produce a
      // result; everything else falls through to null.
      if (n >= 1) {
        QueryToken first = tokens.get(0);
        if (first.isName()) {

          EntitySet optionalEntitySet = context.getOptionalEntitySet(first.getText());
          if (optionalEntitySet != null) {
            if (n == 1) { // set name
              return optionalEntitySet;
            }

            // we expect no parens for singletons
            if (n >= 3 && tokens.get(1).hasSymbol(OPEN) && tokens.get(n - 1).hasSymbol(CLOSE)
                    && !optionalEntitySet.isSingleton()) {
              // Otherwise the name must be followed by one key predicate filling the rest of the
              // path: '(' as second token, ')' as last and no ')' between them, on a set that is
              // not a singleton. Example: Customers(1) tokenizes to Customers ( 1 ), n = 4, and
              // index 2 holds no ')'; Customers(1)/Orders ends with a name, so null is returned.
              boolean invalid = false;
              for (int i = 2; i < n - 1; i++) {
                if (tokens.get(i).hasSymbol(CLOSE)) {
                  invalid = true;
                }
              }

              if (!invalid) { // must be key predicate!
                return optionalEntitySet;
              }
            }
          }
        }
      }
    } catch (RuntimeException error) {
      DebugConsole.warn(CharBuffer.join2("Error occurred while inferring entity set for URL: ",
              url), error);
    }

    return null;
  }

  // Returns true when the string at start is a valid 36 long GUID string.
  // It assumed that the text at start starts with a valid hex digit.
  private boolean isGuidValue(String text, int start) {

    // Checks exactly 36 characters: each must be a hex digit, except that hyphens may appear at
    // offsets 8, 13, 18 and 23 only. Example: 12345678-9abc-def0-1234-56789abcdef0 passes, while
    // the same text with a hyphen moved fails. Characters after the 36th are not examined, and
    // fewer than 36 remaining characters return false.
    int n = text.length() - start;

    if (n >= 36) {
      for (int i = 0; i < 36; i++) {
        char c = text.charAt(start + i);
        if (c != '-') {
          if (CharFunction.isHexDigit(c) == false) {
            return false;
          }
        } else {
          if (i != 8 && i != 13 && i != 18 && i != 23) {
            return false;
          }
        }
      }
      return true;
    }

    return false;
  }

  private boolean isNamePart(char value) {
    // Digits and '.' are added to the start set, so a qualified name such as Model.Type stays one
    // token while a name still cannot begin with a digit.
    return (value >= '0' && value <= '9') || this.isNameStart(value) || value == '.';
  }

  private boolean isNamePartAt(int index, String text) {
    char c = text.charAt(index);

    // A '%' with two characters after it is judged by the character it encodes, hi * 16 + lo; for
    // %41 that is 4 * 16 + 1 = 65, 'A', a name character. With fewer than two characters after it,
    // the '%' itself is tested and fails.
    if (c == PERCENT) {
      int n = text.length();
      if (index + 2 < n) {
        int hi = Base16Binary.getCharAsInt(text.charAt(index + 1));
        int lo = Base16Binary.getCharAsInt(text.charAt(index + 2));
        c = (char) (hi * 16 + lo & 0xFFFF);
      }
    }

    return this.isNamePart(c);
  }

  private boolean isNameStart(char value) {
    // ASCII letters, '_', '$' and every character from 160 upward can start a name; the '$' lets
    // system option names such as $filter and $top form single name tokens.
    return (value >= 'a' && value <= 'z') || (value >= 'A' && value <= 'Z') || value == '_'
            || value >= 160 || value == '$';
  }

  private boolean isNameStartAt(int index, String text) {
    char c = text.charAt(index);

    // Same percent decoding as isNamePartAt, tested against the stricter start rule; tokenize uses
    // this to decide whether a name token begins here.
    if (c == PERCENT) {
      int n = text.length();
      if (index + 2 < n) {
        int hi = Base16Binary.getCharAsInt(text.charAt(index + 1));
        int lo = Base16Binary.getCharAsInt(text.charAt(index + 2));
        c = (char) (hi * 16 + lo & 0xFFFF);
      }
    }

    return this.isNameStart(c);
  }

  /**
   * Returns the raw, still encoded JSON text from the start marker at index through its balancing
   * end marker. Markers count only outside JSON strings, which are delimited by PERCENT_DQUOTE, so
   * brackets inside string values do not change the nesting level.
   */
  private String jsonInURL(int index, String text, String start, String end) {
    int i = index;
    int n = text.length();
    boolean inString = false;
    int level = 0;

    while (i < n) {
      // Example with start %5B and end %5D on the text %5B1%5D: at 0 the level becomes 1 and i
      // jumps to 2, the loop step moves to 3, '1' passes, at 4 the level drops to 0 and i becomes
      // 7, giving slice(0, 7), the whole text. Marker skips stop one short because the i++ at the
      // end of the loop supplies the last step.
      if (StringFunction.startsWith(text, start, i) && inString == false) {
        level++;

        // Skip the rest of the start marker.
        i = i + start.length() - 1;
      } else if (StringFunction.startsWith(text, end, i) && inString == false) {
        level--;
        if (level == 0) {
          // Moving past the whole end marker before breaking makes the closing marker part of the
          // returned text.
          i = i + end.length();
          break;
        }

        // Skip the rest of the end marker.
        i = i + end.length() - 1;
      }

      else if (inString && StringFunction.startsWith(text, PERCENT_BACKSLASH, i)) {
        // An encoded backslash inside a string skips its three characters and also the escaped
        // character after it: two more when that character is itself percent-encoded, then the
        // loop's i++ passes the last one. So %5C%22 does not end the string.
        i = i + 3;
        if (StringFunction.startsWith(text, "%", i)) {
          i = i + 2;
        }
      } else if (StringFunction.startsWith(text, PERCENT_DQUOTE, i)) {
        // A PERCENT_DQUOTE that was not skipped as escaped toggles between inside and outside a
        // string.
        if (inString == false) {
          inString = true;
        } else {
          inString = false;
        }
      }
      i++;
    }

    // If the end marker never balances, i reaches n and the rest of the text is returned; tokenize
    // then advances past all of it.
    return StringFunction.slice(text, index, IntMath.min(i, n));
  }

  /**
   * Throws a generic message; the option parsers catch it and rethrow with a message naming the
   * option and its tokens.
   */
  private void mustBeTrue(boolean condition) {
    if (!condition) {
      throw DataQueryException.withMessage("Condition is not true");
    }
  }

  // Parses an OData request path or an OData URL (or any combination) into a query.
  public DataQuery parse(String requestPath, String queryString) {
    // Either part may be null or empty and is then skipped, so parse(null, null) returns an empty
    // DataQuery.
    DataQuery query = new DataQuery();

    if (requestPath != null && requestPath.length() != 0) {
      // The path goes first because it sets the entity set and method call that parseQueryString
      // relies on: the expected entity set for $filter and the like, and the choice between custom
      // options and function parameters.
      this.parseRequestPath(query, requestPath);
    }

    if (queryString != null && queryString.length() != 0) {
      this.parseQueryString(query, queryString);
    }

    // Now we need to resolve potential alias references in the entity key.
    EntityKey entityKey = query.getEntityKey();
    // Key values written as @alias were stored as QueryAlias placeholders by parseKeyPredicate,
    // and their values are known only once the query string is parsed. Each is looked up by alias
    // name, converted to the key property's type and written back; without an alias map or entity
    // set the entry is set to null. Example: path Items(@k) with query @k=5 ends with the key
    // holding 5 converted to the key property's type.
    if (entityKey != null) {
      DataValueMap aliasValues = query.getAliasValues();
      EntitySet entitySet = query.getEntitySet();

      DataValueMap map = entityKey.getMap();
      DataValueMap_EntryList name_value_list = map.entries();
      int name_value_count = name_value_list.length();
      for (int name_value_index = 0; name_value_index < name_value_count; name_value_index++) {
        DataValueMap_Entry name_value = name_value_list.get(name_value_index);

        String name = name_value.getKey();
        DataValue value = name_value.getValue();

        if (value instanceof QueryAlias) {
          QueryAlias keyAlias = (QueryAlias) value;
          value = null;

          if (aliasValues != null && entitySet != null) {
            EntityType entityType = entitySet.getEntityType();
            PropertyInfo property = entityType.getProperty(name);

            value = aliasValues.get(keyAlias.getAlias());

            value = this.convertValue(value, property.getType());
          }

          map.set(name, value);

        }
      }
    }

    // Now we need to resolve potential alias references in method parameters.
    DataMethodCall methodCall = query.getMethodCall();
    // Same resolution for function parameters, converting to each parameter's declared type; no
    // entity set is needed here.
    if (methodCall != null) {
      DataValueMap aliasValues = query.getAliasValues();
      ParameterList parameters = methodCall.getParameters();

      int parameter_count = parameters.length();
      for (int parameter_index = 0; parameter_index < parameter_count; parameter_index++) {
        Parameter parameter = parameters.get(parameter_index);

        DataValue value = parameter.getValue();

        if (value instanceof QueryAlias) {
          QueryAlias parameterAlias = (QueryAlias) value;
          value = null;

          if (aliasValues != null) {
            value = aliasValues.get(parameterAlias.getAlias());

            value = this.convertValue(value, parameter.getType());
          }

          parameter.setValue(value);
        }
      }
    }

    return query;
  }

  /**
   * from is the index of the '(' and to that of its ')', so the arguments lie strictly between
   * them. A comma splits only at nesting level 0, and one whitespace token is trimmed from each
   * end of an argument. Example: concat(a, 'x') yields [a] and, after trimming the space after the
   * comma, ['x']; f() yields an empty list.
   */
  private DataValueList parseArguments(QueryTokenList tokens, int from, int to) {
    DataValueList arguments = new DataValueList();

    // Scans the arguments for nested parentheses and the commas that separate the arguments.
    int begin = from + 1;
    int index = begin;
    int level = 0;

    while (index < to) {
      QueryToken token = tokens.get(index);

      // Only symbol tokens open, close or separate; a comma inside quotes is already part of a
      // string token and is not seen here.
      if (token.getType() == 5) {
        if (token.hasSymbol(OPEN)) {
          level++;
        } else if (token.hasSymbol(CLOSE)) {
          level--;
          if (level < 0) {
            throw DataQueryException.withMessage(CharBuffer.join2(
                    "Unexpected right parenthesis in argument list: ", this.appendTokens(tokens
                            .slice(from, to))));
          }
        } else if (level <= 0 && token.hasSymbol(COMMA)) {
          int end = index;
          if (begin < end && tokens.get(begin).isSpace()) {
            begin++;
          }
          if (begin < end && tokens.get(end - 1).isSpace()) {
            end--;
          }
          DataValue value = this.parseValue(tokens, begin, end);
          // addNullable keeps the place of an argument that is the literal null, which parseValue
          // returns as null.
          arguments.addNullable(value);

          // Need to start looking for the next argument.
          begin = index + 1;
        }
      }

      index++;
    }

    // Parse the trailing argument, if there is any!
    if (begin < to) {
      // index equals to here, so the last argument runs up to the ')'.
      int endIndex = index;
      if (begin < endIndex && tokens.get(begin).isSpace()) {
        begin++;
      }
      if (begin < endIndex && tokens.get(endIndex - 1).isSpace()) {
        endIndex--;
      }
      DataValue lastValue = this.parseValue(tokens, begin, endIndex);
      arguments.addNullable(lastValue);

    }

    if (level > 0) {
      throw DataQueryException.withMessage(CharBuffer
              .join2("Unexpected right parenthesis in argument list: ", this.appendTokens(tokens
                      .slice(from, to))));
    }

    return arguments;
  }

  // Parses a canonical entity URL into an entity value, or returns null if it cannot be parsed.
  public static EntityValue parseCanonicalURL(String url, DataContext context) {
    // Every failure below, including the explicit throws, is logged and returned as null, so
    // callers cannot tell the reasons apart.
    try {
      String resourceUrl = url;
      // The 12-character odata:entry: prefix is dropped before the URL is made relative to the
      // context.
      if (StringFunction.startsWith(resourceUrl, "odata:entry:")) {
        resourceUrl = StringFunction.slice(resourceUrl, 12);
      }

      String relativeURL = context.makeRelative(resourceUrl);
      if (relativeURL == null) {
        throw DataQueryException.withMessage(CharBuffer.join2(
                "Cannot convert to relative URL: ", resourceUrl));
      }

      // Only a path with parentheses is parsed further.
      if (StringFunction.includesChar(relativeURL, OPEN)) {
        // Only text containing '(' gets here; a URL without it falls to the throw below and yields
        // null.
        QueryParser parser = new QueryParser(context);
        DataQuery query = parser.parse(relativeURL, null);
        // A path that continues into a property does not denote an entity, so null is returned
        // without a warning.
        if (query.getPropertyPath() != null) {
          return null;
        }
        EntitySet entitySet = query.getEntitySet();
        EntityKey entityKey = query.getEntityKey();
        if (entitySet != null) {
          EntityType entityType = entitySet.getEntityType();
          // The entity value is typed by the set's entity type and placed in that set; it gets the
          // key when one was parsed, and a singleton is accepted without a key.
          EntityValue value = EntityValue.ofType(entityType).inSet(entitySet);
          if (entityKey != null) {
            return value.withKey(entityKey);
          } else if (!entitySet.isSingleton()) {
            throw DataQueryException.withMessage(CharBuffer.join2(
                    "Cannot find key predicate after entity set name in resource path: ",
                    resourceUrl));
          }
          return value;
        }
      }
      throw DataQueryException.withMessage(CharBuffer.join2(
              "Cannot find entity set or singleton name in resource path: ", resourceUrl));
    } catch (RuntimeException error) {
      DebugConsole.warn(CharBuffer.join2("Cannot parse canonical URL: ", url), error);
    }
    return null;
  }

  /**
   * Splits the query string on '&' and moves custom options, name=value pairs whose decoded name
   * has neither '@' nor '$', into a StringMap on the query; when none are found, null is stored.
   * Returns the string with those pairs removed so the token parser does not see them.
   */
  private String parseCustom(DataQuery query, String queryString) {
    StringMap custom = null;
    StringList parts = StringList.split(queryString, "&");
    StringList remaining = new StringList(parts.length());

    for (String part : parts) {
      int eqPos = StringFunction.indexOf(part, "=");

      if (eqPos != -1) {
        String name = StringFunction.percentDecode(StringFunction.slice(part, 0, eqPos));

        // Aliases ('@') and system options ('$') stay for the token parser; a leading '?' from the
        // start of the query string is not part of the custom name.
        if (StringFunction.indexOf(name, "@") == -1 && StringFunction.indexOf(name, "$") == -1) {
          if (StringFunction.startsWith(name, "?")) {
            name = StringFunction.slice(name, 1);
          }

          String value = StringFunction.percentDecode(StringFunction.slice(part, eqPos + 1));
          // A decoded value that still contains '=' is left in the string instead of being stored.
          if (StringFunction.indexOf(value, "=") == -1) {
            if (custom == null) {
              custom = new StringMap();
            }
            ((StringMap) NullableObject.getValue(custom)).set(name, value);
            continue;
          }
        }
      }
      remaining.add(part);
    }

    query.setCustomOptions(custom);

    // Example: ?$top=5&mode=fast stores mode with value fast and returns ?$top=5; when nothing was
    // taken, the original string is returned unchanged.
    return custom != null ? remaining.join("&") : queryString;
  }

  /**
   * Same as parseCanonicalURL, including the null result on any failure.
   */
  public static EntityValue parseEntityID(String uri, DataContext context) {
    return parseCanonicalURL(uri, context);
  }

  /**
   * Builds expand items from comma-separated entries, each a property path optionally followed by
   * parenthesized nested options.
   */
  private ExpandItemList parseExpand(DataQuery query, QueryTokenList tokens) {
    ExpandItemList items = new ExpandItemList();

    QueryTokenLists lists = QueryTokenLists.split(tokens, 5, ",");
    // An empty option, or any empty entry, makes the whole $expand invalid.
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }
      int n = list.length();

      if (n == 0) {
        bad = true;
        break;
      }

      int leftParen = -1;
      int rightParen = -1;

      // leftParen is the first '(' that is not the first token, and rightParen is set only when
      // the entry's last token is ')'; both are needed for nested options. Example: Orders($top=2)
      // is Orders ( $top = 2 ), so leftParen is 1, rightParen 5, and tokens 2 to 4 form the nested
      // query string.
      for (int i = 0; i < n; i++) {
        QueryToken token = list.get(i);
        if (token.hasSymbol(OPEN) && i > 0 && leftParen == -1) {
          leftParen = i;
        } else if (token.hasSymbol(CLOSE) && i == n - 1) {
          rightParen = i;
        }
      }

      boolean hasParens = (leftParen != -1 && rightParen != -1);

      // parse the value to make sure it is a property path expression
      int endValue = (hasParens ? leftParen : n);
      // Only the part before '(' is parsed; it must come out as a DataPath, so literals, operator
      // calls and function calls are rejected.
      DataValue value = this.parseValue(list.slice(0, endValue));
      if (!(value instanceof DataPath)) {
        bad = true;
        break;
      }
      DataPath pathValue = (DataPath) value;

      ExpandItem item = QueryParser.createExpandItem(pathValue);
      if (hasParens) {
        // Now we parse the child query
        QueryTokenList nestedTokens = list.slice(leftParen + 1, rightParen);
        // The nested parser shares the context, so its parseQueryStringTokens pushes the child set
        // onto the same expected-set stack and pops it again before returning.
        QueryParser nestedParser = new QueryParser(this.getContext());
        // The expected set, as for the path itself: after a navigation segment it is the target.
        EntitySet parentEntitySet = this.getContext().topExpected().getEntitySet();
        // topExpected is the set pushed for the enclosing query, so the child set is the enclosing
        // set's binding for the expanded navigation property; nested $expand options recurse the
        // same way.
        EntitySet childEntitySet =
                parentEntitySet.getBinding(item.toRequiredProperty().getName());
        DataQuery nestedQuery = new DataQuery().from(childEntitySet);

        nestedParser.parseQueryStringTokens(nestedQuery, nestedTokens);
        item.setQuery(nestedQuery);
      }
      items.add(item);
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join2("Invalid $expand tokens: ",
              this.appendTokens(tokens)));
    }

    return items;
  }

  private QueryFilter parseFilter(QueryTokenList tokens) {
    // A filter that parses to null, such as the single literal null, is rejected here.
    DataValue value = this.parseValue(tokens);
    boolean bad = value == null;

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join2("Invalid $filter tokens: ", this
              .appendTokens(tokens)));
    }

    return QueryFilter.from((DataValue) NullableObject.getValue(value));
  }

  // format: 'atom' | 'html' | 'json'
  private int parseFormat(QueryTokenList tokens) {
    // Exactly one name token is accepted and mapped to 1, 2 or 3; anything else, including more
    // than one token, throws.
    if (tokens.length() == 1) {
      QueryToken token = tokens.get(0);
      if (token.hasName("atom")) {
        return 1;
      } else if (token.hasName("json")) {
        return 2;
      } else if (token.hasName("html")) {
        return 3;
      }
      // unsupported combinations fall through
    }

    throw DataQueryException.withMessage(CharBuffer.join2("Unsupported result format: ", this
            .appendTokens(tokens)));
  }

  // Function parameters: name=value pairs that are separated by commas
  private void parseFunctionCall(DataQuery query, QueryTokenList parameterTokens) {
    // Relies on parseRequestPathTokens having set a method call on the query; the parsed
    // parameters are appended to that call's list.
    DataMethodCall methodCall = (DataMethodCall) NullableObject.getValue(query.getMethodCall());
    DataMethod dataMethod = methodCall.getMethod();
    ParameterList parameters = methodCall.getParameters();

    QueryTokenLists lists = QueryTokenLists.split(parameterTokens, 5, ",");
    DataValueMap map = new DataValueMap();
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }

      // Each entry needs at least a name, '=' and one value token. The value may be an @alias,
      // kept as a QueryAlias until parse resolves it. Example: p=2,q='x' gives map entries p and
      // q.
      if (list.length() < 3 || list.get(0).isName() == false
              || list.get(1).hasSymbol(EQ) == false) {
        bad = true;
        break;
      }

      String name = list.get(0).getText();
      list = list.slice(2, list.length());

      DataValue value = this.parseValueAllowAlias(list);
      map.set(name, value);
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join5("Unsupported function call: ",
              dataMethod.getName(), "(", this.appendTokens(parameterTokens), ")"));
    }

    boolean firstParam = true;

    // Parameters are taken in declaration order; for a bound method the first declared parameter
    // is the binding one and is skipped. Every other declared parameter must be present, and its
    // value is converted to the declared type before a new Parameter is appended.
    for (Parameter parameter : dataMethod.getParameters()) {
      if (firstParam && dataMethod.isBound()) {
        // The binding parameter is not in the URL.
      } else {
        String paramName = parameter.getName();

        if (!map.has(paramName)) {
          throw DataQueryException.withMessage(CharBuffer.join7("Missing parameter: ", paramName,
                  " in ", dataMethod.getName(), "(", this.appendTokens(parameterTokens), ")"));
        }

        DataValue paramValue = this.convertValue(map.get(paramName), parameter.getType());

        Parameter parameterWithValue =
                QueryParser.createParameter(paramName, parameter.getType(), paramValue);
        parameters.add(parameterWithValue);
      }

      firstParam = false;
    }
  }

  // In version 3, the URL parameters are sent with ? and &.

  private void parseFunctionCallV3(DataQuery query, QueryTokenList parameterTokens) {
    // Differs from parseFunctionCall in splitting on '&' and in skipping nothing: every declared
    // parameter, the first included, must appear. Example: the remaining tokens p = 2 & q = 3 give
    // two entries, p and q.
    DataMethodCall methodCall = (DataMethodCall) NullableObject.getValue(query.getMethodCall());
    DataMethod dataMethod = methodCall.getMethod();
    ParameterList parameters = methodCall.getParameters();

    QueryTokenLists lists = QueryTokenLists.split(parameterTokens, 5, "&");
    DataValueMap map = new DataValueMap();
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }

      if (list.length() < 3 || list.get(0).isName() == false
              || list.get(1).hasSymbol(EQ) == false) {
        bad = true;
        break;
      }

      String name = list.get(0).getText();
      list = list.slice(2, list.length());

      DataValue value = this.parseValueAllowAlias(list);
      map.set(name, value);
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join4("Unsupported function call: ",
              dataMethod.getName(), "?", this.appendTokens(parameterTokens)));
    }

    for (Parameter parameter : dataMethod.getParameters()) {
      String paramName = parameter.getName();

      if (!map.has(paramName)) {
        throw DataQueryException.withMessage(CharBuffer.join6("Missing parameter: ", paramName,
                " in ", dataMethod.getName(), "?", this.appendTokens(parameterTokens)));
      }

      DataValue paramValue = this.convertValue(map.get(paramName), parameter.getType());

      Parameter parameterWithValue =
              QueryParser.createParameter(paramName, parameter.getType(), paramValue);
      parameters.add(parameterWithValue);
    }
  }

  private DataValue parseJSON(String text) {
    try {
      DataContext context = this.getContext();
      String decoded = StringFunction.percentDecode(text);
      DataValue value = null;
      DataType type = DataType.unknown;
      Ignore.valueOf_any(context);
      Ignore.valueOf_any(value);
      Ignore.valueOf_any(type);
      JsonElement.parse(decoded);

      throw DataQueryException
              .withMessage("Not Implemented: Cannot parse JSON in URL without data type!");
    } catch (RuntimeException error) {
      throw DataQueryException.withCause(error);
    }
  }

  /**
   * Fills the query's entity key from the tokens between the parentheses after the set name. With
   * one key property a bare value is allowed and named after that property; with a compound key
   * every part must be name=value. Example: Orders(5) sets the single key property to 5, while
   * Lines(Order=5,Item=1) must name both.
   */
  private void parseKeyPredicate(DataQuery query, QueryTokenList keyTokens) {
    EntitySet entitySet = (EntitySet) NullableObject.getValue(query.getEntitySet());
    EntityType entityType = entitySet.getEntityType();
    DataValueMap map = new DataValueMap();

    QueryTokenLists lists = QueryTokenLists.split(keyTokens, 5, ",");

    PropertyInfoList keyProperties = entityType.getKeyProperties();
    int keyCount = keyProperties.length();
    boolean compoundKey = keyCount > 1;
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }

      // A compound key part needs at least a name, '=' and a value; a single key needs just a
      // value token.
      if (list.length() < (compoundKey ? 3 : 1)) {
        bad = true;
        break;
      }

      String name;
      // A part not shaped like name=value is allowed only for a single key, where the whole part
      // is taken as that key's value.
      if (list.length() < 3 || list.get(0).isName() == false || list.get(1).hasSymbol(EQ) == false) {
        if (keyCount > 1) {
          throw DataQueryException.withMessage(CharBuffer.join4("Entity set '", entitySet.getName(),
                  "' requires a compound key predicate, but found: ", this.appendTokens(list)));
        }

        name = keyProperties.get(0).getName();
      } else {
        name = list.get(0).getText();
        list = list.slice(2, list.length());
      }

      // The value may be an @alias; it stays a QueryAlias here and is resolved by parse.
      DataValue value = this.parseValueAllowAlias(list);
      map.set(name, value);
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join5("Unsupported key predicate: ",
              entitySet.getName(), "(", this.appendTokens(keyTokens), ")"));
    }

    EntityKey entityKey = new EntityKey();

    DataValueMap_EntryList entries = map.entries();

    int entryCount = entries.length();
    for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
      DataValueMap_Entry entry = entries.get(entryIndex);
      String propName = entry.getKey();
      DataValue propValue = entry.getValue();

      // Each named property must exist on the entity type and be a key property; convertValue then
      // widens the literal to the property's type while leaving aliases for later.
      PropertyInfo property = entityType.getPropertyMap().get(propName);
      if (property == null) {
        throw DataQueryException.withMessage(CharBuffer.join3("Key predicate: property '",
                propName, "' does not exist!"));
      }

      if (!property.isKey()) {
        throw DataQueryException.withMessage(CharBuffer.join3("Key predicate: property '", propName,
                "' is not a key property!"));
      }

      DataValue convertedPropValue = this.convertValue(propValue, property.getType());

      Ignore.valueOf_any(entityKey.withProperty(property, convertedPropValue));
    }

    // Every key property must be given: with two key properties, Lines(Order=5) has one entry and
    // fails here.
    if (map.size() != keyCount) {
      throw DataQueryException.withMessage(CharBuffer.join5("Key predicate (", this
              .appendTokens(keyTokens), ") is not valid for entity set '", entitySet.getName(), "'."));
    }

    query.setEntityKey(entityKey);
  }

  /**
   * Each comma-separated entry is a value optionally followed by a space and asc or desc;
   * ascending is the default.
   */
  private SortItemList parseOrderBy(QueryTokenList tokens) {
    SortItemList items = new SortItemList();

    QueryTokenLists lists = QueryTokenLists.split(tokens, 5, ",");
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }

      if (list.length() == 0) {
        bad = true;
        break;
      }

      SortOrder order = SortOrder.ASCENDING;
      int n = list.length();
      QueryToken last = list.get(n - 1);

      // The direction word must follow a whitespace token and something must come before it, hence
      // n >= 3. Example: Name desc is Name, space, desc, so the order is descending and n drops to
      // 1; an entry that is only desc fails.
      if (last.hasName("asc")) {
        order = SortOrder.ASCENDING;

        if (n < 3 || list.get(n - 2).isSpace() == false) {
          bad = true;
          break;
        }
        n -= 2;
      } else if (last.hasName("desc")) {
        order = SortOrder.DESCENDING;

        if (n < 3 || list.get(n - 2).isSpace() == false) {
          bad = true;
          break;
        }
        n -= 2;
      }

      QueryTokenList valueTokens = list.slice(0, n);

      // A value that parses to null, such as the literal null, marks the option bad.
      DataValue value = this.parseValue(valueTokens);

      QueryValue qv = null;
      if (value == null) {
        bad = true;
      } else {
        qv = QueryValue.wrap(value);
      }

      if (!bad) {
        SortItem item = QueryParser.createSortItem((QueryValue) NullableObject.getValue(qv), order);

        items.add(item);
      }
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join2("Invalid $orderby tokens: ", this
              .appendTokens(tokens)));
    }

    return items;
  }

  /**
   * Turns the path segments after the entity into a DataPath on the query. A first segment
   * containing '.' must name a known entity type and becomes the derived type. Later segments
   * resolve against the previous property's structure type when that property is complex or entity
   * typed and declares the name; otherwise they become dynamic segments. Example: Address/City,
   * with Address a complex property declaring City, gives a fully typed path.
   */
  private void parsePropertyPath(DataQuery query, StringList pathSegments) {
    DataContext context = this.getContext();
    EntitySet entitySet = query.getRequiredEntitySet();
    EntityType entityType = entitySet.getEntityType();

    String firstSegment = pathSegments.get(0);

    if (StringFunction.includesChar(firstSegment, '.')) {
      EntityType derivedType = context.getCsdlDocument().getEntityTypes().get(firstSegment);
      if (derivedType == null) {
        throw DataQueryException.withMessage(CharBuffer.join3(
                "Unknown derived entity type (", firstSegment, ") in resource path."));
      }

      query.setDerivedType(derivedType);
      pathSegments.removeAt(0);

      if (pathSegments.length() == 0) {
        return;
      }
    }

    DataPath propertyPath;

    // The first property segment is looked up on the set's entity type; an unknown name becomes a
    // dynamic path instead of an error.
    if (entityType.getPropertyMap().has(firstSegment)) {
      propertyPath = DataPath.of(entityType.getProperty(firstSegment));
    } else {
      propertyPath = DataPath.ofDynamic(firstSegment);
    }
    pathSegments.removeAt(0);

    int segment_count = pathSegments.length();
    for (int segment_index = 0; segment_index < segment_count; segment_index++) {
      String segment = pathSegments.get(segment_index);
      PropertyInfo property = propertyPath.getDefinedProperty();

      StructureType st;

      // st is assigned inside the condition, after the type is known to be complex or entity, so
      // the cast happens only for structured types.
      if (property != null
              && ((property.getType().isComplex() || property.getType().isEntity()) && (st =
                      Any_as_data_StructureType.cast(property.getType())).getPropertyMap()
                      .has(segment))) {
        propertyPath = propertyPath.path(st.getProperty(segment));
      } else {
        propertyPath = propertyPath.dynamicPath(segment);
      }
    }

    query.setPropertyPath(propertyPath);
  }

  private void parseQueryString(DataQuery query, String queryString) {
    int version = this.getContext().getVersionCode();

    query.setQueryString(queryString);

    String normalQueryString = StringFunction.percentNormal(queryString);
    String afterParseCustom = normalQueryString;
    // Below version code 400 a method call takes its parameters from the query string as plain
    // name=value pairs, which parseCustom would otherwise remove as custom options; they are left
    // for parseFunctionCallV3.
    if (query.getMethodCall() == null || version >= 400) {
      afterParseCustom = this.parseCustom(query, normalQueryString);
    }

    // A leading '?' is skipped by starting the tokenizer at 1.
    QueryTokenList tokens =
            this.tokenize(afterParseCustom, StringFunction.startsWith(afterParseCustom, "?") ? 1
                    : 0);

    this.parseQueryStringTokens(query, tokens);

  }

  /**
   * Each system option is taken out of tokens by name, which returns its value tokens and removes
   * the option with its separator. What remains afterwards may only be aliases or, below version
   * code 400 with a method call, function parameters; anything else throws at the end.
   */
  private void parseQueryStringTokens(DataQuery query, QueryTokenList tokens) {
    int version = this.getContext().getVersionCode();

    QueryTokenList formatTokens = this.takeOut("$format", tokens);
    QueryTokenList selectTokens = this.takeOut("$select", tokens);
    QueryTokenList expandTokens = this.takeOut("$expand", tokens);
    QueryTokenList filterTokens = this.takeOut("$filter", tokens);
    QueryTokenList orderbyTokens = this.takeOut("$orderby", tokens);
    QueryTokenList countTokens = this.takeOut("$count", tokens);
    QueryTokenList inlinecountTokens = this.takeOut("$inlinecount", tokens);
    QueryTokenList deltatokenTokens = this.takeOut("$deltatoken", tokens);
    QueryTokenList skiptokenTokens = this.takeOut("$skiptoken", tokens);
    QueryTokenList skipTokens = this.takeOut("$skip", tokens);
    QueryTokenList topTokens = this.takeOut("$top", tokens);

    if (formatTokens != null) {
      query.setDataFormat(this.parseFormat(formatTokens));
    }

    // The expected entity set is pushed while the options that refer to its properties are parsed.

    this.getContext().pushExpected(EntitySet.undefinedIfNull(query.getEntitySet()));

    // Compute expected type from the current request path.
    // Note that this does not cover all possible situations, like
    // derived types or when request path has more than two segments.

    DataPath propertyPath = query.getPropertyPath();
    // The entity set was pushed just above, or the undefined marker when the query has none; in
    // that case any path name other than NaN and INF in $select, $expand, $filter or $orderby
    // makes parseValue throw.
    if (propertyPath != null) {
      DataPath dataPath = propertyPath.toPath();

      PropertyInfo property = dataPath.getDefinedProperty();

      // Only a single-segment navigation path changes the expected set; popping before pushing
      // replaces the top entry, so the pop after $orderby still leaves the stack as it was.
      // Example: Customers(1)/Orders with a $filter resolves the filter's names against the set
      // bound to Orders.
      if (property != null && dataPath.getParentPath() == null && property.isNavigation()) {
        EntitySet sourceSet = this.getContext().topExpected().getEntitySet();
        EntitySet targetSet = sourceSet.getBinding(property.getName());

        this.getContext().popExpected();
        this.getContext().pushExpected(targetSet);
      }
    }

    if (selectTokens != null) {
      query.setSelectItems(this.parseSelect(query, selectTokens));
    }

    if (expandTokens != null) {
      query.setExpandItems(this.parseExpand(query, expandTokens));
    }

    if (filterTokens != null) {
      query.setQueryFilter(this.parseFilter(filterTokens));
    }

    if (orderbyTokens != null) {
      query.setSortItems(this.parseOrderBy(orderbyTokens));
    }

    // The remaining options use no property names, so they are parsed after the pop.
    this.getContext().popExpected();

    if (countTokens != null) {
      try {
        // $count must be the single name true or false; anything else, including more tokens, is
        // reported as an unsupported $count value.
        this.mustBeTrue(countTokens.length() == 1);

        QueryToken token = countTokens.get(0);
        this.mustBeTrue(token.isName());
        boolean countYes = StringOperator.equal(token.getText(), "true");
        boolean countNo = StringOperator.equal(token.getText(), "false");
        this.mustBeTrue(countYes || countNo);

        query.setCountInline(countYes);
      } catch (RuntimeException error) {
        Ignore.valueOf_error(error);

        throw DataQueryException.withMessage(CharBuffer.join2("Unsupported $count value: ", this
                .appendTokens(countTokens)));
      }
    }

    // Below version 400 the inline count is written as "$inlinecount=allpages" (or "none").
    if (inlinecountTokens != null) {
      // Exactly one token, allpages or none, is accepted.
      if (inlinecountTokens.length() != 1 || !(inlinecountTokens.get(0).hasName("allpages") || inlinecountTokens.get(0).hasName("none"))) {
        throw DataQueryException.withMessage(CharBuffer.join2("Unsupported $inlinecount value: ", this
                .appendTokens(inlinecountTokens)));
      }
      query.setCountInline(inlinecountTokens.get(0).hasName("allpages"));
    }

    if (deltatokenTokens != null) {
      // The delta token is all its tokens joined back into text, so it may contain anything
      // tokenize accepts.
      String text = this.appendTokens(deltatokenTokens);

      query.setDeltaToken(text);
    }

    if (skiptokenTokens != null) {
      try {
        // $skiptoken must be one token; its text is stored as is.
        this.mustBeTrue(skiptokenTokens.length() == 1);

        QueryToken skipToken = skiptokenTokens.get(0);

        query.setSkipToken(skipToken.getText());
      } catch (RuntimeException error) {
        Ignore.valueOf_error(error);

        throw DataQueryException.withMessage(CharBuffer.join2("Unsupported $skiptoken value: ",
                this.appendTokens(skiptokenTokens)));
      }
    }

    if (skipTokens != null) {
      try {
        this.mustBeTrue(skipTokens.length() == 1);

        QueryToken skipToken = skipTokens.get(0);
        // $skip must be one number token. A negative value such as -1 tokenizes as '-' and 1, two
        // tokens, and fails the length check; text that parseInt cannot read maps to -1 and fails
        // the >= 0 check.
        this.mustBeTrue(skipToken.isNumber());

        int skipCount = IntDefault.ifNull(SchemaFormat.parseInt(skipToken.getText()), -1);

        this.mustBeTrue(skipCount >= 0);

        query.setSkipCount(skipCount);
      } catch (RuntimeException error) {
        Ignore.valueOf_error(error);

        throw DataQueryException.withMessage(CharBuffer.join2("Unsupported $skip value: ", this
                .appendTokens(skipTokens)));
      }
    }

    if (topTokens != null) {
      try {
        // Same rules as $skip.
        this.mustBeTrue(topTokens.length() == 1);

        QueryToken topToken = topTokens.get(0);
        this.mustBeTrue(topToken.isNumber());

        int topCount = IntDefault.ifNull(SchemaFormat.parseInt(topToken.getText()), -1);

        this.mustBeTrue(topCount >= 0);

        query.setTopCount(topCount);
      } catch (RuntimeException error) {
        Ignore.valueOf_error(error);

        throw DataQueryException.withMessage(CharBuffer.join2("Unsupported $top value: ", this
                .appendTokens(topTokens)));
      }
    }

    if (query.getMethodCall() != null && version < 400) {
      // takeOut leaves the '&' after the option it took, so parameters that follow an option start
      // with it.
      if (tokens.length() != 0 && tokens.get(0).hasSymbol(AMP)) {
        tokens.removeAt(0);
      }

      // All remaining tokens are the method's parameters, so the list is cleared and neither the
      // alias loop nor the leftover check sees them.
      this.parseFunctionCallV3(query, tokens);
      tokens.clear();
    }

    // An alias definition needs at least '@', name, '=' and one value token, hence more than three
    // tokens.
    while (tokens.length() > 3) {
      // takeOut leaves the '&' after the option it took, so an alias that follows another option
      // or alias starts with it.
      if (tokens.get(0).hasSymbol(AMP) && tokens.get(1).hasSymbol(AT)) {
        tokens.removeAt(0);
      }

      QueryToken first = tokens.get(0);
      QueryToken second = tokens.get(1);
      QueryToken third = tokens.get(2);

      if (!first.hasSymbol(AT) || !second.isName() || !third.hasSymbol(EQ)) {
        break;
      }

      // Removing '@' leaves the alias name at index 0, where rangeOf accepts an option without a
      // preceding separator, so takeOut can reuse the option logic. Example: @k=5 becomes k = 5,
      // and takeOut of k returns [5] and empties the list.
      tokens.removeAt(0);

      String alias = second.getText();

      // The value runs to the next '&' or ';' outside parentheses, so it may span several tokens.
      QueryTokenList valueTokens = (QueryTokenList) NullableObject.getValue(this.takeOut(alias, tokens));

      DataValue value = this.parseValue(valueTokens);

      DataValueMap aliasValues = query.getAliasValues();

      if (aliasValues == null) {
        aliasValues = new DataValueMap();
        query.setAliasValues(aliasValues);
      }

      DataValueMap nonNullAliasValues = (DataValueMap) NullableObject.getValue(aliasValues);
      nonNullAliasValues.set(alias, value);

    }

    // Any token left over, such as an unknown option or a stray separator, is an error.
    if (tokens.length() != 0) {
      throw DataQueryException.withMessage(CharBuffer.join2("Unexpected query tokens: ", this
              .appendTokens(tokens)));
    }

  }

  /**
   * Records the raw path, strips the count suffix, a leading slash and the version prefix, then
   * tokenizes the rest for parseRequestPathTokens.
   */
  private void parseRequestPath(DataQuery query, String requestPath) {
    query.setRequestPath(requestPath);

    String path = requestPath;

    // Recognize the trailing $count suffix.
    if (StringFunction.endsWith(path, "/$count")) {
      // Example: /Customers/$count sets count-only mode; slicing off the 7 characters of /$count
      // and then the leading slash leaves Customers.
      query.setCountOnly(true);
      path = StringFunction.slice(path, 0, -7);
    }

    if (StringFunction.startsWith(path, "/")) {
      path = StringFunction.slice(path, 1);
    }

    path = StringFunction.percentNormal(path);

    // Recognize the odata:3.0/ prefix.
    if (path.length() >= 10 && StringFunction.startsWith(path, "odata:")
            && CharFunction.isDigit(path.charAt(6)) && path.charAt(7) == '.'
            && CharFunction.isDigit(path.charAt(8)) && path.charAt(9) == '/') {
      // The path must start with odata:, a digit, '.', a digit and '/', 10 characters in all; the
      // three version characters at 6 to 8 go to DataVersion.parse, and the result is stored in
      // the shared context, so it governs version checks for this and later parses on that
      // context.
      this.getContext().setVersionCode(DataVersion.parse(StringFunction.slice(path, 6, 9)));

      path = StringFunction.slice(path, 10);

      // A path made only of the prefix leaves the query without entity set or method.
      if (path.length() == 0) {
        return;
      }
    }

    QueryTokenList tokens = this.tokenize(path, 0);

    this.parseRequestPathTokens(query, tokens);
  }

  /**
   * Decides what the path addresses: a method with optional parameters, or an entity set or
   * singleton with optional key, derived type, bound method or property path. The token list is
   * rewritten in place before the main checks.
   */
  private void parseRequestPathTokens(DataQuery query, QueryTokenList tokens) {

    DataContext context = this.getContext();

    boolean atLeastV4 = context.getVersionCode() >= 400;

    String boundMethod = null;
    QueryTokenList boundFunctionParameters = QueryTokenList.empty;
    StringList pathSegments = StringList.empty;

    int n = tokens.length();

    // A lone name or path starting with '$' ends in the Content-ID exception below.
    if (n == 1) {
      QueryToken first = tokens.get(0);

      if ((first.isName() || first.isPath())
              && StringFunction.startsWith(first.getText(), "$")) {
        // Content-ID references are not supported here.

        String contentID = StringFunction.slice(first.getText(), 1);

        int slashPos = StringFunction.indexOf(contentID, "/");
        if (slashPos != -1) {
          StringList.split(StringFunction.slice(contentID, slashPos + 1), "/");
          StringFunction.slice(contentID, 0, slashPos);
        }

        throw DataQueryException.withMessage(CharBuffer.join2(
                "Invalid Content-ID reference: ", first.getText()));

      }
    }

    // With at least six tokens and name '(' at the front, a '/' after the key marks either a bound
    // method or further path segments. Example: Customers(1)/Orders gives Customers ( 1 ) /
    // Orders; afterSlash is [Orders], slashIndex is 6 - 1 - 1 = 4, Orders has no '.', so
    // pathSegments becomes [Orders] and tokens 4 and 5 are removed, leaving Customers ( 1 ).
    if (n >= 6) {
      QueryToken first = tokens.get(0);
      QueryToken second = tokens.get(1);

      if (first.isName() && second.hasSymbol(OPEN)) {
        // We check whether this is a bound method call.
        QueryTokenList afterSlash = tokens.after(5, "/");
        int countAfterSlash = afterSlash.length();

        // A bound method is recognized by its qualified name after the slash.

        if (countAfterSlash > 0) {
          QueryToken afterSlashToken = afterSlash.get(0);
          if (afterSlashToken.isName() || afterSlashToken.isPath()) {
            // afterSlash is the tail of tokens, so the '/' sits right before it at n -
            // countAfterSlash - 1.
            int slashIndex = n - countAfterSlash - 1;
            String pathAfterSlash = afterSlash.get(0).getText();

            // A qualified name that is not a structure type is taken as a bound method. Example:
            // Customers(1)/Model.Rate(p=2) has 11 tokens; afterSlash is Model.Rate ( p = 2 ),
            // slashIndex is 4, the parameters are p = 2, the tokens from 6 on are removed, and the
            // removal below then drops '/' and Model.Rate.
            if (afterSlashToken.isName() && StringFunction.includes(pathAfterSlash, ".")
                    && context.hasStructureType(pathAfterSlash) == false) {
              // Looks like a fully qualified name of some kind.
              boundMethod = pathAfterSlash;

              if (countAfterSlash >= 4 && afterSlash.get(1).hasSymbol(OPEN)
                      && afterSlash.get(countAfterSlash - 1).hasSymbol(CLOSE)) {
                // Copy the parameters and cut the tokens from the request path.
                boundFunctionParameters = afterSlash.slice(2, -1);

                // Remove all extra bound function parameters at the end of the slash.
                tokens.removeRange(slashIndex + 2, n);
              }

            }

            // Anything else after the slash, a plain name or a path token, is split into property
            // path segments.
            if (boundMethod == null) {
              pathSegments = StringList.split(pathAfterSlash, "/");
            }

            tokens.removeRange(slashIndex, slashIndex + 2);
            n = tokens.length();
          }
        }
      }
    }

    if (n > 0) {
      QueryToken head = tokens.get(0);

      // A path token such as Customers/Model.VipCustomer is ambiguous: when the text after the
      // first '/' is a known entity type, the token becomes a plain name token for the set and the
      // type becomes the first path segment.
      if (head.isPath() && pathSegments.length() == 0) {
        // this is undecided as the case is the same for IDs and methods!
        String beforeSlash = StringFunction.beforeFirst(head.getText(), "/");
        String afterSlashName = StringFunction.afterFirst(head.getText(), "/");

        if (context.getCsdlDocument().getEntityTypes().has(afterSlashName)) {
          head.setType(1);
          head.setText(beforeSlash);
          pathSegments = new StringList().addThis(afterSlashName);
        }
      }

      // Methods are checked before entity sets, so a name listed in both is handled as a method.
      if (head.isName() && context.getCsdlDocument().getLookupMethods().has(head.getText())) {
        DataMethod dataMethod = context.getDataMethod(head.getText());
        DataMethodCall methodCall =
                QueryParser.createDataMethodCall(dataMethod, new ParameterList());

        query.setMethodCall(methodCall);

        boolean bad = false;

        if (n >= 1) {
          // Parameters inside parentheses are parsed here. Without parentheses, a version code of
          // at least 400 rejects a function but allows an action; below 400 the parameters come
          // from the query string through parseFunctionCallV3.
          if (n > 1 && tokens.get(1).hasSymbol(OPEN) && tokens.get(n - 1).hasSymbol(CLOSE)) {
            this.parseFunctionCall(query, tokens.slice(2, -1));
          } else if (atLeastV4 && dataMethod.isAction() == false) {
            // The function is missing the parentheses after the name.
            bad = true;
          }
        }

        if (!bad) {
          return; // done
        }
      } else if (head.isName() && context.getCsdlDocument().getLookupSets().has(head.getText())) {
        EntitySet entitySet = context.getEntitySet(head.getText());
        EntityType entityType = entitySet.getEntityType();

        query.setEntitySet(entitySet);

        boolean bad = false;

        // After a set name the rest must be one parenthesized key predicate; the outer parentheses
        // are dropped by slice(2, -1).
        if (n > 1) {
          if (tokens.get(1).hasSymbol(OPEN) && tokens.get(n - 1).hasSymbol(CLOSE)) {
            this.parseKeyPredicate(query, tokens.slice(2, -1));
          } else {
            bad = true;
          }
        }

        if (!bad && boundMethod != null) {
          // Only the part after the last '.' is kept and qualified with the set's entity type:
          // Model.Rate on a set of type Model.Customer resolves to Model.Customer.Rate.
          String suffix = StringFunction.afterLast(boundMethod, ".");

          String qualifiedBoundMethod =
                  CharBuffer.join3(entityType.getQualifiedName(), ".", suffix);

          DataMethod boundDataMethod = context.getDataMethod(qualifiedBoundMethod);

          DataMethodCall boundMethodCall =
                  QueryParser.createDataMethodCall(boundDataMethod, new ParameterList());
          query.setMethodCall(boundMethodCall);

          // Parameters in the path are allowed only for bound functions; a bound action with path
          // parameters throws.
          if (boundFunctionParameters.length() != 0) {
            if (boundDataMethod.isFunction()) {
              this.parseFunctionCall(query, boundFunctionParameters);
            } else {
              throw DataQueryException
                      .withMessage("Bound action parameters must appear in request content, not in request path.");
            }
          }
        }

        if (!bad && pathSegments.length() != 0) {
          String firstSegment = pathSegments.first();

          // A known entity type name as first segment is taken as a derived type; an unknown
          // dotted name stays and makes parsePropertyPath throw.
          if (StringFunction.includes(firstSegment, ".")) {
            EntityType derivedType = context.getCsdlDocument().getEntityTypes().get(firstSegment);
            if (derivedType != null) {
              query.setDerivedType(derivedType);
              pathSegments.removeAt(0);
            }
          }
        }

        if (!bad && pathSegments.length() != 0) {
          this.parsePropertyPath(query, pathSegments);
        }

        if (!bad) {
          return; // done
        }
      }
    }

    // Reached by an empty token list, a name that is neither method nor set, a malformed key
    // predicate, or a function without parentheses where they are required.
    throw DataQueryException.withMessage(CharBuffer.join2("Unsupported request path: ", this
            .appendTokens(tokens)));

  }

  /**
   * Each comma-separated entry is either '*' alone, which marks the query select-all, or a
   * property path; for example Name,Address/City gives two select items.
   */
  private SelectItemList parseSelect(DataQuery query, QueryTokenList tokens) {
    SelectItemList items = new SelectItemList();

    QueryTokenLists lists = QueryTokenLists.split(tokens, 5, ",");
    boolean bad = lists.length() == 0;

    for (QueryTokenList list : lists) {
      if (bad) {
        break;
      }

      if (list.length() == 0) {
        bad = true;
        break;
      }

      if (list.length() == 1 && list.get(0).hasSymbol(STAR)) {
        query.selectAll();
      } else {
        DataValue value = this.parseValue(list);
        if (!(value instanceof DataPath)) {
          bad = true;
          break;
        }

        DataPath pathValue = (DataPath) value;

        SelectItem item = QueryParser.createSelectItem(pathValue);
        items.add(item);
      }
    }

    if (bad) {
      throw DataQueryException.withMessage(CharBuffer.join2("Invalid $select tokens: ", this
              .appendTokens(tokens)));
    }

    return items;
  }

  private DataValue parseValue(QueryTokenList tokens) {
    // Integer.MAX_VALUE means up to the end; the three-argument form clamps it to the token count.
    return this.parseValue(tokens, 0, Integer.MAX_VALUE);
  }

  private DataValue parseValue(QueryTokenList tokens, int from) {
    return this.parseValue(tokens, from, Integer.MAX_VALUE);
  }

  // Values can have sub-values in nested parentheses which are evaluated first
  // and also prefix or infix operators.
  private DataValue parseValue(QueryTokenList tokens, int from, int to) {
    // Parses tokens [from, to) with to clamped to the list length. One token is a literal or path;
    // several are tried in order as suffixed number, typed literal, wrapping parentheses, unquoted
    // date or time, operator expression and function call, and anything else throws.
    int endIndex = IntMath.min(to, tokens.length());

    DataContext context = this.getContext();
    int version = context.getVersionCode();
    int count = endIndex - from;

    // An empty range means an operator or separator had nothing after it; the message shows the
    // tokens before it.
    if (count == 0) {
      throw DataQueryException.withMessage(CharBuffer.join2(
              "Missing query expression after: ", this.appendTokens(tokens.slice(0, from))));
    }

    QueryToken start = tokens.get(from);

    DataValue value;

    if (count == 1) {
      if (start.isNull()) {
        value = null;

      } else if (start.isBoolean()) {
        value = BooleanValue.of(start.isTrue());

      } else if (start.isNumber()) {
        // The literal text decides the type: an 'e' in either case gives a double, a '.' a
        // decimal, otherwise the first of byte, short, int and long that NumberParser accepts,
        // with decimal as the fallback. Example: 1.5 becomes a DecimalValue and 1e3 a DoubleValue.
        // Long values come from toLong on the text because a double holds integers exactly only up
        // to 2^53.
        String text = StringFunction.toLowerCase(start.getText());

        double numericValue = SchemaFormat.toDouble(start.getText());

        if (StringFunction.indexOf(text, "e") != -1) {
          value = DoubleValue.of(numericValue);

        } else if (StringFunction.indexOf(text, ".") != -1) {
          value = DecimalValue.of(SchemaFormat.toDecimal(text));

        } else {
          if (NumberParser.isByte(text)) {
            value = ByteValue.of((byte) numericValue);
          } else if (NumberParser.isShort(text)) {
            value = ShortValue.of((short) numericValue);
          } else if (NumberParser.isInt(text)) {
            value = IntValue.of((int) numericValue);
          } else if (NumberParser.isLong(text)) {
            value = LongValue.of(SchemaFormat.toLong(text));
          } else {
            value = DecimalValue.of(SchemaFormat.toDecimal(text));
          }
        }

        // A single string is always treated as a string!
      } else if (start.isString()) {
        value = StringValue.of(start.getText());

      } else if (start.isPath() || start.isName()) // all names are potential paths!
      {
        String nameText = start.getText();
        // The case of NaN and INF is predefined.
        if (StringOperator.equal(nameText, "NaN")) {
          value = DoubleValue.of(DoubleConstant.nan());
        } else if (StringOperator.equal(nameText, "INF")) {
          value = DoubleValue.of(DoubleConstant.positiveInfinity());
        } else {
          // Names resolve against the entity set on top of the context's expected-set stack; the
          // undefined marker means there is no set to resolve against.
          ExpectedItem expectedItem = this.getContext().topExpected();

          EntitySet entitySet = expectedItem.getEntitySet();
          if (entitySet == EntitySet.undefined) {
            throw DataQueryException.withMessage(CharBuffer.join3(
                    "There is no entity set context for evaluation of path '", start.getText(),
                    "'"));
          }

          EntityType entityType = entitySet.getEntityType();
          // Only the first segment is looked up on the entity type, falling back to a dynamic path
          // on open types; every later segment is appended as a dynamic segment. Example:
          // Address/City gives a defined Address followed by a dynamic City.
          StringList parts = StringList.split(nameText, "/");
          value = null;

          for (String part : parts) {
            if (value == null) {
              PropertyInfo startProperty = entityType.getPropertyMap().get(part);
              if (startProperty != null) {
                value = DataPath.of(startProperty);
              } else if (entityType.isOpenType()) {
                value = DataPath.ofDynamic(part);
              } else {
                throw DataQueryException.withMessage(CharBuffer.join5("Entity type '", entityType
                        .getName(), "' does not have a property named '", start.getText(), "'"));
              }
            } else {
              value = ((DataPath) NullableObject.getValue(value)).dynamicPath(part);
            }
          }
        }

      } else if (start.isGuid()) {
        // GUID tokens come unquoted from tokenize's 36-character check.
        value = GuidValue.parse(start.getText());

      } else if (start.isJson()) {
        value = this.parseJSON(start.getText());

      } else {
        throw DataQueryException.withMessage(CharBuffer.join2("Unexpected value token: ",
                ObjectFunction.toString(start)));
      }

    } else {
      // A number followed by a type suffix: f, d, l or m.
      if (from + 2 == endIndex && start.isNumber() && tokens.get(from + 1).isName()) {
        // A number directly followed by a letter splits into two tokens because the number scan
        // stops at the letter, e.g. 1.5f becomes 1.5 and f. The suffix picks float, double, long
        // or decimal parsing of the number text, and a null parse result throws cannotParse; 7L
        // gives LongValue 7.
        String literal = start.getText();
        QueryToken suffix = tokens.get(from + 1);

        if (suffix.hasName("f") || suffix.hasName("F")) {
          Float floatObj = SchemaFormat.parseFloat(literal);

          if (floatObj == null) {
            throw DataQueryException.cannotParse(literal, "float");
          }

          float floatNum = NullableFloat.getValue(floatObj);

          return FloatValue.of(floatNum);
        }

        if (suffix.hasName("d") || suffix.hasName("D")) {
          Double doubleObj = SchemaFormat.parseDouble(literal);

          if (doubleObj == null) {
            throw DataQueryException.cannotParse(literal, "double");
          }

          double doubleNum = NullableDouble.getValue(doubleObj);

          return DoubleValue.of(doubleNum);
        }

        if (suffix.hasName("l") || suffix.hasName("L")) {
          Long longObj = SchemaFormat.parseLong(literal);

          if (longObj == null) {
            throw DataQueryException.cannotParse(literal, "long");
          }

          long longNum = NullableLong.getValue(longObj);

          return LongValue.of(longNum);
        }

        if (suffix.hasName("m") || suffix.hasName("M")) {
          BigDecimal decimalNum = SchemaFormat.parseDecimal(literal);

          if (decimalNum == null) {
            throw DataQueryException.cannotParse(literal, "decimal");
          }

          return DecimalValue.of(decimalNum);
        }
      }

      // A name followed directly by a string token is a typed literal such as X'0A' or guid'…';
      // which prefixes are recognized depends on the context's version code.
      if (from + 2 == endIndex && start.isName() && tokens.get(from + 1).isString()) {
        String quotedLiteral = tokens.get(from + 1).getText();

        // At version code 300 or lower the prefixes X (base16 binary), date, timeofday, datetime,
        // datetimeoffset, time and guid are parsed; a parser returning null throws cannotParse
        // naming the target type.
        if (version <= 300) {
          if (start.hasName("X")) {
            byte[] bin = Base16Binary.parse(quotedLiteral);
            if (bin == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "base16Binary");
            }
            return BinaryValue.of(bin);

          } else if (start.hasName("date")) {
            LocalDate date = LocalDate.parse(quotedLiteral);
            if (date == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "LocalDate");
            }
            return date;

          } else if (start.hasName("timeofday")) {
            LocalTime time = LocalTime.parse(quotedLiteral);
            if (time == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "LocalTime");
            }
            return time;

          } else if (start.hasName("datetime")) {
            LocalDateTime ldt = LocalDateTime.parse(quotedLiteral);
            if (ldt == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "LocalDateTime");
            }
            return ldt;

          } else if (start.hasName("datetimeoffset")) {
            GlobalDateTime gdt = GlobalDateTime.parse(quotedLiteral);
            if (gdt == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "GlobalDateTime");
            }

            return gdt;

          } else if (start.hasName("time")) {
            // The time literal uses the xs:duration format.
            XmlDuration duration = XmlDuration.parse(quotedLiteral);

            if (duration != null) {
              // A duration that parses but has no time-of-day form (toTime returns null) falls
              // through to the cannotParse error below.
              LocalTime durationTime = duration.toTime();
              if (durationTime != null) {
                return durationTime;
              }
            }

            throw DataQueryException.cannotParse(quotedLiteral, "LocalTime(xs:duration)");

          } else if (start.hasName("guid")) {
            GuidValue guid = GuidValue.parse(quotedLiteral);

            if (guid == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "GuidValue");
            }

            return guid;
          }
        }

        // From version code 400, binary takes base64 text and duration a day-time duration.
        if (version >= 400) {
          if (start.hasName("binary")) {
            byte[] base64Bytes = Base64Binary.parse(quotedLiteral);
            if (base64Bytes == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "base64Binary");
            }
            return BinaryValue.of(base64Bytes);

          } else if (start.hasName("duration")) {
            DayTimeDuration dtd = DayTimeDuration.parse(quotedLiteral);

            if (dtd == null) {
              throw DataQueryException.cannotParse(quotedLiteral, "DayTimeDuration");
            }

            return dtd;
          }
        }

        // geography and geometry prefixes are accepted at any version; a WKT parse error is
        // rethrown wrapped in a DataQueryException.
        if (start.hasName("geography")) {
          try {
            value = GeographyValue.parseAnyWKT(quotedLiteral, true);
          } catch (RuntimeException error) {
            throw DataQueryException.withCause(error);
          }
        } else if (start.hasName("geometry")) {
          try {
            value = GeometryValue.parseAnyWKT(quotedLiteral, true);
          } catch (RuntimeException error) {
            throw DataQueryException.withCause(error);
          }
        } else {
          // Any other prefix must resolve to an enum type whose member is named by the quoted
          // text, e.g. Model.Color'Red'; an unknown or non-enum type throws.
          DataType dt = this.getContext().resolveAnyType(start.getText());
          if (dt == null) {
            throw DataQueryException.withMessage(CharBuffer.join5("Unknown type '", start.getText(),
                    "' cannot be used to qualify literal '", quotedLiteral, "'"));
          }

          if (!(dt instanceof EnumType)) {
            throw DataQueryException.withMessage(CharBuffer.join5(
                    "Data type '", dt.getName(), "' cannot be used to qualify literal '",
                    quotedLiteral, "'"));
          }

          EnumType enumType = (EnumType) dt;

          value = enumType.getMember(quotedLiteral);

        }

      } else {
        // Parentheses around the whole range are stripped by recursing inside them: (a eq b)
        // becomes a eq b, but (a) eq (b) keeps them because the first ')' closes at index 2,
        // before the end.
        if (start.hasSymbol(OPEN)) {
          // It may be the parentheses around the whole token range!
          int endPos = this.findCloseParen(tokens, from, endIndex);

          if (endPos + 1 == endIndex) {
            return this.parseValue(tokens, from + 1, endIndex - 1);
          }
        }

        // Dates and times arrive unquoted as several tokens, matched by position and joined back
        // into text for the date parsers. A range that matches none of the exact lengths below
        // continues to the operator scan.
        if (start.isNumber()) {
          // Starting from the number we need to check for additional components.

          // If there is a number, then this may be an OData date or time value.
          if (from + 4 < endIndex && tokens.get(from + 1).hasSymbol('-')
                  && tokens.get(from + 2).isNumber() && tokens.get(from + 3).hasSymbol('-')
                  && tokens.get(from + 4).isNumber()) {
            // The hour reaches the tokenizer as a name such as T10, because the number scan stops
            // at T and the name scan then takes the digits, so token 5 must be a name starting
            // with T.
            if (from + 9 < endIndex && tokens.get(from + 5).isName()
                    && StringFunction.startsWith((tokens.get(from + 5)).getText(), "T")
                    && tokens.get(from + 6).hasSymbol(COLON) && tokens.get(from + 7).isNumber()
                    && tokens.get(from + 8).hasSymbol(COLON) && tokens.get(from + 9).isNumber()) {
              // Case: 2006-05-18T10:20:0[.2354][Z]
              boolean hasOffset = false;

              // An offset needs exactly 14 tokens: after the seconds come the sign, an hours
              // number, ':' and a minutes number.
              if (from + 13 < endIndex) {
                QueryToken sign = tokens.get(from + 10);
                if ((sign.hasSymbol(PLUS) || sign.hasSymbol('-'))
                        && tokens.get(from + 11).isNumber() && tokens.get(from + 12).hasSymbol(COLON)
                        && tokens.get(from + 13).isNumber() && from + 14 == endIndex) {
                  hasOffset = true;
                }
              }

              // With an offset the text goes to GlobalDateTime; with a trailing Z name, 11 tokens,
              // likewise; with neither, exactly 10 tokens make a LocalDateTime.
              if (hasOffset) {
                String offsetLiteral = tokens.slice(from, endIndex).join();
                GlobalDateTime offsetDateTime = GlobalDateTime.parse(offsetLiteral);

                if (offsetDateTime == null) {
                  throw DataQueryException.cannotParse(offsetLiteral, "GlobalDateTime");
                }

                return offsetDateTime;

              } else if (from + 11 == endIndex && tokens.get(from + 10).hasName("Z")) {
                String zuluLiteral = tokens.slice(from, endIndex).join();
                GlobalDateTime zuluDateTime = GlobalDateTime.parse(zuluLiteral);

                if (zuluDateTime == null) {
                  throw DataQueryException.cannotParse(zuluLiteral, "GlobalDateTime");
                }

                return zuluDateTime;

              } else {
                if (from + 10 == endIndex) {
                  String localDateTimeLiteral = tokens.slice(from, endIndex).join();
                  LocalDateTime localDateTime = LocalDateTime.parse(localDateTimeLiteral);

                  if (localDateTime == null) {
                    throw DataQueryException.cannotParse(localDateTimeLiteral, "LocalDateTime");
                  }

                  return localDateTime;
                }
              }
            } else {
              // Case: 2006-05-18
              if (from + 5 == endIndex) {
                // A plain date is exactly number, '-', number, '-', number: 5 tokens.
                String dateLiteral = tokens.slice(from, endIndex).join();
                LocalDate localDate = LocalDate.parse(dateLiteral);

                if (localDate == null) {
                  throw DataQueryException.cannotParse(dateLiteral, "LocalDate");
                }

                return localDate;
              }
            }
          } else {
            // Case: 10:20:0[.02345]
            if (from + 4 < endIndex && tokens.get(from + 1).hasSymbol(COLON)
                    && tokens.get(from + 2).isNumber() && tokens.get(from + 3).hasSymbol(COLON)
                    && tokens.get(from + 4).isNumber()) {
              // Assume that all tokens belong to the time!
              String timeLiteral = tokens.slice(from, endIndex).join();
              // Example: 10:20:30.5 is 10, ':', 20, ':', 30.5, five tokens joined back to
              // 10:20:30.5; a longer range is joined too and must satisfy LocalTime.parse.
              LocalTime localTime = LocalTime.parse(timeLiteral);

              if (localTime == null) {
                throw DataQueryException.cannotParse(timeLiteral, "LocalTime");
              }

              return localTime;
            }
          }
        }

        // Find the operator outside parentheses with the highest priority value (the last one
        // wins on ties); the value is then split at that operator.

        int level = 0;
        // The chosen operator becomes the root of the tree, so higher priority values bind more
        // loosely. Because >= lets a later operator of equal priority replace an earlier one, x op
        // y op z splits at the second op into (x op y) and z, grouping left to right. Tokens
        // inside parentheses are skipped by the level count.
        int maxPosition = -1;
        QueryOperator maxOperator = null;

        for (int i = from; i < endIndex; i++) {
          QueryToken token = tokens.get(i);
          if (token.hasSymbol(OPEN)) {
            level++;
          } else if (token.hasSymbol(CLOSE)) {
            level--;
          } else if (level <= 0) {
            // The level test is crucial for the recognition of
            // the parent parentheses and achieving correct results.
            // Otherwise we always find subexpressions first which
            // we handle recursively leading to using an entirely
            // random operator priority.

            if (token.hasSymbol('-')) {
              // We only support prefix minus to avoid parsing ambiguities.
              if (i == from && i + 1 < endIndex
                      && ((tokens.get(i + 1).isSpace()) == false || i + 2 < endIndex)) {
                // A '-' counts only as a prefix operator at the first token, with an operand after
                // it; one space token may come between them.
                QueryOperator op = QueryOperator.operatorMap.get(token.getText());
                if (op != null) {
                  if (maxOperator == null || op.getPriority()
                          >= ((QueryOperator) NullableObject.getValue(maxOperator)).getPriority()) {
                    maxPosition = i;
                    maxOperator = op;
                  }
                }
              }
            } else if (token.isName()) {
              // Named operators must be surrounded by spaces.
              if (i - 2 >= from && (tokens.get(i - 1).isSpace())
                      && (i + 2 < endIndex && (tokens.get(i + 1).isSpace()))) {
                // A name counts as an operator only when QueryOperator.operatorMap has it and a
                // space token sits on each side with at least one more token beyond each space, so
                // a lone property named like an operator is not split.
                QueryOperator op = QueryOperator.operatorMap.get(token.getText());
                if (op != null) {
                  if (maxOperator == null || op.getPriority()
                          >= ((QueryOperator) NullableObject.getValue(maxOperator)).getPriority()) {
                    maxPosition = i;
                    maxOperator = op;
                  }
                }
              }
            }
          }
        }

        if (maxOperator != null) {
          QueryOperator operator = maxOperator;

          // For a one-argument operator the operand starts after the operator, skipping one space
          // token; the asserts require that an operand exists.
          if (operator.getArity() == 1) {
            // We have only one argument for this operator.
            int nextPosition = maxPosition + 1;
            Assert
                    .isTrue(
                            nextPosition < endIndex,
                            "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2029:17");
            if (tokens.get(nextPosition).isSpace()) {
              nextPosition = nextPosition + 1;
              Assert
                      .isTrue(
                              nextPosition < endIndex,
                              "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2033:21");
            }

            // -2147483648 arrives as '-' and 2147483648, one above Integer.MAX_VALUE, so that
            // value cannot be an int before negation; the pair is mapped directly to
            // Integer.MIN_VALUE.
            if (nextPosition + 1 == endIndex) {
              // Handle the -2147483648 value (i.e. Integer.MIN_VALUE).
              QueryToken singleToken = tokens.get(nextPosition);

              if (singleToken.getType() == 2
                      && StringOperator.equal(singleToken.getText(), "2147483648")) {
                return IntValue.of(Integer.MIN_VALUE);
              }
            }

            if (nextPosition + 2 == endIndex) {
              // Handle the -9223372036854775808 value (i.e. Long.MIN_VALUE).
              QueryToken pairToken = tokens.get(nextPosition);
              QueryToken next = tokens.get(nextPosition + 1);

              // Likewise -9223372036854775808L is '-', the digits and the L suffix;
              // 9223372036854775808 is one above Long.MAX_VALUE, so Long.MIN_VALUE is returned
              // directly.
              if ((next.hasName("l") || next.hasName("L"))
                      && pairToken.getType() == 2
                      && StringOperator.equal(pairToken.getText(), "9223372036854775808")) {
                return LongValue.of(Long.MIN_VALUE);
              }
            }

            // Parse the operand; a numeric operand of a negation is negated directly.
            DataValue right = this.parseValue(tokens, nextPosition, endIndex);

            // When the operator code is 10 and the operand is a number value, QueryNumber.negate
            // folds it into a literal; otherwise an operator call with the single operand is
            // built.
            if (operator.getCode() == 10 && right != null
                    && right.getDataType().isNumber()) {
              value = QueryNumber.negate(right);
            } else {
              QueryOperatorCall result =
                      new QueryOperatorCall(operator, new DataValueList().addNullable(right));
              value = result;
            }
          } else {
            // We have two arguments for this operator.
            Assert
                    .isTrue(
                            maxPosition - 2 >= from,
                            "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2077:17");
            Assert
                    .isTrue(
                            tokens.get(maxPosition - 1).isSpace(),
                            "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2078:17");
            Assert
                    .isTrue(
                            tokens.get(maxPosition + 1).isSpace(),
                            "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2079:17");
            Assert
                    .isTrue(
                            maxPosition + 2 < endIndex,
                            "/data/home/builder/xMDP/workspace/NAAS-Mobile-com.sap.odata.core.framework-OD-darwinintel64_ent_indirectshipment-darwinintel64_ent/src/main/xs/data/QueryParser.xs:2080:17");
            // The left operand is the range before the space preceding the operator, the right
            // operand the range after the space following it. Example: a eq 1 splits at index 2
            // into [a] and [1].
            DataValue left = this.parseValue(tokens, from, maxPosition - 1);

            DataValue rightValue = this.parseValue(tokens, maxPosition + 2, endIndex);

            QueryOperatorCall operatorCall =
                    new QueryOperatorCall(operator, new DataValueList().addNullable(left).addNullable(
                            rightValue));
            value = operatorCall;
          }
        } else if (start.isName() && from + 1 < endIndex && tokens.get(from + 1).hasSymbol(OPEN)
                && tokens.get(endIndex - 1).hasSymbol(CLOSE)) {
          // substringof is built as QueryFunction code 1 with its two arguments reversed, so
          // substringof('x', Name) gets the arguments Name, 'x'.
          if (StringOperator.equal(start.getText(), "substringof")) {
            QueryFunction fn = QueryFunction.forCode(1);
            DataValueList arguments = this.parseArguments(tokens, from + 1, endIndex - 1);
            arguments.reverse();

            QueryFunctionCall substringCall = new QueryFunctionCall(fn, arguments);
            value = substringCall;
          } else {
            // Any other name followed by a parenthesized list becomes a call of the function
            // QueryFunction.forName returns for it; the ')' must be the last token of the range.
            QueryFunction function = QueryFunction.forName(start.getText());
            DataValueList functionArguments = this.parseArguments(tokens, from + 1, endIndex - 1);
            QueryFunctionCall functionCall = new QueryFunctionCall(function, functionArguments);

            value = functionCall;
          }
        }

        else {
          // This may be an unsupported type case for one of the literals.
          throw DataQueryException.withMessage(CharBuffer.join2("Unsupported value tokens: ", this
                  .appendTokens(tokens.slice(from, endIndex))));
        }
      }
    }

    return value;
  }

  // Parses either an @alias reference or a value.
  private DataValue parseValueAllowAlias(QueryTokenList tokens) {
    return this.parseValueAllowAlias(tokens, 0, Integer.MAX_VALUE);
  }

  private DataValue parseValueAllowAlias(QueryTokenList tokens, int from) {
    return this.parseValueAllowAlias(tokens, from, Integer.MAX_VALUE);
  }

  private DataValue parseValueAllowAlias(QueryTokenList tokens, int from, int to) {
    DataValue value;

    // An @name at the start becomes a QueryAlias placeholder, resolved by parse once the query
    // string's alias values are known.
    if (tokens.length() >= 2 && tokens.get(0).hasSymbol(AT) && tokens.get(1).isName()) {
      String alias = tokens.get(1).getText();
      value = QueryParser.createQueryAlias(alias);
    } else {
      value = this.parseValue(tokens, from, to);
    }

    return value;
  }

  /**
   * Finds an option by name at nesting level 0, where it starts the list or follows '&' or ';' and
   * is followed by '='; returns null when absent. Example: in $top = 5 & $skip = 2, $skip is at
   * index 4 and its range is [4, 7).
   */
  private QueryTokenRange rangeOf(String option, QueryTokenList tokens) {
    int n = tokens.length();
    int parenLevel = 0;

    // Query options are separated by '&' or ';'. An option starts with its name followed by an
    // equal sign; its range ends at the next separator outside of parentheses, or at the end of
    // the tokens.

    for (int i = 0; i < n; i++) {
      QueryToken token = tokens.get(i);

      if (token.hasSymbol(OPEN)) {
        parenLevel++;
      } else if (token.hasSymbol(CLOSE)) {
        parenLevel--;
      } else if (parenLevel == 0 && token.hasName(option) && i + 1 < n
              && tokens.get(i + 1).hasSymbol(EQ)
              && (i == 0 || tokens.get(i - 1).hasSymbol(AMP) || tokens.get(i - 1).hasSymbol(SEMI))) {
        // parenLevel is carried into this inner scan, so a separator inside the option's own
        // parentheses, as in $expand=Orders($top=2;$skip=1), does not end the option.
        for (int j = i + 1; j < n; j++) {
          QueryToken next = tokens.get(j);

          if (next.hasSymbol(OPEN)) {
            parenLevel++;
          } else if (next.hasSymbol(CLOSE)) {
            parenLevel--;
          } else if (parenLevel == 0 && next.hasSymbol(AMP)) {
            return QueryTokenRange.of(i, j);
          } else if (parenLevel == 0 && next.hasSymbol(SEMI)) {
            return QueryTokenRange.of(i, j);
          }
        }

        return QueryTokenRange.of(i, n);
      }
    }

    return null;
  }

  private void setContext(DataContext value) {
    this.context_ = value;
  }

  /**
   * Copies the value tokens after the name and '=' into a new list and removes the option, with
   * the '&' or ';' before it, from tokens. Continuing the rangeOf example, taking out $skip
   * returns [2] and leaves $top = 5. An option at index 0 has no separator before it, so the '&'
   * after it stays in tokens. Returns null when the option is absent.
   */
  private QueryTokenList takeOut(String option, QueryTokenList tokens) {
    QueryTokenRange range = this.rangeOf(option, tokens);

    QueryTokenList list;

    if (range != null) {
      // Copy the option value tokens and drop the option from the tokens!
      list = new QueryTokenList();
      list.addAll(tokens.slice(range.getStart() + 2, range.getEnd()));

      // Make sure to remove the preceding '&' or ';' separator as well.

      int clearFrom = range.getStart();

      if (clearFrom > 0) {
        QueryToken before = tokens.get(range.getStart() - 1);

        if (before.hasSymbol(AMP) || before.hasSymbol(SEMI)) {
          clearFrom = clearFrom - 1;
        }
      }

      tokens.removeRange(clearFrom, range.getEnd());
    } else {
      list = null;
    }

    return list;
  }

  /**
   * Splits text from start into typed tokens: type 1 names, 2 numbers, 3 names containing '/', 4
   * quoted strings, 5 single-character symbols, 6 whitespace runs, 7 GUIDs and 8 embedded JSON.
   * Raw and percent-encoded forms of a special character give the same token. The GUID test runs
   * before the number and name tests, since a GUID can begin with a digit or with a letter a to f.
   */
  private QueryTokenList tokenize(String text, int start) {

    QueryTokenList tokens = new QueryTokenList();

    int n = text.length();
    for (int i = start; i < n; i++) {
      char c = text.charAt(i);
      // A run of spaces and tabs, raw or as PERCENT_SPACE and PERCENT_TAB, becomes one space
      // token. Example: a%20%20b: at 1 end is 4, the inner loop takes the second escape so end
      // becomes 7, and i is set to 6 so the next step reads b.
      if (c == SPACE || StringFunction.startsWith(text, PERCENT_SPACE, i) || c == TAB
              || StringFunction.startsWith(text, PERCENT_TAB, i)) {
        int end = this.ifPercentThen2(c) + i + 1;

        for (int j = end; j < n; j++) {
          char d = text.charAt(j);
          if (d != SPACE && StringFunction.startsWith(text, PERCENT_SPACE, j) == false && d != TAB
                  && StringFunction.startsWith(text, PERCENT_TAB, j) == false) {
            break;
          }

          end = (j = j + this.ifPercentThen2(d)) + 1;
        }

        QueryToken token = QueryParser.createQueryToken(" ", 6);
        tokens.add(token);

        i = end - 1;
      } else if (c == '-' || c == AMP || c == EQ) {
        QueryToken token = QueryParser.createQueryToken(CharFunction.toString(c), 5);
        tokens.add(token);

      } else if (c == AT || StringFunction.startsWith(text, PERCENT_AT, i)) {
        QueryToken token = QueryParser.createQueryToken("@", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == COLON || StringFunction.startsWith(text, PERCENT_COLON, i)) {
        QueryToken token = QueryParser.createQueryToken(":", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == COMMA || StringFunction.startsWith(text, PERCENT_COMMA, i)) {
        QueryToken token = QueryParser.createQueryToken(",", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == PLUS || StringFunction.startsWith(text, PERCENT_PLUS, i)) {
        QueryToken token = QueryParser.createQueryToken("+", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == SEMI || StringFunction.startsWith(text, PERCENT_SEMI, i)) {
        QueryToken token = QueryParser.createQueryToken(";", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == STAR || StringFunction.startsWith(text, PERCENT_STAR, i)) {
        QueryToken token = QueryParser.createQueryToken("*", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == OPEN || StringFunction.startsWith(text, PERCENT_OPEN, i)) {
        QueryToken token = QueryParser.createQueryToken("(", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == CLOSE || StringFunction.startsWith(text, PERCENT_CLOSE, i)) {
        QueryToken token = QueryParser.createQueryToken(")", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == SLASH || StringFunction.startsWith(text, PERCENT_SLASH, i)) {
        QueryToken token = QueryParser.createQueryToken("/", 5);
        tokens.add(token);
        i = i + this.ifPercentThen2(c);

      } else if (c == SQUOTE || StringFunction.startsWith(text, PERCENT_SQUOTE, i)) {
        // Quoted string: an encoded opening quote first makes i skip its two extra characters.
        // Content runs to the next unpaired quote, so 'it''s' yields it's, and without a closing
        // quote the string runs to the end of the text. The collected content is percent-decoded
        // afterwards.
        i = i + this.ifPercentThen2(c);

        CharBuffer b = new CharBuffer();
        int stringEnd = n - 1;

        for (int j = i + 1; j < n; j++) {
          char d = text.charAt(j);

          if (d == SQUOTE || StringFunction.startsWith(text, PERCENT_SQUOTE, j)) {
            j = j + this.ifPercentThen2(d);

            // Two quotes in a row stand for one quote inside the string.
            if (j + 1 < n
                    && (text.charAt(j + 1) == SQUOTE || StringFunction.startsWith(text,
                            PERCENT_SQUOTE, j + 1))) {
              char n1 = text.charAt(j + 1);
              j = j + this.ifPercentThen2(n1);
              j = j + 1;
              b.add(SQUOTE);
            } else {
              stringEnd = j;
              break;
            }
          } else {
            b.add(d);
          }
        }

        QueryToken stringToken =
                QueryParser.createQueryToken(StringFunction.percentDecode(b.toString()), 4);
        tokens.add(stringToken);

        i = stringEnd;

      } else if (CharFunction.isHexDigit(c) && this.isGuidValue(text, i)) {
        // isGuidValue checked these 36 characters; the token keeps them undecoded.
        QueryToken guidToken =
                QueryParser.createQueryToken(StringFunction.slice(text, i, i + 36), 7);
        tokens.add(guidToken);

        // We skip the GUID, but i will be incremented right after this step.
        i = i + 35;

      } else if (CharFunction.isDigit(c)) {
        // Scans a number: digits, '.', 'e' or 'E', and after an exponent letter also '+' (raw or
        // encoded) or '-'. A '-' or '+' before any exponent letter ends the number, so 1.5e-3 is
        // one token while 12-34 splits into 12, '-' and 34, which the date patterns in parseValue
        // rely on. An encoded '+' is stored as '+', and the text must satisfy
        // SchemaFormat.parseDouble.
        CharBuffer numberBuilder = new CharBuffer();
        boolean hasExponent = false;

        for (int j = i; j < n; j++) {
          char d = text.charAt(j);

          // Accept the char if it is a digit, an exponent letter, the period, or, after an
          // exponent letter, a plus or minus sign.
          if (CharFunction.isDigit(d) == false && d != '.' && d != 'e'
                  && d != 'E' && (d != PLUS && StringFunction.startsWith(text, PERCENT_PLUS,
                          j) == false || hasExponent == false) && (d != '-' || j != i
                  && hasExponent == false)) {
            break;
          }

          // Skip the character but remember it in the buffer; a percent-encoded '+' advances j
          // by 2 more.
          j = j + this.ifPercentThen2(d);
          numberBuilder.add(d == PERCENT ? PLUS : d);

          // Once an 'e' or 'E' is seen, the number has an exponent.
          if (hasExponent ? true : d == 'e' || d == 'E') {
            hasExponent = true;
          } else {
            hasExponent = false;
          }

          i = j; // will be implicitly incremented to j + 1 at the end of the loop
        }

        String numberText = numberBuilder.toString();
        Double parsedNumber = SchemaFormat.parseDouble(numberText);
        if (parsedNumber == null) {
          throw DataQueryException.withMessage(CharBuffer.join2("Invalid numeric literal: ",
                  numberText));
        }

        QueryToken numberToken = QueryParser.createQueryToken(numberText, 2);
        tokens.add(numberToken);

      } else if (this.isNameStartAt(i, text)) {
        // The name is collected with its raw characters, escapes included, so the builder length
        // equals the consumed text; it is decoded only after collection. A '/' continues the name
        // and makes it a path token, and an empty segment, as in a//b, is rejected. Example:
        // Address/City is one type-3 token.
        CharBuffer nameBuilder = new CharBuffer();
        nameBuilder.add(c);

        boolean isPath = false;

        for (int j = i + 1; j < n; j++) {
          char d = text.charAt(j);

          boolean slash = d == SLASH;

          if (isPath || slash) {
            isPath = true;
          } else {
            isPath = false;
          }

          if (!this.isNamePartAt(j, text) && slash == false) {
            break;
          }

          nameBuilder.add(d);
        }

        i = i + (nameBuilder.getLength() - 1);

        String name = StringFunction.percentDecode(nameBuilder.toString());
        QueryToken nameToken;

        if (isPath) {
          StringList parts = StringList.split(name, "/");
          int part_count = parts.length();
          for (int part_index = 0; part_index < part_count; part_index++) {
            String part = parts.get(part_index);
            if (part.length() == 0) {
              throw DataQueryException.withMessage(CharBuffer.join2("Invalid path expression: ",
                      name));
            }
          }

          nameToken = QueryParser.createQueryToken(name, 3);
        } else {
          nameToken = QueryParser.createQueryToken(name, 1);
        }

        tokens.add((QueryToken) NullableObject.getValue(nameToken));

      } else if (StringFunction.startsWith(text, BEGIN_ARRAY, i)) {
        // JSON arrays and objects are recognized only in encoded form; the whole balanced text
        // becomes one type-8 token.
        String json = this.jsonInURL(i, text, BEGIN_ARRAY, END_ARRAY);

        QueryToken jsonToken = QueryParser.createQueryToken(json, 8);
        tokens.add(jsonToken);
        i = i + (json.length() - 1);

      } else if (StringFunction.startsWith(text, BEGIN_OBJECT, i)) {
        String jsonText = this.jsonInURL(i, text, BEGIN_OBJECT, END_OBJECT);

        QueryToken braceJsonToken = QueryParser.createQueryToken(jsonText, 8);
        tokens.add(braceJsonToken);
        i = i + (jsonText.length() - 1);

      } else {
        // Any other character, such as a raw '!', ends tokenizing with an error.
        throw DataQueryException.withMessage(CharBuffer.join2("Unexpected query character: ",
                CharFunction.unicodePlus(c)));
      }
    }

    return tokens;
  }

  private static ExpandItem createExpandItem(DataPath path) {

    ExpandItem x = new ExpandItem();
    x.setPath(path);
    return x;
  }

  private static Parameter createParameter(String name, DataType type, DataValue value) {

    Parameter x = new Parameter();
    x.setName(name);
    x.setType(type);
    x.setValue(value);
    return x;
  }

  private static SortItem createSortItem(QueryValue value, SortOrder order) {

    SortItem x = new SortItem();
    x.setValue(value);
    x.setOrder(order);
    return x;
  }

  /**
   * Both callers pass an empty parameter list, which parseFunctionCall or parseFunctionCallV3
   * fills later.
   */
  private static DataMethodCall createDataMethodCall(DataMethod method, ParameterList parameters) {

    DataMethodCall x = new DataMethodCall();
    x.setMethod(method);
    x.setParameters(parameters);
    return x;
  }

  private static SelectItem createSelectItem(DataPath path) {

    SelectItem x = new SelectItem();
    x.setPath(path);
    return x;
  }

  private static QueryAlias createQueryAlias(String alias) {

    QueryAlias x = new QueryAlias();
    x.setAlias(alias);
    return x;
  }

  /**
   * Every token is made here; the type numbers follow the list given at tokenize.
   */
  private static QueryToken createQueryToken(String text, int type) {

    QueryToken x = new QueryToken();
    x.setText(text);
    x.setType(type);
    return x;
  }

}
