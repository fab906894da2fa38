package com.sap.maf.tools.logon.manager;

/**
 * An input of the logon screens, kept by key in the {@link LogonContext}: its value as text,
 * characters or number, and the result of checking it against its rules.
 */
public interface LogonField {

	/**
	 * Whether the value was checked since it was last set, and with what result.
	 */
	public enum ValidationStateEnum {
		NOT_VALIDATED, VALID, INVALID
	}

	public String getId();

	/**
	 * "number" for a field that holds a number, else "text".
	 */
	public String getType();

	public String getStrValue();

	public char[] getCharValue();

	public int getIntValue();

	/**
	 * Sets the value; a number field refuses a value that is not a number with
	 * NumberFormatException and is then invalid.
	 */
	public void setValue(String value);

	/**
	 * Checks the value against the field's rules.
	 * 
	 * @return true when the value is invalid
	 */
	public boolean validateField();

	public ValidationStateEnum getValidationState();

	/**
	 * The name of the string resource that tells why the value is invalid, null while it is not.
	 */
	public String getMessageName();
}
