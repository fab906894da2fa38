package com.sap.maf.tools.logon.configurator;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreContext;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.maf.tools.logon.core.MAFLogonCoreSupportabilitySettings;
import com.sap.maf.tools.logon.core.reg.RegistrationManager;
import com.sap.maf.tools.logon.logonui.api.LogonListener;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.maf.tools.logon.logonui.api.MAFLogonUISupportabilitySettings;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.maf.utilities.logger.MAFLogger;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IManagerConfigurator;
import com.sap.smp.client.httpc.authflows.CommonAuthFlowsConfigurator;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.authflows.UsernamePasswordProvider;
import com.sap.smp.client.httpc.authflows.UsernamePasswordToken;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.events.ISendEvent;
import com.sap.smp.client.mobileplace.AuthConfig;
import com.sap.smp.client.mobileplace.Saml2Config;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This class is responsible for configuring the supported authentication flows (SAML2/SAP-Trust, X.509 and Basic):
 * <ol><li>SAML2 authentication flow is configured:
 * <ul><li>Registers the endpoints containing SAML responses of already configured
 * SAML destinations of MobileApp. The configuration occurs by fetching already registered Saml2Config objects from Settings.
 *  <li>Supports specifying the "relay path" and "cloudFarm ID" in case of L-scenarios</ul>
 * <li>Enables X.509 client certificate authentication based on the Logon configuration:
 * <ul><li>Enables bidirectional SSL
 * <li>Installs a KeyManager implementation in the given conversation manager</ul>
 * <li>Enables Basic authentication</ol>
 * , for the specified conversation manager according to the configuration specified in the Logon configuration.<br>
 */
@Deprecated
public class LogonAuthFlowsConfigurator implements IManagerConfigurator, LogonListener {

	private final LogonCore				lgCore	= LogonCore.getInstance();
	/**
	 * Only onBackendPasswordChanged counts this latch down, whatever its success flag. A new
	 * latch with a count of 1 is created each time a challenge shows the password UI.
	 */
	private volatile CountDownLatch		bpwdLatch	= new CountDownLatch(1);

	private final ClientLogger			smpLogger;
	private Context						ctx;
	private final LogonContext			lgCtx;
	private final String				appId;
	private String						host;
	private int							port	= 8080;
	private String						protocol;
	private String						relayPath;
	private String						farmId;

	SAML2ConfigProvider					samlProvider;
	Saml2Config							config;

	private static final String			LOG_TAG	= "LOGON_AUTH_FLOWS_CONFIGURATOR";
	private static final String			HTTP	= "http";
	private static final String			HTTPS	= "https";
	private static final String			KEY_ALIAS = "MAF_LOGON";

