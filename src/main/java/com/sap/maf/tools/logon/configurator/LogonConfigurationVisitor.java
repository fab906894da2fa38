/*
 * Performs the authentication step that matches each configuration object it visits, returning
 * TRUE when that step was started or succeeded. The constructor reads the server host, port, relay
 * path, farm id and HTTP or HTTPS from the logon context, and both the SAML2 request URL and the
 * cookie route key are built from these fields. For a SAML2 configuration it sends a GET through a
 * conversation manager set up for SAML2, and its response listener copies the WebView cookies for
 * that URL into the "Cookie" list of the RouteManager route for the server. For a generic
 * "certificate.sdkprovider" configuration it gets a certificate from the provider. OAuth2
 * configurations are not handled.
 */
package com.sap.maf.tools.logon.configurator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.MAFLogonCoreSupportabilitySettings;
import com.sap.maf.tools.logon.logonui.api.CertificateProvider;
import com.sap.maf.tools.logon.logonui.api.CertificateProviderException;
import com.sap.maf.tools.logon.logonui.api.MAFLogonUISupportabilitySettings;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.maf.utilities.logger.MAFLogger;
import com.sap.mobile.lib.request.RouteManager;
import com.sap.mobile.lib.request.SUPRoute;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.HttpMethod;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.authflows.CommonAuthFlowsConfigurator;
import com.sap.smp.client.httpc.authflows.SAML2ConfigProvider;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.mobileplace.GenericConfig;
import com.sap.smp.client.mobileplace.IConfigurationVisitor;
import com.sap.smp.client.mobileplace.OAuth2Config;
import com.sap.smp.client.mobileplace.Saml2Config;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.net.ssl.X509KeyManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * This class is responsible for invoking the actual authentication for the various policies (SAML2/SAP-Trust 
 * and X.509).
 * <p><ol><li>Invokes the configured SAML2 authentication flow:
 * <ul><li>Invokes the first configured SAML2/SAP-Trust challenge-response against the backend.
 * <li>Supports specifying the "relay path" and "cloudFarm ID" in case of L-scenarios</ul>
 * <li>Invokes certificate provider in case of X.509 configuration</ol>
 */
@Deprecated
public class LogonConfigurationVisitor implements IConfigurationVisitor<Boolean>{

	/**
	 * Stays 8080 when SUP_SERVER_PORT cannot be parsed as an integer.
	 */
	private int							port = 8080;
	private String						appId;
	private Context						ctx;
	private String						protocol;
	private String						host;
	private String						relayPath;
	private String						farmId;
	private CertificateProvider			certProv;

	private final ClientLogger			smpLogger;
	
	private static final String			LOG_TAG	= "LOGON_CONFIGURATOR_VISITOR";
	private static final String			HTTP	= "http";
	private static final String			HTTPS	= "https";
	private static final String			SLASH	= "/";
	/**
	 * The %s is filled with appId, so an appId of "app1" gives
	 * "odata/applications/v1/app1/Connections".
	 */
	private static final String			SAML_PATH	= "odata/applications/v1/%s/Connections";
	
