package com.sap.xscript.json;

import com.sap.xscript.core.CastException;
import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.EmptyMapFromString;
import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;
import com.sap.xscript.core.UnexpectedException;
import com.sap.xscript.core.UntypedMap;
import com.sap.xscript.data.StringList;

/**
 * Represents an object in a {@code JsonElement} tree
 * 
 */
public class JsonObject extends JsonElement {
	/**
	 * Static instance representing an optimized empty object
	 */
	public static final JsonObject empty = new JsonObject(Integer.MIN_VALUE);
	/**
	 * Integer.MIN_VALUE is a sentinel that selects an EmptyMapFromString. Any other value becomes
	 * the capacity of a new MapFromString.
	 */
	public JsonObject(int capacity) {
		this.set_untyped((capacity == Integer.MIN_VALUE)?Any_as_core_MapFromString.cast(new EmptyMapFromString()):new MapFromString(capacity));
	}
	
	/**
	 * Creates a default {@code JsonObject} instance
	 */
	public JsonObject() {
		// Default capacity is 16 members.
		this(16);
	}

	public void clear() {
		this.get_untyped().clear();
	}

	/**
	 * Remove the member by name
	 * 
	 * @param key name of the removed member
	 * @return @true if {@code deleted}, @false if {@code not deleted}
	 */
	public boolean delete(String key) {
		return this.get_untyped().deleteWithString(key);
	}

	/**
	 * Returns a list with the object's entries
	 */
	public JsonObject_EntryList entries() {
        // Built from the member map only. Entries kept in properties_ by optimized reading are not
        // included.
        JsonObject_EntryList list = new JsonObject_EntryList(this.get_untyped().size());
		MapIteratorFromString iter = this.get_untyped().iteratorFromString();
		while (iter.next()) {
			String key = iter.getKey();
			JsonElement value = Any_asNullable_json_JsonElement.cast(iter.getValue());
			JsonObject_Entry entry = JsonObject.newEntry(value, key);
			list.add(entry);
		}
        return list;
	}

	/**
	 * Anything that is not a JsonObject, null included, fails with a JsonException wrapping a
	 * CastException.
	 */
	public static JsonObject fromElement(JsonElement value) {
        if (!(value instanceof JsonObject)) {
            throw JsonException.withCause(CastException.cannotCast(value, "com.sap.xscript.json.JsonObject"));
        }
        JsonObject o = (JsonObject)value;
        return o;
	}
	/**
	 * Return the member by name
	 * 
	 * @param key name of the requested member
	 * @return the requested member ({@code undefined/null} if not {@code found})
	 */
	public JsonElement get(String key) {
        Object t = this.get_untyped().getWithString(key);
		// A missing member comes back as null. Use has or getRequiredField to tell an absent name
		// from a stored null.
		return (t != null)?Any_asNullable_json_JsonElement.cast(t):null;
	}

    /**
     * A null result from get is reported as a missing field. A value of another type fails with a
     * wrapped CastException.
     */
    public JsonArray getArray(String name) {
        JsonElement el = this.get(name);
        if (el == null) {
            throw JsonException.withMessage(CharBuffer.join3("Missing required field \"", name, "\" of type array."));
        }
        if (!(el instanceof JsonArray)) {
            throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonArray"));
        }
        JsonArray f = (JsonArray)el;
        return f;
    }

    /**
     * Null only when get returns null. A present value of the wrong type still throws.
     */
    public JsonArray getNullableArray(String name) {
        JsonElement el = this.get(name);
        JsonArray f;
        if (el == null) {
            f = null;
        } else {
            if (!(el instanceof JsonArray)) {
                throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonArray"));
            }
            f = (JsonArray)el;
        }
        return f;
    }

    public JsonObject getNullableObject(String name) {
        JsonElement el = this.get(name);
        JsonObject f;
        if (el == null) {
            f = null;
        } else {
            if (!(el instanceof JsonObject)) {
                throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonObject"));
            }
            f = (JsonObject)el;
        }
        return f;
    }

    public String getNullableString(String name) {
        JsonElement el = this.get(name);
        String text;
        if (el == null) {
            text = null;
        } else {
            if (!(el instanceof JsonString)) {
                throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonString"));
            }
            JsonString str = (JsonString)el;
            text = str.getValue();
        }
        return text;
    }

    public JsonObject getObject(String name) {
        JsonElement el = this.get(name);
        if (el == null) {
            throw JsonException.withMessage(CharBuffer.join3("Missing required field \"", name, "\" of type object."));
        }
        if (!(el instanceof JsonObject)) {
            throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonObject"));
        }
        JsonObject f = (JsonObject)el;
        return f;
    }

