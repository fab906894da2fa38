/*
 * Keeps the registration fields in memory, but reads the channel, MCIM state and protocol from the
 * shared preferences on every call, so a change written there is seen at once. Setters only store
 * values, with two exceptions: setVaultTimeout then asks LogonCore to apply the timeout, and
 * setMCIMState commits to the preferences. getConnId ties registered, connId and the channel
 * together and refuses a missing id while the device counts as registered outside the GATEWAY
 * channel.
 */
package com.sap.maf.tools.logon.core;

import android.content.SharedPreferences;

import com.sap.maf.tools.logon.core.LogonCore.AfariaStatus;
import com.sap.maf.tools.logon.core.LogonCore.Channel;
import com.sap.maf.tools.logon.core.LogonCore.DVType;
import com.sap.maf.tools.logon.core.LogonCore.MCIMStatus;
import com.sap.maf.tools.logon.core.LogonCore.SharedPreferenceKeys;
import com.sap.maf.tools.logon.core.LogonCore.UserCreationPolicy;
import com.sap.maf.tools.logon.core.reg.AppSettings;
import com.sap.maf.tools.logon.core.util.ClientHubAccessHelper;
import com.sap.mobile.lib.clientHubSLL.ClientHub;

/**
 * The registration data of the logon core: the server address, the users, the connection id
 * given by the server and the state of the channels. The preferred channel, the protocol and the
 * MCIM state are read from the logon preferences, where the logon screens write them.
 */
public class LogonCoreContext {

	/**
	 * Shared with the logon screens; the MCIM state is the only value written back from here.
	 */
	private final SharedPreferences prefs;

	private String appId;
	private String host;
	/**
	 * Empty rather than null, so getPort never returns null; RegistrationManager parses it with
	 * Integer.parseInt and fails with "Invalid port" while it is still empty.
	 */
	private String port = "";
	private String resourcePath;
	private String farmId;
	private String securityConfig;
	private String supUserName;
	private String supPassword;
	private String backendUser;
	private String backendPassword;
	/**
	 * The arrays are kept as given, not copied, so a caller that clears its array after
	 * setAfariaUser or setAfariaPassword clears the stored value too.
	 */
	private char[] afariaUser;
	private char[] afariaPassword;
	private String gatewayClient;
	private String domain;
	private String pingpath;
	private boolean registered;
	private boolean secureStoreOpen;
	private String lastException;
	private UserCreationPolicy userCreationPolicy = UserCreationPolicy.automatic;
	/**
	 * VERSION_DEFAULT reaches the default branch of RegistrationManager's version mapping and so
	 * gives the "v1" segment of the connections URL.
	 */
	private AppSettings.SETTINGS_VERSION registrationServiceVersion = AppSettings.SETTINGS_VERSION.VERSION_DEFAULT;
	private int vaultTimeout;
	/**
	 * Starts true, so the timeout stays changeable until the core marks it fixed.
	 */
	private boolean vaultTimeoutWritable = true;
	/**
	 * isAfaria reports true for any state other than this starting one.
	 */
	private AfariaStatus afariaState = AfariaStatus.kAfariaStatusProvisionDataNotAvailable;
	private String ssoPin;
	private String connId;

