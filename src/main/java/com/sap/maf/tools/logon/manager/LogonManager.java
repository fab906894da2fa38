/*
 * Coordinates an Android logon flow between a LogonView screen, an application LogonListener and
 * the LogonCore singleton: it defines the logon input fields, turns user input into a
 * LogonCoreContext, and drives registration, vault unlocking and deregistration. init must run
 * first, because it stores the Context (cast to Activity whenever UI work is posted), the app id
 * and the listener. After that, handleLogon or resolveLogonContextAsync pass a LogonContext to
 * internalResolveLogonContext, which picks register, unlock or deregister from the context's
 * flags. Registration results come back through the LogonCoreListener callback
 * registrationFinished, which asks for an app passcode and builds the secure store. Worker threads
 * block on this object's monitor, or on a MyCertificateProviderListener, while screens run on the
 * UI thread, and error codes are turned into messages through two static maps before they reach
 * the listener.
 */
package com.sap.maf.tools.logon.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.EditText;

import com.sap.maf.tools.logon.configurator.LogonConfigurationVisitor;
import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.maf.tools.logon.core.LogonCoreListener;
import com.sap.maf.tools.logon.core.reg.AppSettings;
import com.sap.maf.tools.logon.core.reg.IMOChannelReflection;
import com.sap.maf.tools.logon.core.util.ClientHubAccessHelper;
import com.sap.maf.tools.logon.logonui.LogonView;
import com.sap.maf.tools.logon.logonui.SSOPasscodeEntryDialog;
import com.sap.maf.tools.logon.logonui.api.CertificateProvider;
import com.sap.maf.tools.logon.logonui.api.CertificateProviderException;
import com.sap.maf.tools.logon.logonui.api.CertificateProviderListener;
import com.sap.maf.tools.logon.logonui.api.LogonListener;
import com.sap.maf.tools.logon.logonui.api.MAFLogonUISupportabilitySettings;
import com.sap.maf.uicontrols.utils.ResourceIdResolver;
import com.sap.maf.uicontrols.view.MAFToast;
import com.sap.maf.utilities.logger.MAFLogger;
import com.sap.mobile.lib.clientHubSLL.ClientHub;
import com.sap.mobile.lib.clientHubSLL.ClientHubException;
import com.sap.smp.client.mobileplace.AuthConfig;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sybase.persistence.DataVault;
import com.sybase.persistence.DataVaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.X509KeyManager;

/**
 * The Logon Manager class manages the logon screen of the application and act as the logon library's helper. Handles
 * all the related logic behind the user interface.
 * 
 * @deprecated
 */
@Deprecated
public class LogonManager implements LogonCoreListener, LogonContextListener {

	/**
	 * Checked exception used for every failure inside the manager. The error code it carries is
	 * the key that onLogonFailed later looks up in errorIntMap or errorStringMap to build the
	 * user-facing text.
	 */
	public static class LogonManagerException extends Exception {

		private static final long serialVersionUID = -2239070213732599113L;

		/**
		 * Either a local code such as ERROR_INVALID_VAULT_PASSWORD or a number in string form, for
		 * example "401". A numeric string is parsed and looked up in errorIntMap; any other string
		 * is looked up in errorStringMap.
		 */
		private final String errorCode;

		public String getErrorCode() {
			return errorCode;
		}

		public LogonManagerException(String errorCode, String message) {
			super(message);

			this.errorCode = errorCode;
		}

		public LogonManagerException(String errorCode, String message, Throwable root) {
			super(message, root);

			this.errorCode = errorCode;
		}

	}

	/**
	 * Singleton holder class.
	 */
	private static class SingletonHolder {
		/**
		 * The class-holder idiom builds the single instance on first use of getInstance, and class
		 * initialization makes that construction thread-safe. The constructor then registers the
		 * instance as LogonCore's listener.
		 */
		public static final LogonManager INSTANCE = new LogonManager();
	}

	/**
	 * Local error codes. They are passed to LogonManagerException and onLogonFailed, and those
	 * that have an entry in errorStringMap resolve to readable text; the others fall back to the
	 * generic "Registration failed!" message.
	 */
	private static final String ERROR_IN_LOGON_FIELDS = "ERROR_IN_LOGON_FIELDS";

	private static final String ERROR_PASSCODE_TIMEOUT = "PASSCODE_TIMEOUT";

	private static final String ERROR_UNLOCK_VAULT = "ERROR_UNLOCK_VAULT";

	private static final String ERROR_REMOVE_VAULT = "ERROR_REMOVE_VAULT";

	private static final String ERROR_INVALID_VAULT_PASSWORD = "ERROR_INVALID_VAULT_PASSWORD";

	/**
	 * The user entered SSO MCIM pin is not valid.
	 */
	private static final String ERROR_INVALID_SSO_PASSCODE = "ERROR_INVALID_SSO_PASSCODE";

	/**
	 * The user canceled the SSO MCIM pin entry dialog.
	 */
	private static final String ERROR_SSO_PASS_USER_CANCELLED_OPERATION = "ERROR_SSO_PASS_USER_CANCELLED_OPERATION";

	/**
	 * The user pressed the forget password button on the SSO MCIM pin entry dialog.
	 */
	private static final String ERROR_SSO_PASS_USER_FORGOT = "ERROR_SSO_PASS_USER_FORGOT";

	/**
	 * Raised by checkFieldValues when the context has no field with a requested id. It has no
	 * errorStringMap entry, so the user sees the generic message followed by "Unknown field:
	 * <id>".
	 */
	private static final String ERROR_UNDEFINED_UI_FIELD = "ERROR_UNDEFINED_UI_FIELD";

	/**
	 * Thrown by doRESTVault only when LogonCore reports error code 57 while unlocking.
	 */
	private static final String ERROR_EXPIRED_VAULT_PASSWORD = "ERROR_EXPIRED_VAULT_PASSWORD";

	private static final String ERROR_SSO_PASS_UNEXPECTED = "ERROR_SSO_PASS_UNEXPECTED";

	/**
	 * Raised when the user creation policy is certificate, no CertificateProvider is registered,
	 * and isAfariaAvailable finds no installed package named AFARIA_PACKAGE_NAME.
	 */
	private static final String ERROR_AFARIA_CLIENT_NOT_AVAILABLE = "ERROR_AFARIA_CLIENT_NOT_AVAILABLE";

	/**
	 * The pattern accepts dot-separated host labels of letters, digits and inner hyphens.
	 * "my-host.example" matches, while "-host", "host-" and anything with a scheme, port or path
	 * do not. It is bound to the SUP_SERVER_URL field in init.
	 */
	private static final String REGEXP_SERVER_URL = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*"
			+ "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";

	/**
	 * The pattern accepts 1 to 65535 with no leading zero. Tracing examples: "443" matches the
	 * three-digit branch, "65535" matches 6553[0-5], "65536" fails, and "0" or "080" fail because
	 * every branch starts with a non-zero digit.
	 */
	private static final String REGEXP_SERVER_PORT = "^([1-9]|[1-9][0-9]|[1-9][0-9][0-9]|[1-9][0-9][0-9][0-9]|"
			+ "[1-5][0-9][0-9][0-9][0-9]|6[0-4][0-9][0-9][0-9]|65[0-4][0-9][0-9]|655[0-2][0-9]|6553[0-5])$";

	/**
	 * The pattern allows an optional leading slash, then one or more allowed characters each
	 * optionally followed by a slash, then an optional "?" and query characters. For example,
	 * "/odata/svc?x=1" fits. It is used for both URL_SUFFIX and SUP_PINGPATH.
	 */
	private static final String REGEXP_URL_SUFFIX = "^[/]?([a-zA-Z0-9\\$;:@&\\-\\+!\\*'\\(\\),_=%\\.][/]?)+[\\?]?([a-zA-Z0-9\\$;:@&\\-\\+!\\*'\\(\\),_=%\\.])*";

	private static final String LOG_TAG = "LOGON_MANAGER";

	private static final String AFARIA_PACKAGE_NAME = "com.Android.Afaria";

	/**
	 * Resolve strings for error codes
	 */
	private static Map<Integer, String> errorIntMap;

	/**
	 * Texts for non-numeric codes. onLogonFailed reads it only when the code does not parse as an
	 * integer. onSecureStorePasswordChanged always reads it, which is why the two App Passcode
	 * change codes are listed here.
	 */
	private static Map<String, String> errorStringMap;

	private static final String EMPTY = "";

	/**
	 * Prefix for the secure-store keys of serialized AuthConfig objects. persistAuthConfigs and
	 * getAuthConfigs append the list index, giving AUTH_CONF_0, AUTH_CONF_1 and so on.
	 */
	private static final String AUTH_CONF_KEY = "AUTH_CONF_";

	/**
	 * CertificateProvider Implementation registered by the application
	 */
	private static CertificateProvider certProv;
	static {
		// Numeric codes from LogonCore and the server are mapped to readable text. A code missing
		// here, such as 500, gets the generic "Registration failed!" text plus the root
		// exception's message.
		errorIntMap = new HashMap<Integer, String>();

		// Cannot register - test failed

		errorIntMap.put(22, "Can not register. URL is not permitted!");

		// Registration data error

		errorIntMap.put(-1, "Registration failed: no server response!");

		/* IMO Support */

		errorIntMap.put(-3, "IMO library isn't found!");
		errorIntMap.put(70003, "Registration failed: unknown error!");

		errorIntMap.put(70004, "No registration listener!");
		errorIntMap.put(70009, "No CAPTCHA listener!");
		errorIntMap.put(80001, "Http error!");
		errorIntMap.put(80002, "Parser error!");
		errorIntMap.put(80003, "Host is unreachable!");
		errorIntMap.put(80004, "User authentication error!");
		errorIntMap.put(400, "Http error: Bad request!");
		errorIntMap.put(401, "Http error: Unauthorized!");
		errorIntMap.put(403, "Http error: Forbidden!");
		errorIntMap.put(404, "Http error: Not found!");

		// Local error strings

		errorStringMap = new HashMap<String, String>();

		errorStringMap.put(ERROR_IN_LOGON_FIELDS, "At least one of the input fields contains invalid data!");
		errorStringMap.put(ERROR_PASSCODE_TIMEOUT, "Timeout has expired on App Passcode input!");
		errorStringMap.put(ERROR_INVALID_SSO_PASSCODE, "Invalid SSO Passcode!");
		errorStringMap.put(ERROR_SSO_PASS_USER_CANCELLED_OPERATION, "User cancelled the SSO Passcode entry operation!");
		errorStringMap.put(ERROR_SSO_PASS_USER_FORGOT, "User forgot the SSO Passcode!");

		errorStringMap.put(ERROR_AFARIA_CLIENT_NOT_AVAILABLE, "Afaria client is not available!");

		errorStringMap.put("ERROR_APP_PASS_INVALID_CREDENTIALS",
				"Invalid credentials for App Passcode change");
		errorStringMap.put("ERROR_APP_PASS_USER_CANCELLED_OPERATION",
				"User cancelled the App Passcode change operation");
	}

	/**
	 * The one field map owned by the manager. init fills it with definitions keyed by field id,
	 * and getLogonContextFromCore rewrites its values from the core state before handing it to
	 * each new LogonContext it builds.
	 */
	private Map<String, LogonField> supFields;

	/**
	 * LogonContext for onboarding
	 */
	private LogonContext lgCtx;

	/**
	 * LogonCore object
	 */
	private final LogonCore lgCore;

