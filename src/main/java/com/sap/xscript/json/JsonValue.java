/*
 * Maps JsonElement trees to and from the data model. Writing starts at fromEntityValue or
 * fromDataValue, which walk the properties and call fromValue for each value, with typed adding
 * the type annotation, bind and fromNavigation adding related entities, and geoJSON turning WKT
 * into GeoJSON. Reading starts at parseDocument, parseLink or parseLinks and goes down to
 * getValue, which picks a reader by type code and recurses through toEntityList, toEntityValue,
 * toComplexValue and toNavigation. The context's version code picks the V2 or V4 spelling at each
 * step, and entity reading uses the context's stack of expected items, which toNavigation pushes
 * and pops around each nested read.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.Base64Binary;
import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.NumberParser;
import com.sap.xscript.core.SchemaFormat;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.UntypedList;
import com.sap.xscript.core.UsageException;
import com.sap.xscript.data.BinaryValue;
import com.sap.xscript.data.BooleanValue;
import com.sap.xscript.data.ByteValue;
import com.sap.xscript.data.CharValue;
import com.sap.xscript.data.ComplexType;
import com.sap.xscript.data.ComplexValue;
import com.sap.xscript.data.ComplexValueList;
import com.sap.xscript.data.DataContext;
import com.sap.xscript.data.DataEquality;
import com.sap.xscript.data.DataType;
import com.sap.xscript.data.DataValue;
import com.sap.xscript.data.DataValueList;
import com.sap.xscript.data.DataValueMap_EntryList;
import com.sap.xscript.data.DayTimeDuration;
import com.sap.xscript.data.DecimalValue;
import com.sap.xscript.data.DoubleValue;
import com.sap.xscript.data.EntitySet;
import com.sap.xscript.data.EntityType;
import com.sap.xscript.data.EntityValue;
import com.sap.xscript.data.EntityValueList;
import com.sap.xscript.data.ErrorResponse;
import com.sap.xscript.data.ErrorResponseList;
import com.sap.xscript.data.ExpectedItem;
import com.sap.xscript.data.FloatValue;
import com.sap.xscript.data.GeographyValue;
import com.sap.xscript.data.GeometryValue;
import com.sap.xscript.data.GlobalDateTime;
import com.sap.xscript.data.GuidValue;
import com.sap.xscript.data.IntValue;
import com.sap.xscript.data.IntegerValue;
import com.sap.xscript.data.ListBase;
import com.sap.xscript.data.LocalDate;
import com.sap.xscript.data.LocalDateTime;
import com.sap.xscript.data.LocalTime;
import com.sap.xscript.data.LongValue;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.QueryFormatter;
import com.sap.xscript.data.QueryParser;
import com.sap.xscript.data.ShortValue;
import com.sap.xscript.data.StreamLink;
import com.sap.xscript.data.StringList;
import com.sap.xscript.data.StringValue;
import com.sap.xscript.data.StructureBase;
import com.sap.xscript.data.StructureType;
import com.sap.xscript.data.UnsignedByte;
import com.sap.xscript.data.UnsignedShort;
import com.sap.xscript.data.YearMonthDuration;
import com.sap.xscript.xml.XmlDuration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Conversions between JSON elements and values, and the JSON twin of the Atom reader and writer:
 * entities, entity lists, property values, links and errors in OData V2 (verbose: "d",
 * "results", "__metadata", "__next", "__count", "__deferred") and V4 ("@odata.*" annotations,
 * "value") JSON, by the version code of the context (400 and up is V4).
 */
public abstract class JsonValue {
	/**
	 * A JsonString for the text, or null (JSON null) for null.
	 */
	public static JsonElement fromString(String value) {
		return (value == null) ? null : JsonString.of(value);
	}
	/**
	 * The text of a JsonString, or null for null. Another element is a JsonException wrapping a
	 * CastException.
	 */
	public static String toString(JsonElement element) {
		// Null passes through; numbers and booleans are not turned into text but fail like any
		// other element that is not a JsonString.
		if (element == null) {
			return null;
		}
		if (!(element instanceof JsonString)) {
			throw JsonException.withCause(CastException.cannotCast(element, "com.sap.xscript.json.JsonString"));
		}
		return ((JsonString)element).getValue();
	}
	/**
	 * The value as JSON: a structure as an object of its structural properties that have values,
	 * a list as an array, booleans and finite numbers as such, null as JSON null, and any other
	 * value as a string of its text.
	 */
	public static JsonElement fromDataValue(DataValue value, DataContext context) {
		if (value == null) {
			return null;
		} else if (value instanceof StructureBase) {
			StructureBase structure = (StructureBase)value;
			JsonObject object = new JsonObject();
			// Only structural properties are written, and only those for which hasDataValue is
			// true, so properties without a value are left out instead of written as JSON null.
			PropertyInfoList properties = ((StructureType)structure.getDataType()).getStructuralProperties();
			for (int i = 0; i < properties.length(); i++) {
				PropertyInfo property = properties.get(i);
				if (structure.hasDataValue(property)) {
					object.set(property.getName(), JsonValue.fromDataValue(structure.getOptionalValue(property), context));
				}
			}
			return object;
		} else if (value instanceof ListBase) {
			ListBase list = (ListBase)value;
			JsonArray array = new JsonArray(list.length());
			for (int i = 0; i < list.length(); i++) {
				array.add(JsonValue.fromDataValue((DataValue)list.getUntypedList().get(i), context));
			}
			return array;
		}
		// Type code 3 becomes a JSON boolean; codes 5 to 14 become numbers unless the text is NaN
		// or ends in INF, which a JSON number cannot hold, so a double printed as -INF becomes the
		// string "-INF".
		int code = value.getTypeCode();
		String text = value.toString();
		if (code == 3) {
			return JsonBoolean.of(text.equals("true"));
		} else if (code >= 5 && code <= 14 && !text.equals("NaN") && !text.endsWith("INF")) {
			return JsonNumber.of(text);
		}
		return JsonString.of(text);
	}

