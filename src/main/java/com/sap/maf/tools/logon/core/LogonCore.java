package com.sap.maf.tools.logon.core;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.sap.maf.tools.logon.core.reg.AppSettings;
import com.sap.maf.tools.logon.core.reg.IMOChannelReflection;
import com.sap.maf.tools.logon.core.reg.RegistrationManager;
import com.sap.mobile.lib.clientHubSLL.ClientHub;
import com.sap.mobile.lib.request.HttpsTrustManager;
import com.sap.smp.client.supportability.Supportability;
import com.sybase.persistence.DataVault;
import com.sybase.persistence.DataVaultException;
import com.sybase.persistence.PrivateDataVault;

/**
 * The logon core: registers the device with the registration server, keeps the registration
 * (the address in the logon preferences, the connection id and the backend credentials in the
 * secure store) and holds the secure store, a private data vault opened with the app passcode.
 * Results of the server calls reach the {@link LogonCoreListener}.
 */
public class LogonCore {

	public enum AfariaStatus {
		kAfariaStatusCredentialsNeeded, kAfariaStatusProvisionComplete, kAfariaStatusProvisionDataNotAvailable
	}

	public enum Channel {
		IMO, REST, GATEWAY
	}

	/**
	 * Whether the app passcode is always off, always on, or off or on by default with the user's
	 * choice.
	 */
	public enum DVType {
		alwaysoff, alwayson, defaultoff, defaulton
	}

	public enum MCIMStatus {
		mcimValidPin, mcimInvalidPin, mcimNoPin, mcimSkipped, mcimProvisionComplete, mcimProvisionedLogonData, mcimProvisionedCredentials, mcimProvisionUnexpectedError, mcimNoInformation
	}

	public enum UserCreationPolicy {
		automatic, manual, certificate
	}

	/**
	 * Keys of the logon preferences (file "MAF_PREFERENCE_FILE"); the name is the key.
	 */
	public enum SharedPreferenceKeys {
		PREFERENCE_CLIENT_VERSION, PREFERENCE_ID_ACTIVATIONCODE, PREFERENCE_ID_CHALLENGECODE, PREFERENCE_ID_GATEWAYCLIENT, PREFERENCE_ID_GWONLY, PREFERENCE_ID_HTTPSSTATUS, PREFERENCE_ID_MCIMSTATUS, PREFERENCE_ID_MOBILEPLACE, PREFERENCE_ID_MOBILEUSER, PREFERENCE_ID_PASSCODESTATUS, PREFERENCE_ID_PASSWORD, PREFERENCE_ID_PINGPATH, PREFERENCE_ID_PREFERRED_CHANNEL, PREFERENCE_ID_REGISTRATIONSERVICEVERSION, PREFERENCE_ID_SECCONFIG, PREFERENCE_ID_SUPSERVERDOMAIN, PREFERENCE_ID_SUPSERVERFARMID, PREFERENCE_ID_SUPSERVERPORT, PREFERENCE_ID_SUPSERVERURL, PREFERENCE_ID_URLSUFFIX, PREFERENCE_ID_USERCREATIONPOLICY, PREFERENCE_ID_USERNAME
	}

	/** The secure store is not open (as the vault's "locked"). */
	public static final String ERROR_STORE_NOT_OPEN = "8";
	/** The device is not registered. */
	public static final String ERROR_NOT_REGISTERED = "70005";
	/** The core has not been initialized, or for another application id. */
	public static final String ERROR_NOT_INITIALIZED = "70006";
	/** No SSO passcode can be checked without ClientHub. */
	public static final String ERROR_NO_CLIENT_HUB = "70007";

