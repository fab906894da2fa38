/*
 * Drives a multi-screen logon form as one LinearLayout. A single inflated layout holds every
 * screen, and the show methods hide all layout groups through hideAllUIElements before revealing
 * the groups they need. resolveLogonContext is the main entry point: it stores the LogonContext
 * and its listener, prefills the fields, and picks a screen from the registration, store,
 * passcode, MCIM and AFARIA state, sometimes after asking ConfigurationController for server
 * settings. Text watchers keep per-screen arrays of filled-field flags, and the enable methods
 * turn those flags into the done item shown on the action bar. Done items copy fields into the
 * context, validate them and call the listener; the edit fields, containers, splash and progress
 * state are static.
 */
package com.sap.maf.tools.logon.logonui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCore.AfariaStatus;
import com.sap.maf.tools.logon.core.LogonCore.Channel;
import com.sap.maf.tools.logon.core.LogonCore.DVType;
import com.sap.maf.tools.logon.core.LogonCore.MCIMStatus;
import com.sap.maf.tools.logon.core.LogonCore.SharedPreferenceKeys;
import com.sap.maf.tools.logon.core.LogonCore.UserCreationPolicy;
import com.sap.maf.tools.logon.core.util.ClientHubAccessHelper;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.maf.tools.logon.logonui.api.MAFLogonUISupportabilitySettings;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonContextListener;
import com.sap.maf.tools.logon.manager.LogonField;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.maf.uicontrols.MAFUIFactory;
import com.sap.maf.uicontrols.adapter.MAFSpinnerArrayAdapter;
import com.sap.maf.uicontrols.utils.ResourceIdResolver;
import com.sap.maf.uicontrols.utils.ResourceIdResolver.ResourceGroupEnum;
import com.sap.maf.uicontrols.view.MAFActionBar;
import com.sap.maf.uicontrols.view.MAFActionBarItem;
import com.sap.maf.uicontrols.view.MAFButton;
import com.sap.maf.uicontrols.view.MAFCheckBox;
import com.sap.maf.uicontrols.view.MAFSpinner;
import com.sap.maf.utilities.logger.MAFLogger;
import com.sap.mobile.lib.clientHubSLL.ClientHub;
import com.sap.smp.client.mobileplace.AuthConfig;
import com.sap.smp.client.mobileplace.ConfigurationController;
import com.sap.smp.client.mobileplace.ConfigurationController.CompletionListener;
import com.sap.smp.client.mobileplace.GenericConfig;
import com.sap.smp.client.mobileplace.IConfigurationParameters;
import com.sap.smp.client.mobileplace.IInvalidConfigurationParameters;
import com.sap.smp.client.mobileplace.IValidConfigurationParameters;
import com.sap.smp.client.mobileplace.Saml2Config;
import com.sap.smp.client.mobileplace.UIBlocker;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log on view for MAF.
 */
@Deprecated
public class LogonView extends LinearLayout {

	// Used to signal invalid or missing data when submitting login
	// information to backend. The related string resource is:
	// "login_screen_error_invalid_input_data".
	public static final String ERROR_INVALID_INPUT_DATA = "ERROR_INVALID_INPUT_DATA";
	
	private static final String LOG_TAG = "LOGON_VIEW";
	
	// Constants for each ActionBar item in MAF LogonUI
	private static final int doneItemId = 1000; // done item for each activity
	private static final int doneItemVaultId = 1001; // done item for activities where password is given for data vault
	private static final int doneItemUnlockId = 1002; // done item for screen where the data vault is unlocked
	private static final int mcimCredentialsItemId = 1003; // done item for activity where MCIM credentials are needed
	/**
	 * Id for the done item that enableLoginButtonOnMcimDataAndCredentialsScreen builds; its action
	 * copies every shown field into the context and then reports onPasswordGiven instead of
	 * running onLogon.
	 */
	private static final int mcimDataAndCredentialsItemId = 1004;
	
	// ActionBar
	private MAFActionBar actionBar;

	// ActionBar items used in various MAF LogonUI screens
	private MAFActionBarItem doneItem; // for various screens
	/**
	 * Each of these five references is replaced with a new item whenever its enable method runs.
	 * removeActionsFromActionBar removes items by the stored reference, so it has to run before a
	 * field is reassigned; otherwise the old item would stay on the bar with nothing pointing to
	 * it.
	 */
	private DoneContextBarItemPassCode doneItemVault; // for screen of data vault password given
	private DoneContextBarItemUnlock doneItemUnlock; // for screen of data vault password validation
	private DoneContextBarItemMcimCredentials doneItemMcimCredentials; // for MCIM credential screen
	private DoneContextBarItemMcimDataAndCredentials doneItemMcimDataAndCredentials; // for MCIM authenticated screen

	/**
	 * Views of the passcode-lock settings screen, looked up once in setChangeListeners. The
	 * toggle's listener shows changePasscodeButton and timeoutSection only while the toggle is
	 * checked.
	 */
	private MAFCheckBox passcodeLockToggle;
	private MAFButton changePasscodeButton;
	private LinearLayout timeoutSection;
	/**
	 * Root of the AFARIA credentials layout. fillInEditTexts, fillLogonContext and
	 * onConfigurationChanged read its visibility to tell whether that extra credentials screen is
	 * currently showing.
	 */
	private View afariaCredentialsLayout;

	// Preference container objects
	private static LinearLayout container;
	/**
	 * These containers are static, so every LogonView instance shares them and the most recently
	 * inflated view owns them. updateOrientation sets their side paddings.
	 */
	private static LinearLayout epcontainer;
	private static LinearLayout detcontainer;
	