	/**
	 * The error of an OData error document ({"error": ...}, or "odata.error" in V3): its code and
	 * message (a missing one is empty; a V2 message is an object with lang and value), target,
	 * details and, as text, its inner error.
	 */
	public static ErrorResponse errorResponse(JsonObject document, DataContext context) {
		// Without an "error" or "odata.error" member the document itself is taken as the error
		// object, so a bare error object is read as well.
		JsonObject error = document;
		if (document.has("error")) {
			error = JsonValue.object(document.get("error"), "error");
		} else if (document.has("odata.error")) {
			error = JsonValue.object(document.get("odata.error"), "odata.error");
		}
		ErrorResponse response = new ErrorResponse();
		response.setCode(JsonValue.textOrEmpty(error.get("code")));
		JsonElement message = error.get("message");
		// An object message (the V2 form) gives both value and lang; a plain message has no
		// language, and a missing or non-scalar one becomes empty text.
		if (message instanceof JsonObject) {
			response.setMessage(JsonValue.textOrEmpty(((JsonObject)message).get("value")));
			response.setLanguage(JsonValue.text(((JsonObject)message).get("lang")));
		} else {
			response.setMessage(JsonValue.textOrEmpty(message));
		}
		response.setTarget(JsonValue.text(error.get("target")));
		JsonElement details = error.get("details");
		// Each detail is read by this same method, so details nested in details are read too; a
		// detail that is not an object throws.
		if (details instanceof JsonArray) {
			response.setDetails(new ErrorResponseList());
			UntypedList items = ((JsonArray)details).getUntypedList();
			for (int i = 0; i < items.length(); i++) {
				response.getDetails().add(JsonValue.errorResponse(JsonValue.object((JsonElement)items.get(i), "details"), context));
			}
		}
		JsonElement inner = error.get("innererror");
		if (inner != null) {
			// The inner error is kept as its JSON text and not parsed further.
			response.setInnerDetails(inner.toString());
		}
		return response;
	}

	/**
	 * The entity as a request body: its structural properties (with V2 __metadata or V4
	 * @odata.type), and for a new entity its navigation values, new related entities inline and
	 * existing ones bound by their id. The bind options of the context select keys only (1) or a
	 * patch (2, 4: only changed values; 4 with keys), as in the Atom writer.
	 */
	public static JsonElement fromEntityValue(EntityValue entity, DataContext context) {
		if (entity == null) {
			return null;
		}
		// Bit values of the bind options: 1 means keys only; 2 or 4 makes a patch, and 4 also
		// keeps the keys in the patch. E.g. options 4 gives isPatch and includeKey true; options 2
		// gives a patch without keys; options 1 gives keyOnly and includeKey true.
		final boolean v4 = context.getVersionCode() >= 400;
		final int options = context.getBindOptions();
		final boolean keyOnly = (options & 1) != 0;
		final boolean isPatch = (options & 2) != 0 || (options & 4) != 0;
		final boolean includeKey = keyOnly || (options & 4) != 0;
		EntityType type = entity.getEntityType();
		EntityValue old = entity.getOldEntity();
		// typed creates the object with the type annotation first, so it comes before the
		// properties.
		JsonObject object = JsonValue.typed(type.getQualifiedName(), v4);
		PropertyInfoList properties = type.getPropertyList();
		for (int i = 0; i < properties.length(); i++) {
			PropertyInfo property = properties.get(i);
			// Navigation and stream properties and properties without a value are skipped here;
			// navigation values are written after the loop.
			if (!property.isStructural() || property.isStream() || !entity.hasDataValue(property)) {
				continue;
			}
			DataValue value = entity.getDataValue(property);
			// A null for a property that is not nullable is left out instead of being sent.
			if (value == null && !property.isNullable()) {
				continue;
			}
			context.prepareToFormat(value);
			boolean mustInclude = true;
			// Keys-only bodies keep just key properties. In a patch a non-key property is sent
			// only if it differs from the old entity's value, which needs the old entity: an
			// unchanged name is left out, a changed price is sent.
			if (keyOnly) {
				mustInclude = property.isKey();
			} else if (isPatch) {
				if (property.isKey()) {
					mustInclude = includeKey;
				} else {
					if (old == null) {
						throw UsageException.withMessage("Attempted to update (patch) an entity without 'old' values.");
					}
					DataValue oldValue = property.getOptionalValue(old);
					mustInclude = !DataEquality.singleton.equal(value, oldValue);
					if (mustInclude) {
						context.prepareToPatch(value, oldValue);
					}
				}
			}
			if (mustInclude) {
				object.set(property.getName(), JsonValue.fromValue(value, context));
			}
		}
		if (type.isOpenType()) {
			DataValueMap_EntryList entries = entity.getDynamicProperties().entries();
			for (int i = 0; i < entries.length(); i++) {
				DataValue value = entries.get(i).getValue();
				// Open properties with a null value are written only in a patch body; otherwise
				// they are left out.
				if (value != null || isPatch) {
					object.set(entries.get(i).getKey(), JsonValue.fromValue(value, context));
				}
			}
		}
		// Navigation is written for a new entity, a local entity that was created, or a patch
		// whose bindings changed (&& binds tighter than ||); a keys-only body never carries
		// navigation.
		boolean bindNavigation = entity.isNew() || entity.isLocal() && entity.isCreated() || isPatch && entity.hasChangedBindings();
		for (int i = 0; i < properties.length() && bindNavigation && !keyOnly; i++) {
			PropertyInfo property = properties.get(i);
			if (property.isNavigation() && entity.hasDataValue(property) && entity.getDataValue(property) != null) {
				JsonValue.fromNavigation(object, property, entity.getDataValue(property), context);
			}
		}
		return object;
	}

	/**
	 * A link body naming the entity by its id: {"uri": id} (V2) or {"@odata.id": id} (V4).
	 */
	public static JsonElement formatLink(EntityValue entity, DataContext context) {
		String id = QueryFormatter.formatEntityID(entity, context);
		JsonObject link = new JsonObject();
		link.set((context.getVersionCode() >= 400) ? "@odata.id" : "uri", JsonString.of(id));
		return link;
	}