	private static final String LOG_TAG = "LogonCore";
	private static final String PREFERENCE_FILE = "MAF_PREFERENCE_FILE";
	private static final String PREF_REGISTERED = "LOGONCORE_REGISTERED";
	private static final String PREF_TIMEOUT_FIXED = "LOGONCORE_TIMEOUT_FIXED";
	private static final String PREF_STORE_PASSCODE_ON = "LOGONCORE_STORE_PASSCODE_ON";
	private static final String STORE_ID_PREFIX = "LogonCoreStore_";
	private static final String KEY_CONN_ID = "VK_APPCID";
	private static final String KEY_ENDPOINT_USER = "VK_ENDPOINT_USER";
	private static final String KEY_ENDPOINT_PASSWORD = "VK_ENDPOINT_PASSWORD";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static LogonCore instance;

	private Context context;
	private String appId;
	private SharedPreferences prefs;
	private LogonCoreContext logonContext;
	private LogonCoreListener listener;
	private AppSettings appSettings;
	private PrivateDataVault store;

	private LogonCore() {
	}

	public static synchronized LogonCore getInstance() {
		if (instance == null) {
			instance = new LogonCore();
		}
		return instance;
	}

	/**
	 * Prepares the core for the application: reads a registration kept in the logon preferences,
	 * and the connection id when the secure store is open.
	 */
	public synchronized void init(Context ctx, String appId) {
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.appId = appId;
		prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		PrivateDataVault.init(context);
		logonContext = new LogonCoreContext(prefs);
		logonContext.setAppId(appId);
		appSettings = new AppSettings(this);
		store = null;
		if (prefs.getBoolean(PREF_REGISTERED, false)) {
			loadRegistration();
		}
		try {
			if (PrivateDataVault.vaultExists(STORE_ID_PREFIX + appId)) {
				PrivateDataVault vault = PrivateDataVault.getVault(STORE_ID_PREFIX + appId);
				if (!vault.isLocked()) {
					store = vault;
					loadFromStore();
				}
			}
		} catch (DataVaultException e) {
			log("Secure store can't be read", e);
		}
	}

	public void setLogonCoreListener(LogonCoreListener listener) {
		this.listener = listener;
	}

	/**
	 * The core's context, null before {@link #init(Context, String)}.
	 */
	public LogonCoreContext getLogonContext() {
		return logonContext;
	}

	public AppSettings getAppSettings() {
		return appSettings;
	}

	public boolean isRegistered() {
		return logonContext != null && logonContext.isRegistered();
	}

	public LogonState getLogonState() {
		if (!isRegistered()) {
			return LogonState.notRegistered;
		}
		return isStoreOpen() ? LogonState.storeOpen : LogonState.registered;
	}

	/* ------------------------------------------------------------------------------------------ *
	 * Registration
	 * ------------------------------------------------------------------------------------------ */

	/**
	 * Registers the device with the server of the given context, on the calling thread, and
	 * reports to the listener: on success with the passcode policy of the server's settings, else
	 * with the server's HTTP status (or 22 for an unusable address, 80002 for an unreadable
	 * answer, 80003 for an unreachable server, -3 on the IMO channel without its library). On the
	 * GATEWAY channel it logs on to the gateway instead (a GET of the ping path): no connection is
	 * registered and there is no connection id.
	 */
	public void register(LogonCoreContext ctx) {
		boolean result = false;
		String message;
		int errorCode = 0;
		DataVault.DVPasswordPolicy policy = null;
		try {
			logonContext = ctx;
			if (Channel.IMO.equals(ctx.getChannel())) {
				try {
					new IMOChannelReflection();
				} catch (ReflectiveOperationException e) {
					throw new LogonCoreException("-3", "IMO library isn't found", e);
				}
			}
			boolean gateway = Channel.GATEWAY.equals(ctx.getChannel());
			URL url;
			try {
				url = gateway ? RegistrationManager.getPingUrl(ctx) : RegistrationManager.getConnectionsUrl(ctx, null);
			} catch (IOException e) {
				throw new LogonCoreException("22", e.getMessage(), e);
			}
			JSONObject body = new JSONObject();
			try {
				body.put("DeviceType", "Android");
			} catch (JSONException e) {
				throw new LogonCoreException("70003", e.getMessage(), e);
			}
			String user = UserCreationPolicy.certificate.equals(ctx.getUserCreationPolicy()) ? null : ctx
					.getBackendUser();
			JSONObject entity = RegistrationManager.send(gateway ? "GET" : "POST", url, user, ctx.getBackendPassword(),
					gateway ? null : body);
			ctx.setConnId(gateway ? null : appSettings.readConnection(entity));
			ctx.setRegistered(true);
			policy = settingsPolicy();
			saveRegistration();
			result = true;
			message = "Registration succeeded";
		} catch (LogonCoreException e) {
			log("Registration failed", e);
			message = e.getMessage();
			errorCode = Integer.parseInt(e.getErrorCode());
		}
		if (listener != null) {
			listener.registrationFinished(result, message, errorCode, policy);
		}
	}