	public LogonConfigurationVisitor(Context ctx, LogonContext lgCtx, String appId, CertificateProvider certProv) {
		this.ctx = ctx;
		this.appId = appId;
		this.certProv = certProv;
		smpLogger = Supportability.getInstance().getClientLogger(ctx, "com.sap.smp.logonui");
		
		host = lgCtx.getLogonField("SUP_SERVER_URL").getStrValue();
		relayPath = lgCtx.getLogonField("URL_SUFFIX").getStrValue();
		farmId = lgCtx.getLogonField("SUP_SERVER_FARMID").getStrValue();
	
		String portStr = lgCtx.getLogonField("SUP_SERVER_PORT").getStrValue();
		try
		{
			// Integer.valueOf also throws NumberFormatException for a null string, so a missing
			// port value ends up in the same catch.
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
	}

	@Override
	public Boolean visit(OAuth2Config oAuth2Config) {
		// OAuth2 is not supported by this visitor, so every call returns FALSE.
		return Boolean.FALSE;
	}

	@Override
	public Boolean visit(Saml2Config saml2Config) {
		
		IHttpConversation conv = null;
		SAML2ConfigProvider samlProv = new MySamlConfigProvider(saml2Config, protocol, host, port, relayPath, farmId);
		CommonAuthFlowsConfigurator configurator = new CommonAuthFlowsConfigurator(ctx);
		configurator.supportSaml2AuthUsing(samlProv);

		// conversations of this manager run synchronously on the calling thread
		HttpConversationManager manager = new HttpConversationManager(ctx);
		manager.setExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		configurator.configure(manager);
		try {
			StringBuilder samlPathBuilder = new StringBuilder();
			// Builds the path as optional relay path, then optional farm id, then the Connections
			// path. For example, relayPath "relay", farmId "3" and appId "app1" give
			// "/relay/3/odata/applications/v1/app1/Connections". An empty or "/" relay path is
			// skipped, and so is a farm id of "0".
			if(relayPath != null && relayPath.length() > 0 && !relayPath.equals("/"))
			{
				if(!relayPath.startsWith("/"))
					samlPathBuilder.append(SLASH);
				samlPathBuilder.append(relayPath);
			}
			if(farmId != null && farmId.length() > 0 && !farmId.equals("/") && !farmId.equals("0"))
			{
				if(!farmId.startsWith("/"))
					samlPathBuilder.append(SLASH);
				samlPathBuilder.append(farmId);
			}
			samlPathBuilder.append(SLASH).append(String.format(SAML_PATH, appId));
			// A MalformedURLException here, for example from an unknown protocol, leaves conv
			// null, so the method returns FALSE.
			URL samlUrl = new URL(protocol, host, port, samlPathBuilder.toString());
			conv = manager.create(samlUrl);
			IResponseListener respLisener = new MySamlResponseListener(samlUrl.toString());
			conv.setResponseListener(respLisener);
			conv.setMethod(HttpMethod.GET);
		} catch (MalformedURLException e) {
			String msg = "Invalid URL encountered";
			if (!MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability()) {
				MAFLogger.e(LOG_TAG, msg, e);
			} else {
				smpLogger.logError(msg, e);
			}
		}

		Boolean b;
		if(conv != null)
		{
			// TRUE depends only on the conversation having been created, not on how the response
			// turned out. The preferred channel is set to REST after every started conversation.
			conv.start();
			SharedPreferences logonPreferences = ctx.getSharedPreferences("MAF_PREFERENCE_FILE", 0);
			SharedPreferences.Editor editor = logonPreferences.edit();
			editor.putString(LogonCore.SharedPreferenceKeys.PREFERENCE_ID_PREFERRED_CHANNEL.toString(), LogonCore.Channel.REST.toString());
			editor.commit();
			b = Boolean.TRUE;
		}
		else
			b = Boolean.FALSE;
		
		return b;
	}

	@Override
	public Boolean visit(GenericConfig genericConfig) {
		
		Boolean retVal = Boolean.FALSE;
		
		// The auth type is compared case-insensitively. Any other generic config, and a null
		// provider, gives FALSE.
		if ("certificate.sdkprovider".equalsIgnoreCase(genericConfig.getAuthType()))
		{
			if(certProv != null)
			{
				LogonManager logMan = LogonManager.getInstance();
				LogonManager.MyCertificateProviderListener callback = logMan.new MyCertificateProviderListener(ctx);
				
				// On the main thread the method does not block. It only reads the stored
				// certificate and reports it to the callback when there is one. With no stored
				// certificate, isSuccess decides the result without any notification.
				if(Looper.myLooper() == Looper.getMainLooper())
				{
					// execute soon as possible, whatever comes, comes :-) 
					X509KeyManager x509Cert = null;
					try {
						x509Cert = certProv.getStoredCertificate();
					} catch (CertificateProviderException e) {
						e.printStackTrace();
					}
					
					if(x509Cert != null)
						callback.onGetCertificateSuccess(x509Cert);
					
				}
				else
				{
					//we are currently synchronised on the callback object, no MAF locks is used!
					synchronized (callback) 
					{
						
						// The request is made while holding the callback's monitor, and the loop
						// exits only once isNotified returns true. An interrupt is logged and
						// waiting resumes, so the thread stays here until the callback is
						// notified.
						certProv.getCertificate(callback);
						
						while(callback.isNotified() == false)
						{
							try
							{
								callback.wait();
							}
							catch(InterruptedException intExc)
							{
								String msg = "Interrupted meanwhile waiting for certificate provider callback invocation";
								if(!MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability()) {
									MAFLogger.e(LOG_TAG, msg, intExc);
								}
								else {
									smpLogger.logError(msg, intExc);
								}
							}
						}
					}
				}				
				
				// Both branches feed the same callback, so its success flag alone decides TRUE or
				// FALSE.
				if(callback.isSuccess())
				{
					retVal = Boolean.TRUE;
					String msgSuccess = "Certificate is received successfully.";
					if(!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.i(LOG_TAG, msgSuccess);
					}
					else {
						smpLogger.logInfo(msgSuccess);
					}
					
				}
				else
				{
					String msgNoCert = "No certificate is received!";
					if(!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
						MAFLogger.e(LOG_TAG, msgNoCert);
					}
					else {
						smpLogger.logError(msgNoCert);
					}
					
				}
		
			}
			else
			{
				String msgNoProvider = "No certificate, because no provider is registered!";
				if(!MAFLogonUISupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, msgNoProvider);
				}
				else {
					smpLogger.logError(msgNoProvider);
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Created per SAML request with the request URL, which is used both to look up WebView cookies
	 * and to derive the cookie domain.
	 */
	private class MySamlResponseListener implements IResponseListener
	{
		private final String url;
		private String domain;
		
		public MySamlResponseListener(String url)
		{
			this.url = url;
			try
			{
				URL u = new URL(url);
				String host = u.getHost(); 
				// Keeps the last two host labels with a leading dot: "a.b.example.com" gives
				// ".example.com". A host with fewer than two dots makes substring throw. The
				// general catch logs that error and domain stays null.
				int ld = host.lastIndexOf(".");
				int lld = host.substring(0, ld).lastIndexOf(".");
				domain = host.substring(lld);
			}
			catch (Exception ex) {
				String msg = "Unexpected error occured when initializing SAML response listener";
				if (!MAFLogonCoreSupportabilitySettings.getInstance().isUsingSupportability()) {
					MAFLogger.e(LOG_TAG, msg, ex);
				} else {
					smpLogger.logError(msg, ex);
				}
			}
			
		}
		
		@Override
		public void onResponseReceived(IReceiveEvent ev) throws IOException {
			// The body is read as UTF-8 only for debug logging. Lines are joined without
			// separators.
			BufferedReader p = new BufferedReader(new InputStreamReader(ev.getStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String l=p.readLine();
		    while (l != null) {
		    	sb.append(l);
		    	l=p.readLine();
		    }
		    MAFLogger.d(LOG_TAG, sb.toString());
		    smpLogger.logDebug(sb.toString());
		    List<Cookie> samlCookies = new ArrayList<Cookie>();
		    CookieManager cookieManager = CookieManager.getInstance();
			// A cookie string such as "a=1; b=2" is split on ";" and each part is split at its
			// first "=". Parts with no "=" or with an empty name (sep 0) are dropped. Names and
			// values are trimmed, and each cookie gets the derived domain, path "/" and the secure
			// flag.
			String cookieStr = cookieManager.getCookie(url);
			if(cookieStr != null && cookieStr.length() > 0)
			{
				String[] cookies = cookieStr.split(";");
				for(String cookie : cookies)
				{
					int sep = cookie.indexOf("=");
					if(sep > 0)
					{
						String name = cookie.substring(0,sep).trim();
						String value = cookie.substring(sep+1).trim();
						BasicClientCookie cookieObj = new BasicClientCookie(name, value);
						cookieObj.setDomain(domain);
						cookieObj.setPath(SLASH);
						cookieObj.setSecure(true);
						samlCookies.add(cookieObj);
					}
				}
			}
			if(samlCookies.size() > 0)
			{
				URL smpUrl = new URL(protocol, host, port, "");
				List<Cookie> reqCookies = new ArrayList<Cookie>();
				SUPRoute route = RouteManager.getRoute(smpUrl.toString());
				if(route == null)
				{
					Map<String, Object> headers = new HashMap<String, Object>();
					headers.put("Cookie", reqCookies);
					SUPRoute newRoute = new SUPRoute();
					newRoute.supRoute = headers;
					RouteManager.addRoute(newRoute, smpUrl.toString());
				}
				else
				{
					Map<String, Object> headers = route.supRoute;
					if(headers != null)
					{
						if(headers.get("Cookie") != null)
						{
							// Here reqCookies becomes the list already stored in the route. In the
							// other branches the new list is put into the headers map, so in every
							// case the addAll below changes the route's own list in place.
							reqCookies = (List<Cookie>) headers.get("Cookie");
						}
						else
						{
							headers.put("Cookie", reqCookies);
						}
					}
					else
					{
						headers = new HashMap<String, Object>();
						headers.put("Cookie", reqCookies);
						route.supRoute = headers;
					}
				}
				// Earlier entries are kept and none are removed, so each SAML response with
				// cookies adds its cookies again to the same list.
				reqCookies.addAll(samlCookies);
			}
		}
	}
}