	/**
	 * The value of a JSON element of the type: a JSON null gives null; an element that does not
	 * match the type is a JsonException.
	 */
	public static DataValue getValue(JsonElement element, DataType type, DataContext context) {
		if (element == null) {
			return null;
		}
		DataValue value;
		int code = type.getCode();
		boolean v4 = context.getVersionCode() >= 400;
		// Strings and numbers give their text; for booleans, objects and arrays text stays null,
		// so the readers below that take text receive null.
		String text = (element instanceof JsonString) ? ((JsonString)element).getValue() : ((element instanceof JsonNumber) ? ((JsonNumber)element).getValue() : null);
		switch (code) {
			case 1: {
				// A string type accepts only a JSON string; a number is not turned into text.
				value = (element instanceof JsonString) ? StringValue.of(text) : null;
				break;
			}
			case 2: {
				value = (element instanceof JsonString) ? BinaryValue.ofNullable(Base64Binary.parse(text)) : null;
				break;
			}
			case 3: {
				// A boolean reads a JSON boolean directly, or else the text of a string or number
				// through SchemaFormat.parseBoolean.
				value = (element instanceof JsonBoolean) ? BooleanValue.of(((JsonBoolean)element).getValue()) : BooleanValue.ofNullable(SchemaFormat.parseBoolean(text));
				break;
			}
			case 4: {
				// A char needs string or number text of exactly one character: "x" gives 'x' and
				// the number 7 gives '7'.
				value = (text != null && text.length() == 1) ? CharValue.of(text.charAt(0)) : null;
				break;
			}
			case 5: {
				// Integer, decimal and float codes read the text of either a JSON number or a JSON
				// string, so the strings that V2 writes for codes 8 to 12 read back as well.
				value = ByteValue.ofNullable(SchemaFormat.parseByte(text));
				break;
			}
			case 6: {
				value = ShortValue.ofNullable(SchemaFormat.parseShort(text));
				break;
			}
			case 7: {
				value = IntValue.ofNullable(SchemaFormat.parseInt(text));
				break;
			}
			case 8: {
				value = LongValue.ofNullable(SchemaFormat.parseLong(text));
				break;
			}
			case 9: {
				value = IntegerValue.ofNullable(SchemaFormat.parseInteger(text));
				break;
			}
			case 10: {
				value = DecimalValue.ofNullable(SchemaFormat.parseDecimal(text));
				break;
			}
			case 11: {
				// special maps JSON's "Infinity" and "-Infinity" to INF and -INF before the parser
				// sees them.
				value = FloatValue.ofNullable(SchemaFormat.parseFloat(JsonValue.special(text)));
				break;
			}
			case 12: {
				value = DoubleValue.ofNullable(SchemaFormat.parseDouble(JsonValue.special(text)));
				break;
			}
			case 13: {
				value = UnsignedByte.ofNullable(SchemaFormat.parseUnsignedByte(text));
				break;
			}
			case 14: {
				value = UnsignedShort.ofNullable(SchemaFormat.parseUnsignedShort(text));
				break;
			}
			case 17: {
				// An enum value must be a string naming a member; when findMember gives null, the
				// check below reports cannotParse.
				value = (element instanceof JsonString) ? Any_as_data_EnumType.cast(type).findMember(text) : null;
				break;
			}
			case 18: {
				value = (element instanceof JsonString) ? GuidValue.parse(text) : null;
				break;
			}
			case 22: {
				// A V2 /Date(...)/ text gives only its date part; any other text is parsed as a
				// plain date.
				LocalDateTime dateTime = JsonValue.legacyDate(text);
				value = (dateTime != null) ? LocalDate.of(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay()) : LocalDate.parse(text);
				break;
			}
			case 23: {
				// In V2 a time may come as a duration, which toTime turns into a time; in V4, or
				// when the text is not a duration, it is parsed as a time.
				XmlDuration duration = v4 ? null : XmlDuration.parse(text);
				value = (duration != null) ? duration.toTime() : LocalTime.parse(text);
				break;
			}
			case 24: {
				// Tried in order: a V2 /Date(...)/ text, then a date-time with offset turned local
				// by toLocal, then a plain local date-time.
				value = JsonValue.legacyDate(text);
				if (value == null && text != null) {
					GlobalDateTime global = GlobalDateTime.parse(text);
					value = (global != null) ? global.toLocal() : LocalDateTime.parse(text);
				}
				break;
			}
			case 25: {
				LocalDateTime dateTime = JsonValue.legacyDate(text);
				// A V2 /Date(ms+offset)/ gets its offset minutes from legacyOffset, e.g.
				// /Date(0+0060)/ gives offset 60 for toGlobal.
				value = (dateTime != null) ? dateTime.toGlobal(JsonValue.legacyOffset(text)) : GlobalDateTime.parse(text);
				break;
			}
			case 26: {
				value = DayTimeDuration.parse(text);
				break;
			}
			case 27: {
				value = YearMonthDuration.parse(text);
				break;
			}
			case 51: {
				// object() rejects an element that is not an object with a message naming the
				// type.
				value = JsonValue.toComplexValue(JsonValue.object(element, type.getName()), Any_as_data_ComplexType.cast(type), context);
				break;
			}
			case 52: {
				value = JsonValue.toEntityValue(JsonValue.object(element, type.getName()), Any_as_data_EntityType.cast(type), context);
				break;
			}
			case 61:
			case 62: {
				UntypedList items = JsonValue.results(element, type.getName());
				// Code 61 builds a DataValueList, 62 a ComplexValueList; results accepts a plain
				// array or a V2 {"results": [...]}, and each item is read with the item type, so
				// an unreadable item throws from the recursive call.
				ListBase list = (code == 61) ? new DataValueList(items.length()).withType(type) : new ComplexValueList(items.length()).withType(type);
				for (int i = 0; i < items.length(); i++) {
					list.getUntypedList().add(JsonValue.getValue((JsonElement)items.get(i), type.getItemType(), context));
				}
				value = list;
				break;
			}
			case 63: {
				value = JsonValue.toEntityList(element, type, context);
				break;
			}
			default: {
				// Codes 31 to 48 read GeoJSON objects; any other code, or a non-object element,
				// gives null and so the error below.
				value = (code > 30 && code < 49 && element instanceof JsonObject) ? JsonValue.geography((JsonObject)element, code) : null;
				break;
			}
		}
		// Every reader above gives null for an element it cannot read, so this one check turns all
		// of them into a cannotParse error.
		if (value == null) {
			// The error shows the string or number text, or else the element's JSON text.
			throw JsonException.cannotParse((text != null) ? text : element.toString(), type.getName());
		}
		return value;
	}

	/**
	 * The value of a response document of the type: V2 unwraps "d" (and a property's single
	 * member), V4 reads an entity or entity list from the document itself, a complex value from
	 * the document unless it has "value", and any other value from "value".
	 */
	public static DataValue parseDocument(JsonObject document, DataType type, DataContext context) {
		if (document == null) {
			return null;
		}
		JsonElement body = document;
		// In V2 a value sits under "d" and often inside a one-member wrapper named for the
		// property, so {"d": {"Name": "x"}} reads "x". The wrapper is kept when it has __metadata
		// or results, or when its one key is a property of the expected complex type.
		if (context.getVersionCode() < 400) {
			if (document.has("d")) {
				body = document.get("d");
			}
			if (!type.isEntity() && !type.isEntityList() && body instanceof JsonObject) {
				JsonObject object = (JsonObject)body;
				StringList keys = object.keys();
				if (keys.length() == 1 && !object.has("__metadata") && !object.has("results") && !(type.isComplex() && Any_as_data_ComplexType.cast(type).getPropertyMap().get(keys.get(0)) != null)) {
					body = object.get(keys.get(0));
				}
			}
		} else if (!type.isEntity() && !type.isEntityList() && (document.has("value") || !type.isComplex())) {
			body = document.get("value");
		}
		return JsonValue.getValue(body, type, context);
	}