	/**
	 * Remains null when init cannot load the reflected IMO classes. It is used only by doIMOVault.
	 */
	private IMOChannelReflection imoChannel;

	/**
	 * Application context
	 */
	private Context ctx;

	private String appId;

	/**
	 * Listener
	 */
	private LogonListener logonListener;

	/**
	 * Logon view
	 */
	private LogonView logonView;

	/**
	 * Whether the registration has to be repeated after the user re-entered the backend password
	 */
	private boolean secondAttempt;

	/**
	 * An Android Handler created on the thread that first calls getInstance, so the timeout
	 * runnable runs on that thread's looper.
	 */
	private final Handler timeOutHandler;

	private final Runnable timeOutRunnable;

	/**
	 * Constants related to passcode screen timeout
	 */
	private final int passcodeScreenTimeout = 900000; // 15 minutes

	/**
	 * Thread pool used by the manager to create threads needed to execute LogonContextListener callback on non UI
	 * thread
	 */
	private final ExecutorService threadPool;

	/**
	 * boolean value to determine which channel is used,
	 */
	private boolean isHttpsConnection;

	/**
	 * Guarded by this object's monitor. Each on...Input method resets it and waits, and
	 * onPasswordGiven sets it and calls notifyAll to release the waiting thread.
	 */
	private boolean userInputReceived;

	/**
	 * Visibility of the fields.
	 */
	private Map<LogonCore.SharedPreferenceKeys, Boolean> fieldVisibility;

	/**
	 * Guarded by this object's monitor. resolveLogonContext waits until notifyManager sets it
	 * after the SSO pin dialog.
	 */
	private boolean mcimReady;

	/**
	 * Either set by the application through setAuthConfigs or lazily reloaded from the secure
	 * store by getAuthConfigs. When non-null it is visited at the start of every
	 * internalResolveLogonContext call.
	 */
	private List<AuthConfig> authConfs;

	private ClientLogger smpLogger;

