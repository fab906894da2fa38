package com.sap.maf.tools.logon.logonui.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.sap.maf.tools.logon.configurator.LogonAuthFlowsConfigurator;
import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.maf.tools.logon.core.LogonState;
import com.sap.maf.tools.logon.core.reg.AppSettingsProperty;
import com.sap.maf.tools.logon.logonui.BackendPassChangeDialog;
import com.sap.maf.tools.logon.logonui.LogonDataView;
import com.sap.maf.tools.logon.logonui.LogonView;
import com.sap.maf.tools.logon.logonui.MAFAppPassDialog;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.maf.utilities.logger.MAFLogger;
import com.sap.mobile.lib.request.HttpsTrustManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.mobileplace.AuthConfig;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.maflogonui.ComponentVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* The {@link LogonUIFacade} is responsible for initiating the connection to the SAP Server 
*  up to the point where the user has entered his passcode and access to the secure store has been established.
* 
* @deprecated
* 
*/
@Deprecated
public class LogonUIFacade {
	
	private static final String LOG_TAG = "LOGONUI_FACADE";
	
	/**
     * Logger id used with the supportability library.
     */
	public static final String LOGGER_ID = "com.sap.smp.logonui";
	
	private ClientLogger smpLogger;
	
	/**
	 * The holder class is loaded on the first getInstance call, so the single instance is created
	 * lazily and only once, with class initialization making that thread-safe.
	 */
	private static class SingletonHolder {
        public static final LogonUIFacade INSTANCE = new LogonUIFacade();
    }
	
	private LogonUIFacade() {
	}
	
	/**
     * Access to the {@link LogonUIFacade}.
     * 
     * @return the current instance of the {@link LogonUIFacade}
     */
	public static LogonUIFacade getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	//ManagerConfigurator Object
	private IManagerConfigurator manConfig;
	
	private String appId;
		
	//Context object
	private Context context;
	
	// Stores listeners of the application
	private LogonListenerSet listenerSet = new LogonListenerSet();

	private LogonManager logonManager = LogonManager.getInstance();
	
	//Map to store the default values
	private Map<LogonCore.SharedPreferenceKeys, String> defaults = new HashMap<LogonCore.SharedPreferenceKeys, String>();
	
	//Map to store the visibility
	private Map<LogonCore.SharedPreferenceKeys, Boolean> visibility = new HashMap<LogonCore.SharedPreferenceKeys, Boolean>();
	
	private LogonView logonView;
	
	private Activity logonPassChangeActivity;
	/** 
	 * Initialize the state of the fields that are shown on the view when logon will be triggered. 
	 * Can be a value for the field or a value indicating whether the field shall be shown or not.
	 * 
	 * @deprecated Use {@link LogonUIFacade#setDefaultValue(LogonCore.SharedPreferenceKeys, String)} or
	 * {@link LogonUIFacade#isFieldHidden(LogonCore.SharedPreferenceKeys, boolean)} instead
	 */	
	@Deprecated
	public void setDefaultValue (String key, String value) {
		try {
			// valueOf accepts only an exact constant name such as "HOST". An unknown name throws
			// IllegalArgumentException, which is caught below; a null key throws
			// NullPointerException, which is not caught.
			LogonCore.SharedPreferenceKeys prefKey = LogonCore.SharedPreferenceKeys.valueOf(key);
			if (prefKey != null) {
				defaults.put(prefKey, value);
			}
		}
		catch (IllegalArgumentException iae) {
			// The bad key is only logged. The caller gets no error, and the defaults stay
			// unchanged.
			String msg = "Illegal key for a default value!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
				MAFLogger.e(LOG_TAG, msg);
			else
				smpLogger.logError(msg);
		}
	}
	