	/**
	 * The entity that a link document names ({"uri": ...} in V2, under "d"; {"@odata.id": ...}
	 * in V4): a keyed reference for a canonical URL, else a reference of the type in the
	 * expected set, with the URL as its read link.
	 */
	public static EntityValue parseLink(JsonObject document, EntityType type, DataContext context) {
		JsonObject link = document;
		// Only V2 wraps the link in "d"; V4 reads the id straight from the document.
		if (context.getVersionCode() < 400 && document.has("d")) {
			link = JsonValue.object(document.get("d"), "d");
		}
		String uri = JsonValue.text(link.getRequired((context.getVersionCode() >= 400) ? "@odata.id" : "uri"));
		// text gives null for an object, an array or JSON null, so any of these counts as a link
		// without a URI.
		if (uri == null) {
			throw JsonException.withMessage("Link without URI.");
		}
		// A text starting with $ is a Content-ID reference, which is rejected here.
		if (StringFunction.startsWith(uri, "$")) {
			throw JsonException.withMessage(CharBuffer.join3("Invalid Content-ID reference in link: ", uri, "."));
		}
		// A URL that QueryParser reads as a canonical entity URL gives a keyed entity, and its
		// read link is formatted again from the keys; otherwise an entity of the given type is
		// placed in the set on top of the context's expected stack, keeping the URL as read link.
		EntityValue canon = QueryParser.parseCanonicalURL(uri, context);
		if (canon != null) {
			canon.setReadLink(QueryFormatter.formatCanonicalURL(canon, context));
		} else {
			canon = EntityValue.ofType(type).inSet(context.topExpected().getEntitySet());
			canon.setReadLink(context.maybeRelative(uri));
		}
		canon.setReference(true);
		return canon;
	}

	/**
	 * The entities that a link list document names: V2 "d" as an array or with "results" (and
	 * "__count"), V4 "value".
	 */
	public static EntityValueList parseLinks(JsonObject document, EntityType type, DataContext context) {
		boolean v4 = context.getVersionCode() >= 400;
		// V4 takes "value"; V2 takes "d" when present, else the document, and results then accepts
		// either an array or an object whose "results" is an array.
		JsonElement body = v4 ? document.get("value") : (document.has("d") ? document.get("d") : document);
		EntityValueList list = (new EntityValueList()).withItemType(type);
		UntypedList items = JsonValue.results(body, "links");
		for (int i = 0; i < items.length(); i++) {
			JsonObject item = JsonValue.object((JsonElement)items.get(i), "link");
			// parseLink looks for V2 links under "d", so each V2 item is wrapped to match: {"uri":
			// u} becomes {"d": {"uri": u}}.
			if (!v4) {
				JsonObject wrapped = new JsonObject();
				wrapped.set("d", item);
				item = wrapped;
			}
			list.add(JsonValue.parseLink(item, type, context));
		}
		// The count is read at the top beside "value" in V4, but inside the "d" body in V2.
		JsonValue.readCount(list, v4 ? document : body);
		return list;
	}

	private static void bind(JsonObject object, PropertyInfo property, EntityValueList targets, DataContext context) {
		boolean v4 = context.getVersionCode() >= 400;
		JsonArray ids = new JsonArray();
		JsonArray inline = new JsonArray();
		for (int i = 0; i < targets.length(); i++) {
			EntityValue target = targets.get(i);
			if (target.isNew() || target.isLocal() && target.isCreated()) {
				inline.add(JsonValue.fromEntityValue(target, context));
			} else if (v4) {
				ids.add(JsonString.of(QueryFormatter.formatEntityID(target, context)));
			} else {
				inline.add(JsonValue.deferred(QueryFormatter.formatEntityID(target, context)));
			}
		}
		if (inline.getUntypedList().length() != 0) {
			object.set(property.getName(), inline);
		}
		if (ids.getUntypedList().length() != 0) {
			object.set(CharBuffer.join2(property.getName(), "@odata.bind"), ids);
		}
	}

	/**
	 * The V2 stub {"__metadata": {"uri": id}} that bind writes inline for an existing entity.
	 */
	private static JsonObject deferred(String uri) {
		JsonObject metadata = new JsonObject();
		metadata.set("uri", JsonString.of(uri));
		JsonObject object = new JsonObject();
		object.set("__metadata", metadata);
		return object;
	}

	/**
	 * Written like an entity body: type annotation, then structural properties that have a value
	 * and are not streams, then open properties whose value is not null.
	 */
	private static JsonElement fromComplexValue(ComplexValue complex, DataContext context) {
		boolean v4 = context.getVersionCode() >= 400;
		ComplexType type = complex.getComplexType();
		JsonObject object = JsonValue.typed(type.getQualifiedName(), v4);
		PropertyInfoList properties = type.getStructuralProperties();
		for (int i = 0; i < properties.length(); i++) {
			PropertyInfo property = properties.get(i);
			if (!property.isStream() && complex.hasDataValue(property)) {
				object.set(property.getName(), JsonValue.fromValue(complex.getDataValue(property), context));
			}
		}
		if (type.isOpenType()) {
			DataValueMap_EntryList entries = complex.getDynamicProperties().entries();
			for (int i = 0; i < entries.length(); i++) {
				if (entries.get(i).getValue() != null) {
					object.set(entries.get(i).getKey(), JsonValue.fromValue(entries.get(i).getValue(), context));
				}
			}
		}
		return object;
	}

	private static void fromNavigation(JsonObject object, PropertyInfo property, DataValue value, DataContext context) {
		if (property.getType().isList()) {
			JsonValue.bind(object, property, Any_as_data_EntityValueList.cast(value), context);
		} else {
			EntityValue target = Any_as_data_EntityValue.cast(value);
			if (!target.isDefault()) {
				EntityValueList single = new EntityValueList();
				single.add(target);
				JsonValue.bind(object, property, single, context);
				JsonElement inline = object.get(property.getName());
				if (inline instanceof JsonArray) {
					object.set(property.getName(), (JsonElement)((JsonArray)inline).getUntypedList().get(0));
				}
				JsonElement ids = object.get(CharBuffer.join2(property.getName(), "@odata.bind"));
				if (ids instanceof JsonArray) {
					object.set(CharBuffer.join2(property.getName(), "@odata.bind"), (JsonElement)((JsonArray)ids).getUntypedList().get(0));
				}
			}
		}
	}