	/**
	 * Forgets the registration here at once (the secure store included), then asks the server on
	 * its own thread to forget the connection and reports that to the listener. Without the
	 * connection id (the store was never opened) the server isn't asked and the result is false.
	 */
	public void deregister() {
		final LogonCoreContext ctx = logonContext;
		String id = null;
		URL url = null;
		String user = null;
		String password = null;
		try {
			id = ctx.getConnId();
			if (id != null) {
				url = RegistrationManager.getConnectionsUrl(ctx, id);
				user = ctx.getBackendUser();
				password = ctx.getBackendPassword();
			}
		} catch (LogonCoreException e) {
			log("Connection id not known", e);
		} catch (IOException e) {
			log("Server address not usable", e);
		}
		ctx.setRegistered(false);
		ctx.setConnId(null);
		prefs.edit().remove(PREF_REGISTERED).commit();
		try {
			removeStore();
		} catch (LogonCoreException e) {
			log("Secure store can't be removed", e);
		}
		final URL deleteUrl = url;
		final String deleteUser = user;
		final String deletePassword = password;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				if (deleteUrl != null) {
					try {
						RegistrationManager.send("DELETE", deleteUrl, deleteUser, deletePassword, null);
						result = true;
					} catch (LogonCoreException e) {
						log("Deregistration failed", e);
					}
				}
				if (listener != null) {
					listener.deregistrationFinished(result);
				}
			}
		}).start();
	}

	/**
	 * Downloads the application settings; a failure is only logged.
	 * 
	 * @deprecated use {@link AppSettings#downloadAppSettings()} through {@link #getAppSettings()}
	 */
	@Deprecated
	public void updateApplicationSettings() {
		try {
			appSettings.downloadAppSettings();
		} catch (LogonCoreException e) {
			log("Application settings can't be downloaded", e);
		}
	}

	/**
	 * Applies the passcode rules of newly downloaded settings (to the secure store when there is
	 * one) and tells the listener.
	 */
	public void applyAppSettings() throws LogonCoreException {
		DataVault.DVPasswordPolicy policy = settingsPolicy();
		if (isStoreAvailable()) {
			policy.setLockTimeout(logonContext.getVaultTimeout());
			setSecureStorePasswordPolicy(policy);
		}
		if (listener != null) {
			listener.applicationSettingsUpdated();
		}
	}

	private DataVault.DVPasswordPolicy settingsPolicy() {
		DataVault.DVPasswordPolicy policy = appSettings.getPasswordPolicy();
		boolean fixed = policy.getLockTimeout() > 0;
		logonContext.setVaultTimeoutWritable(!fixed);
		prefs.edit().putBoolean(PREF_TIMEOUT_FIXED, fixed).commit();
		if (fixed) {
			logonContext.setVaultTimeout(policy.getLockTimeout());
		}
		return policy;
	}

	private void saveRegistration() {
		LogonCoreContext c = logonContext;
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean(PREF_REGISTERED, true);
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERURL.toString(), c.getHost());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERPORT.toString(), c.getPort());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_URLSUFFIX.toString(), c.getResourcePath());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERFARMID.toString(), c.getFarmId());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_SECCONFIG.toString(), c.getSecurtityConfig());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_GATEWAYCLIENT.toString(), c.getGatewayClient());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERDOMAIN.toString(), c.getDomain());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_PINGPATH.toString(), c.getPingpath());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_MOBILEUSER.toString(), c.getSupUserName());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_USERCREATIONPOLICY.toString(), c.getUserCreationPolicy()
				.toString());
		e.putString(SharedPreferenceKeys.PREFERENCE_ID_REGISTRATIONSERVICEVERSION.toString(), c
				.getRegistrationServiceVersion().toString());
		e.commit();
	}

	private void loadRegistration() {
		LogonCoreContext c = logonContext;
		c.setRegistered(true);
		c.setVaultTimeoutWritable(!prefs.getBoolean(PREF_TIMEOUT_FIXED, false));
		c.setHost(pref(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERURL));
		String port = pref(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERPORT);
		if (port != null && port.length() > 0) {
			c.setPort(Integer.parseInt(port));
		}
		c.setResourcePath(pref(SharedPreferenceKeys.PREFERENCE_ID_URLSUFFIX));
		c.setFarmId(pref(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERFARMID));
		c.setSecurtityConfig(pref(SharedPreferenceKeys.PREFERENCE_ID_SECCONFIG));
		c.setGatewayClient(pref(SharedPreferenceKeys.PREFERENCE_ID_GATEWAYCLIENT));
		c.setDomain(pref(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERDOMAIN));
		c.setPingpath(pref(SharedPreferenceKeys.PREFERENCE_ID_PINGPATH));
		c.setSupUserName(pref(SharedPreferenceKeys.PREFERENCE_ID_MOBILEUSER));
		c.setUserCreationPolicy(UserCreationPolicy.valueOf(pref(SharedPreferenceKeys.PREFERENCE_ID_USERCREATIONPOLICY)));
		c.setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.valueOf(pref(SharedPreferenceKeys.PREFERENCE_ID_REGISTRATIONSERVICEVERSION)));
	}

	private String pref(SharedPreferenceKeys key) {
		return prefs.getString(key.toString(), null);
	}

	/* ------------------------------------------------------------------------------------------ *
	 * Secure store
	 * ------------------------------------------------------------------------------------------ */

	private String storeId() throws LogonCoreException {
		if (appId == null) {
			throw new LogonCoreException(ERROR_NOT_INITIALIZED, "The logon core is not initialized");
		}
		return STORE_ID_PREFIX + appId;
	}

	private static char[] chars(String s) {
		return s == null ? null : s.toCharArray();
	}

	private static LogonCoreException storeError(DataVaultException e) {
		return new LogonCoreException(String.valueOf(e.getErrorCode()), e.getMessage(), e);
	}

	private boolean isPasscodeOn() {
		return prefs.getBoolean(PREF_STORE_PASSCODE_ON, true);
	}

	private PrivateDataVault vault() throws LogonCoreException {
		try {
			return store != null ? store : PrivateDataVault.getVault(storeId());
		} catch (DataVaultException e) {
			throw storeError(e);
		}
	}

	/**
	 * Creates the secure store, open, with the passcode; with the passcode off (or a null one) it
	 * opens without one.
	 */
	public void createStore(String pwd, boolean pwdOn) throws LogonCoreException {
		try {
			store = PrivateDataVault.createVault(storeId(), pwdOn ? chars(pwd) : null);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		prefs.edit().putBoolean(PREF_STORE_PASSCODE_ON, pwdOn).commit();
		logonContext.setSecureStoreOpen(true);
	}

	/**
	 * Opens the secure store with the passcode (ignored when the passcode is off) and reads the
	 * registration kept in it. A wrong passcode fails with "4"; one that breaks the policy with
	 * "50" to "56", an expired one with "57"; too many wrong ones delete the store.
	 */
	public void unlockStore(String pwd) throws LogonCoreException {
		PrivateDataVault vault = vault();
		try {
			vault.unlock(isPasscodeOn() ? chars(pwd) : null);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		store = vault;
		try {
			loadFromStore();
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		logonContext.setSecureStoreOpen(true);
	}

	private void loadFromStore() throws DataVaultException {
		String connId = string(store.getValue(KEY_CONN_ID));
		// a registration is kept: a connection id, or on the gateway channel only the credentials
		if (connId != null || store.getValue(KEY_ENDPOINT_USER) != null) {
			logonContext.setConnId(connId);
			try {
				logonContext.setBackendUser(string(store.getValue(KEY_ENDPOINT_USER)));
				logonContext.setBackendPassword(string(store.getValue(KEY_ENDPOINT_PASSWORD)));
			} catch (LogonCoreException e) {
				log("Backend user can't be set", e);
			}
			logonContext.setVaultTimeout(store.getLockTimeout());
		}
	}

	private static String string(byte[] bytes) {
		return bytes == null ? null : new String(bytes, UTF8);
	}

	private static byte[] bytes(String s) {
		return s == null ? null : s.getBytes(UTF8);
	}

	public void lockStore() throws LogonCoreException {
		try {
			vault().lock();
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		logonContext.setSecureStoreOpen(false);
	}

	/**
	 * Deletes the secure store if there is one.
	 */
	public void removeStore() throws LogonCoreException {
		try {
			if (PrivateDataVault.vaultExists(storeId())) {
				PrivateDataVault.deleteVault(storeId());
			}
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		store = null;
		if (logonContext != null) {
			logonContext.setSecureStoreOpen(false);
		}
	}

	public boolean isStoreAvailable() {
		try {
			return PrivateDataVault.vaultExists(storeId());
		} catch (LogonCoreException e) {
			return false;
		} catch (DataVaultException e) {
			return false;
		}
	}

	public boolean isStoreOpen() {
		try {
			return store != null && PrivateDataVault.vaultExists(storeId()) && !store.isLocked();
		} catch (LogonCoreException e) {
			return false;
		} catch (DataVaultException e) {
			return false;
		}
	}

	private void requireOpenStore() throws LogonCoreException {
		if (!isStoreOpen()) {
			throw new LogonCoreException(ERROR_STORE_NOT_OPEN, "The secure store is not open");
		}
	}

	/**
	 * Keeps the registration (connection id and backend credentials) in the open secure store and
	 * sets its lock timeout.
	 */
	public void persistRegistration() throws LogonCoreException {
		requireOpenStore();
		try {
			store.setValue(KEY_CONN_ID, bytes(logonContext.getConnId()));
			store.setValue(KEY_ENDPOINT_USER, bytes(logonContext.getBackendUser()));
			store.setValue(KEY_ENDPOINT_PASSWORD, bytes(logonContext.getBackendPassword()));
			store.setLockTimeout(logonContext.getVaultTimeout());
		} catch (DataVaultException e) {
			throw storeError(e);
		}
	}

	void applyVaultTimeout() {
		if (isStoreOpen()) {
			try {
				store.setLockTimeout(logonContext.getVaultTimeout());
			} catch (DataVaultException e) {
				log("Lock timeout can't be set", e);
			}
		}
	}

	public void setSecureStorePasswordPolicy(DataVault.DVPasswordPolicy policy) throws LogonCoreException {
		try {
			vault().setPasswordPolicy(policy);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
	}

	/**
	 * Changes the passcode of the secure store, checking the old one (ignored while the passcode
	 * is off); with pwdOn false the store is kept without a passcode. The store is open afterwards.
	 */
	public void changeApplicationPassword(String oldPwd, String newPwd, boolean pwdOn) throws LogonCoreException {
		PrivateDataVault vault = vault();
		try {
			vault.modifyPassword(isPasscodeOn() ? chars(oldPwd) : null, pwdOn ? chars(newPwd) : null);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		prefs.edit().putBoolean(PREF_STORE_PASSCODE_ON, pwdOn).commit();
		store = vault;
		try {
			loadFromStore();
		} catch (DataVaultException e) {
			throw storeError(e);
		}
		logonContext.setSecureStoreOpen(true);
	}

	public void addObjectToStore(String key, byte[] value) throws LogonCoreException {
		requireOpenStore();
		try {
			store.setValue(key, value);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
	}

	/**
	 * The object of the key as UTF-8 text, null when there is none.
	 */
	public String getObjectFromStore(String key) throws LogonCoreException {
		return string(getByteObjectFromStore(key));
	}

	public byte[] getByteObjectFromStore(String key) throws LogonCoreException {
		requireOpenStore();
		try {
			return store.getValue(key);
		} catch (DataVaultException e) {
			throw storeError(e);
		}
	}

	/* ------------------------------------------------------------------------------------------ *
	 * Single sign-on, Afaria and certificates
	 * ------------------------------------------------------------------------------------------ */

	/**
	 * Checks the SSO passcode with ClientHub and sets the MCIM state by the result.
	 */
	public void setSSOPasscode(String passcode) throws LogonCoreException {
		if (!logonContext.isMCIM()) {
			throw new LogonCoreException(ERROR_NO_CLIENT_HUB, "ClientHub is not available");
		}
		if (ClientHub.getInstance().validateSSOPasscode(passcode)) {
			logonContext.setSSOPin(passcode);
			logonContext.setMCIMState(MCIMStatus.mcimValidPin);
		} else {
			logonContext.setMCIMState(MCIMStatus.mcimInvalidPin);
		}
	}

	public void skipSSOPasscode() {
		logonContext.setMCIMState(MCIMStatus.mcimSkipped);
	}

	/**
	 * Keeps the Afaria credentials; without the Afaria client the Afaria state stays
	 * kAfariaStatusProvisionDataNotAvailable.
	 */
	public void setAfariaCredentials(String user, String password) {
		logonContext.setAfariaUser(chars(user));
		logonContext.setAfariaPassword(chars(password));
	}

	/**
	 * The client certificate for the registration calls over HTTPS.
	 */
	public void setCertificate(X509KeyManager keyManager) {
		RegistrationManager.setKeyManager(keyManager);
	}

	/**
	 * The client certificate ("x509") and its private key ("pkey") set on the core, null when
	 * none is set.
	 */
	public static Map<String, Object> getClientCertInfoMap(String appId) throws LogonCoreException {
		LogonCore core = getInstance();
		if (core.appId == null || !core.appId.equals(appId)) {
			throw new LogonCoreException(ERROR_NOT_INITIALIZED, "The logon core is not initialized for " + appId);
		}
		X509KeyManager km = RegistrationManager.getKeyManager();
		String alias = km == null ? null : km.chooseClientAlias(new String[] { "RSA", "EC", "DSA" }, null, null);
		X509Certificate[] chain = alias == null ? null : km.getCertificateChain(alias);
		if (chain == null || chain.length == 0) {
			return null;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("x509", chain[0]);
		info.put("pkey", km.getPrivateKey(alias));
		return info;
	}

	public static HttpsTrustManager.HttpsClientCertInfo getClientCertInfo(String appId) throws LogonCoreException {
		Map<String, Object> info = getClientCertInfoMap(appId);
		return info == null ? null : new HttpsTrustManager.HttpsClientCertInfo((X509Certificate) info.get("x509"),
				(PrivateKey) info.get("pkey"));
	}

	private void log(String msg, Throwable t) {
		if (MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability() && context != null) {
			Supportability.getInstance().getClientLogger(context, LOG_TAG).logError(msg, t);
		} else {
			Log.e(LOG_TAG, msg, t);
		}
	}
}