	/** 
	 * Initialize the state of the fields that are shown on the view when logon will be triggered. 
	 * Can be a value for the field or a value indicating whether the field shall be shown or not.
	 * 
	 * @param prefKey is the shared preference key list coming from {@link LogonCore.SharedPreferenceKeys} i.e.  HOST, HTTPSPORT, CLIENT
	 * @param value is default value set to the field(or enableSplashscreen)  
	 */	
	public void setDefaultValue (LogonCore.SharedPreferenceKeys prefKey, String value) {
		if (prefKey != null) {
			defaults.put(prefKey, value);
		}
	}
	
	
	/**
	 * This method can be used to mark certain fields as hidden regarding visibility
	 * 
	 * @param prefKey is the shared preference key list coming from {@link LogonCore.SharedPreferenceKeys}i.e.  
	 * 			HOST, HTTPSPORT, CLIENT, PASSCODE, REMOTEPASSWORD, DEFAULTVALUE, USER, REGKEY
	 * @deprecated Use {@link LogonUIFacade#isFieldHidden(LogonCore.SharedPreferenceKeys, boolean)} instead	 
	 */	
	@Deprecated
	public void isFieldHidden (String prefKey, boolean value) {
		// Unlike the String overload of setDefaultValue, an unknown name here throws
		// IllegalArgumentException to the caller.
		LogonCore.SharedPreferenceKeys key = LogonCore.SharedPreferenceKeys.valueOf(prefKey);
		if (key != null) {
			// The map holds visibility, which is the inverse of the argument: passing true
			// (hidden) stores false.
			visibility.put(key, !value);
		}
	}
	
	/**
	 * This method can be used to mark certain fields as hidden regarding visibility
	 * 
	 * @param prefKey the shared preference key list coming from {@link LogonCore.SharedPreferenceKeys} i.e.  HOST, HTTPSPORT, CLIENT
	 * @param value is boolean value, to indicate the specific fields are hidden in the view.
	 */	
	public void isFieldHidden (LogonCore.SharedPreferenceKeys prefKey, boolean value) {
		if (prefKey != null) {
			// The map stores the inverse, so true (hidden) becomes false (not visible).
			visibility.put(prefKey, !value);
		}
	}

	/**
	 * Registers an {@link LogonListener} and replaces any that may already be registered.
	 * 
	 * @param ll an implementation of the {@link LogonListener} interface
	 */
	public void setLogonListener(LogonListener ll) {
		// This clears every listener first, including a configurator added by
		// getLogonConfigurator.
		listenerSet.setListener(ll);
	}
	
	/**
	 * Registers an {@link LogonListener}.
	 * 
	 * @param ll an implementation of the {@link LogonListener} interface
	 */
	public void addLogonListener(LogonListener ll) {
		listenerSet.add(ll);
	}

	/**
	 * Unregisters an {@link LogonListener}.
	 * 
	 * @param ll an implementation of the {@link LogonListener} interface
	 */
	public void removeLogonListener(LogonListener ll) {
		listenerSet.remove(ll);
	}
	
	/**
	 * @return The stored context if it is an Activity, otherwise null.
	 */
	public Context getActivityContext() {
		// An application context yields null here.
		Context retVal = null;
		if (context instanceof Activity)
			retVal = context;
		return retVal;
	}

	/**
	 * Applies the default values and field visibility unless Afaria provisioning is complete
	 * 
	 * @return the logon view
	 */
	public LogonView logon() {
		LogonCore.AfariaStatus aState = logonManager.getLogonContext(context).getAfariaState();
		// Once Afaria provisioning is complete, the defaults and visibility set through this
		// facade are not applied.
		if (!LogonCore.AfariaStatus.kAfariaStatusProvisionComplete.equals(aState)) {
			logonManager.applyDefaults(defaults);
			logonManager.setFieldVisibility(visibility);
		}
		// This is the view built by the last successful init.
		return logonView;
	}
	
	/**
	 * Initiates the interaction between MAF and UI.
	 * 
	 * @param logonlistener application implementation of the {@link LogonListener}
	 * @param ctx Application Context
	 * @param appId UniqueApplicationID String 
	 */
	public void init(LogonListener logonlistener, Context ctx, String appId) {
		//The Maf Logon UI component version is logged in the beginning either by the new supportability or using the old Maf logging mechanism
		boolean buildInfoLogged = false;
		// The try/finally makes sure the component version is written at least once. If neither
		// logger has info level enabled, or getting the client logger throws, the finally block
		// falls back to the Android log.
		try {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				if (MAFLogger.getLogger().canLog() && MAFLogger.getLogLevel() <= 4) {
					MAFLogger.i(LOG_TAG, ComponentVersion.getAllInfo());
					buildInfoLogged = true;
				}
			} else {
				smpLogger = Supportability.getInstance().getClientLogger(ctx, LOGGER_ID);
				if (ClientLogLevel.INFO.isEnabled(smpLogger.getLogLevel())) {
					smpLogger.logInfo(ComponentVersion.getAllInfo());
					buildInfoLogged = true;
				}
			}
		}
		finally {
			if (!buildInfoLogged)
				Log.i(LOGGER_ID, ComponentVersion.getAllInfo());
		}
		