	/**
	 * The JSON form of a property value: V2 writes 64-bit and decimal numbers, floats and
	 * doubles as strings, dates as /Date(ms)/ and times as durations; V4 writes numbers as
	 * numbers (NaN and infinities as strings) and dates and times as ISO 8601 text.
	 */
	private static JsonElement fromValue(DataValue value, DataContext context) {
		if (value == null) {
			return null;
		}
		boolean v4 = context.getVersionCode() >= 400;
		int code = value.getTypeCode();
		switch (code) {
			case 2:
				return JsonString.of(Base64Binary.formatPadSafe(BinaryValue.unwrap(value), true, v4));
			case 3:
				return JsonBoolean.of(BooleanValue.unwrap(value));
			case 5:
			case 6:
			case 7:
			case 13:
			case 14:
				// These codes are written as JSON numbers in both versions.
				return JsonNumber.of(value.toString());
			case 8:
			case 9:
			case 10:
				// Codes 8 to 10 are strings in V2 and numbers only in V4, e.g. 42 becomes "42" in
				// V2.
				return v4 ? JsonNumber.of(value.toString()) : JsonString.of(value.toString());
			case 11:
			case 12: {
				String text = value.toString();
				// In V4, 1.5 becomes the number 1.5 while NaN or -INF stay strings; V2 always
				// writes the text as a string.
				return (v4 && !text.equals("NaN") && !text.endsWith("INF")) ? JsonNumber.of(text) : JsonString.of(text);
			}
			case 22: {
				LocalDate date = (LocalDate)value;
				// V2 writes a date as the /Date(ms)/ of its midnight in UTC: 1970-01-02 gives
				// /Date(86400000)/.
				return JsonString.of(v4 ? date.toString() : JsonValue.legacyText(LocalDateTime.of(date.getYear(), date.getMonth(), date.getDay(), 0, 0, 0, 0)));
			}
			case 23: {
				LocalTime time = Any_as_data_LocalTime.cast(value);
				// V2 writes a time as a DayTimeDuration built from its hour, minute, second and
				// nano.
				return JsonString.of(v4 ? time.toString() : DayTimeDuration.of(1, 0, time.getHour(), time.getMinute(), time.getSecond(), time.getNano()).toString());
			}
			case 24: {
				LocalDateTime dateTime = Any_as_data_LocalDateTime.cast(value);
				// V4 writes a local date-time through toGlobal with offset 0; V2 writes /Date(ms)/
				// taking its fields as UTC.
				return JsonString.of(v4 ? dateTime.toGlobal(0).toString() : JsonValue.legacyText(dateTime));
			}
			case 25: {
				GlobalDateTime global = Any_as_data_GlobalDateTime.cast(value);
				// V2 writes no offset: the value is made local by toLocal and written as
				// /Date(ms)/.
				return JsonString.of(v4 ? global.toString() : JsonValue.legacyText(global.toLocal()));
			}
			case 51:
				return JsonValue.fromComplexValue(Any_as_data_ComplexValue.cast(value), context);
			case 61:
			case 62: {
				ListBase list = (code == 61) ? Any_as_data_DataValueList.cast(value) : Any_as_data_ComplexValueList.cast(value);
				JsonArray array = new JsonArray(list.length());
				for (int i = 0; i < list.length(); i++) {
					array.add(JsonValue.fromValue((DataValue)list.getUntypedList().get(i), context));
				}
				// V2 wraps a collection as {"results": [...]}, the form that results reads back.
				if (v4) {
					return array;
				}
				JsonObject results = new JsonObject();
				results.set("results", array);
				return results;
			}
			default:
				break;
		}
		// Codes 31 to 48 are written as GeoJSON; any other value falls back to a string of its
		// text.
		if (code > 30 && code < 49) {
			return JsonValue.geoJSON(value);
		}
		return JsonString.of(value.toString());
	}

	/**
	 * GeoJSON of a geography or geometry value: type, coordinates (or geometries of a
	 * collection) and the SRID as crs name EPSG:n.
	 */
	private static JsonObject geoJSON(DataValue value) {
		// Both families pass through WKT from formatWKT(false), which geoShape reads into GeoJSON;
		// an SRID of 0 writes no crs, and 4326 gives crs {"type": "name", "properties": {"name":
		// "EPSG:4326"}}.
		String wkt;
		int srid;
		if (value instanceof GeographyValue) {
			wkt = ((GeographyValue)value).formatWKT(false);
			srid = ((GeographyValue)value).getSrsCode();
		} else {
			wkt = ((GeometryValue)value).formatWKT(false);
			srid = ((GeometryValue)value).getSrsCode();
		}
		JsonObject object = JsonValue.geoShape(wkt);
		if (srid != 0) {
			JsonObject properties = new JsonObject();
			properties.set("name", JsonString.of(CharBuffer.join2("EPSG:", Integer.toString(srid))));
			JsonObject crs = new JsonObject();
			crs.set("type", JsonString.of("name"));
			crs.set("properties", properties);
			object.set("crs", crs);
		}
		return object;
	}

	private static JsonObject geoShape(String wkt) {
		// For a text like "Point(1 2)" the name is what precedes the first '(' and the body what
		// lies inside the outer parentheses, here "Point" and "1 2".
		int open = wkt.indexOf('(');
		String name = wkt.substring(0, open);
		String body = wkt.substring(open + 1, wkt.length() - 1);
		JsonObject object = new JsonObject();
		// A Collection body is cut into parts by splitTopLevel, and each part is read as its own
		// shape into "geometries".
		if (name.equals("Collection")) {
			object.set("type", JsonString.of("GeometryCollection"));
			JsonArray geometries = new JsonArray();
			ArrayList<String> items = StringFunction.splitTopLevel(body);
			for (int i = 0; i < items.size(); i++) {
				geometries.add(JsonValue.geoShape(items.get(i).trim()));
			}
			object.set("geometries", geometries);
		} else {
			object.set("type", JsonString.of(name));
			object.set("coordinates", JsonValue.coordinates(body, JsonValue.geoDepth(name)));
		}
		return object;
	}

	/**
	 * Nesting depth of the coordinate arrays: 0 for Point, 1 for LineString and MultiPoint, 3 for
	 * MultiPolygon, and 2 for any other name, such as Polygon and MultiLineString.
	 */
	private static int geoDepth(String name) {
		if (name.equals("Point")) {
			return 0;
		} else if (name.equals("LineString") || name.equals("MultiPoint")) {
			return 1;
		} else if (name.equals("MultiPolygon")) {
			return 3;
		}
		return 2;
	}

	/**
	 * At depth 0 the text is one position whose numbers are split at whitespace, so "1 2" gives
	 * [1, 2]. Deeper levels take each part from splitTopLevel, strip one pair of outer parentheses
	 * and recurse one level shallower.
	 */
	private static JsonArray coordinates(String text, int depth) {
		JsonArray array = new JsonArray();
		if (depth == 0) {
			String[] xy = text.trim().split("\\s+");
			for (int i = 0; i < xy.length; i++) {
				array.add(JsonNumber.of(xy[i]));
			}
			return array;
		}
		ArrayList<String> items = StringFunction.splitTopLevel(text);
		for (int i = 0; i < items.size(); i++) {
			String item = items.get(i).trim();
			if (item.startsWith("(")) {
				item = item.substring(1, item.length() - 1);
			}
			array.add(JsonValue.coordinates(item, depth - 1));
		}
		return array;
	}