	LogonCoreContext(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public Channel getChannel() {
		// Falls back to REST when nothing is stored; Channel.valueOf throws
		// IllegalArgumentException if the stored text names no Channel constant, so writers must
		// store a constant's name.
		return Channel.valueOf(prefs.getString(SharedPreferenceKeys.PREFERENCE_ID_PREFERRED_CHANNEL.toString(),
				Channel.REST.toString()));
	}

	public DVType getDVType() {
		return DVType.defaulton;
	}

	public boolean isMCIM() {
		// The short-circuit keeps ClientHub.getInstance() from running when the library class was
		// not found.
		return ClientHubAccessHelper.getInstance().isLibrary() && ClientHub.getInstance().isAvailable();
	}

	public MCIMStatus getMCIMState() {
		// mcimNoPin until a state is stored; an unknown stored name makes valueOf throw, as for
		// the channel.
		return MCIMStatus.valueOf(prefs.getString(SharedPreferenceKeys.PREFERENCE_ID_MCIMSTATUS.toString(),
				MCIMStatus.mcimNoPin.toString()));
	}

	void setMCIMState(MCIMStatus state) {
		// commit() writes synchronously, so a getMCIMState right after sees the new state; a null
		// state fails on toString.
		prefs.edit().putString(SharedPreferenceKeys.PREFERENCE_ID_MCIMSTATUS.toString(), state.toString()).commit();
	}

	public boolean isAfaria() {
		return !AfariaStatus.kAfariaStatusProvisionDataNotAvailable.equals(afariaState);
	}

	public AfariaStatus getAfariaState() {
		return afariaState;
	}

	/**
	 * HTTPS unless the preference says "false".
	 */
	public boolean isHttps() {
		// The comparison ignores case: "FALSE" gives HTTP, while an absent value or any other text
		// such as "no" gives HTTPS.
		return !Boolean.FALSE.toString().equalsIgnoreCase(
				prefs.getString(SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS.toString(), Boolean.TRUE.toString()));
	}

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getSSOPin() throws LogonCoreException {
		return ssoPin;
	}

	void setSSOPin(String ssoPin) {
		this.ssoPin = ssoPin;
	}

	public String getBackendUser() throws LogonCoreException {
		return backendUser;
	}

	public void setBackendUser(String backendUser) throws LogonCoreException {
		this.backendUser = backendUser;
	}

	public String getBackendPassword() throws LogonCoreException {
		return backendPassword;
	}

	public void setBackendPassword(String backendPassword) throws LogonCoreException {
		this.backendPassword = backendPassword;
	}

	public char[] getAfariaUser() {
		return afariaUser;
	}

	public void setAfariaUser(char[] afariaUser) {
		this.afariaUser = afariaUser;
	}

	public char[] getAfariaPassword() {
		return afariaPassword;
	}

	public void setAfariaPassword(char[] afariaPassword) {
		this.afariaPassword = afariaPassword;
	}

	public String getSupUserName() {
		return supUserName;
	}

	public void setSupUserName(String supUserName) {
		this.supUserName = supUserName;
	}

	public String getSupPassword() {
		return supPassword;
	}

	public void setSupPassword(String supPassword) {
		this.supPassword = supPassword;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The port as text, empty until one is set.
	 */
	public String getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = String.valueOf(port);
	}

	public String getFarmId() {
		return farmId;
	}

	public void setFarmId(String farmId) {
		this.farmId = farmId;
	}

	public String getSecurtityConfig() {
		return securityConfig;
	}

	public void setSecurtityConfig(String securityConfig) {
		this.securityConfig = securityConfig;
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public String getGatewayClient() {
		return gatewayClient;
	}

	public void setGatewayClient(String gatewayClient) {
		this.gatewayClient = gatewayClient;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPingpath() {
		return pingpath;
	}

	public void setPingpath(String pingpath) {
		this.pingpath = pingpath;
	}

	public void setSecureStoreOpen(boolean secureStoreOpen) {
		this.secureStoreOpen = secureStoreOpen;
	}

	public String getLastException() {
		return lastException;
	}

	public void setLastException(String lastException) {
		this.lastException = lastException;
	}

	public UserCreationPolicy getUserCreationPolicy() {
		return userCreationPolicy;
	}

	public void setUserCreationPolicy(UserCreationPolicy userCreationPolicy) {
		this.userCreationPolicy = userCreationPolicy;
	}

	public AppSettings.SETTINGS_VERSION getRegistrationServiceVersion() {
		return registrationServiceVersion;
	}

	public void setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION registrationServiceVersion) {
		this.registrationServiceVersion = registrationServiceVersion;
	}

	/**
	 * Seconds of inactivity after which the secure store locks; 0 never.
	 */
	public int getVaultTimeout() {
		return vaultTimeout;
	}

	/**
	 * Takes effect on the secure store at once when it is open, else when the registration is
	 * persisted.
	 */
	public void setVaultTimeout(int vaultTimeout) {
		this.vaultTimeout = vaultTimeout;
		// The field is assigned first, so getVaultTimeout already returns the new value while
		// LogonCore applies it.
		LogonCore.getInstance().applyVaultTimeout();
	}

	/**
	 * False when the server's settings fix the lock timeout.
	 */
	public boolean isVaultTimeoutWritable() {
		return vaultTimeoutWritable;
	}

	void setVaultTimeoutWritable(boolean vaultTimeoutWritable) {
		this.vaultTimeoutWritable = vaultTimeoutWritable;
	}

	/**
	 * The connection id; null on the GATEWAY channel, which registers no connection.
	 * 
	 * @throws LogonCoreException
	 *             when the device is registered but the secure store holding the id is not open
	 */
	public String getConnId() throws LogonCoreException {
		// For example, registered on REST with connId still null throws ERROR_STORE_NOT_OPEN,
		// while before registration null comes back unchecked, which AppSettings.requireConnection
		// reports as ERROR_NOT_REGISTERED.
		if (registered && connId == null && !Channel.GATEWAY.equals(getChannel())) {
			throw new LogonCoreException(LogonCore.ERROR_STORE_NOT_OPEN, "The secure store is not open");
		}
		return connId;
	}

	void setConnId(String connId) {
		// Package-private, so only the core package can store the id; storing null on a registered
		// REST context makes getConnId throw again.
		this.connId = connId;
	}
}