	/**
	 * Disables the default constructor.
	 */
	private LogonManager() {
		// Only in-memory state is prepared here. Context, listener, logger and field definitions
		// arrive later through init, so nearly every other method depends on init having run.
		supFields = new HashMap<String, LogonField>();
		mcimReady = false;
		userInputReceived = false;
		isHttpsConnection = false;
		fieldVisibility = new HashMap<LogonCore.SharedPreferenceKeys, Boolean>();

		timeOutHandler = new Handler();

		// Posted by registrationFinished with a 900000 ms delay and removed once the store is
		// built. If it fires, the user never finished passcode input: the context is switched to
		// logout, the registration is undone, and the listener receives the PASSCODE_TIMEOUT
		// failure.
		timeOutRunnable = new Runnable() {

			@Override
			public void run() {
				// Setting the logout flag makes internalResolveLogonContext take its deregister
				// branch.
				lgCtx.setAtLogout(true);
				try {
					internalResolveLogonContext(lgCtx);
				} catch (LogonManagerException e) {
					String failedMsg = "Failed to resolve logon context!";
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, failedMsg);
					} else {
						smpLogger.logError(failedMsg);
					}
				}

				String timeoutMsg = "Calling onLogonFailed with timeout.";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, timeoutMsg);
				} else {
					smpLogger.logInfo(timeoutMsg);
				}
				// "PASSCODE_TIMEOUT" does not parse as an integer, so onLogonFailed resolves it
				// through errorStringMap to "Timeout has expired on App Passcode input!".
				onLogonFailed(lgCtx, ERROR_PASSCODE_TIMEOUT, new LogonManagerException(ERROR_PASSCODE_TIMEOUT,
						"Timeout has expired on passcode input."));
			}
		};

		secondAttempt = false;

		// The cached pool runs the LogonContextListener callbacks of resolveLogonContext off the
		// calling thread. The callbacks therefore run on pool threads, not on the UI thread.
		threadPool = Executors.newCachedThreadPool();

		lgCore = LogonCore.getInstance();
		// Registers this instance for registrationFinished, deregistrationFinished and the other
		// core callbacks. Any other listener set on LogonCore later would replace it.
		lgCore.setLogonCoreListener(this);
	}

	/**
	 * Reads the current logon context and lets the logon view resolve it.
	 * 
	 */
	public void handleLogon() {
		// A fresh context is rebuilt from LogonCore state and replaces lgCtx, so any earlier field
		// edits not pushed to the core are overwritten.
		lgCtx = this.getInstance().getLogonContext(ctx);

		// The already-logged-on case only informs the listener; the view still receives the
		// context to resolve afterwards.
		if (lgCtx.isUserLoggedOn()) {
			logonListener.onLogonFinished("User is logged on!", true, lgCtx);
		}

		logonView.resolveLogonContext(lgCtx, this, ctx);
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @return the LogonManager instance
	 */
	public static LogonManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Initializes the LogonManager.
	 * 
	 * @param logonListener
	 *            the object which implements LogonListener class
	 * @param context
	 *            the current context should be specified
	 * @param appId
	 *            the current appId should be specified
	 * @throws LogonManagerException
	 */
	public void init(LogonListener logonListener, Context context, String appId) throws LogonManagerException {
		// All three values are kept in fields that later methods use without null checks. The
		// context is cast to Activity whenever UI work is posted, so it must be an Activity.
		this.ctx = context;
		this.appId = appId;
		this.logonListener = logonListener;

		smpLogger = Supportability.getInstance().getClientLogger(context, "com.sap.smp.logonui");

		String msg = "Initialization of input fields";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}

		// Each definition has an id, a flag, an optional validation pattern and a numeric limit.
		// The same ids are read back by getLogonField and clearLogonField throughout the class, so
		// renaming one here breaks those lookups.
		supFields.put("SUP_SERVER_URL", new DefaultLogonField(
				"SUP_SERVER_URL", true, REGEXP_SERVER_URL, 2048));
		supFields.put("ENDPOINTUSER", new DefaultLogonField(
				"ENDPOINTUSER", true, null, 512));
		supFields.put("ENDPOINTPASSWORD", new DefaultLogonField(
				"ENDPOINTPASSWORD", true, null, 255));
		supFields.put("AFARIAUSER", new DefaultLogonField("AFARIAUSER",
				false, null, 512));
		supFields.put("AFARIAPASSWORD", new DefaultLogonField(
				"AFARIAPASSWORD", false, null, 255));
		supFields.put("USERNAME", new DefaultLogonField("USERNAME",
				false, null, 128));
		supFields.put("ACTIVATIONCODE", new DefaultLogonField(
				"ACTIVATIONCODE", false, null, 10));
		supFields.put("GENERAL_VAULT_PASSWORD", new DefaultLogonField(
				"GENERAL_VAULT_PASSWORD", false, null, 255));
		supFields.put("SUP_SERVER_PORT", new DefaultLogonField(
				"SUP_SERVER_PORT", true, REGEXP_SERVER_PORT, 5));
		supFields.put("SUP_SERVER_FARMID", new DefaultLogonField("SUP_SERVER_FARMID", false,
				null, 255));
		supFields.put("SECURITYCONFIG", new DefaultLogonField(
				"SECURITYCONFIG", false, null, 255));
		supFields.put("URL_SUFFIX", new DefaultLogonField(
				"URL_SUFFIX", false, REGEXP_URL_SUFFIX, 2048));
		supFields.put("MCIMPASSCODE", new DefaultLogonField(
				"MCIMPASSCODE", false, null, 255));
		supFields.put("GATEWAYCLIENT", new DefaultLogonField(
				"GATEWAYCLIENT", false, null, 128));
		supFields.put("DOMAIN", new DefaultLogonField("DOMAIN", false,
				null, 128));
		supFields.put("SUP_PINGPATH", new DefaultLogonField("SUP_PINGPATH",
				false, REGEXP_URL_SUFFIX, 2048));

		// A missing or inaccessible IMO library is only logged. imoChannel stays null and the
		// manager continues, so only the IMO channel path depends on it.
		try {
			imoChannel = new IMOChannelReflection();
		} catch (ClassNotFoundException cnfe) {
			String missingMsg = cnfe.getLocalizedMessage() + " library is missing.";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, missingMsg);
			} else {
				smpLogger.logInfo(missingMsg);
			}
		} catch (InstantiationException innfe) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, innfe.getLocalizedMessage());
			} else {
				smpLogger.logError(innfe.getLocalizedMessage());
			}
		} catch (IllegalAccessException iae) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, iae.getLocalizedMessage());
			} else {
				smpLogger.logError(iae.getLocalizedMessage());
			}
		}

		// The core is initialized last, after the field map exists, because callbacks from it can
		// call getLogonContextFromCore, which reads supFields.
		lgCore.init(context, appId);
	}

	/**
	 * Lock the vault if it is open
	 * 
	 * @throws LogonManagerException
	 *             if any error occurs during locking
	 *             */
	public void lockVault() throws LogonManagerException {
		try {
			lgCore.lockStore();
		} catch (LogonCoreException lce) {
			throw new LogonManagerException(ERROR_UNLOCK_VAULT, "Vault couldn't be locked!", lce);
		}
	}

	/**
	 * Sets the passcode set in User Settings success indicator
	 * 
	 * @param passcodeState
	 *            true if passcode is set, false otherwise
	 * 
	 */
	public void setPasscodeState(boolean passcodeState) {
		// The flag is written to the shared "MAF_PREFERENCE_FILE" used by the other preference
		// methods. commit writes synchronously.
		final SharedPreferences prefs = ctx.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE);
		final SharedPreferences.Editor pEditor = prefs.edit();
		pEditor.putBoolean(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString(), passcodeState);
		pEditor.commit();
	}

	/**
	 * Return the passcode set in User Settings success indicator
	 * */
	public boolean getPasscodeState() {

		final SharedPreferences prefs = ctx.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE);

		// When the key is absent the default true is written back, so later reads and other
		// components find an explicit value.
		boolean pState = true;
		if (prefs.contains(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString())) {
			pState = prefs.getBoolean(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString(), true);
		} else {
			final SharedPreferences.Editor pEditor = prefs.edit();
			pEditor.putBoolean(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PASSCODESTATUS.toString(), pState);
			pEditor.commit();
		}
		return pState;
	}

	/**
	 * Resolves the onboarding process asynchronously from the application's point of view. The result is reported
	 * through the given listener.
	 * 
	 * @param logonContext
	 *            is {@link LogonContext} field according to the application and the site settings
	 * @param logonContextListener
	 *            is the callback interface between the manager and the onboarding process
	 */
	public void resolveLogonContextAsync(final LogonContext logonContext, final LogonContextListener logonContextListener) {
		// forceAsync true makes every listener callback run on threadPool, while the resolving
		// work itself runs on the caller's thread. That work can block on user input, so the
		// caller must not be the UI thread.
		resolveLogonContext(logonContext, logonContextListener, true);
	}

	/**
	 * @param logonContext
	 *            the logon context
	 * @param logonContextListener
	 *            the listener for LogonContext callbacks
	 * @param forceAsync
	 *            if true, the callback will be performed asynchronously, on the calling thread otherwise
	 */
	private void resolveLogonContext(final LogonContext logonContext,
			final LogonContextListener logonContextListener, boolean forceAsync) {
		// Order of work: validate arguments, store the context as lgCtx, resolve it, then report
		// exactly one of canceled, finished or failed. A logout context reports canceled; a
		// vault-screen context reports finished; a registration context reports nothing here,
		// because its result comes later from registrationFinished.
		String startMsg = "start onboarding process";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, startMsg);
		} else {
			smpLogger.logInfo(startMsg);
		}

		if (logonContext == null) {
			throw new IllegalArgumentException("LogonContext must not be null");
		}

		if (logonContextListener == null) {
			throw new IllegalArgumentException("LogonContextListener must not be null");
		}

		// The HTTPS choice is copied from the context before resolving, because doIMOVault reads
		// isHttpsConnection to decide whether to run httpsProcedure.
		isHttpsConnection = logonContext.isServerHttps();

		try {
			// The manager keeps a reference to the caller's context; later callbacks such as
			// registrationFinished and onPasswordGiven use lgCtx.
			this.lgCtx = logonContext;
			lgCtx.setApplicationContext(ctx);

			String resolveMsg = "internal resolve started";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, resolveMsg);
			} else {
				smpLogger.logInfo(resolveMsg);
			}
			internalResolveLogonContext(logonContext);

			// After a logout the listener receives a newly built context with a logout connection
			// rather than the caller's context.
			if (logonContext.isAtLogout()) {
				final LogonContext emptyLogonContext = this.getLogonContext(null);
				emptyLogonContext.setLogonConnection(LogonConnection.getInstanceOnLogout());

				if (forceAsync) {
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							logonContextListener.onLogonCanceled(emptyLogonContext);
						}
					});
				} else {
					logonContextListener.onLogonCanceled(emptyLogonContext);
				}

			} else if (logonContext.isAtVaultScreen()) {
				// if SSO MCIM Pin was set but is has expired then ask the user
				// for the new one

				boolean ssoExpired = LogonCore.MCIMStatus.mcimInvalidPin.equals(LogonCore.getInstance().getLogonContext()
						.getMCIMState());
				boolean mcimInstalled;
				// MCIM is treated as installed only when the ClientHub library is present and
				// available, no SSO pin is held yet, and MCIM was not skipped. Otherwise pin entry
				// depends on the pin having become invalid.
				if (!ClientHubAccessHelper.getInstance().isLibrary() || !ClientHub.getInstance().isAvailable()
						|| lgCore.getLogonContext().getSSOPin() != null
						|| LogonCore.MCIMStatus.mcimSkipped.equals(lgCore.getLogonContext().getMCIMState())) {

					mcimInstalled = false;
				} else {
					mcimInstalled = true;
				}

				// The pin dialog is requested on a pool thread while this thread waits on the
				// monitor until notifyManager sets mcimReady. Resetting mcimReady first prevents
				// an earlier notification from releasing this wait.
				if (mcimInstalled
						|| (ssoExpired && !LogonCore.MCIMStatus.mcimSkipped.equals(lgCore.getLogonContext().getMCIMState()))) {

					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							logonContextListener.onSSOPinExpired();

						}
					});

					synchronized (this) {
						mcimReady = false;
						while (!mcimReady) {
							try {
								this.wait();
							} catch (InterruptedException ie) {
								String interruptMsg = "Manager is interrupted!";
								if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
									MAFLogger.e(LOG_TAG, interruptMsg);
								} else {
									smpLogger.logError(interruptMsg);
								}

							}
						}
					}

					// The resulting MCIM state is persisted before it is checked, so a canceled or
					// failed pin entry is also recorded in preferences.
					final SharedPreferences prefs = ctx.getSharedPreferences("MAF_PREFERENCE_FILE",
							Context.MODE_PRIVATE);
					final SharedPreferences.Editor pEditor = prefs.edit();
					pEditor.putString(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_MCIMSTATUS.toString(), lgCore
							.getLogonContext().getMCIMState().toString());
					pEditor.commit();

					// Valid or provisioned states continue to onLogonFinished. Invalid pin, cancel
					// and forgot each throw with their own code. Skipped tells the core to skip
					// the pin and continues; anything else throws ERROR_SSO_PASS_UNEXPECTED.
					LogonCore.MCIMStatus status = lgCore.getLogonContext().getMCIMState();
					if (status.equals(LogonCore.MCIMStatus.mcimValidPin)
							|| status.equals(LogonCore.MCIMStatus.mcimProvisionComplete)
							|| status.equals(LogonCore.MCIMStatus.mcimProvisionedLogonData)) {
						String pinOkMsg = "MCIM pin is correct";
						if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
							MAFLogger.i(LOG_TAG, pinOkMsg);
						} else {
							smpLogger.logInfo(pinOkMsg);
						}
					} else if (status.equals(LogonCore.MCIMStatus.mcimInvalidPin)) {
						throw new LogonManagerException(ERROR_INVALID_SSO_PASSCODE, "invalid pin");
					} else if (SSOPasscodeEntryDialog.isCanceled()) {
						throw new LogonManagerException(ERROR_SSO_PASS_USER_CANCELLED_OPERATION,
								"user canceled operation");
					} else if (LogonCore.MCIMStatus.mcimSkipped.equals(status)) {
						LogonCore.getInstance().skipSSOPasscode();
					} else if (SSOPasscodeEntryDialog.isForgot()) {
						throw new LogonManagerException(ERROR_SSO_PASS_USER_FORGOT, "user forgot sso pin");
					}else {
						throw new LogonManagerException(ERROR_SSO_PASS_UNEXPECTED, "unexpected error");
					}
				}

				// This point is reached for vault-screen contexts whether or not the MCIM pin step
				// ran.
				if (forceAsync) {
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							logonContextListener.onLogonFinished(logonContext);
						}
					});
				} else {
					logonContextListener.onLogonFinished(logonContext);
				}
			}
		} catch (DataVaultException dve) {
			String errorMsg = "Vault password error!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, errorMsg, dve);
			} else {
				smpLogger.logError(errorMsg);
			}

			// Every failure reaches the listener through onLogonFailed; a DataVaultException
			// reports its message text as the error code.
			if (forceAsync) {
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						logonContextListener.onLogonFailed(logonContext, dve.getMessage(), dve);
					}
				});
			} else {
				logonContextListener.onLogonFailed(logonContext, dve.getMessage(), dve);
			}
		} catch (LogonManagerException lme) {
			String errorMsg = "Calling onLogonFailed, ";
			if (lme != null) {
				errorMsg += lme.getMessage();
				if (lme.getCause() != null) {
					errorMsg += ", " + lme.getCause().getMessage();
				}

				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, errorMsg);
				} else {
					smpLogger.logInfo(errorMsg);
				}

				// The LogonManagerException's own error code is passed on, so onLogonFailed can
				// map it through errorStringMap or errorIntMap.
				if (forceAsync) {
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							logonContextListener.onLogonFailed(logonContext, lme.getErrorCode(), lme);
						}
					});
				} else {
					logonContextListener.onLogonFailed(logonContext, lme.getErrorCode(), lme);
				}
			}
		} catch (LogonCoreException lce) {
			// A LogonCoreException is logged and reported to the listener as a failure.
			String errorMsg = "Failed to validate SSO Pincode from MCIM!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, errorMsg);
			} else {
				smpLogger.logError(errorMsg);
			}

			if (forceAsync) {
				threadPool.execute(new Runnable() {
					@Override
					public void run() {
						logonContextListener.onLogonFailed(logonContext, lce.getErrorCode(), lce);
					}
				});
			} else {
				logonContextListener.onLogonFailed(logonContext, lce.getErrorCode(), lce);
			}
		}

	}

	/**
	 * Resolves the removal of a Mobile Business Application from the client device. In other words, it implements the
	 * logout functionality.
	 * 
	 * @throws LogonManagerException
	 */
	public void resolveLogout() throws LogonManagerException {
		// Falls back to the core's state when no context was resolved yet, for example when logout
		// is the first call after init.
		if (lgCtx == null) {
			lgCtx = getLogonContextFromCore(ctx);
		}

		if (lgCtx != null) {
			lgCtx.setAtLogout(true);
			internalResolveLogonContext(lgCtx);
		}

		// The store and stored certificate are removed even when lgCtx is null. A certificate
		// deletion failure is only logged, while a store removal failure aborts with
		// ERROR_REMOVE_VAULT and leaves the context flags set.
		try {
			lgCore.removeStore();
			if (certProv != null) {
				certProv.deleteStoredCertificate();
			}
		} catch (LogonCoreException lce) {
			throw new LogonManagerException(ERROR_REMOVE_VAULT, "Vault couldn't be removed!", lce);
		} catch (CertificateProviderException e) {
			String errorMsg = "Delete stored certificate error!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, errorMsg, e);
			} else {
				smpLogger.logError(errorMsg);
			}
		}

		// The flags are cleared so the next internalResolveLogonContext call on this context takes
		// the registration branch instead of logout or unlock.
		if (lgCtx != null) {
			lgCtx.setAtLogout(false);
			lgCtx.setAtVaultScreen(false);
			lgCtx.setAtPasscodeInput(false);
		}
	}

	/**
	 * Unlocks the DataVault and starts the IMO client.
	 * 
	 * @param logonContext
	 *            the current context
	 * @throws LogonManagerException
	 *             is thrown if anything fails
	 */
	private void doIMOVault(LogonContext logonContext) throws LogonManagerException {
		String startMsg = "Unlock DataVault process started";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, startMsg);
		} else {
			smpLogger.logInfo(startMsg);
		}

		// Throws before any unlock attempt if the password field is missing or fails validation.
		checkFieldValues(logonContext, new String[] { "GENERAL_VAULT_PASSWORD" });

		try {
			String pwd = logonContext.getLogonField("GENERAL_VAULT_PASSWORD").getStrValue();

			lgCore.unlockStore(pwd);

			String successMsg = "DataVault successfully unlocked";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, successMsg);
			} else {
				smpLogger.logInfo(successMsg);
			}
		} catch (LogonCoreException lex) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, lex.getMessage(), lex);
			} else {
				smpLogger.logError(lex.getMessage(), lex);
			}

			// If the store still exists, the password was wrong and the method stops. If the store
			// is gone, any IMO user registration is deleted and the method continues to start the
			// client.
			if (lgCore.isStoreAvailable()) {
				throw new LogonManagerException(ERROR_INVALID_VAULT_PASSWORD, "Invalid vault password", lex);
			} else {
				try {
					imoChannel.deleteIMOUser();
				} catch (IllegalArgumentException iae) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, iae.getLocalizedMessage());
					} else {
						smpLogger.logError(iae.getLocalizedMessage());
					}

				} // if an active IMO registration exists it needs to be
				// deleted
			}
		}

		// The HTTPS setup step runs only for HTTPS connections and must come before startClient.
		if (isHttpsConnection) {

			try {
				imoChannel.httpsProcedure(this);

			} catch (IllegalArgumentException iae) {
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, iae.getLocalizedMessage());
				} else {
					smpLogger.logError(iae.getLocalizedMessage());
				}

			}
		} // When choose https channel
		// Reflection failures from starting the client are logged, not thrown, so doIMOVault can
		// return normally without a running client.
		try {
			imoChannel.startClient();
		} catch (IllegalArgumentException iae) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, iae.getLocalizedMessage());
			} else {
				smpLogger.logError(iae.getLocalizedMessage());
			}

		} catch (IllegalAccessException iae) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, iae.getLocalizedMessage());
			} else {
				smpLogger.logError(iae.getLocalizedMessage());
			}

		} catch (InvocationTargetException ite) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, ite.getLocalizedMessage());
			} else {
				smpLogger.logError(ite.getLocalizedMessage());
			}

		}

	}

	/**
	 * Unlocks the DataVault of the REST channel. If the vault is no longer available, the logout is resolved.
	 * 
	 * @param logonContext
	 *            the current context
	 * @throws LogonManagerException
	 *             is thrown if anything fails
	 */
	private void doRESTVault(LogonContext logonContext) throws LogonManagerException {
		String startMsg = "Unlock DataVault process started";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, startMsg);
		} else {
			smpLogger.logInfo(startMsg);
		}
		checkFieldValues(logonContext, new String[] { "GENERAL_VAULT_PASSWORD" });

		try {
			String pwd = logonContext.getLogonField("GENERAL_VAULT_PASSWORD").getStrValue();
			// With the passcode switched off in user settings, the store is unlocked with null
			// instead of the field value.
			boolean pState = logonContext.getPasscodeState();
			if (!pState) {
				pwd = null;
			}
			lgCore.unlockStore(pwd);

			String successMsg = "DataVault successfully unlocked";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, successMsg);
			} else {
				smpLogger.logInfo(successMsg);
			}

		} catch (LogonCoreException lex) {

			// handle corner case of expired passcode
			if (lex.getErrorCode().equals(String.valueOf(57))) {
				// Code 57 marks the passcode as expired for LogonView and later yields
				// ERROR_EXPIRED_VAULT_PASSWORD. setVaultPassword reads this flag to allow a change
				// without unlocking.
				LogonView.setPasscodeExpired(true);
			}

			// handle corner case of password policy change
			if (50 == Integer.parseInt(lex.getErrorCode()) || Integer.parseInt(lex.getErrorCode()) == 56
					|| Integer.parseInt(lex.getErrorCode()) == 52 || Integer.parseInt(lex.getErrorCode()) == 54
					|| Integer.parseInt(lex.getErrorCode()) == 55 || Integer.parseInt(lex.getErrorCode()) == 53
					|| Integer.parseInt(lex.getErrorCode()) == 51) {
				// Codes 50 to 56 mark a password policy change. Like the expired flag, it lets
				// setVaultPassword skip the unlock step and is cleared after a successful change.
				LogonView.setPolicyChanged(true);
			}

			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, lex.getMessage(), lex);
			} else {
				smpLogger.logError(lex.getMessage(), lex);
			}

			// When the store no longer exists, the registration is undone through the deregister
			// branch before the exception is thrown.
			if (lgCore.isStoreAvailable()) {

			} else {
				logonContext.setAtLogout(true);
				internalResolveLogonContext(logonContext);
			}
			// The exception is always thrown after the catch handling, so the caller never
			// proceeds as if the vault were open.
			if (lex.getErrorCode().equals(String.valueOf(57))) {
				throw new LogonManagerException(ERROR_EXPIRED_VAULT_PASSWORD, "Expired vault password", lex);
			} else {
				throw new LogonManagerException(ERROR_INVALID_VAULT_PASSWORD, "Invalid vault password", lex);
			}
		}
	}

	/**
	 * Unlocks the DataVault with the passcode of the given context.
	 * 
	 * @param logonContext
	 *            the current context
	 * @throws LogonManagerException
	 *             is thrown if anything fails
	 */
	private void doVault(LogonContext logonContext) throws LogonManagerException {
		String startMsg = "Unlock DataVault process started";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, startMsg);
		} else {
			smpLogger.logInfo(startMsg);
		}
		checkFieldValues(logonContext, new String[] { "GENERAL_VAULT_PASSWORD" });

		try {
			String pwd = logonContext.getLogonField("GENERAL_VAULT_PASSWORD").getStrValue();

			lgCore.unlockStore(pwd);

			String successMsg = "DataVault successfully unlocked";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, successMsg);
			} else {
				smpLogger.logInfo(successMsg);
			}

		} catch (LogonCoreException lex) {

			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, lex.getMessage(), lex);
			} else {
				smpLogger.logError(lex.getMessage(), lex);
			}
			// Both outcomes carry ERROR_INVALID_VAULT_PASSWORD; only the message differs,
			// depending on whether the store still exists.
			if (lgCore.isStoreAvailable()) {
				throw new LogonManagerException(ERROR_INVALID_VAULT_PASSWORD, "Invalid vault password", lex);
			} else {
				throw new LogonManagerException(ERROR_INVALID_VAULT_PASSWORD, "Vault has been deleted.", lex);
			}
		}
	}

	/**
	 * Checks if the value of the current field is valid.
	 * 
	 * @param logonContext
	 * @param fieldIds
	 * @throws LogonManagerException
	 *             is thrown if value of the current field is invalid
	 */
	private void checkFieldValues(LogonContext logonContext, String[] fieldIds) throws LogonManagerException {

		// A missing field throws at once. For each field not already VALID, the first one's
		// validateField result sets hasErrors, and once hasErrors is true it stays true, so a
		// single flagged field fails the whole call.
		boolean hasErrors = false;
		LogonField field = null;
		for (String fieldId : fieldIds) {
			field = logonContext.getLogonField(fieldId);

			if (field == null) {
				throw new LogonManagerException(ERROR_UNDEFINED_UI_FIELD, "Unknown field: " + fieldId);
			}

			// Fields already in the VALID state are not validated again.
			if (!field.getValidationState().equals(LogonField.ValidationStateEnum.VALID)) {
				if (!hasErrors) {
					hasErrors = field.validateField();
				} else {
					hasErrors = true;
				}
			}
		}

		if (hasErrors) {
			throw new LogonManagerException(ERROR_IN_LOGON_FIELDS, "At least one of the input fields contains invalid data");
		}
	}

	/**
	 * Registers, unlocks the vault or deregisters, depending on the state of the given context.
	 * 
	 * @see LogonManager#resolveLogonContextAsync(LogonContext, LogonContextListener)
	 * 
	 * @param logonContext
	 *            the current context values
	 * @throws LogonManagerException
	 *             is thrown if anything fails
	 */
	private void internalResolveLogonContext(LogonContext logonContext) throws LogonManagerException {
		// Defaults to false and becomes true only when one of the configured AuthConfig visitors
		// reports a certificate provider. That skips the later provider fetch in the non-MCIM
		// branch.
		boolean isCertificateSDKProvider = false;

		if (authConfs != null) {
			boolean end = true;
			AuthConfig authConf = null;
			LogonConfigurationVisitor visitor = null;

			Iterator<AuthConfig> iterator = authConfs.iterator();
			// Iteration stops at the first configuration whose accept returns true; any
			// configurations after it are not visited.
			while (iterator.hasNext() && (end)) {
				authConf = iterator.next();
				visitor = new LogonConfigurationVisitor(ctx, lgCtx, appId, certProv);
				isCertificateSDKProvider = authConf.accept(visitor);
				end = !isCertificateSDKProvider;
			}
		}

		boolean isLogout = logonContext.isAtLogout();
		boolean isDVScreen = logonContext.isAtVaultScreen();
		boolean isUserRegistered = lgCore.isRegistered();
		LogonCore.Channel channel = logonContext.getChannel();

		// Dispatch rule. Not registered and not at logout means register; at vault screen and not
		// logout means unlock by channel; logout means deregister. A registered context that is
		// neither at logout nor at the vault screen does nothing.
		if (!isUserRegistered && !isLogout) {
			// Deleting the vault
			try {
				// Any leftover store and stored certificate are removed before registering, so
				// registrationFinished can create a fresh store.
				lgCore.removeStore();
				if (certProv != null) {
					certProv.deleteStoredCertificate();
				}
			} catch (LogonCoreException lce) {
				throw new LogonManagerException(ERROR_REMOVE_VAULT, "Vault couldn't be removed!", lce);
			} catch (CertificateProviderException e) {
				String errorMsg = "Delete stored certificate error!";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, errorMsg, e);
				} else {
					smpLogger.logError(errorMsg, e);
				}
			}

			/* start the registration procedure. */
			String pin = logonContext.getLogonField("MCIMPASSCODE").getStrValue();

			if (logonContext.isMcim() && !LogonCore.MCIMStatus.mcimSkipped.equals(logonContext.getMCIMState())) {
				// the following call fetches OData/Backend user credentials and
				// Afaria credentials from the MCIM server.
				if (pin != null && pin.length() > 0) {
					// An empty or null pin reports ERROR_INVALID_SSO_PASSCODE and returns without
					// registering. A setSSOPasscode failure is only logged, and the resulting MCIM
					// state decides what follows.
					try {
						lgCore.setSSOPasscode(pin.toString());
					} catch (LogonCoreException e) {
						if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
							MAFLogger.e(LOG_TAG, e.getLocalizedMessage());
						} else {
							smpLogger.logError(e.getLocalizedMessage());
						}
					}
				} else {

					onLogonFailed(logonContext, ERROR_INVALID_SSO_PASSCODE, new LogonManagerException(
							ERROR_INVALID_SSO_PASSCODE, "SSO Passcode null or empty"));
					logonContext.setMCIMState(LogonCore.MCIMStatus.mcimNoPin);
					return;
				}

				// The context is rebuilt from the core so it carries any user, credentials and
				// MCIM state provisioned by setSSOPasscode.
				logonContext = getLogonContextFromCore(ctx);

				// Provisioned logon data still needs either a certificate, from the provider or
				// via the Afaria screen, or backend credentials. The unexpected-error,
				// credentials-only and no-information states ask for the full logon screen
				// instead.
				if (logonContext.getMCIMState() == LogonCore.MCIMStatus.mcimProvisionedLogonData) {
					LogonCore.UserCreationPolicy ucPolicy = logonContext.getUserCreationPolicy();
					// Get certificate from the certificate provider
					if (LogonCore.UserCreationPolicy.certificate.equals(ucPolicy)) {
						if (certProv != null) {
							getCertificateFromProvider(certProv);
						} else {
							if (!isAfariaAvailable()) {
								throw new LogonManagerException(ERROR_AFARIA_CLIENT_NOT_AVAILABLE,
										"Afaria is not available");
							} else {
								onAfariaCredentialsInput();
							}
						}
					} else {
						onIsCredentialsInput();
					}
				} else if (logonContext.getMCIMState() == LogonCore.MCIMStatus.mcimProvisionUnexpectedError
						|| logonContext.getMCIMState() == LogonCore.MCIMStatus.mcimProvisionedCredentials
						|| logonContext.getMCIMState() == LogonCore.MCIMStatus.mcimNoInformation) {
					// Blocks until onPasswordGiven, then registration continues with whatever the
					// user entered.
					onIsDataAndCredentialsInput();
				} else if (logonContext.getMCIMState() == LogonCore.MCIMStatus.mcimInvalidPin) {
					onLogonFailed(logonContext, ERROR_INVALID_SSO_PASSCODE, new LogonManagerException(
							ERROR_INVALID_SSO_PASSCODE, "Invalid SSO Passcode"));
					logonContext.setMCIMState(LogonCore.MCIMStatus.mcimNoPin);
					return;
				}
			} else {

				// Non-MCIM path. A completed Afaria provisioning is handled first; then, while the
				// core asks for Afaria credentials, the entered values are sent and the new state
				// decides the next screen.
				LogonCore.AfariaStatus aState = logonContext.getAfariaState();

				if (LogonCore.AfariaStatus.kAfariaStatusProvisionComplete.equals(aState)) {
					onAfariaProvisioningComplete(logonContext);
				}
				// Each pass sends the fields' current values, rereads the state and blocks on the
				// screen chosen by the switch. The loop ends once the core reports any state other
				// than credentials-needed.
				while (LogonCore.AfariaStatus.kAfariaStatusCredentialsNeeded.equals(aState)) {
					// The credentials are read from lgCtx, not from the local logonContext
					// variable, which is reassigned inside the loop.
					char[] aUser = lgCtx.getLogonField("AFARIAUSER").getCharValue();
					char[] aPwd = lgCtx.getLogonField("AFARIAPASSWORD").getCharValue();
					lgCore.setAfariaCredentials(String.valueOf(aUser), String.valueOf(aPwd));
					aState = LogonCore.getInstance().getLogonContext().getAfariaState();
					logonContext = getLogonContextFromCore(ctx);

					switch (aState) {
					case kAfariaStatusProvisionDataNotAvailable:
						onIsDataAndCredentialsInput();
						break;
					case kAfariaStatusProvisionComplete:
						onAfariaProvisioningComplete(logonContext);
						break;
					case kAfariaStatusCredentialsNeeded:
						onAfariaCredentialsInput();
						break;
					default:
						onIsDataAndCredentialsInput();
						break;
					}
				}

				// Get certificate from the certificate provider
				if (!isCertificateSDKProvider) {
					// The provider is queried only when the policy is certificate, a provider is
					// registered, and the completed-provisioning branch, which already fetched
					// one, did not run.
					LogonCore.UserCreationPolicy ucPolicy = logonContext.getUserCreationPolicy();
					if (LogonCore.UserCreationPolicy.certificate.equals(ucPolicy) && certProv != null
							&& !LogonCore.AfariaStatus.kAfariaStatusProvisionComplete.equals(aState)) {
						getCertificateFromProvider(certProv);
					}
				}
			}

			((Activity) ctx).runOnUiThread(new Runnable() {
				// Progress is shown on the UI thread because this method runs on a worker thread.
				@Override
				public void run() {
					logonView.showProgress(ctx);
				}
			});

			// Registration runs in LogonCore; its result arrives later through
			// registrationFinished rather than as a return value.
			lgCore.register(getCoreFromLogonContext(logonContext));
		} else if (isDVScreen && !isLogout) {
			// The unlock variant depends on the channel: IMO additionally starts the IMO client,
			// REST honours the passcode setting and error codes, and any other channel uses a
			// plain unlock.
			switch (channel) {
			case IMO:
				doIMOVault(logonContext);
				break;
			case REST:
				doRESTVault(logonContext);
				break;
			default:
				doVault(logonContext);
				break;
			}
			// The password and credential fields are cleared only after a successful unlock; an
			// exception from the do...Vault methods skips this step.
			logonContext.clearLogonField("GENERAL_VAULT_PASSWORD");
			logonContext.clearLogonField("ENDPOINTUSER");
			logonContext.clearLogonField("ENDPOINTPASSWORD");
			logonContext.clearLogonField("AFARIAUSER");
			logonContext.clearLogonField("AFARIAPASSWORD");
		} else if (isLogout) {
			// Deregistration completes asynchronously; deregistrationFinished then deletes the
			// stored certificate.
			lgCore.deregister();
		}

	}

	/**
	 * Invokes the certificate provider.
	 * 
	 * @param provider
	 *            Certificate provider
	 * @throws LogonManagerException
	 *             Defined exception is returned
	 */
	private void getCertificateFromProvider(CertificateProvider provider) throws LogonManagerException {
		// Blocks until the provider calls back through MyCertificateProviderListener. On success
		// the listener has already passed the key manager to LogonCore.
		MyCertificateProviderListener callback = new MyCertificateProviderListener(ctx);
		// The monitor is held before getCertificate is called, so a callback from another thread
		// cannot notify until this thread is waiting. The isNotified loop covers a provider that
		// answers synchronously and also guards against spurious wakeups.
		synchronized (callback) {
			provider.getCertificate(callback);
			while (!callback.isNotified()) {
				try {
					callback.wait();
				} catch (InterruptedException ie) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ie.getMessage());
					} else {
						smpLogger.logError(ie.getMessage());
					}
				}
			}
		}

		// A failure is rethrown with the provider's integer code as a string. onLogonFailed then
		// parses it, so a code such as 404 would show the errorIntMap text "Http error: Not
		// found!".
		if (callback.isSuccess()) {
		} else {
			int eCode = callback.getErrorCode();
			String eMsg = callback.getErrorMsg();
			throw new LogonManagerException(String.valueOf(eCode), eMsg);
		}
	}

	private void onAfariaProvisioningComplete(LogonContext logonContext) throws LogonManagerException {
		// Under the certificate policy a certificate is fetched only if a provider is registered.
		// Under any other policy the credentials screen is shown only when ENDPOINTUSER is still
		// empty.
		LogonCore.UserCreationPolicy uPolicy = logonContext.getUserCreationPolicy();
		// Get certificate from the certificate provider
		if (LogonCore.UserCreationPolicy.certificate.equals(uPolicy)) {
			if (certProv != null) {
				MyCertificateProviderListener callback = new MyCertificateProviderListener(ctx);
				synchronized (callback) {
					certProv.getCertificate(callback);
					while (!callback.isNotified()) {
						try {
							callback.wait();
						} catch (InterruptedException ie) {
							MAFLogger.e(LOG_TAG, ie.getMessage());
							smpLogger.logError(ie.getMessage());
						}
					}
				}

				if (!callback.isSuccess()) {
					int eCode = callback.getErrorCode();
					String eMsg = callback.getErrorMsg();
					throw new LogonManagerException(String.valueOf(eCode), eMsg);
				}
			}
		} else if (logonContext.getLogonField("ENDPOINTUSER").getStrValue() == null
				|| logonContext.getLogonField("ENDPOINTUSER").getStrValue().length() == 0) {
			// Blocks the calling thread until onPasswordGiven.
			onIsCredentialsInput();
		}
	}

	/**
	 * Check if Afaria is available
	 * 
	 * @return true if available
	 */
	private boolean isAfariaAvailable() {
		boolean isAfariaClientAvailable;

		// The package lookup only tests presence: success means installed, and
		// NameNotFoundException means absent.
		PackageManager packageManager = ctx.getPackageManager();
		try {
			packageManager.getPackageInfo(AFARIA_PACKAGE_NAME, PackageManager.GET_META_DATA);
			isAfariaClientAvailable = true;
		} catch (PackageManager.NameNotFoundException e) {
			isAfariaClientAvailable = false;
		}
		return isAfariaClientAvailable;
	}

	/**
	 * Changes the application passcode of the vault.
	 * 
	 * @param newPass
	 *            the new passcode
	 * @param oldPass
	 *            the current passcode
	 * @param confPass
	 *            the confirmation of the new passcode
	 * @param logonListener
	 * @return true if the passcode was changed
	 */
	public boolean setVaultPassword(String newPass, String oldPass, String confPass, LogonContextListener logonListener) {
		// Returns false without side effects when the new passcode and its confirmation differ. A
		// null newPass skips the comparison.
		boolean result = false;
		if (newPass != null && !newPass.equals(confPass)) {
			return result;
		}

		final LogonCore lgCore = LogonCore.getInstance();
		// The old passcode is checked by unlocking unless the store is already open or LogonView
		// flagged an expired passcode or a policy change; in those cases the change proceeds
		// without unlocking.
		if (lgCore.isStoreOpen() || LogonView.isPasscodeExpired() || LogonView.isPolicyChanged()) {
			// store is open already or the passcode has to be changed without unlocking
		} else {
			try {
				lgCore.unlockStore(oldPass);
			} catch (LogonCoreException e) {
				return result;
			}

			if (!lgCore.isStoreOpen()) {
				return result;
			}
		}

		// Requires lgCtx to be set by an earlier resolve or handleLogon.
		final boolean isPwdOn = lgCtx.getPasscodeState();

		try {
			// On success both LogonView flags are cleared, so later unlock failures are judged
			// afresh.
			lgCore.changeApplicationPassword(oldPass, newPass, isPwdOn);
			result = true;
			LogonView.setPasscodeExpired(false);
			LogonView.setPolicyChanged(false);
		} catch (LogonCoreException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Sets logon shared preference
	 * 
	 * @param context
	 *            Context
	 * @param key
	 *            SharedPreferenceKeys
	 * @param value
	 *            Preference value
	 */
	public void setLogonSharedPreference(Context context, LogonCore.SharedPreferenceKeys key, String value) {
		final SharedPreferences prefs = context.getSharedPreferences("MAF_PREFERENCE_FILE", Context.MODE_PRIVATE);
		final SharedPreferences.Editor preferenceEditor = prefs.edit();
		// Only the MOBILEPLACE key is stored as a boolean. Boolean.parseBoolean turns "TRUE" into
		// true and any other text, including null, into false.
		if (key == LogonCore.SharedPreferenceKeys.PREFERENCE_ID_MOBILEPLACE) {
			boolean b = Boolean.parseBoolean(value);
			preferenceEditor.putBoolean(key.toString(), b);
		} else {
			preferenceEditor.putString(key.toString(), value);
		}
		preferenceEditor.commit();
	}

	/**
	 * @param context
	 *            Context
	 * @param key
	 *            SharedPreferenceKeys
	 * @return String value of the key or "defvalue" if not set
	 */
	public String getLogonSharedPreference(Context context, LogonCore.SharedPreferenceKeys key) {
		final SharedPreferences preferences = context.getSharedPreferences("MAF_PREFERENCE_FILE",
				Context.MODE_PRIVATE);
		// Returns the literal "defvalue" when the key has never been stored.
		return preferences.getString(key.toString(), "defvalue");
	}

	/**
	 * Return HTTPS connection setting
	 * */
	public boolean getHttpsConnection() {
		return this.isHttpsConnection;
	}

	/**
	 * Set HTTPS connection setting
	 * */
	public void setHttpsConnection(boolean b) {
		this.isHttpsConnection = b;
	}

	/**
	 * creates LogonContext object from logon core.
	 */
	public LogonContext getLogonContext(Context ctx) {
		return getLogonContextFromCore(ctx);
	}

	/**
	 * create LogonContext object from core
	 * 
	 * @param ctx
	 *            Context
	 * @return logonContext
	 */
	private LogonContext getLogonContextFromCore(Context ctx) {

		// Builds a LogonContext from the core's current state, writing values into the shared
		// supFields map. Every context built here therefore works on the same LogonField objects.
		final LogonCoreContext lgcCtx = lgCore.getLogonContext();

		final LogonConnection logonConnection = new LogonConnection(lgcCtx.getChannel(), lgcCtx.getDVType(),
				lgcCtx.getUserCreationPolicy(), lgcCtx.isMCIM(), lgcCtx.isAfaria(), lgcCtx.isHttps());

		try {
			// Credentials are copied only when both user and password are present, so a partial
			// pair leaves the previous field values in place.
			if (lgcCtx.getBackendUser() != null && lgcCtx.getBackendPassword() != null) {
				supFields.get("ENDPOINTPASSWORD").setValue(lgcCtx.getBackendPassword());
				supFields.get("ENDPOINTUSER").setValue(lgcCtx.getBackendUser());
			}
			if (lgcCtx.getAfariaUser() != null && lgcCtx.getAfariaPassword() != null) {
				supFields.get("AFARIAUSER").setValue(String.valueOf(lgcCtx.getAfariaUser()));
				supFields.get("AFARIAPASSWORD").setValue(String.valueOf(lgcCtx.getAfariaPassword()));
			}
		} catch (LogonCoreException e) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, e.getLocalizedMessage());
			} else {
				smpLogger.logError(e.getLocalizedMessage());
			}
		}
		// These fields are always overwritten from the core, even with null values.
		supFields.get("USERNAME").setValue(lgcCtx.getSupUserName());
		supFields.get("ACTIVATIONCODE").setValue(lgcCtx.getSupPassword());
		supFields.get("SUP_SERVER_URL").setValue(lgcCtx.getHost());
		supFields.get("SUP_SERVER_PORT").setValue(lgcCtx.getPort().toString());
		supFields.get("SUP_SERVER_FARMID").setValue(lgcCtx.getFarmId());
		supFields.get("SECURITYCONFIG").setValue(lgcCtx.getSecurtityConfig());
		supFields.get("URL_SUFFIX").setValue(lgcCtx.getResourcePath());
		supFields.get("GATEWAYCLIENT").setValue(lgcCtx.getGatewayClient());
		supFields.get("DOMAIN").setValue(lgcCtx.getDomain());
		supFields.get("SUP_PINGPATH").setValue(lgcCtx.getPingpath());

		// The new context does not copy the logout, vault-screen or passcode-input flags; callers
		// set those as needed.
		LogonContext lgCtx = new LogonContext(logonConnection, supFields);
		lgCtx.setApplicationContext(ctx);
		lgCtx.setPwdPolicyWritable(lgcCtx.isVaultTimeoutWritable());
		lgCtx.setLastException(lgcCtx.getLastException());

		return lgCtx;
	}

	/**
	 * Converts the local LogonContext to the LogonCore representation.
	 * 
	 * @param lgCtx
	 *            local LogonContext
	 * @return LogonCore representation of LogonContext
	 */
	private LogonCoreContext getCoreFromLogonContext(LogonContext lgCtx) {
		// Rather than creating a new object, this writes the context's values into LogonCore's own
		// context object and returns it. Any later core call sees these values.
		final LogonCoreContext lgcCtx = LogonCore.getInstance().getLogonContext();

		lgcCtx.setAppId(appId);
		lgcCtx.setFarmId(lgCtx.getLogonField("SUP_SERVER_FARMID").getStrValue());
		lgcCtx.setHost(lgCtx.getLogonField("SUP_SERVER_URL").getStrValue());
		lgcCtx.setPort(lgCtx.getLogonField("SUP_SERVER_PORT").getIntValue());
		lgcCtx.setRegistered(lgCtx.isRegistered());
		lgcCtx.setResourcePath(lgCtx.getUrlSuffix());
		lgcCtx.setGatewayClient(lgCtx.getGatewayClient());
		lgcCtx.setDomain(lgCtx.getDomain());
		lgcCtx.setPingpath(lgCtx.getPingPath());
		lgcCtx.setSecureStoreOpen(lgCtx.isUserLoggedOn());
		lgcCtx.setLastException(lgCtx.getLastException());
		lgcCtx.setSecurtityConfig(lgCtx.getLogonField("SECURITYCONFIG").getStrValue());
		lgcCtx.setSupPassword(lgCtx.getLogonField("ACTIVATIONCODE").getStrValue());
		lgcCtx.setSupUserName(lgCtx.getLogonField("USERNAME").getStrValue());

		// A failure setting credentials is only logged, so registration can still proceed with the
		// other values.
		try {
			lgcCtx.setBackendUser(lgCtx.getLogonField("ENDPOINTUSER").getStrValue());
			lgcCtx.setBackendPassword(lgCtx.getLogonField("ENDPOINTPASSWORD").getStrValue());
			lgcCtx.setAfariaUser(lgCtx.getLogonField("AFARIAUSER").getCharValue());
			lgcCtx.setAfariaPassword(lgCtx.getLogonField("AFARIAPASSWORD").getCharValue());
		} catch (LogonCoreException lce) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, lce.getLocalizedMessage());
			} else {
				smpLogger.logError(lce.getLocalizedMessage());
			}
		}

		return lgcCtx;
	}

	@Override
	public void registrationFinished(boolean result, String message, int errorCode,
			DataVault.DVPasswordPolicy policy) {
		// Called by LogonCore after register. On success it blocks until a passcode is accepted
		// and the store is built; the finally block always hides the progress indicator.
		try {
			lgCtx = getLogonContextFromCore(ctx);

			if (result) {

				String finishedMsg = "Calling onLogonFinished with " + message + ", " + errorCode;
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, finishedMsg);
				} else {
					smpLogger.logInfo(finishedMsg);
				}
				// The 15-minute timeout starts before the passcode screen, so the timeout runnable
				// cancels the registration if the loop below does not finish in time.
				timeOutHandler.postDelayed(timeOutRunnable, passcodeScreenTimeout);
				// With an always-off vault type no passcode screen is shown, and the loop below
				// reads the field value as it is.
				if (!LogonCore.DVType.alwaysoff.equals(lgCtx.getDvType())) {
					onIsPasswordInput();
				}
				lgCtx.setAtPasscodeInput(true);
				lgCtx.setAtVaultScreen(true);

				// Each pass rebuilds the store from scratch with the entered passcode. A policy
				// violation toasts, asks for input again and repeats, so the loop ends only after
				// the store is built and the flag is cleared.
				while (lgCtx.isAtPasscodeInput()) {
					final LogonCore lgCore = LogonCore.getInstance();
					try {
						// The store from any earlier failed pass is removed so createStore starts
						// clean.
						lgCore.removeStore();

						String pwd = lgCtx.getLogonField("GENERAL_VAULT_PASSWORD").getStrValue();

						// An empty passcode is passed to the store as null.
						if ("".equals(pwd)) {
							pwd = null;
						}

						// boolean of password set in User Settings
						boolean isPwdOn = lgCtx.getPasscodeState();

						lgCore.createStore(pwd, isPwdOn);
						lgCore.unlockStore(pwd);

						lgCtx.setPwdPolicy(policy);

						// Make sure that the lock timeout is still set to Zero

						policy.setLockTimeout(0);

						// The lock timeout is forced to zero on the core's policy while the store
						// is open.
						lgCore.setSecureStorePasswordPolicy(policy);

						// Locking and unlocking again checks the new passcode against the stored
						// policy before the registration is persisted.
						lgCore.lockStore();
						lgCore.unlockStore(pwd);

						// The registration and auth configurations are persisted only after the
						// store is built, because persistAuthConfigs writes into the store.
						lgCore.persistRegistration();

						// persist authentication configurations
						persistAuthConfigs();

						lgCtx.setAtPasscodeInput(false);

						// The timeout is cancelled only on success, so a user stuck in repeated
						// policy violations is still timed out.
						timeOutHandler.removeCallbacks(timeOutRunnable);
						lgCtx.setLastException("");
						onLogonFinished(lgCtx);
					} catch (LogonCoreException dve) {

						// The core's error code is stored as the last exception;
						// getLogonContextFromCore later copies it into new contexts.
						lgCore.getLogonContext().setLastException(dve.getErrorCode());

						onPolicyViolation();

						String violatedMsg = "Password policy has been violated!";
						if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
							MAFLogger.w(LOG_TAG, violatedMsg);
						} else {
							smpLogger.logWarning(violatedMsg);
						}

						onIsPasswordInput();
					} finally {
						// The credential fields are blanked after every pass, successful or not.
						supFields.get("ENDPOINTPASSWORD").setValue("");
						supFields.get("ENDPOINTUSER").setValue("");
						supFields.get("AFARIAUSER").setValue("");
						supFields.get("AFARIAPASSWORD").setValue("");
					}
				}
			} else {
				String failedMsg = "Calling onLogonFailed with message: <" + message + ">, " + errorCode;
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, failedMsg);
				} else {
					smpLogger.logInfo(failedMsg);
				}
				onLogonFailed(lgCtx, "" + errorCode, new LogonManagerException("" + errorCode, message));

			}
		} finally {

			// Runs on every path, including an exception, so the progress view never stays
			// visible.
			logonView.hideProgress();
		}

	}

	/*
	 * persist authentication configurations
	 */
	private void persistAuthConfigs() {
		// An empty or null list writes nothing, and keys from an earlier, longer list stay in the
		// store.
		if (authConfs != null && authConfs.size() > 0) {
			AuthConfig config = null;
			ObjectOutputStream oos = null;
			ByteArrayOutputStream bos = null;
			byte[] confBytes = null;
			// Each config is serialized with Java serialization and stored under AUTH_CONF_ plus
			// its index. For example, a list of two is written as AUTH_CONF_0 and AUTH_CONF_1,
			// which getAuthConfigs reads back in order.
			for (int i = 0; i < authConfs.size(); i++) {
				config = authConfs.get(i);
				confBytes = null;
				bos = new ByteArrayOutputStream();
				oos = null;
				try {
					oos = new ObjectOutputStream(bos);
					oos.writeObject(config);
					confBytes = bos.toByteArray();
				} catch (IOException ioe) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ioe.getMessage());
					} else {
						smpLogger.logError(ioe.getMessage());
					}
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (IOException ioe) {
							String errorMsg = "Error during persisting auth configs!";
							if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
								MAFLogger.e(LOG_TAG, errorMsg, ioe);
							} else {
								smpLogger.logError(errorMsg);
							}
						}
					}
				}
				try {
					// If serialization failed, confBytes is still null here and null is handed to
					// the store.
					lgCore.addObjectToStore(AUTH_CONF_KEY + i, confBytes);
				} catch (LogonCoreException lce) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, lce.getMessage());
					} else {
						smpLogger.logError(lce.getMessage());
					}
				}
			}
		}
	}

	@Override
	public void deregistrationFinished(boolean result) {
		try {
			// Only the stored certificate is cleaned up; the result flag is not used.
			if (certProv != null) {
				certProv.deleteStoredCertificate();
			}
		} catch (CertificateProviderException e) {
			String errorMsg = "Delete stored certificate error!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, errorMsg, e);
			} else {
				smpLogger.logError(errorMsg);
			}
		}
	}

	@Override
	public void backendPasswordChanged(boolean success) {
		onBackEndPasswordChanged(success);
	}

	@Override
	public void applicationSettingsUpdated() {
		// Do nothing.

	}

	@Override
	public void traceUploaded() {
		// Do Nothing.

	}

	public boolean isAtLogout() {
		// Returns false before any context has been resolved.
		return lgCtx != null ? lgCtx.isAtLogout() : false;
	}

	public void notifyManager() {
		// Releases the wait in resolveLogonContext that follows the SSO pin dialog. Setting
		// mcimReady under the monitor keeps the wakeup from being lost.
		synchronized (this) {
			mcimReady = true;
			notifyAll();
		}
	}

	/**
	 * Informs and the UI about the result of the successful logon attempt.
	 * 
	 * @param logonContext
	 *            the current context
	 */
	@Override
	public void onLogonFinished(final LogonContext logonContext) {
		// The logout flag decides the success flag sent to the listener: false after logout, true
		// otherwise.
		logonView.hideProgress();
		if (logonContext.isAtLogout()) {
			logonListener.onLogonFinished("", false, logonContext);
		} else {
			logonListener.onLogonFinished("", true, logonContext);
		}
	}

	/**
	 * A logon process was canceled.
	 * 
	 * @param logonContext
	 *            the current context
	 */
	@Override
	public void onLogonCanceled(LogonContext logonContext) {
		// A canceled logout also removes the store and certificate through resolveLogout; any
		// failure is logged and the listener is still told the logon ended.
		if (logonContext.isAtLogout()) {
			try {
				resolveLogout();
			} catch (LogonManagerException lme) {
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, lme.getMessage());
				} else {
					smpLogger.logError(lme.getMessage());
				}
			}
		}

		logonListener.onLogonFinished("Logon canceled!", false, logonContext);
	}

	/**
	 * The logon context has been updated and has to be resolved again.
	 * 
	 * @param logonContext
	 *            the current logon context
	 */
	@Override
	public void onLogonContextUpdated(final LogonContext logonContext) {
		/*
		 * Start the updated context resolving procedure
		 */
		logonView.showProgress(ctx);
		// Resolving can block waiting for user input, so it runs on a new thread instead of the
		// caller's, which may be the UI thread.
		final LogonContext lc = logonContext;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				resolveLogonContextAsync(lc, LogonManager.this);
			}
		})).start();
	}

	/**
	 * An error has occurred during the back-end authentication process (basically the process of establishing the
	 * connection to the back-end).
	 * 
	 * @param logonContext
	 *            the current logon context
	 * @param errorCode
	 *            a logon process specific error code
	 * @param root
	 *            the attached exception, if any
	 */
	@Override
	public void onLogonFailed(LogonContext logonContext, String errorCode, Throwable root) {
		// Converts an error code into a message for the listener, except in the revalidation case
		// for 401, which re-prompts for credentials instead.
		logonView.hideProgress();
		String failMsg = "Logon failed. Error code: " + errorCode;
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, failMsg, root);
		} else {
			smpLogger.logInfo(failMsg);
		}

		// The 401 branch is taken only when the ClientHub library is present, the MCIMPASSCODE
		// value validates and credentials can be read. In that case secondAttempt makes the next
		// onPasswordGiven re-register instead of waking a waiting thread.
		String pin = logonContext.getLogonField("MCIMPASSCODE").getStrValue();
		boolean credentials = false;
		if (ClientHubAccessHelper.getInstance().isLibrary()) {
			try {
				ClientHub.getInstance().getCredentials();
				credentials = true;
			} catch (ClientHubException e) {
				// do nothing
			}
		}
		if (errorCode != null && errorCode.equals("401") && ClientHubAccessHelper.getInstance().isLibrary()
				&& ClientHub.getInstance().validateSSOPasscode(pin) && credentials) {
			secondAttempt = true;// Revalidate and show message to the user.
			((Activity) ctx).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int resId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.string,
							"login_screen_hint_eppassword");
					String eTxt = ctx.getResources().getString(resId);
					MAFToast.makeText(ctx.getApplicationContext(), eTxt, 1).show();
					resId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id,
							"maf_login_screen_edit_eppassword");
					final EditText vpEditText = (EditText) logonView.findViewById(resId);
					vpEditText.setError(eTxt);
					logonView.hideProgress();
					logonView.showCredentialsInputInvalidPwd();
				}
			});

		} else {
			// A numeric code uses errorIntMap and anything else uses errorStringMap. A null code
			// fails parseInt and returns null from the HashMap lookup, so it gets the generic
			// text.
			Integer errorCodeInt = null;

			try {
				errorCodeInt = Integer.parseInt(errorCode);
			} catch (NumberFormatException nfe) {
				String parseMsg = "Error code '" + errorCode + "' is not a parseable integer.";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, parseMsg);
				} else {
					smpLogger.logInfo(parseMsg);
				}
			}

			String errorMessage;

			// For example, "401" outside the revalidation case gives "Http error: Unauthorized!",
			// and "ERROR_IN_LOGON_FIELDS" gives "At least one of the input fields contains invalid
			// data!".
			if (errorCodeInt != null) {
				errorMessage = errorIntMap.get(errorCodeInt);
			} else {
				errorMessage = errorStringMap.get(errorCode);
			}

			if (errorMessage == null) {

				String genericMsg = "No mapping for error code '" + errorCode + "', using general error message.";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, genericMsg);
				} else {
					smpLogger.logInfo(genericMsg);
				}
				// Unmapped codes get the generic text plus the root message, for example
				// "Registration failed! - invalid pin".
				errorMessage = "Registration failed!";

				if (root != null && root.getMessage() != null) {
					errorMessage += " - " + root.getMessage();
				}
			}

			logonListener.onLogonFinished(errorMessage, false, logonContext);
		}
	}

	/**
	 * The manager has requested the password from the user, he should call the <code>onPasswordGiven()</code> method
	 * after the user has typed the password.
	 */
	@Override
	public boolean onIsPasswordInput() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				logonView.hideProgress();
				logonView.showPassCodeInput();
			}
		});

		// Precondition: the caller is a worker thread. The screen is posted to the UI thread and
		// this thread waits until onPasswordGiven, so on the UI thread the posted screen could
		// never run.
		synchronized (this) {
			userInputReceived = false;
			while (!userInputReceived) {
				try {
					this.wait();
				} catch (InterruptedException ie) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ie.getMessage());
					} else {
						smpLogger.logError(ie.getMessage());
					}
				}
			}
		}

		/*
		 * The input was received, we can proceed
		 */
		return true;
	}

	/**
	 * The manager has requested the user's credentials (MBO:OData user/pass) from the user, he should call the
	 * <code>onPasswordGiven()</code> method after the user has typed them.
	 */
	@Override
	public boolean onIsCredentialsInput() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				logonView.hideProgress();
				logonView.showCredentialsInput();
			}
		});

		// Same blocking handshake as onIsPasswordInput, released by onPasswordGiven.
		synchronized (this) {
			userInputReceived = false;
			while (!userInputReceived) {
				try {
					this.wait();
				} catch (InterruptedException ie) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ie.getMessage());
					} else {
						smpLogger.logError(ie.getMessage());
					}
				}
			}
		}

		/*
		 * The input was received, we can proceed
		 */
		return true;
	}

	/**
	 * The manager has requested the credentials for Afaria from the user, he should call the
	 * <code>onPasswordGiven()</code> method after the user has typed them.
	 */
	@Override
	public void onAfariaCredentialsInput() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				logonView.hideProgress();
				logonView.showAfariaCredentialsScreen();
			}
		});

		// Same blocking handshake, released by onPasswordGiven; the Afaria loop in
		// internalResolveLogonContext reads the fields after it returns.
		synchronized (this) {
			userInputReceived = false;
			while (!userInputReceived) {
				try {
					this.wait();
				} catch (InterruptedException ie) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ie.getMessage());
					} else {
						smpLogger.logError(ie.getMessage());
					}
				}
			}
		}

		/*
		 * The input was received, we can proceed
		 */
	}

	/**
	 * Manager is asking for both the user's credentials (MBO:OData REST user/pass) and the password and other data as
	 * well, the application has to call the onPasswordGiven() method after the user has typed both pieces of
	 * information.
	 */
	@Override
	public boolean onIsDataAndCredentialsInput() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				logonView.hideProgress();
				logonView.showLogonScreen();
			}
		});

		// Same blocking handshake; registration continues with the logon screen's values once
		// onPasswordGiven is called.
		synchronized (this) {
			userInputReceived = false;
			while (!userInputReceived) {
				try {
					this.wait();
				} catch (InterruptedException ie) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ie.getMessage());
					} else {
						smpLogger.logError(ie.getMessage());
					}
				}
			}
		}

		/*
		 * The input was received, we can proceed
		 */
		return true;
	}

	/**
	 * The user has provided the requested input. On a second attempt the registration is started again.
	 * 
	 */
	@Override
	public void onPasswordGiven() {
		// After the 401 revalidation the user's new credentials are registered again on a new
		// thread, using lgCtx, instead of waking a waiting thread; the flag is cleared so later
		// calls resume the normal handshake.
		if (secondAttempt) {
			Thread regThread = new Thread(new Runnable() {
				@Override
				public void run() {
					LogonCore lgCore = LogonCore.getInstance();

					lgCore.register(getInstance().getCoreFromLogonContext(lgCtx));
				}
			});
			regThread.start();
			logonView.showProgress(ctx);
			secondAttempt = false;
		} else {
			// Setting the flag under the monitor releases whichever on...Input method is waiting.
			synchronized (this) {
				userInputReceived = true;
				this.notifyAll();
			}
		}
	}

	/**
	 * The given passcode violates the password policy; the user is informed and has to enter it again.
	 */
	@Override
	public void onPolicyViolation() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int resId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.string,
						"app_pass_error_msg_password_policy_violated");
				String text = ctx.getResources().getString(resId);
				MAFToast.makeText(ctx.getApplicationContext(), text, 1).show();
			}
		});
	}

	@Override
	public void onBackEndPasswordChanged(boolean result) {
		logonListener.onBackendPasswordChanged(result);
	}

	@Override
	public void onSSOPinExpired() {
		((Activity) ctx).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Only shows the dialog; notifyManager must still be called to release the waiting
				// resolveLogonContext.
				final SSOPasscodeEntryDialog ad = new SSOPasscodeEntryDialog(ctx);
				ad.show();
			}
		});
	}

	@Override
	public void onSecureStorePasswordChanged(final boolean status, final String errorCode) {

		logonView.secureStorePasswordChanged(status, errorCode);

		// Only errorStringMap is consulted, so a numeric error code always gets the generic "App
		// Passcode change failed".
		String errorMessage = errorStringMap.get(errorCode);

		if (errorMessage == null) {

			String genericMsg = "No mapping for error '" + errorCode + "', using general error message.";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, genericMsg);
			} else {
				smpLogger.logInfo(genericMsg);
			}

			errorMessage = "App Passcode change failed";
		}

		logonListener.onSecureStorePasswordChanged(status, errorMessage);

		// If the store has been deleted (number of unsuccessful tries is
		// exceeded) the application should logout

		if (!status && !lgCore.isStoreAvailable()) {
			// Password change failed
			String storeMsg = "Store is deleted after certain number of unsuccessful password change attempts: initiating logout process";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.d(LOG_TAG, storeMsg);
			} else {
				smpLogger.logDebug(storeMsg);
			}

			// A failed change with the store gone leads to logout, then handleLogon rebuilds the
			// context and the view shows the splash screen.
			try {
				resolveLogout();
			} catch (LogonManagerException lme) {
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, lme.getMessage());
				} else {
					smpLogger.logError(lme.getMessage());
				}
			}
			handleLogon();
			logonView.enableSplashScreen(true);

		}

	}

	/**
	 * Sets the view for LogonManager
	 * 
	 * @param logonView
	 *            LogonView
	 */
	public void setLogonView(LogonView logonView) {
		this.logonView = logonView;
	}

	/**
	 * Apply default field values from passed Map.
	 * 
	 * @param defaults
	 *            Field default values
	 * */
	public void applyDefaults(Map<LogonCore.SharedPreferenceKeys, String> defaults) {

		// Requires lgCtx to exist, so handleLogon or a resolve must have run first.
		final Map<String, LogonField> fields = lgCtx.getLogonFields();

		final String supServerUrl = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERURL);
		final String userName = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_USERNAME);
		final String supServerPort = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERPORT);
		final String supServerFarmId = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERFARMID);
		final String securityConfig = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_SECCONFIG);

		final String urlSuffix = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_URLSUFFIX);
		final String pingPath = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PINGPATH);
		final String gwClient = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_GATEWAYCLIENT);
		final String domain = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERDOMAIN);

		final String https = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS);
		final String userCreationStr = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_USERCREATIONPOLICY);

		final String regServiceVersion = defaults
				.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_REGISTRATIONSERVICEVERSION);

		// The version text is matched case-insensitively against the enum names; an unknown value
		// leaves the core's version unchanged.
		if (regServiceVersion != null && !regServiceVersion.isEmpty()) {
			if (regServiceVersion.equalsIgnoreCase(AppSettings.SETTINGS_VERSION.VERSION_LATEST.toString())) {
				lgCore.getLogonContext().setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.VERSION_LATEST);
			} else if (regServiceVersion.equalsIgnoreCase(AppSettings.SETTINGS_VERSION.VERSION_V1.toString())) {
				lgCore.getLogonContext().setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.VERSION_V1);
			} else if (regServiceVersion.equalsIgnoreCase(AppSettings.SETTINGS_VERSION.VERSION_V2.toString())) {
				lgCore.getLogonContext().setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.VERSION_V2);
			} else if (regServiceVersion.equalsIgnoreCase(AppSettings.SETTINGS_VERSION.VERSION_V3.toString())) {
				lgCore.getLogonContext().setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.VERSION_V3);
			} else if (regServiceVersion.equalsIgnoreCase(AppSettings.SETTINGS_VERSION.VERSION_DEFAULT.toString())) {
				lgCore.getLogonContext().setRegistrationServiceVersion(AppSettings.SETTINGS_VERSION.VERSION_DEFAULT);
			}
		}

		// Only the certificate policy can be set here; any other text leaves the core's policy as
		// it is.
		if (userCreationStr != null
				&& userCreationStr.equalsIgnoreCase(LogonCore.UserCreationPolicy.certificate.toString())) {

			lgCore.getLogonContext().setUserCreationPolicy(LogonCore.UserCreationPolicy.certificate);
		}

		if (domain != null && domain.length() > 0) {
			lgCore.getLogonContext().setDomain(domain);
		}

		// The challenge code is set even when no default is given, which makes it null.
		final String otp = defaults.get(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_CHALLENGECODE);
		// set challenge code
		lgCtx.setChallengeCode(otp);

		LogonField field = null;

		// Null or empty defaults are skipped, so existing field values stay in place.
		if (userName != null && !userName.isEmpty()) {
			field = fields.get("ENDPOINTUSER");
			field.setValue(userName);
		}

		if (supServerUrl != null && !supServerUrl.isEmpty()) {
			field = fields.get("SUP_SERVER_URL");
			field.setValue(supServerUrl);
		}

		if (supServerPort != null && !supServerPort.isEmpty()) {
			field = fields.get("SUP_SERVER_PORT");
			field.setValue(supServerPort);
		}

		if (supServerFarmId != null && !supServerFarmId.isEmpty()) {
			field = fields.get("SUP_SERVER_FARMID");
			field.setValue(supServerFarmId);
		}

		if (securityConfig != null && !securityConfig.isEmpty()) {
			field = fields.get("SECURITYCONFIG");
			field.setValue(securityConfig);
		}

		if (urlSuffix != null && !urlSuffix.isEmpty()) {
			field = fields.get("URL_SUFFIX");
			field.setValue(urlSuffix);
		}

		if (pingPath != null && !pingPath.isEmpty()) {
			field = fields.get("SUP_PINGPATH");
			field.setValue(pingPath);
		}

		if (gwClient != null && !gwClient.isEmpty()) {
			field = fields.get("GATEWAYCLIENT");
			field.setValue(gwClient);
		}

		if (domain != null && !domain.isEmpty()) {
			field = fields.get("DOMAIN");
			field.setValue(domain);
		}

		// HTTPS is only ever switched off here, and only for the text "false" in any case; any
		// other value leaves the setting unchanged.
		if (https != null && Boolean.FALSE.toString().equalsIgnoreCase(https)) {
			lgCtx.setServerHttps(false);
		}
	}

	/**
	 * Allow app to register certificate provider
	 * 
	 * @param certProv
	 *            CertificateProvider
	 */
	public void registerCertificateProvider(CertificateProvider certProv) {
		// The provider is stored in a static field, so it is shared by every path that reads
		// certProv and persists across init calls.
		LogonManager.certProv = certProv;
		// For an already registered certificate user, the stored certificate is handed to
		// LogonCore right away; a provider without one is only logged.
		if ((certProv != null) && getLogonContext(ctx).isRegistered()
				&& LogonCore.UserCreationPolicy.certificate.equals(getLogonContext(ctx).getUserCreationPolicy())) {
			try {
				X509KeyManager storedCert = certProv.getStoredCertificate();
				lgCore.setCertificate(storedCert);
				String storedMsg = "Stored certificate is received from the provider.";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, storedMsg);
				} else {
					smpLogger.logInfo(storedMsg);
				}

			} catch (CertificateProviderException e) {
				String noCertMsg = "No stored certificate at the provider!";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, noCertMsg);
				} else {
					smpLogger.logInfo(noCertMsg);
				}
			}
		}

	}

	/**
	 * Refresh the client certificate
	 * 
	 * @param aCtx
	 *            Context
	 */
	public void refreshCertificate(Context aCtx) {
		boolean isError = false;
		String errorMsg = null;
		// deleting stored certificate
		if (certProv != null) {
			// A missing provider and a failed deletion both end in onRefreshCertificate(false,
			// ...) without fetching a new certificate.
			try {
				if (certProv != null) {
					certProv.deleteStoredCertificate();
				}
			} catch (CertificateProviderException e) {
				isError = true;
				errorMsg = "Delete certificate failed at the provider: " + e.getMessage() + " - " + e.getErrorCode();
			}
		} else {
			isError = true;
			errorMsg = "No certificate provider was found!";
		}
		if (isError) {
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, errorMsg);
			} else {
				smpLogger.logError(errorMsg);
			}

			if (logonListener != null) {
				logonListener.onRefreshCertificate(false, errorMsg);
			}
		} else {
			// Blocks with the same monitor handshake as getCertificateFromProvider, so it must not
			// be called on a thread the provider needs in order to answer.
			MyCertificateProviderListener callback = new MyCertificateProviderListener(aCtx);
			synchronized (callback) {
				certProv.getCertificate(callback);
				while (!callback.isNotified()) {
					try {
						callback.wait();
					} catch (InterruptedException ie) {
						if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
							MAFLogger.e(LOG_TAG, ie.getMessage());
						} else {
							smpLogger.logError(ie.getMessage());
						}
					}
				}
			}

			// A failure is reported as message and code joined by " - ", for example "denied - 5".
			if (callback.isSuccess()) {
				// Success - notify the listener.
				if (logonListener != null) {
					logonListener.onRefreshCertificate(true, null);
				}
			} else {
				int eCode = callback.getErrorCode();
				String eMsg = callback.getErrorMsg();
				if (logonListener != null) {
					logonListener.onRefreshCertificate(false, eMsg + " - " + eCode);
				}
			}
		}
	}

	/**
	 * Get field visibility map (from LogonCore.SharedPreferencesKeys) to (Boolean)
	 * 
	 * @return the field visibility map
	 */
	public Map<LogonCore.SharedPreferenceKeys, Boolean> getFieldVisibility() {
		return fieldVisibility;
	}

	public void setFieldVisibility(Map<LogonCore.SharedPreferenceKeys, Boolean> fieldVisibility) {
		this.fieldVisibility = fieldVisibility;
	}

	/**
	 * Gets the application Id
	 * 
	 * @return String
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * One-shot callback used by the blocking certificate fetches. Its flags start as not notified
	 * and successful, and whichever callback runs first records the outcome and notifies the
	 * waiting thread.
	 */
	public class MyCertificateProviderListener implements CertificateProviderListener {
		private boolean isNotified;
		private boolean isSuccess;
		private int eCode;
		private String eMsg;

		/**
		 * The context parameter is not stored.
		 */
		public MyCertificateProviderListener(Context ctx) {
			isNotified = false;
			isSuccess = true;
		}

		@Override
		public void onGetCertificateSuccess(X509KeyManager xkm) {
			// The key manager is handed to LogonCore before the waiting thread is released, so the
			// certificate is in place when getCertificate returns.
			lgCore.setCertificate(xkm);
			isSuccess = true;
			isNotified = true;
			synchronized (this) {
				this.notify();
			}
		}

		public boolean isNotified() {
			return isNotified;
		}

		public boolean isSuccess() {
			return isSuccess;
		}

		public int getErrorCode() {
			return eCode;
		}

		public String getErrorMsg() {
			return eMsg;
		}

		@Override
		public void onGetCertificateFailure(int errorCode, String errorMessage) {
			// The fields are set before notify, so the waiter reads the provider's code and
			// message once isNotified is true.
			isSuccess = false;
			isNotified = true;
			eCode = errorCode;
			eMsg = errorMessage;

			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Sets the authentication configurations to be used during the logon sequence. The provided list should contain the
	 * authentication configurations supported by the data sources (OData sources, DataVault, gateway) used by the
	 * application.
	 * 
	 * Note: If the application is using multiple data sources of the same type please note that it is necessary to use
	 * at least one authentication configuration per data source. Authentication order fields must be set to different
	 * values among authentication configurations which refer to the same data source.
	 * 
	 * @param authConfs
	 *            List of supported authentication configurations
	 */
	public void setAuthConfigs(List<AuthConfig> authConfs) {
		// Replaces any list loaded by getAuthConfigs; it is persisted only after the next
		// successful registration.
		this.authConfs = authConfs;
	}

	/**
	 * Gets the authentication configurations to be used during the logon sequence.
	 * 
	 * @return List of supported authentication configurations
	 */
	public List<AuthConfig> getAuthConfigs() {
		// The configurations are loaded once: later calls return the cached list, even if it is
		// empty.
		if (authConfs == null) {
			authConfs = new ArrayList<AuthConfig>();
			int i = 0;
			boolean end = false;
			ByteArrayInputStream bis = null;
			ObjectInputStream ois = null;
			// Reads AUTH_CONF_0, AUTH_CONF_1 and so on until a key returns null bytes or an error
			// occurs, so loading stops at the first gap.
			while (!end) {
				try {
					byte[] confBytes = lgCore.getByteObjectFromStore(AUTH_CONF_KEY + i);
					// A null result marks the end of the stored list; continue skips the parsing
					// while the finally block still runs.
					if (confBytes == null) {
						end = true;
						continue;
					}
					bis = new ByteArrayInputStream(confBytes);
					ois = new ObjectInputStream(bis);
					Object o = ois.readObject();
					// Only AuthConfig instances are added, and only then does the index advance to
					// the next key.
					if (o instanceof AuthConfig) {
						authConfs.add((AuthConfig) o);
						i++;
					}
				} catch (IOException ioe) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, ioe.getMessage());
					} else {
						smpLogger.logError(ioe.getMessage());
					}
					end = true;
				} catch (ClassNotFoundException cnfe) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, cnfe.getMessage());
					} else {
						smpLogger.logError(cnfe.getMessage());
					}
					end = true;
				} catch (LogonCoreException lce) {
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, lce.getMessage());
					} else {
						smpLogger.logError(lce.getMessage());
					}
					end = true;
				} finally {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException ioe) {
							if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
								MAFLogger.e(LOG_TAG, ioe.getMessage());
							} else {
								smpLogger.logError(ioe.getMessage());
							}

						}
					}
					if (ois != null) {
						try {
							ois.close();
						} catch (IOException ioe) {
							MAFLogger.e(LOG_TAG, ioe.getMessage());
							smpLogger.logError(ioe.getMessage());
						}
					}
				}
			}
		}
		// The same list object is returned each time, so changes to it made by the caller show up
		// in internalResolveLogonContext.
		return authConfs;
	}

	/**
	 * Reflects the shared static provider, which may have been registered on another path.
	 */
	public boolean isProvider() {
		return certProv != null;
	}
}
