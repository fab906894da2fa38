package com.sap.maf.tools.logon.core.reg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches the optional IMO channel library by reflection, so that the logon runs without it. The
 * constructor fails with ClassNotFoundException when the library isn't there.
 */
public class IMOChannelReflection {

	/** The entry class of the IMO channel library. */
	private static final String IMO_CHANNEL_CLASS = "com.sap.maf.tools.logon.imo.IMOChannel";

	private final Object channel;

	public IMOChannelReflection() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		channel = Class.forName(IMO_CHANNEL_CLASS).newInstance();
	}

	/**
	 * Deletes the library's registered user.
	 * 
	 * @throws IllegalArgumentException
	 *             when the library fails or lacks the call
	 */
	public void deleteIMOUser() {
		invokeUnchecked("deleteIMOUser", new Class<?>[0]);
	}

	/**
	 * Sets up the library's HTTPS connection for the given logon manager.
	 * 
	 * @throws IllegalArgumentException
	 *             when the library fails or lacks the call
	 */
	public void httpsProcedure(Object logonManager) {
		invokeUnchecked("httpsProcedure", new Class<?>[] { Object.class }, logonManager);
	}

	/**
	 * Starts the library's client.
	 * 
	 * @throws IllegalArgumentException
	 *             when the library lacks the call
	 */
	public void startClient() throws IllegalAccessException, InvocationTargetException {
		method("startClient", new Class<?>[0]).invoke(channel);
	}

	private void invokeUnchecked(String name, Class<?>[] types, Object... args) {
		try {
			method(name, types).invoke(channel, args);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(name + " failed: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(name + " failed: " + e.getCause(), e.getCause());
		}
	}

	private Method method(String name, Class<?>[] types) {
		try {
			return channel.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("IMO channel library has no " + name, e);
		}
	}
}