	/**
	 * The value of GeoJSON of the code's family and shape (31 and 41 take any shape), or null.
	 */
	private static DataValue geography(JsonObject object, int code) {
		DataValue value;
		try {
			// The GeoJSON is rebuilt as WKT by geoText; a crs with properties adds an SRID=n;
			// prefix, n being the text after the last ':' of its name, so "EPSG:4326" gives
			// SRID=4326;.
			String wkt = JsonValue.geoText(object);
			String srid = null;
			JsonElement crs = object.get("crs");
			if (crs instanceof JsonObject && ((JsonObject)crs).get("properties") instanceof JsonObject) {
				srid = StringFunction.afterLast(JsonValue.text(((JsonObject)((JsonObject)crs).get("properties")).get("name")), ":");
				wkt = CharBuffer.join4("SRID=", srid, ";", wkt);
			}
			// Codes below 40 are parsed as geography, the rest as geometry; any RuntimeException
			// while building or parsing gives null, which getValue reports as cannotParse.
			value = (code < 40) ? GeographyValue.parseAnyWKT(wkt, srid != null) : GeometryValue.parseAnyWKT(wkt, srid != null);
		} catch (RuntimeException e) {
			return null;
		}
		// For a code that does not take any shape, a parsed shape of another type code gives null
		// rather than a value of the wrong shape.
		return (code % 10 == 1 || value.getTypeCode() == code) ? value : null;
	}

	/**
	 * A GeometryCollection becomes Collection(...) of its members' WKT joined by commas; any other
	 * type becomes Name(...) with coordinatesText at that shape's depth.
	 */
	private static String geoText(JsonObject object) {
		String name = JsonValue.text(object.getRequired("type"));
		if (name.equals("GeometryCollection")) {
			CharBuffer out = new CharBuffer();
			UntypedList items = JsonValue.results(object.get("geometries"), "geometries");
			for (int i = 0; i < items.length(); i++) {
				out.append((i == 0) ? "" : ",");
				out.append(JsonValue.geoText(JsonValue.object((JsonElement)items.get(i), "geometry")));
			}
			return CharBuffer.join3("Collection(", out.toString(), ")");
		}
		return CharBuffer.join4(name, "(", JsonValue.coordinatesText(object.getRequired("coordinates"), JsonValue.geoDepth(name), name.equals("MultiPoint")), ")");
	}

	/**
	 * Reverses coordinates: at depth 0 the numbers are joined by spaces, at deeper levels the
	 * parts are joined by commas, and parentheses wrap each part at depth 2 and above and each
	 * point of a MultiPoint. E.g. Polygon [[[0,0],[1,1]]] gives "(0 0,1 1)", and MultiPoint
	 * [[1,2],[3,4]] gives "(1 2),(3 4)".
	 */
	private static String coordinatesText(JsonElement element, int depth, boolean multiPoint) {
		UntypedList items = JsonValue.results(element, "coordinates");
		CharBuffer out = new CharBuffer();
		for (int i = 0; i < items.length(); i++) {
			out.append((i == 0) ? "" : ((depth == 0) ? " " : ","));
			if (depth == 0) {
				out.append(JsonValue.text((JsonElement)items.get(i)));
			} else {
				String item = JsonValue.coordinatesText((JsonElement)items.get(i), depth - 1, false);
				out.append((depth >= 2 || multiPoint) ? CharBuffer.join3("(", item, ")") : item);
			}
		}
		return out.toString();
	}