	/**
	 * This is the delegate for get credential callbacks for "basic" authorization.
	 */
	private final UsernamePasswordProvider upProvider = new UsernamePasswordProvider() {
		// No credentials are supplied before the server challenges. The stored user and password
		// are read only in onCredentialsNeededForChallenge.
		@Override
		public Object onCredentialsNeededUpfront(ISendEvent ev) {
			return null;
		}

		@Override
		public Object onCredentialsNeededForChallenge(IReceiveEvent ev) {

			String uName;
			String uPwd;

			UsernamePasswordToken token;
			try {

				// Both values come from the logon core store. A LogonCoreException from either
				// read sends the flow to the password UI below.
				uName = lgCore.getObjectFromStore("VK_ENDPOINT_USER");
				uPwd = lgCore.getObjectFromStore("VK_ENDPOINT_PASSWORD");

				token = new UsernamePasswordToken(uName, uPwd);
			} catch (LogonCoreException e) {
				String msg = "Cann't read username or password from logon core.";
				if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, msg, e);
				} else {
					smpLogger.logError(msg, e);
				}

				// if we cannot read a password from the store we need to request input from the user
				final CountDownLatch latch = new CountDownLatch(1);
				bpwdLatch = latch;
				Handler uiHandler = new Handler(Looper.getMainLooper());
				// The password UI must run on the main looper. This callback then blocks on the
				// latch, so it must not itself run on the main thread, or the posted runnable
				// could never run and the wait would not end.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						LogonUIFacade.getInstance().changeBackendPassword(ctx);
					}
				});

				// wait for the callback to be called and open the latch
				try {
					// Blocks with no timeout until onBackendPasswordChanged is called on this
					// instance.
					latch.await();
				} catch (InterruptedException intEx) {
					// An interrupt is logged and the interrupt flag is not restored. The store is
					// still read once more below.
					msg = "Unable to acquire credentials";
					if (!MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, msg, intEx);
					}
					else {
						smpLogger.logError(msg, intEx);
					}

				}
				// try to read one last time ;)
				try {
					uName = lgCore.getObjectFromStore("VK_ENDPOINT_USER");
					uPwd = lgCore.getObjectFromStore("VK_ENDPOINT_PASSWORD");
					token = new UsernamePasswordToken(uName, uPwd);
				} catch (LogonCoreException e1) {
					msg = "Cant read username or password from logon core after ui was shown.";
					if (!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, msg, e1);
					}
					else {
						smpLogger.logError(msg, e1);
					}
					// Returning null offers no credentials for this challenge.
					token = null;
				}
			}
			return token;
		}
	};

	/**
	 * Public constructor for src code based configuraton of authentication flows.
	 * 
	 * @param ctx
	 *            the Android context
	 * @param appId
	 *            the application id
	 */
	public LogonAuthFlowsConfigurator(Context ctx, String appId) {
		// Initialized SMP logger
		smpLogger = Supportability.getInstance().getClientLogger(ctx, "com.sap.smp.logonui");
		
		// Initialize parameters
		this.ctx = ctx;
		// Host, port, protocol, relay path and farm id are read once here. Later changes to the
		// logon fields do not reach this instance.
		lgCtx = LogonManager.getInstance().getLogonContext(ctx);
		this.appId = appId;
		host = lgCtx.getLogonField("SUP_SERVER_URL").getStrValue();
		String portStr = lgCtx.getLogonField("SUP_SERVER_PORT").getStrValue();
		try
		{
			// If SUP_SERVER_PORT is missing or not numeric, Integer.valueOf throws
			// NumberFormatException and the port stays at the default 8080.
			port = Integer.valueOf(portStr);
		}
		catch(NumberFormatException nfe)
		{
			String msg = "Invalid port format!";
			if(!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, msg);
			}
			else {
				smpLogger.logError(msg);
			}
		}
		protocol = lgCtx.isServerHttps()?HTTPS:HTTP;
		
		// this setting must contain the relay path settings
		relayPath = lgCtx.getLogonField("URL_SUFFIX").getStrValue();	
		farmId = lgCtx.getLogonField("SUP_SERVER_FARMID").getStrValue();
		
		
		// Obtain the Saml2Config objects from settings
		List<AuthConfig> authConfig  = LogonManager.getInstance().getAuthConfigs();
		// Only the first Saml2Config in the list is used. If there is none, config stays null and
		// is passed as null to the provider.
		for (int i = 0; i < authConfig.size(); i++) {
			if (authConfig.get(i) instanceof Saml2Config) {
				config = (Saml2Config) authConfig.get(i);
				break;
			}
		}

		samlProvider = new MySamlConfigProvider(config, protocol, host, port, relayPath, farmId);
	}

	/**
	 * SAML2 is always enabled. X.509 is set up only when the user is registered with the
	 * certificate creation policy; in every other case Basic is enabled instead. In the
	 * certificate branch Basic is never added, so a null cert map or a read failure leaves only
	 * SAML2.
	 */
	@Override
	public HttpConversationManager configure(HttpConversationManager manager) {
		
		CommonAuthFlowsConfigurator commonConfig = new CommonAuthFlowsConfigurator(ctx);
		
		commonConfig.supportSaml2AuthUsing(samlProvider);
		
		LogonCoreContext lgcCtx = LogonCore.getInstance().getLogonContext();
		
		if(lgcCtx.isRegistered() && LogonCore.UserCreationPolicy.certificate.equals(lgcCtx.getUserCreationPolicy()))
		{
			try
			{
				Map<String, Object> certInfoMap = LogonCore.getClientCertInfoMap(appId);
				
				if(certInfoMap != null)
				{
					X509Certificate cert = (X509Certificate)certInfoMap.get("x509");
					PrivateKey pk = (PrivateKey)certInfoMap.get("pkey");
					
					// sets the private key to the kMan
					RegistrationManager.MyX509KeyManager kMan = new RegistrationManager.MyX509KeyManager(KEY_ALIAS, pk ,cert);
					
					// The key manager is added to the same manager before commonConfig.configure
					// runs on it.
					manager.addKeyManager(kMan);
				}
			}
			catch (LogonCoreException lgce) 
			{
				String msg = "Unable to configure X.509 client certificate support on HTTP conversation manager.";

				if(!MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, msg, lgce);
				}
				else {
					smpLogger.logError(msg, lgce);
				}

			}
			
		}
		else
		{
			commonConfig.supportBasicAuthUsing(upProvider);
		}
		
		HttpConversationManager modifiedManager = commonConfig.configure(manager);
			
		return modifiedManager;
	}

	/**
	 * LogonListener implementation goes here:
	 * - onLogonFinished
	 * - onSecureStorePasswordChanged
	 * - onBackendPasswordChanged
	 * - onUserDeleted
	 * - onApplicationSettingsUpdated
	 */

	@Override
	public void onLogonFinished(String errorMessage, boolean isUserLoggedOn,
			LogonContext logonContext) {
		// nothing done here; implement if necessary
	}

	@Override
	public void onSecureStorePasswordChanged(boolean success, String errorMessage) {
		// nothing done here; implement if necessary
	}

	@Override
	public void onBackendPasswordChanged(boolean success) {
		// Called for success and failure alike. It releases any challenge thread waiting in
		// upProvider, which then re-reads the store.
		bpwdLatch.countDown();
	}

	@Override
	public void onUserDeleted() {
		// nothing done here; implement if necessary
	}

	@Override
	public void onApplicationSettingsUpdated() {
		// nothing done here; implement if necessary
	}

	@Override
	public void registrationInfo() {
		
	}

	@Override
	public void objectFromSecureStoreForKey() {
		
	}

	@Override
	public void onRefreshCertificate(boolean success, String errorMessage){
		
	}
	
	/**
	 * Affects the password UI and later configure calls. The logger and logon context keep the
	 * context given to the constructor.
	 */
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

}