		String infoMsg = "initialization started";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
			MAFLogger.d(LOG_TAG, infoMsg);
		else
			smpLogger.logDebug(infoMsg);
		
		// This replaces all earlier listeners. A configurator from an earlier getLogonConfigurator
		// call stops receiving events until that method is called again.
		listenerSet.clear();
		listenerSet.add(logonlistener);
		// The context is stored before logonManager.init, so the failure path below looks up the
		// logon context with the new one.
		this.context = ctx;
		this.appId = appId;

		try {
			logonManager.init(listenerSet, ctx, appId);
		} catch (LogonManager.LogonManagerException e) {
			// On failure the listeners are told and no new view is built, so logonView keeps its
			// previous value.
			listenerSet.onLogonFinished("Initialization failed!", false, logonManager.getLogonContext(context));
			return;
		}
		 // Now the interaction MAF-UI is ok.
		logonView = new LogonView(ctx);
		logonManager.setLogonView(logonView);
		// A registered device skips the splash screen, and an unregistered one starts on it.
		if (LogonCore.getInstance().isRegistered()) {
			logonView.enableSplashScreen(false);
		} else {
			logonView.enableSplashScreen(true);
		}
		// This runs after setLogonView, so the manager already holds the new view when logon
		// handling starts.
		logonManager.handleLogon();

