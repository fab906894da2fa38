package com.sap.maf.tools.logon.core.reg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sybase.persistence.DataVault;

/**
 * The application settings that the registration server keeps for this device's connection. They
 * carry the passcode rules for the secure store: PasscodeMinLength, PasscodeHasDigits,
 * PasscodeHasUpper, PasscodeHasLower, PasscodeHasSpecial, PasscodeMinUniqueChars,
 * PasscodeExpirationDays, PasscodeRetryLimit, PasscodeDefaultAllowed and PasscodeLockTimeout
 * (seconds; above 0 it is fixed by the server).
 */
public class AppSettings {

	/**
	 * Version of the registration service, the path segment of the connections URL (the default
	 * is v1).
	 */
	public enum SETTINGS_VERSION {
		VERSION_LATEST, VERSION_V1, VERSION_V2, VERSION_V3, VERSION_DEFAULT
	}

	private static final String CONNECTION_ID = "ApplicationConnectionId";

	private final LogonCore core;

	private final Map<String, AppSettingsProperty> settings = new HashMap<String, AppSettingsProperty>();

	public AppSettings(LogonCore core) {
		this.core = core;
	}

	/**
	 * Reads this connection's settings from the server, applies their passcode rules and tells the
	 * core's listener.
	 */
	public void downloadAppSettings() throws LogonCoreException {
		LogonCoreContext ctx = core.getLogonContext();
		String connId = requireConnection(ctx);
		JSONObject entity = RegistrationManager.send("GET", connectionUrl(ctx, connId), ctx.getBackendUser(),
				ctx.getBackendPassword(), null);
		readConnection(entity);
		core.applyAppSettings();
	}

	/**
	 * Sends the given settings to the server, then downloads them all again.
	 */
	public void updateAppSettings(HashMap<String, AppSettingsProperty> newSettings) throws LogonCoreException {
		LogonCoreContext ctx = core.getLogonContext();
		String connId = requireConnection(ctx);
		JSONObject body = new JSONObject();
		try {
			for (Map.Entry<String, AppSettingsProperty> e : newSettings.entrySet()) {
				body.put(e.getKey(), e.getValue().getValue());
			}
		} catch (JSONException e) {
			throw new LogonCoreException("400", e.getMessage(), e);
		}
		RegistrationManager.send("PUT", connectionUrl(ctx, connId), ctx.getBackendUser(), ctx.getBackendPassword(),
				body);
		downloadAppSettings();
	}

	private static String requireConnection(LogonCoreContext ctx) throws LogonCoreException {
		String connId = ctx.getConnId();
		if (connId == null) {
			throw new LogonCoreException(LogonCore.ERROR_NOT_REGISTERED, "The device is not registered");
		}
		return connId;
	}

	private static java.net.URL connectionUrl(LogonCoreContext ctx, String connId) throws LogonCoreException {
		try {
			return RegistrationManager.getConnectionsUrl(ctx, connId);
		} catch (java.io.IOException e) {
			throw new LogonCoreException("22", e.getMessage(), e);
		}
	}

	/**
	 * Takes the settings from a connection entity and returns its connection id.
	 */
	public synchronized String readConnection(JSONObject entity) throws LogonCoreException {
		settings.clear();
		Iterator<String> keys = entity.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			settings.put(key, new AppSettingsProperty(entity.opt(key)));
		}
		AppSettingsProperty id = settings.get(CONNECTION_ID);
		if (id == null || !(id.getValue() instanceof String)) {
			throw new LogonCoreException("80002", "The server gave no " + CONNECTION_ID);
		}
		return (String) id.getValue();
	}

	/**
	 * The passcode rules of the settings; the vault's defaults where a setting is absent.
	 */
	public synchronized DataVault.DVPasswordPolicy getPasswordPolicy() {
		DataVault.DVPasswordPolicy p = new DataVault.DVPasswordPolicy();
		p.setMinLength(intSetting("PasscodeMinLength", p.getMinLength()));
		p.setHasDigits(boolSetting("PasscodeHasDigits", p.getHasDigits()));
		p.setHasUpper(boolSetting("PasscodeHasUpper", p.getHasUpper()));
		p.setHasLower(boolSetting("PasscodeHasLower", p.getHasLower()));
		p.setHasSpecial(boolSetting("PasscodeHasSpecial", p.getHasSpecial()));
		p.setMinUniqueChars(intSetting("PasscodeMinUniqueChars", p.getMinUniqueChars()));
		p.setExpirationDays(intSetting("PasscodeExpirationDays", p.getExpirationDays()));
		p.setRetryLimit(intSetting("PasscodeRetryLimit", p.getRetryLimit()));
		p.setIsDefaultPasswordAllowed(boolSetting("PasscodeDefaultAllowed", p.getIsDefaultPasswordAllowed()));
		p.setLockTimeout(intSetting("PasscodeLockTimeout", p.getLockTimeout()));
		return p;
	}

	private int intSetting(String name, int def) {
		AppSettingsProperty p = settings.get(name);
		return p != null && p.getValue() instanceof Number ? ((Number) p.getValue()).intValue() : def;
	}

	private boolean boolSetting(String name, boolean def) {
		AppSettingsProperty p = settings.get(name);
		return p != null && p.getValue() instanceof Boolean ? ((Boolean) p.getValue()).booleanValue() : def;
	}
}