	/**
	 * Holds the last display rotation seen, as a Surface.ROTATION_* value rather than a flag.
	 * onDraw compares the current rotation against it, so updateOrientation reruns only after a
	 * change. The field is static and shared across instances.
	 */
	private static int landscape;
	/**
	 * Field initialisers run after the LinearLayout constructor has returned, so getResources() is
	 * usable here. Both size flags are computed once and keep that value for the life of the view.
	 */
	boolean xlarge = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE));
	boolean large = (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE));
	private static DisplayMetrics dpm;
	
	// check whether credential fields are filled
	private boolean[] inputFieldEmptyCheck = { false, false, false };
	/**
	 * Despite the names, an entry is true when its field holds text. inputFieldEmptyCheck uses 0
	 * for the server URL, 1 for the user and 2 for the password. The vault array uses 0 for the
	 * passcode and 1 for passcode plus confirmation. The MCIM credentials array uses 0 for the
	 * user and 1 for the password. The data-and-credentials array follows the login order, and the
	 * AFARIA array uses 0 for the user and 1 for the password. A done item is offered only when
	 * every entry for the active screen is true.
	 */
	private boolean[] inputFieldEmptyCheckVault = { false, false };
	private boolean inputFieldEmptyCheckMcim = false;
	private boolean[] inputFieldEmptyCheckMcimCredentials = { false, false };
	private boolean[] inputFieldEmptyCheckMcimDataAndCredentials = { false, false, false };
	private boolean[] inputFieldEmptyCheckAfariaCredentials = { false, false };

	// MP variables
	private boolean useMobilePlace = false;
	// MP response message code
	private String mp_code;
	// MP response message message
	private String mp_message;
	// MP response language
	private String mp_lang;
	// MP response log token
	private String mp_logtoken;
	// Value of Mobile Place host
	private String mp_host;
	// Value of Mobile Place port
	private String mp_port;
	// Value of Mobile Place protocol
	private String mp_protocol;
	// Value of Mobile Place relay server
	private String mp_relayPath;
	// Value of Mobile Place farm id
	private String mp_farmId;
	// Value of Mobile Place auth configs
	private List<AuthConfig> mp_authConfList;

	/**
	 * The edit fields are static and shared by every instance. setChangeListeners assigns them, so
	 * they stay null until the first LogonView has been constructed.
	 */
	private static EditText userEdit;
	private static EditText passEdit;
	private static EditText vaultPassEdit;
	private static EditText vaultPassConfirmEdit;
	private static EditText mcimEdit;
	private static EditText afariaUserEdit;
	private static EditText afariaPassEdit;
	private static EditText serverUrlEdit;
	/**
	 * The login-screen watchers are kept so that the two changeTextChangeListeners methods can
	 * detach them. The MCIM credential watchers are kept so that a repeated switch can remove the
	 * previous watcher before adding a new one.
	 */
	private TextWatcher userEditWatcherForLoginScreen;
	private TextWatcher passEditWatcherForLoginScreen;
	private TextWatcher urlEditWatcherForLoginScreen;
	private TextWatcher userEditWatcherForMcimCredentials;
	private TextWatcher passEditWatcherForMcimCredentials;
	/**
	 * httpsToggle uses an inverted meaning: checked stands for plain HTTP. fillInEditTexts, the
	 * toggle's listener and fillLogonContext all map a checked state to setServerHttps(false).
	 */
	private static CheckBox gwOnly;
	private static CheckBox httpsToggle;

	/**
	 * Static, so a single progress dialog is tracked across all instances. showProgress opens a
	 * new dialog only while this flag is false.
	 */
	private static boolean isShowingProgressDialog = false;
	private static LogonProgressDialog pd;

	/**
	 * Back action put on the action bar for most screens. Pressing it reports the cancellation
	 * through logonContextListener with the current lgCtx.
	 */
	private MAFNavigationAction by_action;
	/**
	 * Stays null until resolveLogonContext, showPassCodeInput or initTimeoutSpinner assigns it.
	 * Apart from fillInEditTexts, methods dereference it directly, so they rely on one of those
	 * calls having run first.
	 */
	protected LogonContext lgCtx;
	private LogonContextListener logonContextListener;

	protected Context ctx;
	/**
	 * Opened in the constructor after internalInit. It is first read in resolveLogonContext and in
	 * the general done item's action.
	 */
	private SharedPreferences prefs;
	
	// Splash screen
	private static boolean isShowingSplashScreen = true;
	/**
	 * Spinner that offers the vault timeout choices. initTimeoutSpinner looks it up by id on the
	 * login screen, while togglePasscodeLockTimeout puts a newly created spinner here for the
	 * passcode-lock screen.
	 */
	private MAFSpinner timeoutSpinner = null;
	/**
	 * Timeouts in seconds, one for each label that initTimeoutSpinner builds for a writable
	 * policy: immediate, 1, 5, 15, 30 and 60 minutes. A spinner position indexes straight into
	 * this array; for example, position 2 gives 300.
	 */
	private static int[] defaultTouts = { 0, 60, 300, 900, 1800, 3600 };
	/**
	 * Set by showPassCodeLockLayout and cleared by the back action that changeBackAction installs.
	 * While it is non-null, the spinner code resolves ids through it and skips looking up the
	 * login-screen spinner.
	 */
	private Activity logonPassChangeActivity;
	/**
	 * Guards the listener on passcodeLockToggle. While this is false, setChecked calls made by
	 * code only change the visible sections and do not call changeSecureStorePassword.
	 */
	private boolean initFinished = false;

	// Map which stores the visibility of LogonView fields
	private Map<SharedPreferenceKeys, Boolean> fieldVisibility = new HashMap<SharedPreferenceKeys, Boolean>();

	/**
	 * Per-field visibility flags. They all start true until applyFieldVisibility copies values
	 * from LogonManager. A key missing from that map keeps whatever value an earlier call left.
	 */
	private boolean supServerUrlVisibility = true;
	private boolean supServerPortVisibility = true;
	private boolean supServerFarmIdVisibility = true;
	private boolean securityConfigVisibility = true;
	private boolean urlSuffixVisibility = true;
	private boolean mobileuserVisibility = true;
	private boolean activationcodeVisibility = true;
	private boolean usernameVisibility = true;
	private boolean passwordVisibility = true;
	private boolean httpsStatusVisibility = true;
	private boolean gwOnlyVisibility = true;
	private boolean domainVisibility = true;
	private boolean gatewayclientVisibility = true;
	private boolean pingpathVisibility = true;

	/**
	 * Static flags set through the static setters. While either one is true, enableSplashScreen
	 * skips the resolve for a set passcode, resolveLogonContext sends a registered passcode user
	 * to the passcode change screen, and the passcode-lock screen hides its switch and timeout
	 * sections.
	 */
	private static boolean isPasscodeExpired = false;
	private static boolean isPolicyChanged = false;
	
	/**
	 * Used instead of MAFLogger whenever MAFLogonUISupportabilitySettings reports that
	 * supportability is in use. A few messages, such as the invalid-field notes, go to both
	 * loggers.
	 */
	private ClientLogger smpLogger;
	
	/**
	 * Each constant names a top-level group in layoutIdMap. hideAllUIElements walks all of them,
	 * and a screen becomes visible by making its groups visible again.
	 */
	protected enum LayoutEnum {AFARIA, MCIM, PASSCODE_CHANGE, SERVER, LOGIN, SECURITY, BUTTONS, FURTHERLOGIN}

	/**
	 * Symbolic names for single views. fieldIdMap turns each one into the id name that
	 * ResourceIdResolver resolves at run time.
	 */
	protected enum FieldEnum {SERVER_URL, SERVER_PORT, SERVER_FARMID, SECURITY_CONFIG, URL_SUFFIX, ENDPOINT_USER, ENDPOINT_PASSWORD, AFARIA_USER, AFARIA_PASSWORD,
		SUP_USER, SUP_ACTIVATION_CODE, DOMAIN, GATEWAYCLIENT, PINGPATH, VAULT_PASSWORD, VAULT_CONFIRM_PASSWORD, MCIM_PASSCODE,
		DETAILS_CHECKBOX, HTTPS_STATUS_CHECKBOX, GW_ONLY_CHECKBOX, LABEL_HTTPS_STATUS, LABEL_GW_ONLY, LABEL_SERVER_URL, LABEL_ENDPOINT_USER, LABEL_ENDPOINT_PASSWORD,
		LABEL_SUP_USER, LABEL_SUP_ACTIVATION_CODE, LABEL_SERVER_PORT, LABEL_SECURITY_CONFIG, LABEL_URL_SUFFIX,
		LABEL_SERVER_FARMID, LABEL_BACKEND_PASSWORD, TEXTFIELD_MCIM_CREDENTIALS, TEXTFIELD_LOGIN, LABEL_LOGIN, SEPARATOR_LOGIN_LAYOUT, TEXTFIELD_BACKEND_PASSWORD,
		LABEL_DOMAIN, LABEL_GATEWAYCLIENT, LABEL_PINGPATH, PASSCODE_CHECKBOX, TIMEOUT_SPINNER}
	
	// map of layouts and fields
	protected static Map<LayoutEnum, String> layoutIdMap = new HashMap<LayoutEnum, String>();
	protected static Map<FieldEnum, String> fieldIdMap = new HashMap<FieldEnum, String>();
	/**
	 * idMatching pairs a LogonField key with the id name of its EditText. fillLogonContext copies
	 * each shown field into the context through this map, and markInvalidFields uses it to find
	 * the view for an invalid field. The vault confirmation field has no entry, so it is never
	 * copied into the context.
	 */
	protected static Map<String, String> idMatching = new HashMap<String, String>();

	static {
		idMatching.put("SUP_SERVER_URL", "maf_login_screen_edit_supserverurl");
		idMatching.put("ENDPOINTUSER", "maf_login_screen_edit_epuser");
		idMatching.put("ENDPOINTPASSWORD", "maf_login_screen_edit_eppassword");
		idMatching.put("AFARIAUSER", "maf_login_screen_edit_afariauser");
		idMatching.put("AFARIAPASSWORD", "maf_login_screen_edit_afariapassword");
		idMatching.put("USERNAME", "maf_login_screen_edit_supuser");
		idMatching.put("ACTIVATIONCODE", "maf_login_screen_edit_actcode");
		idMatching.put("GENERAL_VAULT_PASSWORD", "maf_login_screen_edit_vaultpassword");
		idMatching.put("SUP_SERVER_PORT", "maf_login_screen_edit_supserverport");
		idMatching.put("SUP_SERVER_FARMID", "maf_login_screen_edit_supserverfarmid");
		idMatching.put("SECURITYCONFIG", "maf_login_screen_edit_supsecurityconfig");
		idMatching.put("URL_SUFFIX", "maf_login_screen_edit_urlsuffix");
		idMatching.put("MCIMPASSCODE", "maf_login_screen_edit_mcimpasscode");
		idMatching.put("GATEWAYCLIENT", "maf_login_screen_edit_gatewayclient");
		idMatching.put("DOMAIN", "maf_login_screen_edit_domain");
		idMatching.put("SUP_PINGPATH", "maf_login_screen_edit_pingpath");
		
		layoutIdMap.put(LayoutEnum.AFARIA, "maf_login_screen_layout_afaria_credentials");
		layoutIdMap.put(LayoutEnum.MCIM, "maf_login_screen_layout_mcim");
		layoutIdMap.put(LayoutEnum.PASSCODE_CHANGE, "maf_login_screen_layout_passcode_change");
		layoutIdMap.put(LayoutEnum.SERVER, "maf_login_screen_layout_server");
		layoutIdMap.put(LayoutEnum.LOGIN, "maf_login_screen_layout_login");
		layoutIdMap.put(LayoutEnum.SECURITY, "maf_login_screen_layout_security");
		layoutIdMap.put(LayoutEnum.FURTHERLOGIN, "maf_login_screen_layout_further_details");
		layoutIdMap.put(LayoutEnum.BUTTONS, "maf_login_screen_layout_buttons");
		
		fieldIdMap.put(FieldEnum.SERVER_URL, "maf_login_screen_edit_supserverurl");
		fieldIdMap.put(FieldEnum.ENDPOINT_USER, "maf_login_screen_edit_epuser");
		fieldIdMap.put(FieldEnum.ENDPOINT_PASSWORD, "maf_login_screen_edit_eppassword");
		fieldIdMap.put(FieldEnum.AFARIA_USER, "maf_login_screen_edit_afariauser");
		fieldIdMap.put(FieldEnum.AFARIA_PASSWORD, "maf_login_screen_edit_afariapassword");
		fieldIdMap.put(FieldEnum.SUP_USER, "maf_login_screen_edit_supuser");
		fieldIdMap.put(FieldEnum.SUP_ACTIVATION_CODE, "maf_login_screen_edit_actcode");
		fieldIdMap.put(FieldEnum.VAULT_PASSWORD, "maf_login_screen_edit_vaultpassword");
		fieldIdMap.put(FieldEnum.VAULT_CONFIRM_PASSWORD, "maf_login_screen_confirm_vaultpassword");
		fieldIdMap.put(FieldEnum.SERVER_PORT, "maf_login_screen_edit_supserverport");
		fieldIdMap.put(FieldEnum.SERVER_FARMID, "maf_login_screen_edit_supserverfarmid");
		fieldIdMap.put(FieldEnum.SECURITY_CONFIG, "maf_login_screen_edit_supsecurityconfig");
		fieldIdMap.put(FieldEnum.URL_SUFFIX, "maf_login_screen_edit_urlsuffix");
		fieldIdMap.put(FieldEnum.MCIM_PASSCODE, "maf_login_screen_edit_mcimpasscode");
		fieldIdMap.put(FieldEnum.DOMAIN, "maf_login_screen_edit_domain");
		fieldIdMap.put(FieldEnum.GATEWAYCLIENT, "maf_login_screen_edit_gatewayclient");
		fieldIdMap.put(FieldEnum.PINGPATH, "maf_login_screen_edit_pingpath");
		
		// The protocol and gateway-only checkbox ids are also looked up by their literal names in
		// setChangeListeners and fillInEditTexts, so renaming one of them means changing both
		// places.
		fieldIdMap.put(FieldEnum.DETAILS_CHECKBOX, "maf_login_screen_toggle_details");
		fieldIdMap.put(FieldEnum.PASSCODE_CHECKBOX, "maf_login_screen_check_passcode");
		fieldIdMap.put(FieldEnum.HTTPS_STATUS_CHECKBOX, "maf_login_screen_toggle_protocol");
		fieldIdMap.put(FieldEnum.GW_ONLY_CHECKBOX, "maf_login_screen_toggle_gwonly");
		
		fieldIdMap.put(FieldEnum.LABEL_SERVER_URL, "maf_login_screen_edit_supserverurl_label");
		fieldIdMap.put(FieldEnum.LABEL_ENDPOINT_USER, "maf_login_screen_edit_epuser_label");
		fieldIdMap.put(FieldEnum.LABEL_ENDPOINT_PASSWORD, "maf_login_screen_edit_eppassword_label");
		fieldIdMap.put(FieldEnum.LABEL_SUP_USER, "login_screen_text_supuser");
		fieldIdMap.put(FieldEnum.LABEL_SUP_ACTIVATION_CODE, "login_screen_text_actcode");
		fieldIdMap.put(FieldEnum.LABEL_SERVER_PORT, "login_screen_text_supserverport");
		fieldIdMap.put(FieldEnum.LABEL_SECURITY_CONFIG, "maf_login_screen_text_supsecurityconfig");
		fieldIdMap.put(FieldEnum.LABEL_URL_SUFFIX, "maf_login_screen_text_urlsuffix");
		fieldIdMap.put(FieldEnum.LABEL_SERVER_FARMID, "login_screen_text_supserverfarmid");
		
		fieldIdMap.put(FieldEnum.LABEL_LOGIN, "maf_login_screen_text_login");
		fieldIdMap.put(FieldEnum.LABEL_BACKEND_PASSWORD, "maf_login_screen_edit_backendpassword_label");
		fieldIdMap.put(FieldEnum.LABEL_HTTPS_STATUS, "maf_login_screen_text_protocolswitch");
		fieldIdMap.put(FieldEnum.LABEL_GW_ONLY, "maf_login_screen_text_gwonlyswitch");
		fieldIdMap.put(FieldEnum.LABEL_DOMAIN, "maf_login_screen_text_domain");
		fieldIdMap.put(FieldEnum.LABEL_GATEWAYCLIENT, "maf_login_screen_text_gatewayclient");
		fieldIdMap.put(FieldEnum.LABEL_PINGPATH, "maf_login_screen_text_pingpath");
		
		fieldIdMap.put(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS, "maf_login_screen_mcim_credentials_description");
		fieldIdMap.put(FieldEnum.TEXTFIELD_LOGIN, "maf_login_screen_logon_description");
		fieldIdMap.put(FieldEnum.TEXTFIELD_BACKEND_PASSWORD, "maf_login_screen_text_backendpassword_description");
		fieldIdMap.put(FieldEnum.SEPARATOR_LOGIN_LAYOUT, "maf_login_screen_layout_separator");
		fieldIdMap.put(FieldEnum.TIMEOUT_SPINNER, "maf_login_screen_timeout_spinner");
	}

	/**
	 * The order of these steps matters. ctx and smpLogger must be set before internalInit, which
	 * logs and resolves views through ctx. prefs is opened last because nothing on the init path
	 * reads it.
	 */
	public LogonView(Context context, AttributeSet attrs){
		super(context, attrs);
		ctx = context;
		smpLogger = Supportability.getInstance().getClientLogger(context, "com.sap.smp.logonui");
		setWillNotDraw(false); // So that onDraw() will be called
		internalInit(context);
		prefs = ctx.getSharedPreferences("MAF_PREFERENCE_FILE", 0);
	}

	public LogonView(Context context) {
		this(context, null);
	}

	/**
	 * After a rotation, works out which screen is up from the visibility of the AFARIA, MCIM and
	 * SECURITY layouts and of the MCIM credentials description, then rebuilds that screen's done
	 * item. The branches are ordered: the MCIM screen wins unless the vault layout is also
	 * showing, any case with the vault layout visible falls to the last branch, and the login
	 * screen is assumed when none of the four is visible. On the login screen all three fields
	 * need text; an empty password leaves only the back action.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		boolean atAfariaCredentialsScreen = false;
		int vIdAfariaLayout = ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, layoutIdMap.get(LayoutEnum.AFARIA));
		View afariaLayout = findViewById(vIdAfariaLayout);
		if (afariaLayout.getVisibility() == VISIBLE) {
			atAfariaCredentialsScreen = true;
		}
		boolean atMcimScreen = false;
		int vIdMcimLayout = ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, layoutIdMap.get(LayoutEnum.MCIM));
		View mcimLayout = findViewById(vIdMcimLayout);
		if (mcimLayout.getVisibility() == VISIBLE) {
			atMcimScreen = true;
		}
		boolean atVaultScreen = false;
		int vIdLoginLayout = ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, layoutIdMap.get(LayoutEnum.SECURITY));
		View vaultLayout = findViewById(vIdLoginLayout);
		if (vaultLayout.getVisibility() == VISIBLE) {
			atVaultScreen = true;
		}
		boolean atMcimCredentialsScreen = false;
		TextView screenIndentifier = (TextView) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS)));
		if (screenIndentifier.getVisibility() == VISIBLE) {
			atMcimCredentialsScreen = true;
		}
		// if the screen is rotated the values of the EditText need to be checked and enable/disable Done button accordingly
		if (atAfariaCredentialsScreen || atMcimScreen || atVaultScreen || atMcimCredentialsScreen) {
			// at MCIM screen
			if (atMcimScreen && !atVaultScreen) {
				// Reads the text itself instead of inputFieldEmptyCheckMcim, so a passcode set
				// while the field lacked focus still counts.
				if (mcimEdit.getText().length() > 0) {
					enableMcimActions(true);
				} else {
					enableMcimActions();
				}
			// at MCIM credentials screen
			} else if (!atMcimScreen && !atVaultScreen && atMcimCredentialsScreen) {
				if (userEdit.getText().length() > 0 && passEdit.getText().length() > 0) {
					enableLoginButtonOnMcimCredentialsScreen(true);
				} else {
					enableLoginButtonOnMcimCredentialsScreen();
				}
			// at afaria credentials screen
			} else if (!atMcimScreen && !atVaultScreen && !atMcimCredentialsScreen && atAfariaCredentialsScreen){
				if (afariaUserEdit.getText().length() > 0 && afariaPassEdit.getText().length() > 0) {
					enableLoginButtonOnAfariaCredentialsScreen(true);
				} else {
					enableLoginButtonOnAfariaCredentialsScreen();
				}
			// at vault input screen
			} else {
				// only if not in the passcode change flow
				if (logonPassChangeActivity == null) {
					enableLoginButtonOnVaultInputScreen();
				}
			}
		} else {
			// at login input screen
			if (serverUrlEdit.getText().length() > 0 && userEdit.getText().length() > 0 && passEdit.getText().length() > 0) {
				enableLoginButton(true);
			} else {
				enableLoginButton();
			}
		}
	}
	
	/**
	 * Runs on every draw. Comparing the rotation keeps updateOrientation, which resets paddings
	 * and label visibility, down to one run per rotation change.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		dpm = ctx.getResources().getDisplayMetrics();
		if(landscape != ((Activity) ctx).getWindow().getWindowManager().getDefaultDisplay().getOrientation()){
			updateOrientation();
		}
		super.onDraw(canvas);
	}

	/**
	 * Inflates the universal layout into this view and then wires it in a fixed order. by_action
	 * must exist before fillInEditTexts adds it to the action bar. fillInEditTexts runs before
	 * setChangeListeners, so its setText calls fire no watcher. The containers are found before
	 * updateOrientation pads them.
	 */
	private void internalInit(Context context) {
		final String msg = "Initialization of LogonView";
		MAFLogger.i(LOG_TAG, msg); //always logging
		smpLogger.logInfo(msg);
		
		// determine layout
		final int universalId = ResourceIdResolver.getResourceId(context, ResourceGroupEnum.layout, "maf_login_screen_universal");
		LayoutInflater.from(context).inflate(universalId, this);
		
		container = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_layout_servercontainer"));
		epcontainer = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_layout_epcontainer"));
		detcontainer = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "login_screen_layout_details"));
		afariaCredentialsLayout = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.id, layoutIdMap.get(LayoutEnum.AFARIA)));
		// Created here because fillInEditTexts, called next, adds it to the action bar as the back
		// action.
		by_action = new MAFNavigationAction();
		
		// set text and listeners to UI views
		fillInEditTexts(context);
		setChangeListeners(context);
		
		// reskin screen
		MAFUIFactory.getInstance().reskinUI(this);
		
		// do check on landscape mode and set paddings
		dpm = ctx.getResources().getDisplayMetrics();
		updateOrientation();
	}

	/**
	 * Rotations 0 and 180 are handled as one orientation, and 90 and 270 as the other. In the
	 * 0/180 case, a large or xlarge screen wider than 800 dp centres the containers. For example,
	 * widthPixels 2560 at density 2.0 is 1280 dp, and the padding becomes (int)((2560 - 800) /
	 * 2.0) / 2 = 440 pixels per side. Narrower screens get 10 pixels and no labels. In the other
	 * rotation, large screens get 25 pixels with labels and small ones get 10 without.
	 */
	private void updateOrientation() {
		dpm = ctx.getResources().getDisplayMetrics();
		landscape = ((Activity) ctx).getWindow().getWindowManager().getDefaultDisplay().getOrientation();
		if (landscape == Surface.ROTATION_0 || landscape == Surface.ROTATION_180) {
			if ((int) (dpm.widthPixels/dpm.density) > 800 && (xlarge || large) ) {
				((LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_main"))).setPadding(10, 0, 10, 0);
				container.setPadding((int)((dpm.widthPixels - 800)/dpm.density)/2, 0, (int)((dpm.widthPixels - 800)/dpm.density)/2, 0);
				epcontainer.setPadding((int)((dpm.widthPixels - 800)/dpm.density)/2, 0, (int)((dpm.widthPixels - 800)/dpm.density)/2, 0);
				detcontainer.setPadding((int)((dpm.widthPixels - 800)/dpm.density)/2, 0, (int)((dpm.widthPixels - 800)/dpm.density)/2, 0);
				setLabelsVisibility(VISIBLE);
			} else {
				((LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_main"))).setPadding(0, 0, 0, 0);
				container.setPadding(10, 0, 10, 0);
				epcontainer.setPadding(10, 0, 10, 0);
				detcontainer.setPadding(10, 0, 10, 0);
				setLabelsVisibility(GONE);
			}
		} else {
			if (!xlarge && !large) {
				((LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_main"))).setPadding(0, 0, 0, 0);
				container.setPadding(10, 0, 10, 0);
				epcontainer.setPadding(10, 0, 10, 0);
				detcontainer.setPadding(10, 0, 10, 0);
				setLabelsVisibility(GONE);
			} else {
				((LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, "maf_login_screen_main"))).setPadding(10, 0, 10, 0);
				container.setPadding(25, 0, 25, 0);
				epcontainer.setPadding(25, 0, 25, 0);
				detcontainer.setPadding(25, 0, 25, 0);
				setLabelsVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Looks up the static edit fields and attaches watchers and click handlers. Most watchers act
	 * only while their own field has focus, so setText from code on an unfocused field leaves the
	 * flags alone. The vault confirmation watcher is the exception and runs on every change.
	 */
	private void setChangeListeners(Context context) {
		afariaUserEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.AFARIA_USER)));
		afariaUserEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (afariaUserEdit.isFocused()) {
					// enable login button if afaria user is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheckAfariaCredentials[0] = true;
					} else {
						inputFieldEmptyCheckAfariaCredentials[0] = false;
					}
					// Recomputes the AFARIA done item from both flags; one empty field is enough
					// to remove it.
					enableLoginButtonOnAfariaCredentialsScreen();
				}
			}
		});

		afariaPassEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.AFARIA_PASSWORD)));
		afariaPassEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (afariaPassEdit.isFocused()) {
					if (s.length() > 0) {
						inputFieldEmptyCheckAfariaCredentials[1] = true;
					} else {
						inputFieldEmptyCheckAfariaCredentials[1] = false;
					}
					enableLoginButtonOnAfariaCredentialsScreen();
				}
			}
		});

		serverUrlEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SERVER_URL)));
		urlEditWatcherForLoginScreen = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (serverUrlEdit.isFocused()) {
					// enable login button if server Url is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheck[0] = true;
					} else {
						inputFieldEmptyCheck[0] = false;
					}
					enableLoginButton();
				}
			}
		};
		serverUrlEdit.addTextChangedListener(urlEditWatcherForLoginScreen);

		userEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.ENDPOINT_USER)));
		userEditWatcherForLoginScreen = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (userEdit.isFocused()) {
					// enable login button if user name is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheck[1] = true;
					} else {
						inputFieldEmptyCheck[1] = false;
					}
					enableLoginButton();
				}
			}
		};
		userEdit.addTextChangedListener(userEditWatcherForLoginScreen);

		passEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.ENDPOINT_PASSWORD)));
		passEditWatcherForLoginScreen = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (passEdit.isFocused()) {
					// enable login button if password is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheck[2] = true;
					} else {
						inputFieldEmptyCheck[2] = false;
					}
					enableLoginButton();
				}
			}
		};
		passEdit.addTextChangedListener(passEditWatcherForLoginScreen);

		vaultPassEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.VAULT_PASSWORD)));
		vaultPassEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Editing the first passcode does not rerun the confirmation check. That check
				// runs only when the confirmation text itself changes.
				if (vaultPassEdit.isFocused()) {
					final String msg = "Vault password text changed";
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.i(LOG_TAG, msg);
					} else {
						smpLogger.logInfo(msg);
					}
					// enable login button if password is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheckVault[0] = true;
					} else {
						inputFieldEmptyCheckVault[0] = false;
					}
					enableLoginButtonOnVaultInputScreen();
				}
			}
		});

		vaultPassConfirmEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.VAULT_CONFIRM_PASSWORD)));
		vaultPassConfirmEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Marks a mismatch as soon as the typed confirmation stops being a prefix of the
				// passcode. With passcode "abc1", a confirmation of "ab" shows no error, while
				// "ax" or "abc12" does. Flag 1 below only needs both fields to be non-empty. Full
				// equality is checked later by DoneContextBarItemPassCode.
				final String pass = vaultPassEdit.getText().toString();
				final String confirm = vaultPassConfirmEdit.getText().toString();
				if (confirm.length() > pass.length()) {
					vaultPassConfirmEdit.setError(getStringResource("login_api_error_msg_passwords_do_not_match"));
				} else if (!pass.substring(0, confirm.length()).equals(confirm)) {
					vaultPassConfirmEdit.setError(getStringResource("login_api_error_msg_passwords_do_not_match"));
				}
				// enable login button if password is not empty
				if (pass.length() > 0 && confirm.length() > 0) {
					inputFieldEmptyCheckVault[1] = true;
				} else {
					inputFieldEmptyCheckVault[1] = false;
				}
				enableLoginButtonOnVaultInputScreen();
			}
		});

		mcimEdit = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.MCIM_PASSCODE)));
		mcimEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (mcimEdit.isFocused()) {
					if (s.length() > 0) {
						inputFieldEmptyCheckMcim = true;
					} else {
						inputFieldEmptyCheckMcim = false;
					}
					enableMcimActions();
				}
			}
		});

		// set the onClickListeners of buttons
		Button reregister = (Button) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_button_reregister"));
		reregister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final String msg = "Reregister process";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.d(LOG_TAG, msg);
				} else {
					smpLogger.logDebug(msg);
				}
				ForgotPassDialog forgotPassDialog = new ForgotPassDialog(ctx, lgCtx, logonContextListener, "");
				forgotPassDialog.show();
			}
		});

		Button home = (Button) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "splash_screen_button_login"));
		// Handler for the splash login button. An unregistered app always leaves the splash. A
		// registered app resolves the context first and leaves the splash only if a passcode is in
		// use. That resolve runs while isShowingSplashScreen is still true, so resolveLogonContext
		// returns right after refilling the fields.
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				removeActionsFromActionBar();
				if (lgCtx.isRegistered()) {
					resolveLogonContext(lgCtx, logonContextListener, ctx);
					if (lgCtx.getPasscodeState()) {
						enableSplashScreen(false);
					}
				} else {
					enableSplashScreen(false);
				}
			}
		});

		home = (Button) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "splash_screen_button_sample_data"));
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LogonUIFacade.getInstance().startDemoMode();
			}
		});

		CheckBox detailToggle = (CheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.DETAILS_CHECKBOX)));
		detailToggle.setEnabled(true);
		detailToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				toggleDetails(isChecked);
			}
		});

		CheckBox passcodeToggle = (CheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.PASSCODE_CHECKBOX)));
		passcodeToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// check data vault type from properties to see if the element needs to be enabled
				DVType dvtype = LogonManager.getInstance().getLogonContext(ctx).getDvType();
				// Only defaulton and defaultoff can be switched here. Checking turns passcode
				// entry on and removes the done item until the fields are filled. Unchecking hides
				// the fields and offers the done item at once.
				if (!DVType.alwaysoff.equals(dvtype)
						&& !DVType.alwayson.equals(dvtype)) {
					if(isChecked) {
						lgCtx.setDvType(DVType.defaulton);
						lgCtx.setPasscodeState(true);
						showPasscodeFields(true);
						enableTimeoutSpinner(lgCtx.isPwdPolicyWritable(), VISIBLE);
						enablePasscodeButton(false);
					} else {
						lgCtx.setDvType(DVType.defaultoff);
						lgCtx.setPasscodeState(false);
						showPasscodeFields(false);
						enableTimeoutSpinner(false, GONE);
						enablePasscodeButton(true);
					}
				}
			}
		});

		httpsToggle = (CheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceGroupEnum.id, "maf_login_screen_toggle_protocol"));
		gwOnly = (CheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceGroupEnum.id, "maf_login_screen_toggle_gwonly"));
		
		httpsToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Inverted mapping: checked stores HTTP and unchecked stores HTTPS, matching
				// fillInEditTexts and fillLogonContext.
				lgCtx.setServerHttps(isChecked ? false : true );
			}
		});

		MAFButton forgotButton = (MAFButton) findViewById(ResourceIdResolver.getResourceId(context, ResourceGroupEnum.id, "maf_login_screen_button_mcim_forgot"));
		forgotButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ForgotSsoPasscodeDialog forgotSso = new ForgotSsoPasscodeDialog(context);
				forgotSso.show();
			}
		});

		forgotButton = (MAFButton) findViewById(ResourceIdResolver.getResourceId(context, ResourceGroupEnum.id, "maf_login_screen_button_mcim_skip"));
		forgotButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Skips the SSO passcode in LogonCore and clears the typed passcode. It then moves
				// to the AFARIA login if the context uses it, or to the plain server and login
				// screen otherwise.
				LogonCore.getInstance().skipSSOPasscode();
				if (mcimEdit != null) {
					mcimEdit.setText("");
				}
				if (lgCtx.isAfaria()) {
					showAfariaScreen(lgCtx);
				} else {
					showAutomaticWithoutAfaria();
				}
			}
		});

		changePasscodeButton = (MAFButton) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_button_change_passcode"));
		timeoutSection = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_passcode_lock_timeout_section"));
		passcodeLockToggle = (MAFCheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_toggle_passcode"));
		passcodeLockToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// The store change is posted to the UI thread only once setup is finished. During
				// showPassCodeLockLayout and secureStorePasswordChanged, initFinished is false, so
				// restoring the checkbox state does not trigger another change.
				if (initFinished) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							LogonUIFacade.getInstance().changeSecureStorePassword(context, isChecked);
						}
					});
				}
				if (isChecked) {
					changePasscodeButton.setVisibility(VISIBLE);
					timeoutSection.setVisibility(VISIBLE);
				} else {
					changePasscodeButton.setVisibility(GONE);
					timeoutSection.setVisibility(GONE);
				}
			}
		});

		changePasscodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// Fetches the context from LogonManager at click time instead of using the
						// lgCtx field, so the call gets the passcode state held there.
						LogonContext lgCtx = LogonManager.getInstance().getLogonContext(context);
						LogonUIFacade.getInstance().changeSecureStorePassword(context, lgCtx.getPasscodeState());
					}
				});
			}
		});
		
		// Set last, so that the passcode-lock listener starts calling changeSecureStorePassword
		// only after all wiring above is complete.
		initFinished = true;
	}
	
	/**
	 * Copies the stored server and user values from lgCtx into the edit fields, raises the filled
	 * flags, builds the five done items and sets the HTTPS checkbox. With lgCtx null, as during
	 * construction, every value stays null. TextView.setText(null) then leaves the fields empty,
	 * and the details area opens.
	 */
	private void fillInEditTexts(Context context) {
		final String msg = "Preparation of edit fields, listeners, spinner";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
	
		String copyrightResName = "sap_uex_gold_stripe_copyright";
		//framework copyright information
		int resIdText = ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.string, copyrightResName);
		int resIdView = ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, copyrightResName);
		if (resIdText > -1 && resIdView > -1) {
			TextView tv = (TextView)findViewById(resIdView);
			if (tv != null) {
				String text = String.format(getResources().getString(resIdText), '\u00A9');
				tv.setText(text);	
			}
		}
		
		String supServerUrl = null;
		String epUser = null;
		String supServerPort = null;
		String supServerFarmId = null;
		String securityConfig = null;
		String urlSuffix = null;
		String gatewayclient = null;
		String domain = null;
		String pingpath = null;
		boolean https = false;
		if (lgCtx != null) {
			epUser = (String) lgCtx.getLogonField("ENDPOINTUSER").getStrValue();
			supServerUrl = (String) lgCtx.getLogonField("SUP_SERVER_URL").getStrValue();
			supServerPort = (String) lgCtx.getLogonField("SUP_SERVER_PORT").getStrValue();
			supServerFarmId = (String) lgCtx.getLogonField("SUP_SERVER_FARMID").getStrValue();
			securityConfig = (String) lgCtx.getLogonField("SECURITYCONFIG").getStrValue();
			urlSuffix = (String) lgCtx.getLogonField("URL_SUFFIX").getStrValue();
			gatewayclient = (String) lgCtx.getLogonField("GATEWAYCLIENT").getStrValue();
			domain = (String) lgCtx.getLogonField("DOMAIN").getStrValue();
			pingpath = (String) lgCtx.getLogonField("SUP_PINGPATH").getStrValue();
			https = (boolean) lgCtx.isServerHttps();
		}
		// The details area opens whenever the URL, port or farm id is missing, as on a fresh start
		// with no stored server. Otherwise it starts collapsed.
		boolean showDetailsArea = false;
		if (supServerUrl == null || supServerFarmId == null || supServerPort == null) {
			showDetailsArea = true;
		}
		this.toggleDetails(showDetailsArea);
		
		EditText editSupServerUrl = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SERVER_URL)));
		EditText editSupServerPort = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SERVER_PORT)));
		EditText editSupServerFarmId = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SERVER_FARMID)));
		EditText editSupServerUrlSuffix = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.URL_SUFFIX)));
		EditText editGatewayClient = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_edit_gatewayclient"));
		EditText editDomain = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_edit_domain"));
		EditText editPingPath = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_edit_pingpath"));
		EditText editSecurityConfig = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SECURITY_CONFIG)));
		EditText editEpUser = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.ENDPOINT_USER)));
		EditText editEpPass = (EditText) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.ENDPOINT_PASSWORD)));
		editSupServerUrl.setText(supServerUrl);
		editEpUser.setText(epUser);
		// These flags are only raised here and never cleared. A non-empty stored URL or user
		// counts as filled, as does useMobilePlace being true. The password counts only if the
		// field already holds text, because it is not copied from the context.
		if ((supServerUrl != null && supServerUrl.length() > 0) || useMobilePlace) {
			inputFieldEmptyCheck[0] = true;
		}
		if (editEpUser.getText().length() > 0 || useMobilePlace) {
			inputFieldEmptyCheck[1] = true;
		}
		if (editEpPass != null && editEpPass.getText().length() > 0) {
			inputFieldEmptyCheck[2] = true;
		}
		editSupServerPort.setText(supServerPort);
		editSupServerFarmId.setText(supServerFarmId);
		editSecurityConfig.setText(securityConfig);
		editSupServerUrlSuffix.setText(urlSuffix);
		editGatewayClient.setText(gatewayclient);
		editDomain.setText(domain);
		editPingPath.setText(pingpath);

		// ActionBar
		actionBar = (MAFActionBar) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_actionbar"));
		final int loginText = ResourceIdResolver.getResourceId(context, ResourceGroupEnum.string, "login_screen_button_login_text");
		actionBar.setaLabel(context.getResources().getString(loginText));
		actionBar.addNavigationAction(by_action); // allow canceling with back action

		// prepare ActionBarItems
		final int actionBarText = ResourceIdResolver.getResourceId(context, ResourceGroupEnum.string, "login_screen_action_bar_log_in");
		// The done items start with the log-in label. The enable methods later replace them with
		// new items that carry the next or done label.
		doneItem = new DoneContextBarItem(doneItemId, -1, actionBarText);
		doneItemMcimCredentials = new DoneContextBarItemMcimCredentials(mcimCredentialsItemId, -1, actionBarText);
		doneItemMcimDataAndCredentials = new DoneContextBarItemMcimDataAndCredentials(mcimDataAndCredentialsItemId, -1, actionBarText);
		final int actionBarTextVault = ResourceIdResolver.getResourceId(context, ResourceGroupEnum.string, "login_screen_action_bar_done");
		doneItemVault = new DoneContextBarItemPassCode(doneItemVaultId, -1, actionBarTextVault);
		doneItemUnlock = new DoneContextBarItemUnlock(doneItemUnlockId, -1, actionBarTextVault);

		// The action bar must already be assigned before this call, because both enable paths add
		// and remove actions on it.
		if (afariaCredentialsLayout.getVisibility() == VISIBLE) {
			enableLoginButtonOnAfariaCredentialsScreen();
		} else {
			enableLoginButton();
		}
		
		httpsToggle = (CheckBox) findViewById(ResourceIdResolver.getResourceId(context, ResourceGroupEnum.id, "maf_login_screen_toggle_protocol"));
		// Checked means HTTP, so a context without HTTPS checks the box.
		if (!https) {
			httpsToggle.setChecked(true);
		} else {
			httpsToggle.setChecked(false);
		}
	}
	
	/**
	* Toggles the details area of the login view
	* @param toggled  show the table if true, hide it if false
	*/
	private void toggleDetails(boolean toggled) {
		final String msg = "Toggle details";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
		// The details checkbox is always made visible and synced to the requested state, so a call
		// from code also checks or unchecks it. If the state changes, the checkbox listener calls
		// this method again with the same value. That second call changes nothing more.
		View preferenceContainer = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.id, "login_screen_layout_details"));
		CheckBox detailsButton = (CheckBox) findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.DETAILS_CHECKBOX)));
		detailsButton.setChecked(toggled);
		detailsButton.setVisibility(VISIBLE);
		if (toggled) {
			preferenceContainer.setVisibility(VISIBLE);
		} else {
			preferenceContainer.setVisibility(GONE);
		}
	}

	private void showDetailsToggleButton(boolean show) {
		View checkbox = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.DETAILS_CHECKBOX)));
		if (show) {
			checkbox.setVisibility(VISIBLE);
		} else {
			checkbox.setVisibility(GONE);
		}
	}

	/**
	 * Applies the visibility to the layout and every descendant. Showing a group therefore also
	 * shows children that an earlier call hid, which is why the show methods hide unwanted
	 * children after showing a group.
	 */
	protected void setLayoutVisibility(LayoutEnum layoutName, int visibility) {
		final String layoutId = layoutIdMap.get(layoutName);
		View layout = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, layoutId));
		setNodeVisibility(layout, visibility);
	}
	
	/**
	 * Unlike setLayoutVisibility, this touches only the one view, so its children keep their own
	 * visibility.
	 */
	protected void setFieldVisibility(FieldEnum id, int visibility) {
		final String fieldId = fieldIdMap.get(id);
		View field = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldId));
		field.setVisibility(visibility);
	}

	/**
	 * Returns the field visibility (View.VISIBLE, View.GONE, View.INVISIBLE)
	 * @param id The FieldEnum of the field
	 * @return One of the Visibility values defined in View.
	 */
	protected int getFieldVisibility(FieldEnum id) {
		final String fieldId = fieldIdMap.get(id);
		View field = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldId));
		return field.getVisibility();
	}
	
	/**
	 * The view stays focusable in every case; touch focus and input are allowed only when enabled.
	 */
	protected void enableField(FieldEnum id, boolean enable) {
		final String fieldId = fieldIdMap.get(id);
		View field = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldId));
		field.setFocusable(true);
		field.setFocusableInTouchMode(enable);
		field.setEnabled(enable);
	}
	
	/**
	 * Offers the done item only when all three login flags are true, then forbids action-bar
	 * navigation. For example, flags {true, true, false} leave only the back action.
	 */
	private void enableLoginButton() {
		boolean enable = true;
		for (boolean fieldEnabled : inputFieldEmptyCheck) {
			if (fieldEnabled == false) {
				enable = false;
				break;
			}
		}
		enableLoginButton(enable);
		actionBar.allowNavigation(false);
	}
	
	private void enableLoginButtonOnAfariaCredentialsScreen() {
		boolean enable = true;
		for (boolean fieldEnabled : inputFieldEmptyCheckAfariaCredentials) {
			if (fieldEnabled == false) {
				enable = false;
				break;
			}
		}
		enableLoginButtonOnAfariaCredentialsScreen(enable);
	}
	
	private void enableLoginButtonOnMcimCredentialsScreen() {
		boolean enable = true;
		for (boolean fieldEnabled : inputFieldEmptyCheckMcimCredentials) {
			if (fieldEnabled == false) {
				enable = false;
				break;
			}
		}
		enableLoginButtonOnMcimCredentialsScreen(enable);
	}
	
	private void enableLoginButtonOnMcimDataAndCredentialsScreen() {
		boolean enable = true;
		for (boolean fieldEnabled : inputFieldEmptyCheckMcimDataAndCredentials) {
			if (fieldEnabled == false) {
				enable = false;
				break;
			}
		}
		enableLoginButtonOnMcimDataAndCredentialsScreen(enable);
	}
	
	private void enableMcimActions() {
		boolean enable = true;
		if (!inputFieldEmptyCheckMcim) {
			enable = false;
		}
		enableMcimActions(enable);
	}
	
	/**
	 * Only under DVType.defaulton are the passcode fields required; for every other type the done
	 * item is enabled at once. With the confirmation field visible, both flags must be true. With
	 * it hidden, the first flag alone decides.
	 */
	private void enableLoginButtonOnVaultInputScreen() {
		boolean enable = true;
		if (!DVType.alwaysoff.equals(lgCtx.getDvType())
				&& DVType.defaulton.equals(lgCtx.getDvType())) {
			// if the confirmation field is shown, both fields need to be filled
			if (vaultPassConfirmEdit.getVisibility() != GONE) {
				for (boolean fieldEnabled : inputFieldEmptyCheckVault) {
					if (fieldEnabled == false) {
						enable = false;
						break;
					}
				}
			} else if (inputFieldEmptyCheckVault[0] == false) {
				enable = false;
			}
		}
		enablePasscodeButton(enable);
		actionBar.allowNavigation(false);
	}

	/**
	 * Always clears all five done items first, then adds a fresh next item plus the back action,
	 * or only the back action. This leaves one default action at most. The clearing must come
	 * before doneItem is replaced, because removal works by the stored reference.
	 */
	private void enableLoginButton(boolean enable) {
		if (enable) {
			removeActionsFromActionBar();
			final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_next");
			doneItem = new DoneContextBarItem(doneItemId, -1, actionBarText);
			actionBar.addDefaultAction(doneItem);
			actionBar.addNavigationAction(by_action);
		} else {
			removeActionsFromActionBar();
			actionBar.addNavigationAction(by_action); // allow canceling with back action
		}
	}
	
	private void enableLoginButtonOnAfariaCredentialsScreen(boolean enable) {
		if (enable) {
			removeActionsFromActionBar();
			final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_next");
			// In the provisioned-data MCIM state, the done item checks the AFARIA user and
			// password itself. Otherwise the general item runs the onLogon path.
			if (MCIMStatus.mcimProvisionedLogonData.equals(lgCtx.getMCIMState())) {
				doneItem = new DoneContextBarItemAfariaCredentials(doneItemId, -1, actionBarText);
			} else {
				doneItem = new DoneContextBarItem(doneItemId, -1, actionBarText);
			}
			actionBar.addDefaultAction(doneItem);
			actionBar.addNavigationAction(by_action);
		} else {
			removeActionsFromActionBar();
			actionBar.addNavigationAction(by_action); // allow canceling with back action
		}
	}
	
	private void enableLoginButtonOnMcimCredentialsScreen(boolean enable) {
		if (enable) {
			removeActionsFromActionBar();
			final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_next");
			doneItemMcimCredentials = new DoneContextBarItemMcimCredentials(mcimCredentialsItemId, -1, actionBarText);
			actionBar.addDefaultAction(doneItemMcimCredentials);
			actionBar.addNavigationAction(by_action);
		} else {
			removeActionsFromActionBar();
			actionBar.addNavigationAction(by_action); // allow canceling with back action
		}
	}
	
	private void enableLoginButtonOnMcimDataAndCredentialsScreen(boolean enable) {
		if (enable) {
			removeActionsFromActionBar();
			final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_next");
			doneItemMcimDataAndCredentials = new DoneContextBarItemMcimDataAndCredentials(mcimDataAndCredentialsItemId, -1, actionBarText);
			actionBar.addDefaultAction(doneItemMcimDataAndCredentials);
			actionBar.addNavigationAction(by_action);
		} else {
			removeActionsFromActionBar();
			actionBar.addNavigationAction(by_action); // allow canceling with back action
		}
	}
	
	/**
	 * Unlike the other enable methods, the disable path here removes only doneItem and leaves the
	 * other items and the navigation action as they were. The enable path adds no back action.
	 */
	private void enableMcimActions(boolean enable) {
		if (enable) {
			removeActionsFromActionBar();
			final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_next");
			doneItem = new DoneContextBarItem(doneItemId, -1, actionBarText);
			actionBar.addDefaultAction(doneItem);
		} else {
			actionBar.removeDefaultAction(doneItem);
		}
	}

	/**
	 * When lgCtx reports the vault screen, as resolveLogonContext sets it for a registered app
	 * with an available store, the unlock item and the back action are used. Otherwise the
	 * passcode item for setting a new passcode is used, and no back action is added in either the
	 * enabled or the disabled case.
	 */
	private void enablePasscodeButton(boolean enable) {
		if (lgCtx.isAtVaultScreen()) {
			if (enable) {
				removeActionsFromActionBar();
				final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_done");
				doneItemUnlock = new DoneContextBarItemUnlock(doneItemUnlockId, -1, actionBarText);
				actionBar.addDefaultAction(doneItemUnlock);
				actionBar.addNavigationAction(by_action); // allow canceling with back action
			} else {
				removeActionsFromActionBar();
				actionBar.addNavigationAction(by_action); // allow canceling with back action
			}
		} else {
			if (enable) {
				removeActionsFromActionBar();
				final int actionBarText = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_done");
				doneItemVault = new DoneContextBarItemPassCode(doneItemVaultId, -1, actionBarText);
				actionBar.addDefaultAction(doneItemVault);
			} else {
				removeActionsFromActionBar();
			}
		}
	}
	
	/**
	 * Writes only into EditText views; any other view type gets a warning and is left unchanged.
	 * Text set this way fires the field's watchers, which change flags only if the field has
	 * focus.
	 */
	protected void setFieldValue(FieldEnum id, String value) {
		View view = findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, fieldIdMap.get(id)));
		if (view instanceof EditText) {
			EditText editText = (EditText)view;
			editText.setText(value);
		} else {
			final String msg = "Field isn't EditText!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.w(LOG_TAG, msg);
			} else {
				smpLogger.logWarning(msg);
			}
		}
	}

	/**
	 * Changing the checked state this way fires the checkbox's listener. For example, the passcode
	 * checkbox listener then updates the DV type and the passcode fields.
	 */
	protected void setFieldValue(FieldEnum id, boolean checked) {
		View view = findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, fieldIdMap.get(id)));
		if (view instanceof CheckBox) {
			CheckBox cb = (CheckBox)view;
			cb.setChecked(checked);
		} else {
			final String msg = "Field isn't CheckBox!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.w(LOG_TAG, msg);
			} else {
				smpLogger.logWarning(msg);
			}
		}
	}
	
	/**
	 * Labels are shown only for fields that are visible themselves, so a field hidden by
	 * applyFieldVisibility or setFieldValues keeps its label hidden. Hiding always covers all
	 * twelve labels.
	 */
	protected void setLabelsVisibility(int visibility){
		if (visibility == VISIBLE) {
			if (getFieldVisibility(FieldEnum.SERVER_URL) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SERVER_URL, visibility);
			}
			if (getFieldVisibility(FieldEnum.ENDPOINT_USER) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_USER, visibility);
			}
			if (getFieldVisibility(FieldEnum.ENDPOINT_PASSWORD) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_PASSWORD, visibility);
			}
			if (getFieldVisibility(FieldEnum.SUP_USER) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SUP_USER, visibility);
			}
			if (getFieldVisibility(FieldEnum.SUP_ACTIVATION_CODE) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SUP_ACTIVATION_CODE, visibility);
			}
			if (getFieldVisibility(FieldEnum.SERVER_PORT) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SERVER_PORT, visibility);
			}
			if (getFieldVisibility(FieldEnum.SECURITY_CONFIG) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SECURITY_CONFIG, visibility);
			}
			if (getFieldVisibility(FieldEnum.URL_SUFFIX) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_URL_SUFFIX, visibility);
			}
			if (getFieldVisibility(FieldEnum.SERVER_FARMID) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_SERVER_FARMID, visibility);
			}
			if (getFieldVisibility(FieldEnum.DOMAIN) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_DOMAIN, visibility);
			}
			if (getFieldVisibility(FieldEnum.GATEWAYCLIENT) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_GATEWAYCLIENT, visibility);
			}
			if (getFieldVisibility(FieldEnum.PINGPATH) == VISIBLE) {
				setFieldVisibility(FieldEnum.LABEL_PINGPATH, visibility);
			}
		} else {
			setFieldVisibility(FieldEnum.LABEL_SERVER_URL, visibility);
			setFieldVisibility(FieldEnum.LABEL_ENDPOINT_USER, visibility);
			setFieldVisibility(FieldEnum.LABEL_ENDPOINT_PASSWORD, visibility);
			setFieldVisibility(FieldEnum.LABEL_SUP_USER, visibility);
			setFieldVisibility(FieldEnum.LABEL_SUP_ACTIVATION_CODE, visibility);
			setFieldVisibility(FieldEnum.LABEL_SERVER_PORT, visibility);
			setFieldVisibility(FieldEnum.LABEL_SECURITY_CONFIG, visibility);
			setFieldVisibility(FieldEnum.LABEL_URL_SUFFIX, visibility);
			setFieldVisibility(FieldEnum.LABEL_SERVER_FARMID, visibility);
			setFieldVisibility(FieldEnum.LABEL_DOMAIN, visibility);
			setFieldVisibility(FieldEnum.LABEL_GATEWAYCLIENT, visibility);
			setFieldVisibility(FieldEnum.LABEL_PINGPATH, visibility);
		}
	}

	/**
	 * Hides every layout group first, then switches between the splash and the login frame with
	 * its action bar. isShowingSplashScreen is cleared before any resolve, so resolveLogonContext
	 * goes on to choose a screen. On leaving the splash, an unregistered app resolves its context
	 * and, unless this is a library app with ClientHub available, drops the MCIM flag. A
	 * registered app resolves again only when a passcode is set and neither static flag is raised.
	 */
	@SuppressWarnings("deprecation")
	public void enableSplashScreen(boolean enable) {
		this.hideAllUIElements();
		final int splashId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_splash_screen"); 
		final View splash = findViewById(splashId);
		final int loginId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen");
		final View login = findViewById(loginId);
		final int abarId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_actionbar");
		final View abar = findViewById(abarId);		
		
		if (enable) {
			isShowingSplashScreen = true;
			splash.setVisibility(VISIBLE);
			login.setVisibility(GONE);
			abar.setVisibility(GONE);
		} else {
			isShowingSplashScreen = false;
			splash.setVisibility(GONE);
			login.setVisibility(VISIBLE);
			abar.setVisibility(VISIBLE);
			removeActionsFromActionBar();
			//if not registered yet, reset the MCIM flag when the app is not a library app
			//or ClientHub is not available
			if (!LogonUIFacade.getInstance().getLogonCore().isRegistered() && lgCtx != null) {
				resolveLogonContext(lgCtx, logonContextListener, ctx);
				if (!ClientHubAccessHelper.getInstance().isLibrary() || !ClientHub.getInstance().isAvailable()) {
					if (lgCtx.isMcim()) {
						lgCtx.setMCIM(false);
					}
				}
			} else if (LogonUIFacade.getInstance().isPasscodeSet() && (lgCtx != null) && !isPasscodeExpired && !isPolicyChanged) {
				resolveLogonContext(lgCtx, logonContextListener, ctx);
			}
		}
	}

	/**
	 * Fills the timeout spinner and also replaces lgCtx with the LogonManager context; the timeout
	 * itself is read from LogonCore's context. With a writable policy, the spinner lists the six
	 * defaultTouts choices and preselects the one equal to the stored value; for example, 900
	 * selects index 3. A value not in the table, such as 120, selects nothing. Otherwise a single
	 * read-only label describes the server value.
	 */
	private void initTimeoutSpinner(String spinnerId) {
		Context context;
		// In the passcode-change flow the spinner is not looked up. The spinner that
		// togglePasscodeLockTimeout just inserted is filled instead, so that method has to run
		// first.
		if (logonPassChangeActivity != null) {
			// handle passcode reset before the login screen is rendered
			context = logonPassChangeActivity;
		} else {
			context = ctx;
			// ids of the spinners in the two different layouts, maf_login_screen_timeout_spinner one is in login screen layout, another one is in management screen.
			timeoutSpinner = (MAFSpinner) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, spinnerId));
		}
		int vaultTimeout = -1;
		int indexOfTimeout = -1; 
		vaultTimeout = LogonCore.getInstance().getLogonContext().getVaultTimeout();
		lgCtx = LogonManager.getInstance().getLogonContext(ctx);
		String[] myToutListItems  = {};
		if (lgCtx.isPwdPolicyWritable()) {
			String tout_immediate = getStringResource("login_timeout_immediate");
			String tout_minute = getStringResource("login_timeout_minute");
			String tout_minutes = getStringResource("login_timeout_minutes");
			myToutListItems = new String[] { tout_immediate, "1 " + tout_minute, "5 " + tout_minutes, "15 " + tout_minutes,
		            "30 " + tout_minutes, "60 " + tout_minutes};
			if (vaultTimeout >= 0) {
				for (int i=0; i<defaultTouts.length; i++) {
					if (defaultTouts[i] == vaultTimeout) {
						indexOfTimeout = i;
						break;
					}
				}
			}
		} else {
			String timeoutFromServer = "";
			// Turns the server value in seconds into one label. 0 is immediate, 1 is one second,
			// values under 60 are given in seconds, 60 is one minute, values under 3600 are
			// rounded minutes, 3600 is one hour, and larger values are rounded hours. For example,
			// 90 gives Math.round(1.5f) = 2 minutes, and 5400 gives 2 hours. A negative value
			// leaves the label empty.
			if (vaultTimeout >= 0) {
				if (vaultTimeout < 60) {
					if (vaultTimeout == 0) {
						timeoutFromServer = getStringResource("login_timeout_immediate");
					} else if (vaultTimeout == 1) {
						timeoutFromServer = "1 " + getStringResource("login_timeout_second");
					} else {
						timeoutFromServer = vaultTimeout + " " + getStringResource("login_timeout_seconds");
					}
				} else if (vaultTimeout == 60) {
					timeoutFromServer = "1 " + getStringResource("login_timeout_minute");
				} else if (vaultTimeout < 3600) {
					timeoutFromServer = java.lang.Math.round(vaultTimeout / 60.0f) + " " + getStringResource("login_timeout_minutes");
				} else if (vaultTimeout == 3600) {
					timeoutFromServer = "1 " + getStringResource("login_timeout_hour");
				} else if (vaultTimeout > 3600) {
					timeoutFromServer = java.lang.Math.round(vaultTimeout / 3600.0f) + " " + getStringResource("login_timeout_hours");
				}
			}
			myToutListItems = new String[] {timeoutFromServer};
		}
		
        MAFSpinnerArrayAdapter<String> adapter = new MAFSpinnerArrayAdapter<String>(context, myToutListItems);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_multiple_choice);
        timeoutSpinner.setAdapter(adapter);
        if(indexOfTimeout > -1) {
        	timeoutSpinner.setSelection(indexOfTimeout);
        }
        // A selection is written back through myOnItemSelectedListener as defaultTouts[pos].
        timeoutSpinner.setOnItemSelectedListener(new myOnItemSelectedListener());
	}
	
	/**
	 * Always targets the login-screen spinner id; the context chosen only affects how that id is
	 * resolved.
	 */
	private void enableTimeoutSpinner(boolean enable, int visibility) {
		Context context;
		if (logonPassChangeActivity != null) {
			// handle passcode reset before the login screen is rendered
			context = logonPassChangeActivity;
		} else {
			context = ctx;
		}
		((MAFSpinner) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_timeout_spinner"))).setEnabled(enable);
		setFieldVisibility(FieldEnum.TIMEOUT_SPINNER, visibility);
	}
	
	// remove ActionBarItems from ActionBar
	private void removeActionsFromActionBar() {
		actionBar.removeDefaultAction(doneItem);
		actionBar.removeDefaultAction(doneItemVault);
		actionBar.removeDefaultAction(doneItemUnlock);
		actionBar.removeDefaultAction(doneItemMcimCredentials);
		actionBar.removeDefaultAction(doneItemMcimDataAndCredentials);
	}
	
	/**
	 * Walks every LayoutEnum constant and hides its group recursively. The show methods start here
	 * so that no group from the previous screen stays visible.
	 */
	protected void hideAllUIElements() {
		for (LayoutEnum parent : LayoutEnum.values()) {
			final String layoutId = layoutIdMap.get(parent);
			View layout = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, layoutId));
			setNodeVisibility(layout, GONE);
		}
	}
	
	/**
	 * Works depth-first: children are set before their parent, and a leaf view only gets its own
	 * visibility set.
	 */
	private void setNodeVisibility(View view, int visibility) {
		if (view instanceof ViewGroup) {
			int cCount = ((ViewGroup) view).getChildCount();
			for (int i = 0; i < cCount; i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				setNodeVisibility(child, visibility);
			}
		}
		view.setVisibility(visibility);
	}
	
	/**
	 * initFinished stays false during setup, so syncing the lock checkbox does not call
	 * changeSecureStorePassword. The steps keep their order: enableSplashScreen(false) shows the
	 * login frame, the view is cut down to the passcode-change group, and
	 * togglePasscodeLockTimeout inserts the new spinner before initTimeoutSpinner fills it. Unlike
	 * the logon screens, navigation is allowed here.
	 */
	public void showPassCodeLockLayout(Activity logonPassChangeActivity) {
		initFinished = false;
		
		this.logonPassChangeActivity = logonPassChangeActivity;
		enableSplashScreen(false);
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.PASSCODE_CHANGE, VISIBLE);
		togglePasscodeLockCheckbox();
		togglePasscodeLockTimeout();
		togglePasscodeChangeButton();
		initTimeoutSpinner("maf_login_screen_passcode_lock_timeout");
		this.changeBackAction();
		// navigation is always allowed at this screen
		actionBar.allowNavigation(true);
		
		//If the passcode is expired or the data vault policy was changed,
		//the passcode lock switch and timeout sections are hidden.
		if (this.isPasscodeExpired() || this.isPolicyChanged()) {
			View passcodelockswitchsection = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.id, "maf_login_screen_passcode_lock_switch_section"));
			setNodeVisibility(passcodelockswitchsection, GONE);
			View passcodelockswitchtimeoutsection = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.id, "maf_login_screen_passcode_lock_timeout_section"));
			setNodeVisibility(passcodelockswitchtimeoutsection, GONE);
		}
		
		initFinished = true;
	}

	/**
	 * Replaces the back action with one that presses back on the passcode-change activity if it is
	 * set, or on ctx otherwise. It then forgets that activity, so later spinner code uses ctx
	 * again, and puts by_action back on the bar.
	 */
	private void changeBackAction() {
		actionBar.addNavigationAction(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				((Activity) (logonPassChangeActivity != null ? logonPassChangeActivity : ctx)).onBackPressed();
				if (logonPassChangeActivity != null) {
					logonPassChangeActivity = null;					
				}
				actionBar.addNavigationAction(by_action);
			}
		});
	}
	
	/**
	 * Builds the screen for setting a new passcode from the DV type. alwayson and alwaysoff hide
	 * the checkbox, with the passcode fields required in the first case and hidden in the second.
	 * defaultoff and defaulton set the checkbox, which fires its listener when the state changes.
	 * A numeric last exception is then shown as an error on the passcode field.
	 */
	public void showPassCodeInput() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_set_app_passcode");	
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		actionBar.allowNavigation(false);
		initTimeoutSpinner(fieldIdMap.get(FieldEnum.TIMEOUT_SPINNER));
		lgCtx = LogonManager.getInstance().getLogonContext(ctx);
		this.hideAllUIElements();
		setLayoutVisibility(LayoutEnum.SECURITY, VISIBLE);
		final DVType dvt = lgCtx.getDvType();
		if (dvt.equals(DVType.alwayson)) {
			setFieldVisibility(FieldEnum.PASSCODE_CHECKBOX, GONE);
			enablePasscodeButton(false);
			enableTimeoutSpinner(lgCtx.isPwdPolicyWritable(), VISIBLE);
		} else if (dvt.equals(DVType.alwaysoff)) {
			setFieldVisibility(FieldEnum.PASSCODE_CHECKBOX, GONE);
			showPasscodeFields(false);
			enablePasscodeButton(true);
			enableTimeoutSpinner(false, GONE);
		} else if (dvt.equals(DVType.defaultoff)) {
			setFieldValue(FieldEnum.PASSCODE_CHECKBOX, false);
			showPasscodeFields(false);
			enablePasscodeButton(true);
			enableTimeoutSpinner(false, GONE);
		} else { // defaulton is expected
			setFieldValue(FieldEnum.PASSCODE_CHECKBOX, true);
			enablePasscodeButton(false);
			enableTimeoutSpinner(lgCtx.isPwdPolicyWritable(), VISIBLE);
		}
		// check if an error occurred on last attempt
		EditText vpEditText = (EditText) findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.VAULT_PASSWORD)));
		// getLastException() is parsed as a number. Null or non-numeric text throws
		// NumberFormatException and leaves eCode at 0, which shows no error.
		int eCode = 0;
		try {
			eCode = Integer.parseInt(lgCtx.getLastException());
		} catch (NumberFormatException e) {
			final String msg = "Invalid error number format!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, msg);
			} else {
				smpLogger.logError(msg);
			}
		}
		// show the password policy error of the last attempt
		switch(eCode){
		case 0:
			break;
		case 51: {
			String errorText = getStringResource("login_api_error_msg_password_too_short");
			vpEditText.setError(errorText);
			break;
		}
		case 52: {
			String errorText = getStringResource("login_api_error_msg_password_no_digit");
			vpEditText.setError(errorText);
			break;
		}
		case 53: {
			String errorText = getStringResource("login_api_error_msg_password_no_upper");
			vpEditText.setError(errorText);
			break;
		}
		case 54: {
			String errorText = getStringResource("login_api_error_msg_password_no_lower");
			vpEditText.setError(errorText);
			break;
		}
		case 55: {
			String errorText = getStringResource("login_api_error_msg_password_no_special");
			vpEditText.setError(errorText);
			break;
		}
		case 56: {
			String errorText = getStringResource("login_api_error_msg_password_no_unique");
			vpEditText.setError(errorText);
			break;
		}
		default: {
			String errorText = getStringResource("login_api_error_msg_password_unidentified_error");
			vpEditText.setError(errorText);
			break;
		}
		}
		vpEditText.invalidate();
		vpEditText.requestFocus();
		actionBar.allowNavigation(false);
	}

	private void showPasscodeFields(boolean show) {
		View vp = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.VAULT_PASSWORD)));
		View cvp = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.VAULT_CONFIRM_PASSWORD)));
		if (show) {
			vp.setVisibility(VISIBLE);
			cvp.setVisibility(VISIBLE);
		} else {
			vp.setVisibility(GONE);
			cvp.setVisibility(GONE);
		}
	}
	
	public void showNoPassCodeInput() {
		// do nothing since no password is needed or allowed
	}
	
	/**
	 * Reuses the LOGIN group for the AFARIA-provisioned login. After the group is shown
	 * recursively, the normal title, description and separator are hidden and the MCIM credentials
	 * description is shown instead. The lgCtx parameter shadows the field, and only its user
	 * creation policy is read here.
	 */
	private void showAfariaScreen(LogonContext lgCtx) {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_log_in");
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.LOGIN, VISIBLE);
		TextView desc = (TextView) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.TEXTFIELD_LOGIN)));
		desc.setVisibility(GONE);
		TextView title = (TextView) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.LABEL_LOGIN)));
		title.setVisibility(GONE);
		View separator = findViewById(ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.SEPARATOR_LOGIN_LAYOUT)));
		separator.setVisibility(GONE);
		// show the MCIM credentials description
		TextView credentialDesc = (TextView) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS)));
		credentialDesc.setVisibility(VISIBLE);
		// with manual user creation the further login details are shown
		if (lgCtx.getUserCreationPolicy().equals(UserCreationPolicy.manual)){
			toggleManualCreation();
		}
	}

	/**
	 * Shows the further-details group with the details area open. It then hides the details toggle
	 * and five detail rows: protocol switch, port, URL suffix, security config and farm id. The
	 * remaining rows stay visible as setLayoutVisibility left them.
	 */
	private void toggleManualCreation() {
		setLayoutVisibility(LayoutEnum.FURTHERLOGIN, VISIBLE);
		toggleDetails(true);
		LinearLayout details1 = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_row_protocolswitch"));
		LinearLayout details2 = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "login_screen_details_port"));
		LinearLayout details3 = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_row_urlsuffix"));
		LinearLayout details4 = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_row_supsecurityconfig"));
		LinearLayout details5 = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, "login_screen_details_farmid"));
		showDetailsToggleButton(false);
		details1.setVisibility(GONE);
		details2.setVisibility(GONE);
		details3.setVisibility(GONE);
		details4.setVisibility(GONE);
		details5.setVisibility(GONE);
	}
	
	/**
	 * No done item is added here; the MCIM watcher adds one once a passcode is typed into the
	 * focused field.
	 */
	private void showMcimScreen() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_enter_sso_passcode");
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.MCIM, VISIBLE);
	}
	
	/**
	 * Moves the user and password watchers onto the MCIM credentials flags. It seeds those flags
	 * from text already present, because the new watchers only react to later edits.
	 */
	public void showCredentialsInput() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_enter_credential");
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.LOGIN, VISIBLE);
		// give MCIM credential explanation
		setFieldVisibility(FieldEnum.TEXTFIELD_LOGIN, GONE);
		setFieldVisibility(FieldEnum.LABEL_LOGIN, GONE);
		setFieldVisibility(FieldEnum.SEPARATOR_LOGIN_LAYOUT, GONE);
		setFieldVisibility(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS, VISIBLE);
		
		changeTextChangeListenersForMcimCredentials();
		
		if (userEdit.getText().length() > 0) {
			inputFieldEmptyCheckMcimCredentials[0] = true;
		}
		if (passEdit.getText().length() > 0) {
			inputFieldEmptyCheckMcimCredentials[1] = true;
		}
		enableLoginButtonOnMcimCredentialsScreen();
	}
	
	/**
	 * Builds the same screen as showCredentialsInput, but the user name comes from the context's
	 * ENDPOINTUSER field and is locked, so its flag is set directly. No done item appears until
	 * the password watcher fires.
	 */
	public void showCredentialsInputInvalidPwd() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_enter_credential");	
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.LOGIN, VISIBLE);
		// give MCIM credential explanation
		setFieldVisibility(FieldEnum.TEXTFIELD_LOGIN, GONE);
		setFieldVisibility(FieldEnum.LABEL_LOGIN, GONE);
		setFieldVisibility(FieldEnum.SEPARATOR_LOGIN_LAYOUT, GONE);
		setFieldVisibility(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS, VISIBLE);
		changeTextChangeListenersForMcimCredentials();
		String epUser = (String) lgCtx.getLogonField("ENDPOINTUSER").getStrValue();
		userEdit.setText(epUser);
		userEdit.setEnabled(false);
		inputFieldEmptyCheckMcimCredentials[0] = true;
		
	}
	
	/**
	 * Only the visible group changes here. The action bar keeps its current actions until an
	 * AFARIA watcher recomputes them.
	 */
	public void showAfariaCredentialsScreen() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_enter_afaria_credentials_title");	
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		this.hideAllUIElements();
		setLayoutVisibility(LayoutEnum.AFARIA, VISIBLE);
	}
	
	/**
	 * Shows the server and login screen, then moves its three fields onto the data-and-credentials
	 * flags. The done item then fills the context and reports onPasswordGiven instead of running
	 * onLogon.
	 */
	public void showLogonScreen(){
		showAutomaticWithoutAfaria();
		
		changeTextChangeListenersForMcimDataAndCredentials();
		enableLoginButtonOnMcimDataAndCredentialsScreen();
	}
	
	/**
	 * Reads a fresh context from LogonManager, so the local lgCtx shadows the field. It runs while
	 * initFinished is false, so setChecked only updates the sections. The toggle is locked for
	 * alwayson and alwaysoff.
	 */
	private void togglePasscodeLockCheckbox() {
		LogonContext lgCtx = LogonManager.getInstance().getLogonContext(ctx);
		boolean passcodeState = lgCtx.getPasscodeState();
		passcodeLockToggle.setChecked(passcodeState);
		if(DVType.alwaysoff.equals(lgCtx.getDvType())
				|| DVType.alwayson.equals(lgCtx.getDvType())){
			passcodeLockToggle.setEnabled(false);
		}
	}

	// add a new spinner to passcode lock timeout section
	private void togglePasscodeLockTimeout() {
		Context context;
		if (logonPassChangeActivity != null) {
			// handle passcode reset before the login screen is rendered
			context = logonPassChangeActivity;
		} else {
			context = ctx;
		}
		LinearLayout timeoutLayout = (LinearLayout) findViewById(ResourceIdResolver.getResourceId(context, ResourceIdResolver.ResourceGroupEnum.id, "maf_login_screen_passcode_lock_timeout_section"));
		// remove the spinner at index 1
		timeoutLayout.removeViewAt(1);
		// The section must already hold a child at index 1. The new spinner goes into that same
		// slot and becomes timeoutSpinner, which initTimeoutSpinner fills next. It stays enabled
		// only when the lock is on and the password policy is writable.
		timeoutSpinner = new MAFSpinner(context);
		boolean enable = passcodeLockToggle.isChecked();
		if (!enable) {
			timeoutLayout.setVisibility(GONE);
		} else {
			timeoutLayout.setVisibility(VISIBLE);
			timeoutSpinner.setEnabled(true);
		}
		if (!lgCtx.isPwdPolicyWritable()) {
			timeoutSpinner.setEnabled(false);
		}
		timeoutLayout.addView(timeoutSpinner, 1);
	}

	private void togglePasscodeChangeButton() {
		boolean enable = passcodeLockToggle.isChecked();
		if (!enable) {
			changePasscodeButton.setVisibility(GONE);
		} else {
			changePasscodeButton.setVisibility(VISIBLE);
		}
	}
	
	private void changeTextChangeListenersForMcimCredentials() {
		// set another text change listener for MCIM
		userEdit.removeTextChangedListener(userEditWatcherForLoginScreen);
		// The stored login watcher and the watcher from an earlier call are removed before a new
		// one is added.
		userEdit.removeTextChangedListener(userEditWatcherForMcimCredentials);
		// The new watchers write the MCIM credentials flags. After this call, edits to the user
		// and password fields no longer change the login-screen flags.
		userEditWatcherForMcimCredentials = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// enable login button if user name is not empty
				if (userEdit.isFocused()) {
					if (s.length() > 0) {
						inputFieldEmptyCheckMcimCredentials[0] = true;
					} else {
						inputFieldEmptyCheckMcimCredentials[0] = false;
					}
					enableLoginButtonOnMcimCredentialsScreen();
				}
			}
		};
		userEdit.addTextChangedListener(userEditWatcherForMcimCredentials);
		passEdit.removeTextChangedListener(passEditWatcherForLoginScreen);
		passEdit.removeTextChangedListener(passEditWatcherForMcimCredentials);
		passEditWatcherForMcimCredentials = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (passEdit.isFocused()) {
					// enable login button if password is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheckMcimCredentials[1] = true;
					} else {
						inputFieldEmptyCheckMcimCredentials[1] = false;
					}
					enableLoginButtonOnMcimCredentialsScreen();
				}
			}
		};
		passEdit.addTextChangedListener(passEditWatcherForMcimCredentials);
	}
	
	/**
	 * Detaches the three stored login watchers and attaches new ones that write
	 * inputFieldEmptyCheckMcimDataAndCredentials. The new watchers are not kept in fields.
	 */
	private void changeTextChangeListenersForMcimDataAndCredentials() {
		// set another text change listener for MCIM
		serverUrlEdit.removeTextChangedListener(urlEditWatcherForLoginScreen);
		serverUrlEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// enable login button if server url is not empty
				if (serverUrlEdit.isFocused()) {
					if (s.length() > 0) {
						inputFieldEmptyCheckMcimDataAndCredentials[0] = true;
					} else {
						inputFieldEmptyCheckMcimDataAndCredentials[0] = false;
					}
					enableLoginButtonOnMcimDataAndCredentialsScreen();
				}
			}
		});
		userEdit.removeTextChangedListener(userEditWatcherForLoginScreen);
		userEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (userEdit.isFocused()) {
					// enable login button if user name is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheckMcimDataAndCredentials[1] = true;
					} else {
						inputFieldEmptyCheckMcimDataAndCredentials[1] = false;
					}
					enableLoginButtonOnMcimDataAndCredentialsScreen();
				}
			}
		});
		passEdit.removeTextChangedListener(passEditWatcherForLoginScreen);
		passEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				if (passEdit.isFocused()) {
					// enable login button if password is not empty
					if (s.length() > 0) {
						inputFieldEmptyCheckMcimDataAndCredentials[2] = true;
					} else {
						inputFieldEmptyCheckMcimDataAndCredentials[2] = false;
					}
					enableLoginButtonOnMcimDataAndCredentialsScreen();
				}
			}
		});
	}

	/**
	 * Unlock screen for an existing passcode: only the passcode field is shown, cleared, and the
	 * confirmation is hidden, so enableLoginButtonOnVaultInputScreen checks only its first flag.
	 * The three login flags are marked as filled, so a later enableLoginButton() call would offer
	 * the done item.
	 */
	private void showDataVaultScreen() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_set_app_passcode");	
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		actionBar.allowNavigation(false);
		this.hideAllUIElements();
		this.removeActionsFromActionBar();
		setLayoutVisibility(LayoutEnum.SECURITY, VISIBLE);
		setFieldVisibility(FieldEnum.PASSCODE_CHECKBOX, GONE);
		setFieldVisibility(FieldEnum.VAULT_PASSWORD, VISIBLE);
		setFieldValue(FieldEnum.VAULT_PASSWORD, "");
		setFieldVisibility(FieldEnum.VAULT_CONFIRM_PASSWORD, GONE);
		setFieldValue(FieldEnum.VAULT_CONFIRM_PASSWORD, "");
		enableTimeoutSpinner(false, GONE);
		setLayoutVisibility(LayoutEnum.BUTTONS, VISIBLE);
		
		inputFieldEmptyCheck[0] = true;
		inputFieldEmptyCheck[1] = true;
		inputFieldEmptyCheck[2] = true;
	}

	/**
	 * Shows the server, login and further-details groups with the details open and hides the MCIM
	 * credentials description. applyFieldVisibility then hides the fields that the LogonManager
	 * configuration turns off. That call comes last because setLayoutVisibility makes every child
	 * visible.
	 */
	private void showAutomaticWithoutAfaria() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_log_in");
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		
		this.hideAllUIElements();
		setLayoutVisibility(LayoutEnum.SERVER, VISIBLE);
		setLayoutVisibility(LayoutEnum.LOGIN, VISIBLE);
		final int descId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS));
		findViewById(descId).setVisibility(GONE);
		setLayoutVisibility(LayoutEnum.FURTHERLOGIN, VISIBLE);
		toggleDetails(true);
		applyFieldVisibility();
		
		final String msg = "Current setting: Automatic login without Afaria";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
	}
	
	/**
	 * Works like showAutomaticWithoutAfaria but leaves out the LOGIN group. The user and password
	 * flags are set true, so only the server URL flag decides whether enableLoginButton offers the
	 * done item.
	 */
	private void showLoginDataWithProvider() {
		final int titleId = ResourceIdResolver.getResourceId(ctx, ResourceGroupEnum.string, "login_screen_action_bar_log_in");
		actionBar.setaLabel(ctx.getResources().getString(titleId));
		
		this.hideAllUIElements();
		setLayoutVisibility(LayoutEnum.SERVER, VISIBLE);
		setLayoutVisibility(LayoutEnum.LOGIN, GONE);
		inputFieldEmptyCheck[1] = true;
		inputFieldEmptyCheck[2] = true;
		final int descId = ResourceIdResolver.getResourceId(ctx, ResourceIdResolver.ResourceGroupEnum.id, fieldIdMap.get(FieldEnum.TEXTFIELD_MCIM_CREDENTIALS));
		findViewById(descId).setVisibility(GONE);
		setLayoutVisibility(LayoutEnum.FURTHERLOGIN, VISIBLE);
		toggleDetails(true);
		applyFieldVisibility();
		enableLoginButton();
		
		final String msg = "Current setting: login with certificate provider";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
	}
	
	/**
	 * Resolve a given logon context to show the appropriate state (i.e. which edit fields to show/enable/hide)
	 * @param lgCtx
	 * @param logonContextListener
	 * 	  - used to give processing results
	 * @param context
	 */
	public void resolveLogonContext(LogonContext lgCtx, LogonContextListener logonContextListener, Context context) {
		final String msg = "Resolve logon context";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
	
		// store the listener for later communication
		this.logonContextListener = logonContextListener;
		
		// initialize member variable
		this.lgCtx = lgCtx;
		
		// set text and listeners to UI views
		fillInEditTexts(context);

		// don't let screen rotation destroy the splash screen
		if (isShowingSplashScreen) {
			// While the splash is showing, only the listener, the context and the field values are
			// updated. The screen is chosen once enableSplashScreen(false) calls this method
			// again, and markInvalidFields and updateOrientation are skipped as well.
			return;
		}
	
		boolean isMCIM = lgCtx.isMcim();
		MCIMStatus mcimState = lgCtx.getMCIMState();

		// At logout no screen is chosen, but invalid-field marks and orientation are still applied
		// below.
		if (!lgCtx.isAtLogout()) {
			// if the application is already registered, an already existing passcode will be checked
			if (lgCtx.isRegistered()) {
				// secure store not available: ask for the passcode
				if (!LogonCore.getInstance().isStoreAvailable()) {
					showPassCodeInput();
				} else {
					// set this to ensure the ActionBar looks like redone when the screen has been rotated
					lgCtx.setAtVaultScreen(true);
					// The app is registered and the store is available. With a passcode, the
					// unlock screen is shown, or the passcode change screen when the passcode has
					// expired or the policy has changed. Without a passcode, the stored values go
					// straight through onLogon.
					if (lgCtx.getPasscodeState()) {
						// if passcode expired or policy changed, a passcode reset is done before login
						if (!isPasscodeExpired && !isPolicyChanged) {
							showDataVaultScreen();
						} else {
							LogonUIFacade.getInstance().showPasscodeChangeScreen((Activity) ctx);
						}
					} else {
						// no passcode used: skip the data vault screen
						onLogon();
					}
				} 
				
			} else { // if the application does not know the user - show the login screen
				// if the device supports ssopasscode, and ssoinformation has not been skipped
				if (isMCIM && !MCIMStatus.mcimSkipped.equals(mcimState)) {
					// if MCIM in this registration flow has not yet been skipped, show MCIM screen
					if (isMCIM && !MCIMStatus.mcimSkipped.equals(mcimState)) {
						// MCIM authentication needs to be done
						showMcimScreen();
					}
				} else {
					// in case of MCIM skipped, try Afaria or proceed with normal login
					final AfariaStatus aState = lgCtx.getAfariaState();
					// The AFARIA state picks the screen. Missing credentials show the extra
					// credentials screen. Complete provisioning prefills the form and shows the
					// credentials screen for the certificate policy, or the AFARIA login
					// otherwise. Every other state falls through to the default branch.
					switch (aState) {
					case kAfariaStatusCredentialsNeeded:
						// Afaria is there, but its credentials are missing; display the additional Afaria
						// login screen
						showAfariaCredentialsScreen();
						break;
					case kAfariaStatusProvisionComplete:
						// Afaria is ready to configure the MAF app; prefill the login form
						fillInEditTexts(context);
						UserCreationPolicy ucPolicy = lgCtx.getUserCreationPolicy();
						if (UserCreationPolicy.certificate.equals(ucPolicy)) {
							//special case where the certificates of a certificate provider need to be fetched
							showAfariaCredentialsScreen();
						} else {
							// normal Afaria login without provider
							showAfariaScreen(lgCtx);
						}
						break;
					default:
						// The preference defaults to true, so the configuration service is used
						// unless the app stored false.
						useMobilePlace = prefs.getBoolean(SharedPreferenceKeys.PREFERENCE_ID_MOBILEPLACE.toString(), true);
						if (useMobilePlace) {
							/* If Mobile Place is used to retrieve configuration parameters, do the following steps:
							 *   1: First display the endpoint credentials.
							 *   2: Second ask Mobile Place for the actual configuration parameters.
							 *   3: Third display the screen again, but updated.
							 */
							fillInEditTexts(context);
							LogonManager logMan = LogonManager.getInstance();
							// initMobilePlace clears the mp_ message fields and starts the
							// request. The checks below read whatever the mp_ fields hold once it
							// returns, and its listener fills them when the answer arrives.
							initMobilePlace(context);
							if (mp_authConfList!=null && mp_authConfList.size()>0) {
								// A SAML2 or certificate-provider entry makes the auth configs go
								// to LogonManager first. If host, port and protocol are all
								// present, the fields are filled from the answer and the listener
								// is told that the context changed. Otherwise the plain screen is
								// shown with the server values hidden.
								if (extractSAML2Config(mp_authConfList)!=null || extractCertificateSDKProvider(mp_authConfList)!=null) {
									// if AuthConfigs are supporting provider endpoints, these endpoints need to be set first in LogonManager
									logMan.setAuthConfigs(mp_authConfList);
									if (mp_host != null && mp_host.length() > 0 && mp_port != null && mp_port.length() > 0 && mp_protocol != null && mp_protocol.length() > 0) {
										setFieldValues();
										
										if (extractSAML2Config(mp_authConfList) != null) {
										}
										// if certificate provider configuration exists, the user creation policy has to be adjusted accordingly
										if (extractCertificateSDKProvider(mp_authConfList)!=null) {
											LogonUIFacade.getInstance().setDefaultValue(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_USERCREATIONPOLICY, LogonCore.UserCreationPolicy.certificate.toString());
											lgCtx.setUserCreationPolicy(LogonCore.UserCreationPolicy.certificate);
										}
										// set context again so that window view gets updated
										logonContextListener.onLogonContextUpdated(lgCtx);
									} else {
										// All four message fields being null means no error answer
										// was recorded, and the plain screen is shown with the
										// server values applied. If any message field is set, they
										// are joined into a long toast with Code, Message,
										// Language and Log Token on separate lines, and the
										// context is resolved again.
										if (mp_code == null && mp_message == null && mp_lang == null && mp_logtoken == null) {
											showAutomaticWithoutAfaria();
											setFieldValues();
											setLayoutVisibility(LayoutEnum.LOGIN, View.GONE);
											enableLoginButton(true);
										} else {
											String errorMsg = "Code: " + mp_code+"\r\nMessage: "+mp_message
													+"\r\nLanguage: "+mp_lang+"\r\nLog Token: "+mp_logtoken;
											Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show(); 
											this.resolveLogonContext(lgCtx, logonContextListener, context);
										}
									}
								} else {
									if (mp_code == null && mp_message == null && mp_lang == null && mp_logtoken == null) {
										showAutomaticWithoutAfaria();
										setFieldValues();
									} else { 
										String errorMsg = "Code: " + mp_code+"\r\nMessage: "+mp_message
												+"\r\nLanguage: "+mp_lang+"\r\nLog Token: "+mp_logtoken;
										Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
										this.resolveLogonContext(lgCtx, logonContextListener, context);
									}
								}
							} else {
								if (mp_code == null && mp_message == null && mp_lang == null && mp_logtoken == null) {
									showAutomaticWithoutAfaria();
									setFieldValues();
								} else { 
									String errorMsg = "Code: " + mp_code+"\r\nMessage: "+mp_message
											+"\r\nLanguage: "+mp_lang+"\r\nLog Token: "+mp_logtoken;
									Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
									this.resolveLogonContext(lgCtx, logonContextListener, context);
								}
							}
						} else {
							// General check if a provider is configured on the LogonManager (provider and or multiple provider)
							String url = (String) lgCtx.getLogonField("SUP_SERVER_URL").getStrValue();
							String port = (String) lgCtx.getLogonField("SUP_SERVER_PORT").getStrValue();
							List<AuthConfig> authConfs = LogonManager.getInstance().getAuthConfigs();
							if (url != null && port != null && !url.isEmpty() && !port.isEmpty() && authConfs != null && authConfs.size()>0) {
								// server url and port are already filled in
								// if certificate provider configuration exists, the user creation policy has to be adjusted accordingly
								if (extractCertificateSDKProvider(authConfs) != null) {
									LogonUIFacade.getInstance().setDefaultValue(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_USERCREATIONPOLICY, LogonCore.UserCreationPolicy.certificate.toString());
									lgCtx.setUserCreationPolicy(LogonCore.UserCreationPolicy.certificate);
								}
								setFieldValues();
								// set context again so that window view gets updated
								logonContextListener.onLogonContextUpdated(lgCtx);
							} else {
								// Otherwise, a certificate policy with a LogonManager provider
								// gets the server-only screen, and every other case gets the plain
								// server and login screen.
								if (lgCtx.getUserCreationPolicy().equals(UserCreationPolicy.certificate) && (LogonManager.getInstance().isProvider())) {
									showLoginDataWithProvider();
								} else {
									showAutomaticWithoutAfaria();
								}
							}
						}
						break;
					}
				}
			}
					
			// Navigation stays allowed only when the passcode has expired or the policy has
			// changed, the case in which the passcode change screen was opened.
			if (!isPasscodeExpired && !isPolicyChanged) {
				actionBar.allowNavigation(false);
			}
		}
		
		markInvalidFields();
		updateOrientation();

	}
	
	/**
	 * Returns the first Saml2Config in list order, or null. The list must not be null; both
	 * callers check that before calling.
	 */
	private AuthConfig extractSAML2Config(List<AuthConfig> authConfigsList) {
		for (AuthConfig config : authConfigsList) {
			if (config instanceof Saml2Config) {
				return config;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first GenericConfig whose auth type equals certificate.sdkprovider, ignoring
	 * case. It returns null for a null or empty list, or when nothing matches.
	 */
	private AuthConfig extractCertificateSDKProvider(List<AuthConfig> authConfigsList) {
		if (authConfigsList!=null && authConfigsList.size()>0) {
			for (AuthConfig config : authConfigsList) {
				if (config instanceof GenericConfig) {
					if (((GenericConfig) config).getAuthType().equalsIgnoreCase("certificate.sdkprovider")) {
						return config;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Requests the configuration parameters from Mobile Place.
	 * @param context
	 */
	private void initMobilePlace(Context context) {
		LogonManager logMan = LogonManager.getInstance();
		// Mobile Place also needs the client version
		String clVer = prefs.getString(SharedPreferenceKeys.PREFERENCE_CLIENT_VERSION.toString(), "1.0");
		// Mobile Place also needs the app id
		String appId = logMan.getAppId();
		// the message fields of an earlier answer are dropped, so this answer is judged on its own
		mp_code = mp_message = mp_lang = mp_logtoken = null;
		ConfigurationController mobilePlaceCtrl = new ConfigurationController(context);
		mobilePlaceCtrl.getConfigurationParameters(context, appId, clVer, new CompletionListener() {
			// The listener captures the UIBlocker and a responseReceived flag. When a download
			// starts, it shows the progress dialog and blocks the UI only if no answer has arrived
			// yet, and then it clears the flag.
			private final UIBlocker blocker = UIBlocker.getInstance();
			private boolean responseReceived = false;
			@Override
			public void onStartDownloading() {
				if (!responseReceived) {
					showProgress(context);
					blocker.block();
				}
				responseReceived = false;
			}
			
			@Override
			public void onSuccess(IConfigurationParameters confParams) {
				// A valid answer fills the server fields and auth configs; an invalid one fills
				// the four message fields; a null answer changes neither. The UI is unblocked only
				// while the progress dialog is still showing, which ties each unblock to the
				// dialog that was opened.
				responseReceived = true;
				// everything ok, parameters have been retrieved
				if (confParams!=null) {
					if (confParams instanceof IValidConfigurationParameters) {
						mp_host = ((IValidConfigurationParameters) confParams).getHost();
						mp_port = ((IValidConfigurationParameters) confParams).getPort();
						mp_protocol = ((IValidConfigurationParameters) confParams).getProtocol();
						mp_relayPath = ((IValidConfigurationParameters) confParams).getRelayPath();
						mp_farmId = ((IValidConfigurationParameters) confParams).getFarmId();
						mp_authConfList  = ((IValidConfigurationParameters) confParams).getAuthConfigs();
					} else if (confParams instanceof IInvalidConfigurationParameters) {
						mp_code = ((IInvalidConfigurationParameters) confParams).getCode();
						mp_message = ((IInvalidConfigurationParameters) confParams).getMessage();
						mp_lang = ((IInvalidConfigurationParameters) confParams).getLang();
						mp_logtoken = ((IInvalidConfigurationParameters) confParams).getLogtoken();
					}
				}
				if (isShowingProgressDialog()) {
					blocker.unblock();
					hideProgress();
				}
			}
			
			@Override
			public void onError(Throwable t){
				// Errors store nothing, so the mp_ fields keep their earlier values, apart from
				// the message fields cleared before the request.
				responseReceived = true;
				// something unexpected happened
				if (isShowingProgressDialog()) {
					blocker.unblock();
					hideProgress();
				}
			}
		});
	}
	
	// this method performs all the changes needed if a Mobile Place response was received
	private void setFieldValues() {
		// Each non-empty mp_ value is written into its LogonField, and its field and label are
		// hidden. A non-empty host also hides the whole SERVER group. The protocol is compared
		// with https ignoring case and only sets the context flag. Null or empty values leave
		// their fields editable.
		Map<String, LogonField> fields = lgCtx.getLogonFields();
		if (mp_host != null && mp_host.length() > 0) {
			LogonField field = fields.get("SUP_SERVER_URL");
			field.setValue(mp_host);
			setLayoutVisibility(LayoutEnum.SERVER, View.GONE);
			setFieldVisibility(FieldEnum.SERVER_URL, View.GONE);
			setFieldVisibility(FieldEnum.LABEL_SERVER_URL, View.GONE);
		}
		if (mp_port != null && mp_port.length() > 0) {
			LogonField field = fields.get("SUP_SERVER_PORT");
			field.setValue(mp_port);
			setFieldVisibility(FieldEnum.SERVER_PORT, View.GONE);
			setFieldVisibility(FieldEnum.LABEL_SERVER_PORT, View.GONE);
		}
		if (mp_protocol != null && mp_protocol.length() > 0) {
			if ("https".equalsIgnoreCase(mp_protocol)) {
				lgCtx.setServerHttps(true);
			} else {
				lgCtx.setServerHttps(false);
			}
			setFieldVisibility(FieldEnum.HTTPS_STATUS_CHECKBOX, View.GONE);
			setFieldVisibility(FieldEnum.LABEL_HTTPS_STATUS, View.GONE);

		}
		if (mp_relayPath != null && mp_relayPath.length() > 0) {
			LogonField field = fields.get("URL_SUFFIX");
			field.setValue(mp_relayPath);
			setFieldVisibility(FieldEnum.URL_SUFFIX, View.GONE);
			setFieldVisibility(FieldEnum.LABEL_URL_SUFFIX, View.GONE);
		}
		if (mp_farmId != null && mp_farmId.length() > 0) {
			LogonField field = fields.get("SUP_SERVER_FARMID");
			field.setValue(mp_farmId);
			setFieldVisibility(FieldEnum.SERVER_FARMID, View.GONE);
			setFieldVisibility(FieldEnum.LABEL_SERVER_FARMID, View.GONE);
		}
	}
	
	/**
	 * For every field the context marks as INVALID, the field is logged to both loggers. Its
	 * message is put on the view found through idMatching, but only when that view exists and is
	 * visible.
	 */
	private void markInvalidFields() {
		Map<String, LogonField> fields = lgCtx.getLogonFields();
		// it is possible that no fields are set, when none are needed for the current configuration
		if (fields != null) {
			for (String key : fields.keySet()) {
				LogonField logonField = lgCtx.getLogonField(key);
				if (logonField.getValidationState().equals(LogonField.ValidationStateEnum.INVALID)) {
					final String msg_1 = "Invalid field: " + logonField.getType();
					MAFLogger.i(LOG_TAG, msg_1);//force logging since the user needs to see this
					smpLogger.logInfo(msg_1);
					// The field's view is found by its id name in idMatching. Fields whose view is
					// not visible are only logged.
					TextView textView = (TextView) findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, idMatching.get(key)));
					if (textView != null && textView.getVisibility() == View.VISIBLE){
						textView.setError(getStringResource(logonField.getMessageName()));
					} else {
						final String msg_2 = "The textview is not found or not visible: " + key;
						MAFLogger.d(LOG_TAG, msg_2);//force logging since the text view is not found
						smpLogger.logDebug(msg_2);
					}
				}
			}
		}

	}

	/**
	 * Copies the visible fields into lgCtx. Any field error is already shown on its view, so on
	 * failure the method just returns. A non-empty USERNAME switches the policy to manual before
	 * the listener receives the context.
	 */
	private void onLogon() {
		final String msg_1 = "Processing logon information";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg_1);
		} else {
			smpLogger.logInfo(msg_1);
		}
		
		// fill in the LogonContext with values
		try {
			fillLogonContext(idMatching);
		} catch (LogonViewException e) {
			final String msg_2 = "There was an error with the input fields!";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, msg_2);
			} else {
				smpLogger.logInfo(msg_2);
			}
			return;
		}
		
		// a given user name means manual user creation
		LogonField username = lgCtx.getLogonField("USERNAME");
		if ((username.getStrValue() != null) && !username.getStrValue().equals("")) {
			lgCtx.setUserCreationPolicy(UserCreationPolicy.manual);
		}
				
		// hand the logon context to the higher layer for processing
		logonContextListener.onLogonContextUpdated(lgCtx);
	}

	/**
	 * Fill given values into the previously given logon context
	 * 
	 * @param idMatching 
	 */
	private void fillLogonContext(Map<String, String> idMatching) throws LogonViewException {
		// Runs over every idMatching entry in HashMap order and skips fields that are not shown.
		// Each shown field raises its filled flags and refreshes the action bar for the current
		// screen. Except on the MCIM passcode screen, the field is also written into the context
		// and validated. Errors are collected rather than stopping the loop, so every bad field
		// gets its own mark before LogonViewException is thrown.
		final String msg_1 = "Fill up logon context from UI";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg_1);
		} else {
			smpLogger.logInfo(msg_1);
		}
		
		boolean hasErrors = false;
		boolean onMcimSSOPasscodeScreen = false;
		String mcimId = layoutIdMap.get(LayoutEnum.MCIM);
		View mcimLayout = findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, mcimId));
		if (mcimLayout != null) {
			if (mcimLayout.getVisibility() == VISIBLE) {
				onMcimSSOPasscodeScreen = true;
			}
		}
		// check if current Visible layout is Afaria credentials layout
		boolean onAfariaCredentialsScreen = false;
		if (afariaCredentialsLayout.getVisibility() == VISIBLE) {
			onAfariaCredentialsScreen = true;
		}
		
		// get text of each EditText and save into LogonContext
		for (Map.Entry<String,String> idMatchingEntry : idMatching.entrySet()) {
			// Every idMatching value names an EditText view. isShown() is false when the field or
			// any of its parents is hidden, which limits the copy to the current screen.
			EditText editText = (EditText) findViewById(ResourceIdResolver.getResourceId(getContext(), ResourceIdResolver.ResourceGroupEnum.id, idMatchingEntry.getValue()));
			
			if (editText.isShown()) {
				String value = editText.getText().toString();
				// keep check of text fields if they are empty or not
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_supserverurl") && value.length() > 0) {
					inputFieldEmptyCheck[0] = true;
					inputFieldEmptyCheckMcimDataAndCredentials[0] = true;
				}
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_epuser") && value.length() > 0) {
					inputFieldEmptyCheck[1] = true;
					inputFieldEmptyCheckMcimDataAndCredentials[1] = true;
				}
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_eppassword") && value.length() > 0) {
					inputFieldEmptyCheck[2] = true;
					inputFieldEmptyCheckMcimDataAndCredentials[2] = true;
				}
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_afariauser") && value.length() > 0) {
					inputFieldEmptyCheckAfariaCredentials[0] = true;
				}
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_afariapassword") && value.length() > 0) {
					inputFieldEmptyCheckAfariaCredentials[1] = true;
				}
				if (idMatchingEntry.getValue().equals("maf_login_screen_edit_mcimpasscode") && value.length() > 0) {
					inputFieldEmptyCheckMcim = true;
				}
				
				// This runs once per shown field, so the action bar ends up reflecting the last
				// field visited. With MCIM active and no AFARIA layout showing, the bar is left
				// alone.
				if (afariaCredentialsLayout.getVisibility() == VISIBLE) {
					// if passwords and user are filled in for afaria credentials screen then login button is enabled
					enableLoginButtonOnAfariaCredentialsScreen();
				} else if (!lgCtx.isMcim()) {
					if (!lgCtx.isAtVaultScreen()) {
						// for other screens
						enableLoginButton();
					} else {
						enablePasscodeButton(true);
					}
				}
				
				if (!onMcimSSOPasscodeScreen) {
					// fill in the LogonContext data when not on MCIM passcode skip screen
					LogonField field = lgCtx.getLogonField((String)idMatchingEntry.getKey());
					// A NumberFormatException from setValue marks the field as not a number, and a
					// NullPointerException marks it as mandatory. Either way the field skips
					// validation and the loop moves on.
					try {
						field.setValue(value);
					} catch (NumberFormatException e) {
						hasErrors = true;
						editText.setError(getStringResource("login_api_error_msg_field_is_not_number"));
						continue;
					} catch (NullPointerException e) {
						hasErrors = true;
						editText.setError(getStringResource("login_api_error_msg_field_is_mandatory"));
						continue;
					}
					
					// handling different screen types
					// for all the screens except for the password input screen
					// or Afaria credentials screen
					if (!lgCtx.isAtVaultScreen() && !onAfariaCredentialsScreen) {
						// A true result from validateField() is treated as a failure. All shown
						// fields are validated on normal screens. On the AFARIA credentials screen
						// only its two fields are validated, and on the vault screen none are.
						if (field.validateField()) {
							final String msg_2 = "Validation error at field: " + field.getId();
							if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
								MAFLogger.i(LOG_TAG, msg_2);
							} else {
								smpLogger.logInfo(msg_2);
							}
							editText.setError(getStringResource(field.getMessageName()));
							hasErrors = true;
						}
					} else if (onAfariaCredentialsScreen) {
						// Afaria credentials need to be checked, if the fields have values
						if (idMatchingEntry.getValue().equals("maf_login_screen_edit_afariauser") 
								|| idMatchingEntry.getValue().equals("maf_login_screen_edit_afariapassword")) {
							if (field.validateField()) {
								final String msg_3 = "Validation error at field: " + field.getId();
								if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
									MAFLogger.i(LOG_TAG, msg_3);
								} else {
									smpLogger.logInfo(msg_3);
								}
								editText.setError(getStringResource(field.getMessageName()));
								editText.requestFocus();
								hasErrors = true;
							}
						}
					}
				} else {
					// handling for MCIM passcode text field
					if (idMatchingEntry.getValue().equals("maf_login_screen_edit_mcimpasscode")) {
						// On the MCIM passcode screen only the passcode reaches the context; the
						// other shown fields only update flags.
						LogonField mcimPassField = lgCtx.getLogonField("MCIMPASSCODE");
						mcimPassField.setValue(value);
						if (mcimPassField.validateField()) {
							final String msg_4 = "Validation error at field: " + mcimPassField.getId();
							if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
								MAFLogger.i(LOG_TAG, msg_4);
							} else {
								smpLogger.logInfo(msg_4);
							}
							mcimEdit.setError(getStringResource(mcimPassField.getMessageName()));
							mcimEdit.requestFocus();
							hasErrors = true;
						}
					}
				}
			}
		}
		
			// The HTTPS choice is stored only while the checkbox is on screen, using the same
			// inverted mapping as its listener.
			if (httpsToggle != null) {
				if (httpsToggle.isShown()) {
					boolean https = httpsToggle.isChecked() ? false : true;
					lgCtx.setServerHttps(https);
				}
			}
			
			if (hasErrors) {
				LogonViewException e = new LogonViewException(
						ERROR_INVALID_INPUT_DATA,
						getStringResource("login_screen_error_invalid_input_data"));
				throw e;
			}
	}

	/**
	 * Opens a dialog only when none is being tracked. Calls made while one is showing are ignored,
	 * including their title and message.
	 */
	public void showProgress(final Context ctx, String title, String message) {
		if (! isShowingProgressDialog) {
			final String msg = "Show progress dialog";
			if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.i(LOG_TAG, msg);
			} else {
				smpLogger.logInfo(msg);
			}
			pd = LogonProgressDialog.show(ctx, title, message);
			isShowingProgressDialog = true;
		}
	}

	public void showProgress(final Context ctx) {
		Resources res = getResources();
		showProgress(
			ctx,
			res.getString(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.string, "login_screen_progress_dialog_title")),
			res.getString(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.string, "login_screen_progress_dialog_text")));
		isShowingProgressDialog = true;
	}

	/**
	 * Always clears the flag, even when no dialog was created, so a later showProgress call opens
	 * a new one.
	 */
	public void hideProgress() {
		final String msg = "Hide progress dialog";
		if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
			MAFLogger.i(LOG_TAG, msg);
		} else {
			smpLogger.logInfo(msg);
		}
		if (pd != null) {
			pd.dismiss();
		}
		isShowingProgressDialog = false;
	}

	public boolean isShowingProgressDialog() {
		return isShowingProgressDialog;
	}
	
	@Deprecated
	public void setActionBarIcon(int drawableResourceId) {
	}

	@Deprecated
	public void setActionBarAppTitle(String title) {
	}

	@Deprecated
	public void setActionBarBackArrow(boolean backArrowNeeded) {
	}

	/**
	 * Resolves a string by its resource name at run time; every error and label text in this view
	 * goes through here.
	 */
	private String getStringResource(String key) {
		return getResources().getString(ResourceIdResolver.getResourceId(getContext(), ResourceGroupEnum.string, key));
	}
	
	public boolean isAtSplashScreen() {
		return isShowingSplashScreen;
	}
	
	/**
	 * Resyncs the lock checkbox with the context's passcode state after a change attempt.
	 * initFinished is lowered around setChecked so that the checkbox listener only updates the
	 * visible sections.
	 */
	public void secureStorePasswordChanged(boolean success, String errorMessage) {
		initFinished = false;
		
		if (lgCtx.getPasscodeState()) {
			passcodeLockToggle.setChecked(true);
		} else {
			passcodeLockToggle.setChecked(false);
		}
		
		initFinished = true;
	}
	
	/**
	 * Apply field visibility for LogonView with the predefined values in LogonManager
	 */
	private void applyFieldVisibility() {
		// Copies the LogonManager map into the flag fields, then shows or hides each field
		// together with its label. An empty map leaves all views as they are. The LOGIN group is
		// hidden when both user and password are off. The further-details group and its toggle are
		// hidden when all eleven detail flags are off.
		fieldVisibility = LogonManager.getInstance().getFieldVisibility();
		if (!fieldVisibility.isEmpty()) {
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERURL)) {
				supServerUrlVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERURL);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERPORT)) {
				supServerPortVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERPORT);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERFARMID)) {
				supServerFarmIdVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERFARMID);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_SECCONFIG)) {
				securityConfigVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_SECCONFIG);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_URLSUFFIX)) {
				urlSuffixVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_URLSUFFIX);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_MOBILEUSER)) {
				mobileuserVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_MOBILEUSER);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_ACTIVATIONCODE)) {
				activationcodeVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_ACTIVATIONCODE);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_USERNAME)) {
				usernameVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_USERNAME);
			}			
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_PASSWORD)) {
				passwordVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_PASSWORD);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS)) {
				httpsStatusVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_HTTPSSTATUS);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_GWONLY)) {
				gwOnlyVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_GWONLY);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERDOMAIN)) {
				domainVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_SUPSERVERDOMAIN);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_GATEWAYCLIENT)) {
				gatewayclientVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_GATEWAYCLIENT);
			}
			if (fieldVisibility.containsKey(SharedPreferenceKeys.PREFERENCE_ID_PINGPATH)) {
				pingpathVisibility = fieldVisibility.get(SharedPreferenceKeys.PREFERENCE_ID_PINGPATH);
			}
		
			// Showing the server URL also shows the whole SERVER group recursively, which makes
			// every child visible before the checks that follow hide the unwanted ones.
			if (supServerUrlVisibility) {
				setLayoutVisibility(LayoutEnum.SERVER, View.VISIBLE);
				setFieldVisibility(FieldEnum.SERVER_URL, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_URL, View.VISIBLE);
			} else {
				setLayoutVisibility(LayoutEnum.SERVER, View.GONE);
				setFieldVisibility(FieldEnum.SERVER_URL, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_URL, View.GONE);
			}
			if (supServerPortVisibility) {
				setFieldVisibility(FieldEnum.SERVER_PORT, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_PORT, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.SERVER_PORT, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_PORT, View.GONE);
			}
			if (supServerFarmIdVisibility) {
				setFieldVisibility(FieldEnum.SERVER_FARMID, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_FARMID, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.SERVER_FARMID, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SERVER_FARMID, View.GONE);
			}
			if (securityConfigVisibility) {
				setFieldVisibility(FieldEnum.SECURITY_CONFIG, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SECURITY_CONFIG, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.SECURITY_CONFIG, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SECURITY_CONFIG, View.GONE);
			}
			if (urlSuffixVisibility) {
				setFieldVisibility(FieldEnum.URL_SUFFIX, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_URL_SUFFIX, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.URL_SUFFIX, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_URL_SUFFIX, View.GONE);
			}
			if (mobileuserVisibility) {
				setFieldVisibility(FieldEnum.SUP_USER, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SUP_USER, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.SUP_USER, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SUP_USER, View.GONE);
			}	
			if (activationcodeVisibility) {
				setFieldVisibility(FieldEnum.SUP_ACTIVATION_CODE, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_SUP_ACTIVATION_CODE, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.SUP_ACTIVATION_CODE, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_SUP_ACTIVATION_CODE, View.GONE);
			}
			if (usernameVisibility) {
				setFieldVisibility(FieldEnum.ENDPOINT_USER, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_USER, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.ENDPOINT_USER, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_USER, View.GONE);
			}
			if (passwordVisibility) {
				setFieldVisibility(FieldEnum.ENDPOINT_PASSWORD, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_PASSWORD, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.ENDPOINT_PASSWORD, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_ENDPOINT_PASSWORD, View.GONE);
			}
			if (httpsStatusVisibility) {
				setFieldVisibility(FieldEnum.HTTPS_STATUS_CHECKBOX, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_HTTPS_STATUS, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.HTTPS_STATUS_CHECKBOX, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_HTTPS_STATUS, View.GONE);
			}
			if (gwOnlyVisibility) {
				setFieldVisibility(FieldEnum.GW_ONLY_CHECKBOX, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_GW_ONLY, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.GW_ONLY_CHECKBOX, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_GW_ONLY, View.GONE);
			}
			if (domainVisibility) {
				setFieldVisibility(FieldEnum.DOMAIN, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_DOMAIN, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.DOMAIN, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_DOMAIN, View.GONE);
			}
			if (gatewayclientVisibility) {
				setFieldVisibility(FieldEnum.GATEWAYCLIENT, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_GATEWAYCLIENT, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.GATEWAYCLIENT, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_GATEWAYCLIENT, View.GONE);
			}
			if (pingpathVisibility) {
				setFieldVisibility(FieldEnum.PINGPATH, View.VISIBLE);
				setFieldVisibility(FieldEnum.LABEL_PINGPATH, View.VISIBLE);
			} else {
				setFieldVisibility(FieldEnum.PINGPATH, View.GONE);
				setFieldVisibility(FieldEnum.LABEL_PINGPATH, View.GONE);
			}
			if (!usernameVisibility && !passwordVisibility) {
				setLayoutVisibility(LayoutEnum.LOGIN, View.GONE);
			}
			if (!supServerPortVisibility && !supServerFarmIdVisibility && !securityConfigVisibility && !urlSuffixVisibility 
					&& !mobileuserVisibility && !activationcodeVisibility && !httpsStatusVisibility && !gatewayclientVisibility 
					&& !domainVisibility && !pingpathVisibility && !gwOnlyVisibility) {
				setLayoutVisibility(LayoutEnum.FURTHERLOGIN, View.GONE);
				setFieldVisibility(FieldEnum.DETAILS_CHECKBOX, View.GONE);
			}
		}
	}
	
	/**
	 * Static, so the state applies to every instance and lasts until a caller resets it.
	 */
	public static void setPasscodeExpired(boolean expired) {
		isPasscodeExpired = expired;
	}
	
	public static boolean isPasscodeExpired() {
		return isPasscodeExpired;
	}
	
	public static boolean isPolicyChanged() {
		return isPolicyChanged;
	}

	public static void setPolicyChanged(boolean isPolicyChanged) {
		LogonView.isPolicyChanged = isPolicyChanged;
	}

	/**
	 * Maps a spinner position straight into defaultTouts; for example, position 4 stores 1800
	 * seconds. It writes only when the context allows the vault timeout to be written.
	 */
	public class myOnItemSelectedListener  implements OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos,
				long row) {
			if (LogonCore.getInstance().getLogonContext().isVaultTimeoutWritable()) {
				LogonCore.getInstance().getLogonContext().setVaultTimeout(defaultTouts[pos]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Carries an error code next to the message. fillLogonContext throws it with
	 * ERROR_INVALID_INPUT_DATA after marking the bad fields.
	 */
	public static class LogonViewException extends Exception {
		private static final long serialVersionUID = -2239070213732599113L;
		private String errorCode;
		public String getErrorCode() {
			return errorCode;
		}
		public LogonViewException(String errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}
		public LogonViewException(String errorCode, String message, Throwable root) {
			super(message, root);
			this.errorCode = errorCode;
		}
	}
	
	/*
	 * *********************************************
	 * ************* inner classes *****************
	 * *********************************************
	 */
	
	/**
	 * Navigation (back) action that cancels the logon
	 */
	private class MAFNavigationAction implements OnClickListener {
		@Override
		public void onClick(View v) {
			logonContextListener.onLogonCanceled(lgCtx);
		}
	}
	
	/**
	 * Stores the gateway as the preferred channel only when the checkbox is both visible and
	 * checked, writing it synchronously with commit, and then submits through onLogon. An
	 * unchecked box leaves any earlier preference in place.
	 */
	private class DoneContextBarItem extends MAFActionBarItem {
		public DoneContextBarItem(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}
		/**
		 * Definition of done action item for context bar
		 */
		@Override
		public void performAction() {
			// if gateway only is selected at the details, store the gateway as preferred channel
			if (gwOnly.getVisibility() == VISIBLE) {
				if (gwOnly.isChecked()) {
					Editor edit = prefs.edit();
					edit.putString(SharedPreferenceKeys.PREFERENCE_ID_PREFERRED_CHANNEL.toString(), Channel.GATEWAY.toString());
					edit.commit();
				}
			}
			onLogon();
		}
	}
	
	/**
	 * Copies the shown fields into the context and reports onPasswordGiven, which skips onLogon's
	 * user-creation step. On error, the marks set by fillLogonContext stay on the fields.
	 */
	private class DoneContextBarItemMcimDataAndCredentials extends MAFActionBarItem {
		public DoneContextBarItemMcimDataAndCredentials(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}
		/**
		 * Definition of done action item for context bar
		 */
		@Override
		public void performAction() {
			try {
				fillLogonContext(idMatching);
			} catch (LogonViewException e) {
				final String msg = "There was an error with input fields!";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg);
				} else {
					smpLogger.logInfo(msg);
				}
				return;
			}
			logonContextListener.onPasswordGiven();
		}
	}
	
	/**
	 * Non-empty text replaces the context value; empty text keeps the stored value for validation.
	 * The user is validated first, and the password only if the user passes, so at most one field
	 * is marked per press. A true result from validateField() counts as a failure.
	 */
	private class DoneContextBarItemMcimCredentials extends MAFActionBarItem {
		public DoneContextBarItemMcimCredentials(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}

		/**
		 * Definition of done action item for context bar
		 */
		@Override
		public void performAction() {
			LogonField userField = lgCtx.getLogonField("ENDPOINTUSER");
			LogonField passField = lgCtx.getLogonField("ENDPOINTPASSWORD");
			// take over the user name if given
			if ((userEdit.getText() != null) && (userEdit.getText().length() > 0)) {
				String user = userEdit.getText().toString();
				userField.setValue(user);
			}
			// validate the user first, then the password
			if (userField.validateField()) {
				final String msg_1 =  "Validation error at field: " + userField.getId();
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_1);
				} else {
					smpLogger.logInfo(msg_1);
				}
				userEdit.setError(getStringResource(userField.getMessageName()));
				userEdit.requestFocus();
			} else {
				if ((passEdit.getText() != null) && (passEdit.getText().length() > 0)) {
					String password = passEdit.getText().toString();
					passField.setValue(password);
				}
				if (passField.validateField()) {
					final String msg_2 = "Validation error at field: " + passField.getId();
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.i(LOG_TAG, msg_2);
					} else {
						smpLogger.logInfo(msg_2);
					}
					passEdit.setError(getStringResource(passField.getMessageName()));
					passEdit.requestFocus();
				}else {
					logonContextListener.onPasswordGiven();	
				}
			}
		}
	}
	
	/**
	 * Follows the same user-then-password sequence as the MCIM credentials item, applied to the
	 * AFARIAUSER and AFARIAPASSWORD fields.
	 */
	private class DoneContextBarItemAfariaCredentials extends MAFActionBarItem {
		public DoneContextBarItemAfariaCredentials(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}

		/**
		 * Definition of done action item for context bar
		 */
		@Override
		public void performAction() {
			LogonField afariaUserField = lgCtx.getLogonField("AFARIAUSER");
			LogonField afariaPassField = lgCtx.getLogonField("AFARIAPASSWORD");
			// take over the user name if given
			if ((afariaUserEdit.getText() != null) && (afariaUserEdit.getText().length() > 0)) {
				String user = afariaUserEdit.getText().toString();
				afariaUserField.setValue(user);
			}
			// validate the user first, then the password
			if (afariaUserField.validateField()) {
				final String msg_1 = "Validation error at field: " + afariaUserField.getId();
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_1);
				} else {
					smpLogger.logInfo(msg_1);
				}
				afariaUserEdit.setError(getStringResource(afariaUserField.getMessageName()));
				afariaUserEdit.requestFocus();
			} else {
				if ((afariaPassEdit.getText() != null) && (afariaPassEdit.getText().length() > 0)) {
					String password = afariaPassEdit.getText().toString();
					afariaPassField.setValue(password);
				}
				if (afariaPassField.validateField()) {
					final String msg_2 = "Validation error at field: " + afariaPassField.getId();
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.i(LOG_TAG, msg_2);
					} else {
						smpLogger.logInfo(msg_2);
					}
					afariaPassEdit.setError(getStringResource(afariaPassField.getMessageName()));
					afariaPassEdit.requestFocus();
				} else {
					logonContextListener.onPasswordGiven();	
				}
			}
		}
	}
	
	/**
	 * Validates the passcode through its LogonField first. After that, equal length plus a prefix
	 * match means the confirmation equals the passcode: "abc1" and "abc1" pass, while "abc1" and
	 * "abc" fail on length. Only a match reports onPasswordGiven.
	 */
	private class DoneContextBarItemPassCode extends MAFActionBarItem {
		public DoneContextBarItemPassCode(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}

		@Override
		public void performAction() {
			String pass = vaultPassEdit.getText().toString();
			String confirm = vaultPassConfirmEdit.getText().toString();
			
			LogonField vaultPassField = lgCtx.getLogonField("GENERAL_VAULT_PASSWORD");
			vaultPassField.setValue(pass);
			final String msg_1 = "Validation error at field: " + vaultPassField.getId();
			if (vaultPassField.validateField()) {
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_1);
				} else {
					smpLogger.logInfo(msg_1);
				}
				vaultPassEdit.setError(getStringResource(vaultPassField.getMessageName()));
				vaultPassEdit.requestFocus();
			} else if (confirm.length() == pass.length() && pass.substring(0, confirm.length()).equals(confirm)) {
				final String msg_2 = "dvtype: " + lgCtx.getDvType().toString();
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_2);
				} else {
					smpLogger.logInfo(msg_2);
				}
				// send reply (password ready with passwords matching) to higher layer for further processing
				logonContextListener.onPasswordGiven();
			} else {
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_1);
				} else {
					smpLogger.logInfo(msg_1);
				}
				vaultPassConfirmEdit.setError(getStringResource("login_api_error_msg_passwords_do_not_match"));
				vaultPassConfirmEdit.requestFocus();
			}
		}
	}
	
	/**
	 * There is no confirmation here. A passcode that passes validation goes straight to onLogon,
	 * which copies the shown fields again before the listener runs.
	 */
	private class DoneContextBarItemUnlock extends MAFActionBarItem {
		public DoneContextBarItemUnlock(int id, int iconId, int textId) {
			super(id, iconId, textId);
		}

		@Override
		public void performAction() {
			String pass = vaultPassEdit.getText().toString();
			LogonField vaultPassField = lgCtx.getLogonField("GENERAL_VAULT_PASSWORD");
			vaultPassField.setValue(pass);

			// validate the vault password
			if (vaultPassField.validateField()) {
				final String msg_1 = "Validation error at field: " + vaultPassField.getId();
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.i(LOG_TAG, msg_1);
				} else {
					smpLogger.logInfo(msg_1);
				}
				vaultPassEdit.setError(getStringResource(vaultPassField.getMessageName()));
				vaultPassEdit.requestFocus();
			} else {
				// proceed with the logon
				onLogon();
			}
		}
	}
}
