/*
 * Turns a whole JSON text into tokens on demand. scan skips whitespace from position_, picks a
 * path by the first character (punctuation, scanString, scanNumber or a keyword check) and moves
 * position_ past what it used. A stack of given-back tokens sits in front of scan, so peek,
 * nextIs, endArray and endObject read one token and push it back when they do not use it.
 * fromStream reads the whole stream into a string first, so scanning always works on text in
 * memory.
 */
package com.sap.xscript.json;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UntypedList;
import com.sap.xscript.data.CharStream;

/**
 * Splits JSON text into tokens (RFC 8259). Numbers keep their text; strings are unescaped. After
 * the last token, read gives the end token (type -1) again and again. Tokens given back with
 * undoRead are read again first, the last one given back first.
 */
public class JsonTokenStream {
	private String text_ = "";
	/**
	 * Index of the first character that scan has not used yet; every assignment moves it forward
	 * or leaves it in place.
	 */
	private int position_ = 0;
	/**
	 * Tokens given back by undoRead, used as a stack: read removes the last one added, so two
	 * undoRead calls are read back in reverse order.
	 */
	private UntypedList undone_ = new UntypedList();
	private JsonTokenStream() {
	}
	/**
	 * True (and the ']' read) if the next token closes an array.
	 */
	public boolean endArray() {
		return this.skipIf(7);
	}
	/**
	 * True (and the '}' read) if the next token closes an object.
	 */
	public boolean endObject() {
		return this.skipIf(9);
	}
	public static JsonTokenStream fromStream(CharStream stream) {
		CharBuffer buffer = new CharBuffer();
		int c = stream.read();
		// Reads until the stream returns -1, so the entire input is buffered before the first
		// token is scanned.
		while (c != -1) {
			buffer.add((char)c);
			c = stream.read();
		}
		return JsonTokenStream.fromString(buffer.toString());
	}
	public static JsonTokenStream fromString(String text) {
		JsonTokenStream stream = new JsonTokenStream();
		stream.text_ = text;
		return stream;
	}
	public boolean nextIs(int type) {
		return this.peek().getType() == type;
	}
	public JsonToken peek() {
		// Peeking is a read plus a give-back, so a scanned token is not scanned twice, and a scan
		// error is thrown here rather than at the later read.
		JsonToken token = this.read();
		this.undoRead(token);
		return token;
	}
	public JsonToken read() {
		int n = this.undone_.length();
		if (n != 0) {
			return (JsonToken)this.undone_.removeAt(n - 1);
		}
		return this.scan();
	}
	public void undoRead(JsonToken token) {
		this.undone_.add(token);
	}
	private JsonToken scan() {
		String text = this.text_;
		int n = text.length();
		int i = this.position_;
		// Only space, tab, line feed and carriage return are skipped; any other character,
		// including other Unicode spaces, goes to the checks below and ends in an error.
		while (i < n && (text.charAt(i) == ' ' || text.charAt(i) == '\t' || text.charAt(i) == '\n' || text.charAt(i) == '\r')) {
			i++;
		}
		if (i == n) {
			this.position_ = i;
			return JsonSymbolToken.END;
		}
		char c = text.charAt(i);
		// The one character is used here; scanString, scanNumber and the keyword branch set
		// position_ again to the end of what they read.
		this.position_ = i + 1;
		switch (c) {
			case ':': return JsonSymbolToken.COLON;
			case ',': return JsonSymbolToken.COMMA;
			case '[': return JsonSymbolToken.BEGIN_ARRAY;
			case ']': return JsonSymbolToken.END_ARRAY;
			case '{': return JsonSymbolToken.BEGIN_OBJECT;
			case '}': return JsonSymbolToken.END_OBJECT;
			case '"': return this.scanString(i + 1);
			default: break;
		}
		if (c == '-' || (c >= '0' && c <= '9')) {
			return this.scanNumber(i);
		}
		if (c >= 'a' && c <= 'z') {
			int end = i;
			// A word starts with a lowercase letter and runs on over letters and digits, so
			// "trueX" is read as one word and fails, instead of true followed by a separate token.
			while (end < n && ((text.charAt(end) >= 'a' && text.charAt(end) <= 'z') || (text.charAt(end) >= 'A' && text.charAt(end) <= 'Z') || (text.charAt(end) >= '0' && text.charAt(end) <= '9'))) {
				end++;
			}
			String word = text.substring(i, end);
			this.position_ = end;
			if (word.equals("true")) {
				return JsonBooleanToken.TRUE;
			} else if (word.equals("false")) {
				return JsonBooleanToken.FALSE;
			} else if (word.equals("null")) {
				return JsonSymbolToken.NULL;
			}
			throw JsonException.withMessage(CharBuffer.join3("Unexpected token '", word, "'."));
		}
		throw JsonException.withMessage(CharBuffer.join3("Unexpected character '", String.valueOf(c), "'."));
	}
	/**
	 * -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?, ended by a character that cannot continue it.
	 */
	private JsonToken scanNumber(int start) {
		String text = this.text_;
		int n = text.length();
		int end = start;
		// Takes the longest run of characters that can occur in a number, then checks the run
		// whole: "1.2.3" is one run and rejected, and "01" fails the pattern because a leading
		// zero must stand alone.
		while (end < n && "+-.eE0123456789".indexOf(text.charAt(end)) != -1) {
			end++;
		}
		String number = text.substring(start, end);
		if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
			throw JsonException.cannotParse(number, "number");
		}
		this.position_ = end;
		return JsonNumberToken.of(number);
	}
	private JsonToken scanString(int start) {
		String text = this.text_;
		int n = text.length();
		CharBuffer buffer = new CharBuffer();
		int i = start;
		while (true) {
			if (i >= n) {
				throw JsonException.withMessage("Unterminated string.");
			}
			char c = text.charAt(i++);
			if (c == '"') {
				break;
			} else if (c < ' ') {
				throw JsonException.withMessage("Control character in string.");
			} else if (c != '\\') {
				buffer.add(c);
				continue;
			}
			// A backslash at the very end gives '\0', which no case matches, so it is reported as
			// an invalid escape.
			char e = (i < n) ? text.charAt(i++) : '\0';
			switch (e) {
				case '"': buffer.add('"'); break;
				case '\\': buffer.add('\\'); break;
				case '/': buffer.add('/'); break;
				case 'b': buffer.add('\b'); break;
				case 'f': buffer.add('\f'); break;
				case 'n': buffer.add('\n'); break;
				case 'r': buffer.add('\r'); break;
				case 't': buffer.add('\t'); break;
				case 'u': {
					int code = 0;
					for (int k = 0; k < 4; k++) {
						int digit = (i < n) ? Character.digit(text.charAt(i), 16) : -1;
						if (digit == -1) {
							throw JsonException.withMessage("Invalid \\u escape in string.");
						}
						code = code * 16 + digit;
						i++;
					}
					buffer.add((char)code);
					break;
				}
				default: {
					throw JsonException.withMessage(CharBuffer.join3("Invalid escape '\\", String.valueOf(e), "' in string."));
				}
			}
		}
		// position_ moves past the closing quote only on success; after an error it stays just
		// past the opening quote.
		this.position_ = i;
		return JsonStringToken.of(buffer.toString());
	}
	/**
	 * Reads one token and gives it back unless it has the type, so endArray and endObject use up
	 * only a matching closer.
	 */
	private boolean skipIf(int type) {
		JsonToken token = this.read();
		if (token.getType() == type) {
			return true;
		}
		this.undoRead(token);
		return false;
	}
}