	/**
	 * Separate from the member map. Holds the shared empty list unless optimized reading stored
	 * fields here.
	 */
	public JsonObject_EntryList getProperties() {
		return this.properties_;
	}

    /**
	 * Return the required member by name
	 * 
	 * @param key name of the requested member
	 * @return the requested member
	 */
	public JsonElement getRequired(String key) {
        return Any_asNullable_json_JsonElement.cast(this.get_untyped().getRequiredWithString(key));
	}

    /**
     * Returns null for a member that is present but null. Throws only when the name is absent.
     */
    public JsonElement getRequiredField(String field) {
		JsonElement value = this.get(field);
		if (value == null) {
			if (!this.has(field)) {
				throw JsonException.withMessage(CharBuffer.join3("Missing required field \"", field, "\"."));
			}
			return null;
		}
		return value;
	}

    public String getString(String name) {
        JsonElement el = this.get(name);
        if (el == null) {
            throw JsonException.withMessage(CharBuffer.join3("Missing required field \"", name, "\" of type string."));
        }
        if (!(el instanceof JsonString)) {
            throw JsonException.withCause(CastException.cannotCast(el, "com.sap.xscript.json.JsonString"));
        }
        JsonString f = (JsonString)el;
        return f.getValue();
    }

	/**
	 * Returns the type of the element ({@code 5})
	 * 
	 * @return integral, used for pattern matching based on kind
	 */
	@Override
	public int getType() {
		return 5;
	}

	public UntypedMap getUntypedMap() {
		MapFromString map = this.get_untyped();
		return map;
	}
	private MapFromString get_untyped() {
		// Fails through CheckProperty if the map was never set. Both constructors set it.
		return (MapFromString) CheckProperty.isDefined(this, "JsonObject._untyped", this._untyped_);
	}

    /**
	 * Return whether object contains the queried name.
	 * 
	 * @param key name to be tested for membership in the object
	 * @return true if the object contains the member
	 */
	public boolean has(String key) {
		MapFromString map = this.get_untyped();
		return map.hasWithString(key);
	}

    /**
	 * Returns a list with the object's keys
	 */
	public StringList keys() {
		StringList result = new StringList(this.size());
		MapFromString map = this.get_untyped();
		map.copyKeysTo(result.getUntypedList());
		return result;
	}

	/**
	 * Sets a new value to the member by name.
	 * 
	 * @param key name of the accessed member
	 * @param value value to be stored
	 */
	public void set(String key, JsonElement value) {
		this.get_untyped().setWithString(key, value);
	}
	public void setArray(String name, JsonArray value) {
		this.set(name, value);
	}
	public void setObject(String name, JsonObject value) {
		this.set(name, value);
	}
	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setProperties(JsonObject_EntryList value) {
		this.properties_ = value;
	}
	public void setString(String name, String value) {
        this.set(name, JsonValue.fromString(value));
	}

	/**
	 * Sets a new value to the member by name.
	 * 
	 * @param key name of the accessed member
	 * @param value value to be stored
	 * @return a reference to the current object
	 */
	public JsonObject setThis(String key, JsonElement value) {
		// Same as set, but returns this so calls can be chained.
		this.get_untyped().setWithString(key, value);
		return this;
	}
	private void set_untyped(MapFromString value) {
		this._untyped_ = value;
	}
	/**
	 * Returns the number of named entries in the object
	 */
	public int size() {
        return this.get_untyped().size();
    }
	/**
	 * Serializes through JsonOutputStream. Runtime errors are rethrown wrapped in
	 * UnexpectedException.
	 */
	@Override
	public String toString() {
	    try {
        	JsonOutputStream output = JsonOutputStream.withBuffer();
			output.writeElement(this);
			return output.toString();
	    } catch (RuntimeException error) {
		    throw UnexpectedException.withCause(error);
		}
	}

    /**
	 * Returns a list with the object's values
	 */
	public JsonArray values() {
		JsonArray result = new JsonArray(this.size());
		MapFromString map = this.get_untyped();
		map.copyValuesTo(result.getUntypedList());
		return result;
	}
	private static JsonObject_Entry newEntry(JsonElement value, String key) {
		JsonObject_Entry entry = new JsonObject_Entry();
		entry.setValue(value);
		entry.setKey(key);
		return entry;
	}
	/**
	 * Internal representation of the object's {@code JsonElements}
	 */
	private MapFromString _untyped_;
	/**
	 * Defaults to the shared empty list. JsonElementStream checks identity with it before
	 * installing a fresh list.
	 */
	private JsonObject_EntryList properties_ = JsonObject_EntryList.empty;
}