		String infoMsg2 = "initialization finished";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
			MAFLogger.d(LOG_TAG, infoMsg2);
		else
			smpLogger.logDebug(infoMsg2);
	}

	/**
	 * The user is redirected to change backend credentials
	 * 
	 * @param ctx - Context
	 **/
	public void changeBackendPassword(Context ctx) {
		BackendPassChangeDialog bpcd = new BackendPassChangeDialog(ctx);
		bpcd.show();
	}
	
	/**
	 * @return true if the logon view is showing the splash screen
	 */
	public boolean isAtSplashScreen() {
		return logonView.isAtSplashScreen();
		 
	}
	
	/**
	 * Triggers an update of the application settings for the application.
	 * 
	 * @param ctx - Context parameter
	 * @deprecated Use {@link LogonUIFacade#downloadAppSettings()} and {@link LogonUIFacade#updateAppSettings(HashMap)}
	 * instead
	 */
	@Deprecated
	public void updateApplicationSettings(Context ctx) {
		LogonCore.getInstance().updateApplicationSettings();
	}
	
	/**
	 * updates app settings provided
	 * 
	 * @param newSettings the settings to update
	 * @throws LogonCoreException 
	 */
	public void updateAppSettings(HashMap<String, AppSettingsProperty> newSettings) throws LogonCoreException {
		LogonCore.getInstance().getAppSettings().updateAppSettings(newSettings);
	}
	
	/**
	 * Refresh the App Settings 
	 * 
	 * @throws LogonCoreException 
	 */
	public void downloadAppSettings() throws LogonCoreException {
		LogonCore.getInstance().getAppSettings().downloadAppSettings();
	}
	

	/**
	 * Marks the logon context as demo mode and notifies the listeners
	 * 
	 */
	public void startDemoMode() {
		LogonContext lgcCtx = logonManager.getLogonContext(context);
		lgcCtx.setDemoMode(true);
		listenerSet.onLogonFinished("Demo mode!", false,lgcCtx);
	}

	/**
	 * Enables/Disables the SplashScreen
	 * 
	 * @param hidesplashscreen When true the splash screen is shown. When false the splash screen is disabled and the default values are applied.
	 */
	public void showSplashScreen(boolean hidesplashscreen) {
		// The argument name is the reverse of its effect: true shows the splash screen.
		logonView.enableSplashScreen(hidesplashscreen);
		// Defaults are applied only when the splash screen is turned off.
		if(!hidesplashscreen){
			logonManager.applyDefaults(defaults);
		}
	}

	/**
	 * Shows the PasscodeScreen
	 * 
	 * @param lpca - Activity used for the passcode change
	 */
	public View showPasscodeChangeScreen(Activity lpca) {
		// The activity is kept for changeSecureStorePassword, which prefers it over its own
		// context argument.
		logonPassChangeActivity = lpca;
		logonView.showPassCodeLockLayout(logonPassChangeActivity);
		return logonView;
	}

	/**
	 * Shows the RegistrationInfo Screen
	 * 
	 * @param ctx Context
	 * @return View conating Registration details
	 */
	public View getRegistrationInfo(Context ctx) {
		//returns the details of the registration information
		LogonDataView logonDataView = new LogonDataView(ctx, logonManager.getLogonContext(ctx));
		return logonDataView;
	}
	
	/**
	 * @param key
	 * @return Value corresponding to the key passed; returns empty string if reading from the store fails.
	 */
	public String getObjectFromSecureStoreFromKey(String key) {
		// A failure is logged and yields "", so callers cannot tell a failed read from a stored
		// empty value.
		String value = "";
		try {
			value = LogonCore.getInstance().getObjectFromStore(key);
		} catch (LogonCoreException e) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
				MAFLogger.e(LOG_TAG, e.getLocalizedMessage());
			else
				smpLogger.logError(e.getLocalizedMessage());
		}
		return value;
	}
	
	/**
	 *  @return LogonCore logon State
	 *  
	 */
	public LogonState getLogonState() {
		return getLogonCore().getLogonState();
	}
	
	/**
	 *  @return Logoncore instance
	 *  
	 */
	public LogonCore getLogonCore() {
		return LogonCore.getInstance();
	}

	/**
	 *  @return Boolean true if passcode is changable (defaultoff/defaulton), false otherwise
	 *  
	 */
	public boolean isPasscodeChangable() {
		// Only defaultoff and defaulton count as changeable; any other DVType returns false.
		return LogonCore.DVType.defaultoff.equals(LogonCore.getInstance().getLogonContext().getDVType()) || 
				 LogonCore.DVType.defaulton.equals(LogonCore.getInstance().getLogonContext().getDVType());
	}
	
	/**
	 * Checks if a passcode has been already created
	 * 
	 * @return True if a passcode has been already created otherwise false 
	 */
	public boolean isPasscodeSet() {
		return LogonManager.getInstance().getPasscodeState();
	}
	
	/**
	 * Checks the Password Policy, initiates creation and sets a password
	 * 
	 * @param pwChanging when set to false the MAFAppPasswordDialog is started in cancelable mode
	 */
	public void changeSecureStorePassword(Context ctx, boolean pwChanging) {
		LogonCore.DVType dtype = LogonCore.getInstance().getLogonContext().getDVType();
		
		// With alwaysoff no dialog is shown and the call does nothing.
		if (!LogonCore.DVType.alwaysoff.equals(dtype)) {
			// This local variable shadows the context field set by init.
			Context context = ctx;
			if (logonPassChangeActivity != null) {
				context = logonPassChangeActivity;
			}

			MAFAppPassDialog mafAppPassDialog = new MAFAppPassDialog (context, 
					logonManager, dtype, pwChanging);
			mafAppPassDialog.show();
		}
	}
	
	/**
	 *  Locks the secureStore
	 *  
	 */
	public void lockSecureStore () {
		try {
			 LogonCore.getInstance().lockStore();
		} catch (LogonCoreException e) {
			String msg = "locking secure store failed: " + e.getLocalizedMessage();
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
				MAFLogger.e(LOG_TAG, msg);
			else
				smpLogger.logError(msg);
		}
	}
	
	/**
	 * Calls the LogonManager to delete the user from the device
	 */
	public void deleteUser() {
		try {
			LogonManager.getInstance().resolveLogout();
		} catch (LogonManager.LogonManagerException e) {
			String msg = e.getMessage();
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
				MAFLogger.e(LOG_TAG, msg);
			else
				smpLogger.logError(msg);
			return;
		}
		// Listeners are notified only when resolveLogout succeeded.
		listenerSet.onUserDeleted();
		String infoMsg = "user deleted";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability())
			MAFLogger.i(LOG_TAG, infoMsg);
		else
			smpLogger.logInfo(infoMsg);
	}
	
	/**
	 * @param authConfigs list of auth configurations passed to the LogonManager.
	 */
	public void setAuthConfigurations(List<AuthConfig> authConfigs){
		logonManager.setAuthConfigs(authConfigs);
	}

	/**
	 * @param ctx Application context 
	 * @return The configurator which the applications own flow can use to authenticate
	 * against the supplied logon.
	 */
	public synchronized IManagerConfigurator getLogonConfigurator(Context ctx) {
		//When a configurator already exists, we are updating the context
		if (manConfig != null) {
			((LogonAuthFlowsConfigurator)manConfig).setContext(ctx);
		}
		//Otherwise we need to create a new configurator
		else {
			// The appId used here is the one stored by init.
			manConfig = new LogonAuthFlowsConfigurator(ctx, appId);
		}
		// The configurator is added on every call, and the set ignores a repeat of the same
		// object. The cast needs LogonAuthFlowsConfigurator to implement LogonListener, otherwise
		// it throws ClassCastException.
		listenerSet.add((LogonListener) manConfig);
		return manConfig;
	}
	
	/**
	 * This class fans each LogonListener callback out to every registered listener, so
	 * LogonManager deals with a single listener object.
	 */
	private class LogonListenerSet implements LogonListener {
		
		/**
		 * The synchronized wrapper covers single calls only. Iteration must hold the set's own
		 * lock, which every callback below does. HashSet gives no notification order.
		 */
		private Set<LogonListener> listenerSet = 
				Collections.synchronizedSet(new HashSet<LogonListener>());

		@Override
	    public void onLogonFinished(String errorMessage, boolean isUserLoggedOn, LogonContext logonContext) {
	        // Callbacks run while this lock is held. Other threads block until all listeners
	        // return. The loop runs over a copy, so a listener may add or remove a listener
	        // from inside its callback.
	        synchronized (listenerSet) {
	            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
					listener.onLogonFinished(errorMessage, isUserLoggedOn ,logonContext); 
				}
	        }
	    }

        /**
         * clear and add are two separately locked calls, so another thread may see the set empty
         * between them.
         */
        public void setListener(LogonListener ll) {
			listenerSet.clear();
			listenerSet.add(ll);
		}
	    
        public void add(LogonListener logonlistener) {
			listenerSet.add(logonlistener);
		}
        
        public void remove(LogonListener logonListener) {
        	listenerSet.remove(logonListener);
        }

		public void clear() {
			listenerSet.clear();
		}

		@Override
		public void onSecureStorePasswordChanged(boolean success, String errorMessage) {
			synchronized (listenerSet) {
	            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
	            	listener.onSecureStorePasswordChanged(success, errorMessage); 
				}
	        }
		}

		@Override
		public void onBackendPasswordChanged(boolean success) {
			synchronized (listenerSet) {
	            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
	            	listener.onBackendPasswordChanged(success); 
				}
	        }
			
		}

		@Override
		public void onUserDeleted() {
			 synchronized (listenerSet) {
		            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
		            	listener.onUserDeleted();
					}
		        }
		}
		
		@Override
		public void onApplicationSettingsUpdated() {
			 synchronized (listenerSet) {
		            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
		            	listener.onApplicationSettingsUpdated();
					}
		        }
		}
		
		@Override
		public void registrationInfo() {
			synchronized (listenerSet) {
		            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
		            	listener.registrationInfo();
					}
		        }
		}

		@Override
		public void objectFromSecureStoreForKey() {
			synchronized (listenerSet) {
		            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
		            	listener.objectFromSecureStoreForKey();
					}
		        }
		}

		@Override
		public void onRefreshCertificate(boolean success, String errorMessage) {
			synchronized (listenerSet) {
	            for (LogonListener listener : new ArrayList<LogonListener>(listenerSet)) {
	            	listener.onRefreshCertificate(success, errorMessage); 
				}
	        }
		}
	}

	/**
	 * API for registering the CertificateProvider to the LogonManager
	 * @param certProv the CertificateProvider implementation that will be used
	 */
	@SuppressWarnings("deprecation")
	public void registerCertificateProvider(CertificateProvider certProv) {
		if (logonManager != null)
			logonManager.registerCertificateProvider(certProv);
	}
	
	/**
	 * Calls the LogonManager to refresh the app certificate
	 * 
	 * @param callingActivityContext Context
	 * 
	 */
	public void refreshCertificate(Context callingActivityContext) {
		if (logonManager != null)
			logonManager.refreshCertificate(callingActivityContext);
	}
	
	/**
	 * @return the client certificate info for the given application id
	 */
	public static HttpsTrustManager.HttpsClientCertInfo getClientCertInfo(String appId) throws LogonCoreException {
		return LogonCore.getClientCertInfo(appId);
	}
	
	public ClientLogger getSMPLogger() {
		return smpLogger;
	}
}