	/**
	 * The date and time of a V2 /Date(ms[+-offset])/ text, or null for another text.
	 */
	private static LocalDateTime legacyDate(String text) {
		// The pattern allows a signed offset of up to four digits; substring(6, length - 2) keeps
		// what lies between "/Date(" and ")/". Only a sign after the first character marks an
		// offset, so the minus of negative millis is not taken for one: "-5+0060" gives millis -5,
		// and "-5" gives -5.
		if (text == null || !text.matches("/Date\\(-?\\d+([+-]\\d{1,4})?\\)/")) {
			return null;
		}
		String number = text.substring(6, text.length() - 2);
		int offsetAt = Math.max(number.lastIndexOf('+'), number.lastIndexOf('-'));
		long millis = Long.parseLong((offsetAt > 0) ? number.substring(0, offsetAt) : number);
		// The millis are read as UTC and any offset is not applied here; Calendar months start at
		// 0, hence +1, and milliseconds become nanos by a factor of 1000000. E.g. 86400000 gives
		// 1970-01-02T00:00.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(millis);
		return LocalDateTime.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), calendar.get(Calendar.MILLISECOND) * 1000000);
	}

	/**
	 * The offset in minutes of a V2 /Date(ms+-offset)/ text (0 without one).
	 */
	private static int legacyOffset(String text) {
		// Needs a text that legacyDate accepted, which getValue makes sure of before calling;
		// "/Date(0-0120)/" gives -120.
		String number = text.substring(6, text.length() - 2);
		int offsetAt = Math.max(number.lastIndexOf('+'), number.lastIndexOf('-'));
		return (offsetAt > 0) ? Integer.parseInt(number.substring(offsetAt).replace("+", "")) : 0;
	}

	/**
	 * Reverses legacyDate: clear() first removes the current time's milliseconds from the
	 * calendar, then the fields are set as UTC and the nanos added as whole milliseconds, so
	 * 1970-01-01T00:00:00.5 gives /Date(500)/.
	 */
	private static String legacyText(LocalDateTime dateTime) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay(), dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
		return CharBuffer.join3("/Date(", Long.toString(calendar.getTimeInMillis() + dateTime.getNano() / 1000000), ")/");
	}

	/**
	 * Checks that the element is an object; the error names what was expected and what was found.
	 */
	private static JsonObject object(JsonElement element, String what) {
		if (!(element instanceof JsonObject)) {
			throw JsonException.withMessage(CharBuffer.join4("Expected object for ", what, ", found ", (element == null) ? "null" : element.toString()));
		}
		return (JsonObject)element;
	}

	private static void readCount(EntityValueList list, JsonElement annotations) {
		if (!(annotations instanceof JsonObject)) {
			return;
		}
		JsonObject object = (JsonObject)annotations;
		// V4 @odata.count is used when present, else V2 __count; text accepts either a number or a
		// string such as "12".
		String count = JsonValue.text(object.has("@odata.count") ? object.get("@odata.count") : object.get("__count"));
		if (count != null) {
			list.setTotalCount(SchemaFormat.toLong(count));
		}
	}

	/**
	 * The items of a JSON array, or of the "results" array of an object (V2).
	 */
	private static UntypedList results(JsonElement element, String what) {
		// An object is unwrapped only when its "results" is an array; otherwise the object itself
		// fails the array check.
		if (element instanceof JsonObject && ((JsonObject)element).get("results") instanceof JsonArray) {
			element = ((JsonObject)element).get("results");
		}
		if (!(element instanceof JsonArray)) {
			throw JsonException.withMessage(CharBuffer.join4("Expected array for ", what, ", found ", (element == null) ? "null" : element.toString()));
		}
		return ((JsonArray)element).getUntypedList();
	}

	/**
	 * The JSON spellings Infinity and -Infinity as XML Schema ones.
	 */
	private static String special(String text) {
		if ("Infinity".equals(text)) {
			return "INF";
		} else if ("-Infinity".equals(text)) {
			return "-INF";
		}
		return text;
	}

	/**
	 * The text of a JSON string, number or boolean; null for JSON null or another element.
	 */
	private static String text(JsonElement element) {
		if (element instanceof JsonString) {
			return ((JsonString)element).getValue();
		} else if (element instanceof JsonNumber) {
			return ((JsonNumber)element).getValue();
		} else if (element instanceof JsonBoolean) {
			return ((JsonBoolean)element).getValue() ? "true" : "false";
		}
		return null;
	}

	/**
	 * Gives empty text instead of null, for the error code and message.
	 */
	private static String textOrEmpty(JsonElement element) {
		String text = JsonValue.text(element);
		return (text == null) ? "" : text;
	}

	private static ComplexValue toComplexValue(JsonObject object, ComplexType type, DataContext context) {
		// A type name in the payload picks the actual type: from the metadata when the context has
		// it, else findActualComplex from the declared type; when that gives null the declared
		// type is kept.
		ComplexType complexType = type;
		String typeName = JsonValue.typeName(object, context);
		if (typeName != null) {
			ComplexType actual = context.hasMetadata() ? context.getComplexType(typeName) : DataContext.findActualComplex(type, typeName);
			complexType = (actual != null) ? actual : type;
		}
		ComplexValue complex = ComplexValue.ofType(complexType);
		StringList keys = object.keys();
		// Keys are read in payload order; keys that are not properties are dropped unless the type
		// is open, and then annotations (names with '@' or starting with "__") are still dropped.
		for (int i = 0; i < keys.length(); i++) {
			String name = keys.get(i);
			PropertyInfo property = complexType.getPropertyMap().get(name);
			if (property != null) {
				complex.setDataValue(property, JsonValue.getValue(object.get(name), property.getType(), context));
			} else if (complexType.isOpenType() && !JsonValue.isAnnotation(name)) {
				complex.getDynamicProperties().set(name, JsonValue.untyped(object.get(name)));
			}
		}
		return complex;
	}

	private static EntityValueList toEntityList(JsonElement element, DataType type, DataContext context) {
		// Reached from getValue and toNavigation; a type that is not an entity list is reported
		// with its text instead of through cannotParse.
		if (!type.isEntityList()) {
			throw JsonException.withMessage(CharBuffer.join2("expected entity list type (parameter), found ", type.toString()));
		}
		boolean v4 = context.getVersionCode() >= 400;
		EntityValueList list = (new EntityValueList()).withType(type);
		// A bare array carries no links or count; an object gives the V4 "value" or, in V2, the
		// object itself for results to unwrap, along with next link, delta link and count.
		JsonObject object = (element instanceof JsonObject) ? (JsonObject)element : null;
		JsonElement items = element;
		if (object != null) {
			// In V4, an @odata.context from which the context infers a set switches the item type
			// to that set's entity type.
			if (v4 && context.inferEntitySet(JsonValue.text(object.get("@odata.context")))) {
				list.withItemType(context.topExpected().getEntitySet().getEntityType());
			}
			items = v4 ? object.get("value") : element;
			list.setNextLink(context.maybeRelative(JsonValue.text(object.get(v4 ? "@odata.nextLink" : "__next"))));
			list.setDeltaLink(context.maybeRelative(JsonValue.text(object.get(v4 ? "@odata.deltaLink" : "__delta"))));
			JsonValue.readCount(list, object);
		}
		UntypedList entries = JsonValue.results(items, type.getName());
		// Items are read with the list's item type, which the inferred set may have replaced.
		EntityType itemType = Any_as_data_EntityType.cast(list.getDataType().getItemType());
		for (int i = 0; i < entries.length(); i++) {
			list.add(JsonValue.toEntityValue(JsonValue.object((JsonElement)entries.get(i), "entity"), itemType, context));
		}
		return list;
	}

	private static EntityValue toEntityValue(JsonObject object, EntityType type, DataContext context) {
		boolean v4 = context.getVersionCode() >= 400;
		EntityType entityType = type;
		ExpectedItem expected = context.topExpected();
		EntitySet entitySet = expected.getEntitySet();
		// The set comes from the top of the expected stack; when it is undefined, a V4
		// @odata.context may set it, and that set's entity type is then used. A derived type on
		// the expected item wins over both.
		if (entitySet == EntitySet.undefined && v4 && context.inferEntitySet(JsonValue.text(object.get("@odata.context")))) {
			expected = context.topExpected();
			entitySet = expected.getEntitySet();
			entityType = entitySet.getEntityType();
		}
		if (expected.getDerivedType() != null) {
			entityType = expected.getDerivedType();
		}
		// As for complex values, a payload type name picks the actual type, keeping the current
		// one when none is found.
		String typeName = JsonValue.typeName(object, context);
		if (typeName != null) {
			EntityType actual = context.hasMetadata() ? context.getEntityType(typeName) : DataContext.findActualEntity(entityType, typeName);
			entityType = (actual != null) ? actual : entityType;
		}
		EntityValue entity = EntityValue.ofType(entityType).inSet(entitySet);
		StreamLink media = entity.getMediaStream();
		if (v4) {
			entity.setEntityID(context.maybeRelative(JsonValue.text(object.get("@odata.id"))));
			entity.setEntityTag(JsonValue.text(object.get("@odata.etag")));
			entity.setEditLink(context.maybeRelative(JsonValue.text(object.get("@odata.editLink"))));
			entity.setReadLink(context.maybeRelative(JsonValue.text(object.get("@odata.readLink"))));
			if (entityType.isMedia()) {
				media.setReadLink(context.maybeRelative(JsonValue.text(object.get("@odata.mediaReadLink"))));
				media.setEditLink(context.maybeRelative(JsonValue.text(object.get("@odata.mediaEditLink"))));
				media.setMediaType(JsonValue.text(object.get("@odata.mediaContentType")));
				media.setEntityTag(JsonValue.text(object.get("@odata.mediaEtag")));
			}
		} else if (object.get("__metadata") instanceof JsonObject) {
			JsonObject metadata = (JsonObject)object.get("__metadata");
			String uri = context.maybeRelative(JsonValue.text(metadata.get("uri")));
			entity.setEntityID(uri);
			entity.setEditLink(uri);
			entity.setEntityTag(JsonValue.text(metadata.get("etag")));
			if (entityType.isMedia()) {
				media.setReadLink(context.maybeRelative(JsonValue.text(metadata.get("media_src"))));
				media.setEditLink(context.maybeRelative(JsonValue.text(metadata.get("edit_media"))));
				media.setMediaType(JsonValue.text(metadata.get("content_type")));
				media.setEntityTag(JsonValue.text(metadata.get("media_etag")));
			}
		}
		entity.setSystemFlags(0);
		StringList keys = object.keys();
		for (int i = 0; i < keys.length(); i++) {
			String name = keys.get(i);
			JsonElement element = object.get(name);
			PropertyInfo property = entityType.getPropertyMap().get(name);
			if (v4 && StringFunction.endsWith(name, "@odata.navigationLink") && !object.has(StringFunction.removeSuffix(name, "@odata.navigationLink"))) {
				property = entityType.getPropertyMap().get(StringFunction.removeSuffix(name, "@odata.navigationLink"));
				if (property != null && property.isNavigation()) {
					JsonValue.toReference(entity, property, JsonValue.text(element), context);
				}
			} else if (property != null && property.isNavigation()) {
				JsonValue.toNavigation(entity, property, element, context);
			} else if (property != null && !property.isStream()) {
				// Stream properties are not read from the body.
				entity.setDataValue(property, JsonValue.getValue(element, property.getType(), context));
			} else if (property == null && entityType.isOpenType() && !JsonValue.isAnnotation(name)) {
				entity.getDynamicProperties().set(name, JsonValue.untyped(element));
			}
		}
		// rememberOld is called last, after every property from the payload has been set.
		entity.rememberOld();
		return entity;
	}

	private static void toNavigation(EntityValue entity, PropertyInfo property, JsonElement element, DataContext context) {
		// A V2 {"__deferred": {"uri": ...}} is only a link and becomes a reference.
		if (element instanceof JsonObject && ((JsonObject)element).get("__deferred") instanceof JsonObject) {
			JsonValue.toReference(entity, property, JsonValue.text(((JsonObject)((JsonObject)element).get("__deferred")).get("uri")), context);
			return;
		}
		// The binding of the navigation property becomes the expected item while nested entities
		// are read, so they are placed in that set; it is popped once the value is set.
		context.pushExpected(entity.getEntitySet().getBinding(property.getName()));
		if (property.getType().isList()) {
			property.setEntityList(entity, JsonValue.toEntityList(element, property.getType(), context));
		} else if (element == null) {
			property.setNullableEntity(entity, null);
		} else {
			property.setEntity(entity, JsonValue.toEntityValue(JsonValue.object(element, property.getName()), property.getEntityType(), context));
		}
		context.popExpected();
	}

	/**
	 * A navigation property that the payload only links (V2 __deferred, V4 navigationLink): a
	 * reference list with the link as read link, or a reference entity (keyed for a canonical
	 * URL).
	 */
	private static void toReference(EntityValue entity, PropertyInfo property, String uri, DataContext context) {
		// Without a link text nothing is set.
		if (uri == null) {
			return;
		}
		if (property.getType().isList()) {
			EntityValueList references = new EntityValueList().withType(property.getType());
			references.setReference(true);
			references.setReadLink(context.maybeRelative(uri));
			property.setEntityList(entity, references);
		} else {
			EntityValue canon = QueryParser.parseCanonicalURL(uri, context);
			if (canon == null) {
				// Without a canonical URL the reference is an entity of the property's type in the
				// set that the property is bound to.
				canon = EntityValue.ofType(property.getEntityType()).inSet(entity.getEntitySet().getBinding(property.getName()));
			}
			canon.setReference(true);
			canon.setReadLink(context.maybeRelative(uri));
			property.setEntity(entity, canon);
		}
	}

	private static boolean isAnnotation(String name) {
		return StringFunction.includes(name, "@") || StringFunction.startsWith(name, "__");
	}

	/**
	 * An object for a value of the type: with V2 __metadata or a V4 @odata.type.
	 */
	private static JsonObject typed(String qualifiedName, boolean v4) {
		JsonObject object = new JsonObject();
		if (v4) {
			object.set("@odata.type", JsonString.of(CharBuffer.join2("#", qualifiedName)));
		} else {
			JsonObject metadata = new JsonObject();
			metadata.set("type", JsonString.of(qualifiedName));
			object.set("__metadata", metadata);
		}
		return object;
	}

	/**
	 * The type named by V2 __metadata.type or V4 @odata.type (without '#'), or null.
	 */
	private static String typeName(JsonObject object, DataContext context) {
		String name;
		if (context.getVersionCode() >= 400) {
			name = JsonValue.text(object.get("@odata.type"));
		} else {
			name = (object.get("__metadata") instanceof JsonObject) ? JsonValue.text(((JsonObject)object.get("__metadata")).get("type")) : null;
		}
		// A leading '#' is dropped, so "#NS.Customer" gives "NS.Customer"; a V2 name passes
		// through as it is.
		return (name != null && StringFunction.startsWith(name, "#")) ? StringFunction.substring(name, 1) : name;
	}

	/**
	 * The value of an open property: a string, boolean, integer (int or long) or double.
	 */
	private static DataValue untyped(JsonElement element) {
		if (element instanceof JsonBoolean) {
			return BooleanValue.of(((JsonBoolean)element).getValue());
		} else if (element instanceof JsonNumber) {
			String text = ((JsonNumber)element).getValue();
			// The narrowest of int, long and double that the text fits: 5 gives an int, 5000000000
			// a long, 1.5 a double.
			if (NumberParser.isInt(text)) {
				return IntValue.of(SchemaFormat.toInt(text));
			} else if (NumberParser.isLong(text)) {
				return LongValue.of(SchemaFormat.toLong(text));
			}
			return DoubleValue.of(SchemaFormat.toDouble(text));
		} else if (element == null) {
			return null;
		}
		// Strings give a StringValue of their text; for an object or array, text gives null and
		// that null is passed to StringValue.of.
		return StringValue.of(JsonValue.text(element));
	}
}
