package com.sap.maf.tools.logon.manager;

import java.util.Map;

import android.content.Context;
import android.content.SharedPreferences;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCore.AfariaStatus;
import com.sap.maf.tools.logon.core.LogonCore.Channel;
import com.sap.maf.tools.logon.core.LogonCore.DVType;
import com.sap.maf.tools.logon.core.LogonCore.MCIMStatus;
import com.sap.maf.tools.logon.core.LogonCore.SharedPreferenceKeys;
import com.sap.maf.tools.logon.core.LogonCore.UserCreationPolicy;
import com.sybase.persistence.DataVault;

/**
 * The state of a logon as the screens and the logon manager share it: the logon fields (the map
 * is shared by every context of the manager), the connection, the screen the logon is at, and the
 * passcode settings. The protocol and the passcode state are kept in the logon preferences, where
 * the logon core and later contexts read them; the registration state comes from the core.
 */
public class LogonContext {

	private static final String PREFERENCE_FILE = "MAF_PREFERENCE_FILE";

	private final Map<String, LogonField> fields;
	private LogonConnection connection;
	private Context appContext;
	private boolean atLogout;
	private boolean atVaultScreen;
	private boolean atPasscodeInput;
	private boolean mcim;
	private MCIMStatus mcimState;
	private DVType dvType;
	private boolean serverHttps;
	private boolean passcodeState = true;
	private boolean pwdPolicyWritable = true;
	private DataVault.DVPasswordPolicy pwdPolicy;
	private String lastException;
	private UserCreationPolicy userCreationPolicy;
	private String challengeCode;
	private boolean demoMode;

	public LogonContext(LogonConnection connection, Map<String, LogonField> fields) {
		this.fields = fields;
		setLogonConnection(connection);
	}

	public void setLogonConnection(LogonConnection connection) {
		this.connection = connection;
		mcim = connection.isMcim();
		dvType = connection.getDvType();
		serverHttps = connection.isHttps();
		userCreationPolicy = connection.getUserCreationPolicy();
	}

	public void setApplicationContext(Context context) {
		appContext = context;
	}

	private SharedPreferences prefs() {
		return appContext == null ? null : appContext.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
	}

	public LogonField getLogonField(String key) {
		return fields.get(key);
	}

	public Map<String, LogonField> getLogonFields() {
		return fields;
	}

	/**
	 * Empties the field's value.
	 */
	public void clearLogonField(String key) {
		LogonField field = fields.get(key);
		if (field != null) {
			field.setValue("");
		}
	}

	private String fieldValue(String key) {
		LogonField field = fields.get(key);
		return field == null ? null : field.getStrValue();
	}

	public String getUrlSuffix() {
		return fieldValue("URL_SUFFIX");
	}

	public String getGatewayClient() {
		return fieldValue("GATEWAYCLIENT");
	}

	public String getDomain() {
		return fieldValue("DOMAIN");
	}

	public String getPingPath() {
		return fieldValue("SUP_PINGPATH");
	}

	public boolean isAtLogout() {
		return atLogout;
	}

	public void setAtLogout(boolean atLogout) {
		this.atLogout = atLogout;
	}

	public boolean isAtVaultScreen() {
		return atVaultScreen;
	}

	public void setAtVaultScreen(boolean atVaultScreen) {
		this.atVaultScreen = atVaultScreen;
	}

	public boolean isAtPasscodeInput() {
		return atPasscodeInput;
	}

	public void setAtPasscodeInput(boolean atPasscodeInput) {
		this.atPasscodeInput = atPasscodeInput;
	}

	public boolean isRegistered() {
		return LogonCore.getInstance().isRegistered();
	}

	/**
	 * Registered, with the secure store open.
	 */
	public boolean isUserLoggedOn() {
		return LogonCore.getInstance().isRegistered() && LogonCore.getInstance().isStoreOpen();
	}

	/**
	 * HTTPS unless set off; kept in the logon preferences, where the logon core reads it.
	 */
	public boolean isServerHttps() {
		return serverHttps;
	}

	public void setServerHttps(boolean https) {
		serverHttps = https;
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putString(SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS.toString(), String.valueOf(https))
					.commit();
		}
	}

	public boolean isAfaria() {
		return connection.isAfaria();
	}

	public AfariaStatus getAfariaState() {
		return LogonCore.getInstance().getLogonContext().getAfariaState();
	}

	public Channel getChannel() {
		return connection.getChannel();
	}

	public boolean isMcim() {
		return mcim;
	}

	public void setMCIM(boolean mcim) {
		this.mcim = mcim;
	}

	public MCIMStatus getMCIMState() {
		return mcimState != null ? mcimState : LogonCore.getInstance().getLogonContext().getMCIMState();
	}

	public void setMCIMState(MCIMStatus mcimState) {
		this.mcimState = mcimState;
	}

	public DVType getDvType() {
		return dvType;
	}

	public void setDvType(DVType dvType) {
		this.dvType = dvType;
	}

	/**
	 * Whether the app passcode is on; kept in the logon preferences (on when not set).
	 */
	public boolean getPasscodeState() {
		SharedPreferences prefs = prefs();
		return prefs == null ? passcodeState : prefs.getBoolean(
				SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString(), true);
	}

	public void setPasscodeState(boolean passcodeState) {
		this.passcodeState = passcodeState;
		SharedPreferences prefs = prefs();
		if (prefs != null) {
			prefs.edit().putBoolean(SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString(), passcodeState)
					.commit();
		}
	}

	public boolean isPwdPolicyWritable() {
		return pwdPolicyWritable;
	}

	public void setPwdPolicyWritable(boolean pwdPolicyWritable) {
		this.pwdPolicyWritable = pwdPolicyWritable;
	}

	public void setPwdPolicy(DataVault.DVPasswordPolicy pwdPolicy) {
		this.pwdPolicy = pwdPolicy;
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

	/**
	 * Sets the policy here and on the logon core, which registers with it.
	 */
	public void setUserCreationPolicy(UserCreationPolicy userCreationPolicy) {
		this.userCreationPolicy = userCreationPolicy;
		LogonCore.getInstance().getLogonContext().setUserCreationPolicy(userCreationPolicy);
	}

	public void setChallengeCode(String challengeCode) {
		this.challengeCode = challengeCode;
	}

	public void setDemoMode(boolean demoMode) {
		this.demoMode = demoMode;
	}
}
