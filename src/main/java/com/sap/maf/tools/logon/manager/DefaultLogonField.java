/*
 * Stores one logon input and checks it against its rules. setValue stores the text and clears any
 * earlier result; a number field rejects non-numeric text at once. validateField then sets the
 * state and message name from the emptiness, length and pattern rules. The getters report the last
 * check, so it must run after the last setValue.
 */
package com.sap.maf.tools.logon.manager;

import java.util.regex.Pattern;

/**
 * A logon field with a key, whether it must be filled, a pattern its value must match (none for
 * null) and a greatest length. A field whose pattern takes digits and no letters holds a number.
 */
public class DefaultLogonField implements LogonField {

	private static final String MSG_MANDATORY = "login_api_error_msg_field_is_mandatory";
	private static final String MSG_NOT_NUMBER = "login_api_error_msg_field_is_not_number";
	private static final String MSG_INVALID = "login_screen_error_invalid_input_data";

	private final String id;
	private final boolean mandatory;
	private final Pattern pattern;
	private final int maxLength;
	private final boolean number;
	private String value;
	private ValidationStateEnum state = ValidationStateEnum.NOT_VALIDATED;
	private String messageName;

	public DefaultLogonField(String id, boolean mandatory, String regex, int maxLength) {
		this.id = id;
		this.mandatory = mandatory;
		this.pattern = regex == null ? null : Pattern.compile(regex);
		this.maxLength = maxLength;
		// Number fields are found by probing the pattern: "\d+" matches "1" but not "a", so it
		// holds a number, while "[a-z0-9]+" matches both and stays text.
		this.number = pattern != null && pattern.matcher("1").matches() && !pattern.matcher("a").matches();
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return number ? "number" : "text";
	}

	public String getStrValue() {
		return value;
	}

	public char[] getCharValue() {
		return value == null ? null : value.toCharArray();
	}

	public int getIntValue() {
		return Integer.parseInt(value);
	}

	public void setValue(String value) {
		this.value = value;
		state = ValidationStateEnum.NOT_VALIDATED;
		messageName = null;
		// Null or empty values skip the parse, leaving an empty number field to the mandatory
		// check in validateField.
		if (number && value != null && value.length() > 0) {
			try {
				Integer.parseInt(value);
			} catch (NumberFormatException e) {
				invalid(MSG_NOT_NUMBER);
				// The field is marked invalid before rethrowing, and the rejected text stays
				// stored as the value.
				throw e;
			}
		}
	}

	public boolean validateField() {
		String v = value == null ? "" : value;
		// Null counts as empty, so an optional field with no value is valid.
		if (v.length() == 0) {
			if (mandatory) {
				invalid(MSG_MANDATORY);
			} else {
				valid();
			}
		} else if (v.length() > maxLength || (pattern != null && !pattern.matcher(v).matches())) {
			invalid(MSG_INVALID);
		} else {
			valid();
		}
		return state == ValidationStateEnum.INVALID;
	}

	private void valid() {
		state = ValidationStateEnum.VALID;
		messageName = null;
	}

	private void invalid(String message) {
		state = ValidationStateEnum.INVALID;
		messageName = message;
	}

	public ValidationStateEnum getValidationState() {
		return state;
	}

	public String getMessageName() {
		return messageName;
	}
}
