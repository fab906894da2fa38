/*
 * Builds JsonElement trees from a JsonTokenStream, either in one recursive call through
 * readElement or step by step with beginArray/beginObject and endArray/endObject, where a stack of
 * frames records which containers are open. The begin methods push a frame, and the end methods
 * check the top frame's kind, pop it, consume the closing token and, while still nested, demand a
 * comma unless another closing token follows. The expect methods each read one token and call the
 * token's throwExpected when its type differs. When the stream is built with optimized true,
 * readElement stores object fields without '@' in an ordered entry list instead of the map.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CheckProperty;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.core.UndefinedException;
import com.sap.xscript.data.CharStream;

public class JsonElementStream {
	/**
	 * Set once by newStream and read only through getTokenStream.
	 */
	private JsonTokenStream tokenStream_;
	/**
	 * Read only by readElement's object case; the factory overloads without the flag leave it
	 * false.
	 */
	private boolean        isOptimized = false;
	/**
	 * Holds one frame per container opened with beginArray or beginObject and not yet closed by
	 * endArray or endObject; readElement neither reads nor changes it.
	 */
	private JsonElementStack stack = new JsonElementStack();
	/**
	 * Private, so instances come only from the static factories, which always set the token stream
	 * through newStream.
	 */
	private JsonElementStream() {
	}
	/**
	 * Returns the new array after consuming an opening token of type 6 and pushing its frame. If
	 * the next token is of type 7 or 9, it is pushed back and null is returned, after checking
	 * that the top frame holds an array for 7 or an object for 9. With no open frame that token is
	 * reported as unexpected, and any other token also throws.
	 */
	public JsonArray beginArray() {
		JsonArray newArray = null;
		JsonElementStack stack = this.stack;
		JsonTokenStream input = this.getTokenStream();
		JsonToken token = input.read();
		int type = token.getType();
		switch(type) {
			case 7: {
				// Pushed back so the caller's following endArray or endObject reads this same
				// token.
				input.undoRead(token);
				{
					if (stack.length() != 0) {
						JsonElementFrame frame = this.topStackFrame();
						{
							if (frame.getTheArray() == null) {
								throw JsonException.withMessage("Top: expected array, found object.");
							}
						}
					} else {
						token.throwExpected("[");
					}
				}
				break;
			}
			case 9: {
				input.undoRead(token);
				{
					if (stack.length() != 0) {
						JsonElementFrame top = this.topStackFrame();
						{
							if (top.getTheObject() == null) {
								throw JsonException.withMessage("Top: expected object, found array.");
							}
						}
					} else {
						token.throwExpected("[");
					}
				}
				break;
			}
			case 6: {
				newArray = new JsonArray();
				JsonElementFrame newFrame = JsonElementStream.newArrayFrame(newArray);
				stack.add(newFrame);
				break;
			}
			default: {
				token.throwExpected("[");
				// Reached only if throwExpected returns normally, so the default branch still ends
				// in a throw.
				throw new UndefinedException();
			}
		}
		return newArray;
	}
	/**
	 * Mirror of beginArray for objects: it consumes an opening token of type 8 and pushes an
	 * object frame, or it pushes back a token of type 7 or 9 and returns null after the same
	 * top-frame check.
	 */
	public JsonObject beginObject() {
		JsonObject newObject = null;
		JsonElementStack stack = this.stack;
		JsonTokenStream input = this.getTokenStream();
		JsonToken token = input.read();
		int type = token.getType();
		switch(type) {
			case 7: {
				input.undoRead(token);
				{
					if (stack.length() != 0) {
						JsonElementFrame frame = this.topStackFrame();
						{
							if (frame.getTheArray() == null) {
								throw JsonException.withMessage("Top: expected array, found object.");
							}
						}
					} else {
						token.throwExpected("{");
					}
				}
				break;
			}
			case 9: {
				input.undoRead(token);
				{
					if (stack.length() != 0) {
						JsonElementFrame top = this.topStackFrame();
						{
							if (top.getTheObject() == null) {
								throw JsonException.withMessage("Top: expected object, found array.");
							}
						}
					} else {
						token.throwExpected("{");
					}
				}
				break;
			}
			case 8: {
				newObject = new JsonObject();
				JsonElementFrame newFrame = JsonElementStream.newObjectFrame(newObject);
				stack.add(newFrame);
				break;
			}
			default: {
				token.throwExpected("{");
				throw new UndefinedException();
			}
		}
		return newObject;
	}
	/**
	 * The top frame must hold an array, otherwise JsonException is thrown, and an empty stack
	 * throws from topStackFrame. The frame is popped before the closing token is read, so a wrong
	 * token still leaves it removed.
	 */
	public void endArray() {
		JsonElementStack stack = this.stack;
		JsonElementFrame frame = this.topStackFrame();
		JsonArray topArray = frame.getTheArray();
		if (topArray != null) {
			this.popStackFrame();
			JsonTokenStream input = this.getTokenStream();
			JsonToken token = input.read();
			if (!(token.getType() == 7)) {
				token.throwExpected("]");
			}
			// A separator follows only inside an enclosing container. For [[1],2], the token after
			// the inner close is not of type 7 or 9, so a comma is required. For [[1]], the outer
			// closing token is pushed back for the next endArray.
			if (stack.length() != 0) {
				token = input.read();
				{
					int ahead = token.getType();
					input.undoRead(token);
					if (!(ahead == 7) && !(ahead == 9)) {
						this.expectComma();
					}
				}
			}
		} else {
			throw JsonException.withMessage("top: expected array, found object");
		}
	}
	/**
	 * Same steps as endArray, but with an object frame and a closing token of type 9.
	 */
	public void endObject() {
		JsonElementStack stack = this.stack;
		JsonElementFrame frame = this.topStackFrame();
		JsonObject topObject = frame.getTheObject();
		if (topObject != null) {
			this.popStackFrame();
			JsonTokenStream input = this.getTokenStream();
			JsonToken token = input.read();
			if (!(token.getType() == 9)) {
				token.throwExpected("}");
			}
			if (stack.length() != 0) {
				token = input.read();
				{
					int ahead = token.getType();
					input.undoRead(token);
					if (!(ahead == 7) && !(ahead == 9)) {
						this.expectComma();
					}
				}
			}
		} else {
			throw JsonException.withMessage("Top: expected object, found array.");
		}
	}
	public JsonBooleanToken expectBoolean() {
		JsonToken token = this.getTokenStream().read();
		if (!(token.getType() == 1)) {
			token.throwExpected("boolean");
		}
		return Any_as_json_JsonBooleanToken.cast(token);
	}
	public void expectColon() {
		JsonToken token = this.getTokenStream().read();
		if (!(token.getType() == 4)) {
			token.throwExpected(":");
		}
	}
	public void expectComma() {
		JsonToken token = this.getTokenStream().read();
		if (!(token.getType() == 5)) {
			token.throwExpected(",");
		}
	}
	public JsonNumberToken expectNumber() {
		JsonToken token = this.getTokenStream().read();
		if (!(token.getType() == 2)) {
			token.throwExpected("number");
		}
		return Any_as_json_JsonNumberToken.cast(token);
	}
	public JsonStringToken expectString() {
		JsonToken token = this.getTokenStream().read();
		if (!(token.getType() == 3)) {
			token.throwExpected("string");
		}
		return Any_as_json_JsonStringToken.cast(token);
	}
	/**
	 * Constant loop condition for readElement, whose loops end only through break, return or an
	 * exception.
	 */
	private boolean forever() {
		return true;
	}
	/**
	 * Every factory ends in newStream, and the overloads without the flag pass optimized false.
	 */
	public static JsonElementStream fromStream(CharStream stream) {
		return JsonElementStream.fromStream(stream, false);
	}
	public static JsonElementStream fromStream(CharStream stream, boolean optimized) {
		return JsonElementStream.newStream(optimized, JsonTokenStream.fromStream(stream));
	}
	public static JsonElementStream fromString(String text) {
		return JsonElementStream.fromString(text, false);
	}
	public static JsonElementStream fromString(String text, boolean optimized) {
		return JsonElementStream.newStream(optimized, JsonTokenStream.fromString(text));
	}
	public static JsonElementStream fromTokens(JsonTokenStream tokens) {
		return JsonElementStream.fromTokens(tokens, false);
	}
	public static JsonElementStream fromTokens(JsonTokenStream tokens, boolean optimized) {
		return JsonElementStream.newStream(optimized, tokens);
	}
	private JsonTokenStream getTokenStream() {
		// Every token read goes through this accessor, which hands the field and its property name
		// to CheckProperty.isDefined.
		return (JsonTokenStream) CheckProperty.isDefined(this, "JsonElementStream.tokenStream", this.tokenStream_);
	}
	public boolean isEndArray() {
		return this.getTokenStream().nextIs(7);
	}
	public boolean isEndObject() {
		return this.getTokenStream().nextIs(9);
	}
	public boolean lookingAt(int type) {
		return this.getTokenStream().peek().getType() == type;
	}
	/**
	 * Throws JsonException instead of removing from an empty stack.
	 */
	private void popStackFrame() {
		JsonElementStack stack = this.stack;
		int n = stack.length();
		if (n != 0) {
			stack.removeLast();
		} else {
			throw JsonException.withMessage("Pop: stack is empty.");
		}
	}
	public JsonArray readArray() {
		return Any_as_json_JsonArray.cast(this.readElement());
	}
	/**
	 * Consumes one complete value and recurses for nested arrays and objects.
	 */
	public JsonElement readElement() {
		JsonTokenStream input = this.getTokenStream();
		JsonToken token = input.read();
		JsonElement element;
		switch(token.getType()) {
			case 1: {
				element = JsonBoolean.of(Any_as_json_JsonBooleanToken.cast(token).getValue());
				break;
			}
			case 2: {
				element = JsonNumber.of(Any_as_json_JsonNumberToken.cast(token).getValue());
				break;
			}
			case 3: {
				element = JsonString.of(Any_as_json_JsonStringToken.cast(token).getValue());
				break;
			}
			case 6: {
				JsonArray array = new JsonArray();
				element = array;
				// For [1,2], after the opening token endArray is false, 1 is read and added,
				// endArray is false, the comma is consumed, 2 is read and added, and endArray is
				// true, which ends the loop. Because the check also runs before the first element,
				// [] gives an empty array.
				while (this.forever()) {
					if (input.endArray()) {
						break;
					}
					JsonElement element1 = this.readElement();
					array.add(element1);
					if (input.endArray()) {
						break;
					}
					this.expectComma();
				}
				break;
			}
			case 8: {
				JsonObject theObject = new JsonObject();
				// properties starts as the shared empty list and is replaced by a fresh list on
				// the first plain field, so an object with no such field keeps
				// JsonObject_EntryList.empty.
				boolean entryList = this.isOptimized;
				JsonObject_EntryList properties = JsonObject_EntryList.empty;
				while (this.forever()) {
					if (input.endObject()) {
						element = theObject;
						return element;
					}
					String field = this.expectString().getValue();
					this.expectColon();
					JsonElement value = this.readElement();
					// optimized: fields without '@' are kept as ordered entries instead of map members
					if (entryList) {
						// Fields placed in the entry list never reach the map, so get and has on
						// the result see only '@' fields. For example, {"a":1,"@b":2} gives one
						// entry a and one map member @b.
						if (StringFunction.indexOfChar(field, '@') == -1) {
							if (properties == JsonObject_EntryList.empty) {
								properties = new JsonObject_EntryList();
								theObject.setProperties(properties);
							}
							JsonObject_Entry item = JsonElementStream.newEntry(value, field);
							properties.add(item);
						} else {
							theObject.set(field, value);
						}
					} else {
						theObject.set(field, value);
					}
					if (input.endObject()) {
						element = theObject;
						return element;
					}
					this.expectComma();
				}
				throw new UndefinedException();
			}
			// Type 0 yields a null element rather than an error.
			case 0: {
				element = null;
				break;
			}
			default: {
				token.throwExpected("element");
				throw new UndefinedException();
			}
		}
		return element;
	}
	public JsonObject readObject() {
		return Any_as_json_JsonObject.cast(this.readElement());
	}
	/**
	 * Reads a whole element and renders it with JsonValue.toString.
	 */
	public String readString() {
		return JsonValue.toString(this.readElement());
	}
	private void setTokenStream(JsonTokenStream value) {
		this.tokenStream_ = value;
	}
	private JsonElementFrame topStackFrame() {
		JsonElementStack stack = this.stack;
		int n = stack.length();
		if (n != 0) {
			return stack.last();
		} else {
			throw JsonException.withMessage("Top: stack is empty.");
		}
	}
	private static JsonElementFrame newArrayFrame(JsonArray array) {
		JsonElementFrame frame = new JsonElementFrame();
		frame.setTheArray(array);
		return frame;
	}
	private static JsonElementFrame newObjectFrame(JsonObject object) {
		JsonElementFrame frame = new JsonElementFrame();
		frame.setTheObject(object);
		return frame;
	}
	/**
	 * Sets the flag and the token stream before the instance is returned, so both are in place
	 * before any read.
	 */
	private static JsonElementStream newStream(boolean optimized, JsonTokenStream tokens) {
		JsonElementStream stream = new JsonElementStream();
		stream.isOptimized = optimized;
		stream.setTokenStream(tokens);
		return stream;
	}
	/**
	 * Builds an entry from key and value as given, for the ordered property list.
	 */
	private static JsonObject_Entry newEntry(JsonElement value, String key) {
		JsonObject_Entry entry = new JsonObject_Entry();
		entry.setValue(value);
		entry.setKey(key);
		return entry;
	}
}
