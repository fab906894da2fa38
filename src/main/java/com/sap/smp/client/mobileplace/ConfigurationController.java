package com.sap.smp.client.mobileplace;

import android.content.Context;
import android.util.Log;

import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.httpc.IHttpConversation;
import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.httpc.listeners.IResponseListener;
import com.sap.smp.client.httpc.utils.EmptyFlowListener;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;
import com.sap.smp.client.supportability.Supportability;
import com.sap.smp.client.version.mobileplace.ComponentVersion;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONException;

/**
 * Contact to server and retrieve configuration parameter's information.
 * It's simple scenario of using abilities from HTTPC library.
 * 
 */
final public class ConfigurationController 
{
	private final static int BUF_SIZE = 1024;
	
	private final boolean logDebugEnabled;
	private final boolean logErrorEnabled;
	private final Context context;
	private final ClientLogger logger;
	private final HttpConversationManager manager;

	final static String LOGGER_ID = "com.sap.smp.mobileplace";
	private static final String SERVER_HOST = "config-lookup.example/config-api.svc";
	/**
	 * System property with a base URL, e.g. "http://127.0.0.1:8080", that replaces the discovery host.
	 */
	static final String SERVER_OVERRIDE_PROPERTY = "com.sap.smp.client.mobileplace.server";

	private static final String SERVER_PARAMS = "/ApplicationConfigurations/getApplicationConfiguration(AppConfigID='%s',EmailAddress='%s')";

	/**
	 * Class constructor requires application's context for creation instance of HttpConversationManager
	 * 
	 * @param ctx
	 *            Application's context
	 */
	public ConfigurationController(Context ctx) 
	{
		context = ctx;
		manager = new HttpConversationManager(ctx);
		boolean ver_reported = false;
		ClientLogger tmpLogger;
		// try/finally makes sure the component version is reported once: to the client logger when
		// INFO is enabled, otherwise to the Android log. That includes the case where
		// getClientLogger throws; the exception then still leaves the constructor.
		try
		{
			tmpLogger = Supportability.getInstance().getClientLogger(ctx, LOGGER_ID);
			// notify about component version in the log
			if (ClientLogLevel.INFO.isEnabled(tmpLogger.getLogLevel()))
			{
				tmpLogger.logInfo(ComponentVersion.getAllInfo());
				ver_reported = true;
			}
		} finally
		{
			if (!ver_reported)
				Log.i(ConfigurationController.LOGGER_ID, ComponentVersion.getAllInfo());
		}
		logger = tmpLogger;
		// Log levels are read once here; later changes to the logger's level do not affect this
		// instance.
		logDebugEnabled = ClientLogLevel.DEBUG.isEnabled(logger.getLogLevel());
		logErrorEnabled = ClientLogLevel.ERROR.isEnabled(logger.getLogLevel());
		
	}

	/**
	 * This method would run asynchronously.
	 * 
	 * @param email
	 *            user's email address, used for retrieving application configuration
	 * @param applicationID
	 *            Application ID
	 * @param currentVersion
	 * 	          Application's version
	 * @param listener
	 *            CompletionListener object that will be notified at beginning of retrieving
	 *            configuration, onSuccess() when the configuration has been downloaded and parsed
	 *            and onError() if any error occurs
	 */
	public void getConfigurationParameters(String email, String applicationID, 
			String currentVersion, final CompletionListener listener) 
	{	
		// The URL is built synchronously, so a malformed URL throws IllegalStateException to the
		// caller instead of reaching listener.onError().
		IHttpConversation conv = manager.create(buildRequestUrl(email, applicationID, currentVersion));
		conv.addHeader("Accept", "application/json");
		conv.setResponseListener(new IResponseListener() 
		{		
			@Override
			public void onResponseReceived(IReceiveEvent ev) throws IOException
			{
				InputStreamReader reader = ev.getReader();
				if (reader == null) 
					{
						IOException e= new IOException("Response received is not textual.");
						if(logErrorEnabled)
							logger.logError("Non-textual response received", e);
						throw(e);
					}
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[BUF_SIZE];
				int c;
				// Reads until end of stream (-1); the whole body is kept in memory before parsing.
				while ((c = reader.read(buf)) > 0) 
				{
					sb.append(buf, 0, c);
				}
				// Only JSON parse errors go to onError() here; an IOException from reading leaves
				// this callback.
				try 
				{
					listener.onSuccess(ConfigurationParametersFactory.getConfigurationParameters(sb.toString()));
				} catch (JSONException e) 
				{
					if(logErrorEnabled)
						logger.logError("Error while parsing reponse JSON", e);
					listener.onError(e);
				}
			}
		});
	
		conv.setFlowListener(new EmptyFlowListener() 
		{
			@Override
			public void onCommunicationError(IOException e) 
			{
				if(logDebugEnabled)
					logger.logDebug("Communication error while downloading configuration from MobilePlace", e);
				listener.onError(e);
			}
		});
		
		if(logDebugEnabled)
			logger.logDebug("Start downloading configuration");
		conv.start();		
		listener.onStartDownloading();		
	}
	
	/**
	 * Asks the user for the email address and then retrieves the configuration with it.
	 * If the user provides no email address, the listener's onError() is called.
	 * 
	 * @param context
	 *            context used to show the email address dialog
	 * @param applicationID
	 *            Application ID
	 * @param currentVersion
	 * 	          Application's version
	 * @param listener
	 *            CompletionListener object
	 */
	public void getConfigurationParameters(Context context, String applicationID, 
			String currentVersion, final CompletionListener listener) 
	{
		if(logDebugEnabled)
			logger.logDebug("Before showing dialog");
		UserInteraction ui = new UserInteraction();
		// null means the user cancelled the dialog.
		String email = ui.askForEmailAddress(context);
		if(logDebugEnabled)
			logger.logDebug("After showing dialog");
		if(email==null)
		{
			// cancelled by the user
			if(logErrorEnabled)
				logger.logError ("User cancellation: no email address is provided at MobilePlace authentication");
			listener.onError(new InvalidParameterException("User cancellation: no email address is provided at MobilePlace authentication"));
		}else
			getConfigurationParameters(email, applicationID, currentVersion, listener);
	}
	
	/**
	 * Builds the request URL, choosing the server host by the domain of the email address.
	 * @param email
	 * 	  user's email address
	 * @param id
	 *    ApplicationConfigurationID
	 * @param version
	 *    ApplicationConfiguration version, may be null
	 * @return URL
	 *    final URL for request to MobilePlace
	 */
	private URL buildRequestUrl(String email, String id, String version) 
	{
		// For example "app1" and "2.0" give "app1:2.0"; a null version gives "app1:null".
		String extId = id + ":" + version;
		String serverHost = null;
		int emailDomainIndex = email.indexOf("@");
		// The email must contain '@': without it indexOf returns -1 and substring throws. The
		// domain keeps the '@', e.g. "@sub.domain-one.example", and the checks below match any
		// domain containing the name, subdomains included.
		String emailDomain = email.substring(emailDomainIndex);
		
		if(emailDomain.indexOf("domain-one.example")!=-1)
		{
			serverHost = "host-one.example/config-api.svc";
		}
		else if(emailDomain.indexOf("domain-two.example")!=-1)
		{
			serverHost = "host-two.example/config-api.svc";
		}
		else if ((emailDomain.indexOf("mock.domain.test.only")!=-1) || (emailDomain.indexOf("domain-three.example")!=-1))
			serverHost = "host-three.example/config-api.svc";
			
		// An email whose domain matches none of the checks uses SERVER_HOST.
		String override = System.getProperty(SERVER_OVERRIDE_PROPERTY);
		String rawUrl = String.format(
				override != null ? override + "/config-api.svc" + SERVER_PARAMS
				: serverHost==null ? "https://" + SERVER_HOST + SERVER_PARAMS
						: "https://" + serverHost + SERVER_PARAMS,
				extId, email);
		
		logger.logDebug("MobilePlaceURL = "+rawUrl);		
		try 
		{
			return new URL(rawUrl);
		} catch (MalformedURLException e) 
		{
			// Turned into an unchecked exception so that buildRequestUrl declares no checked
			// exception.
			throw new IllegalStateException("Error parsing raw URL: " + rawUrl, e);
		}
	}

	/**
	 * CompletionListener will be called at each step of process. In case of successful retrieving
	 * configuration onSuccess() will be called. If an error occurred, onError() will be called.
	 */
	public static abstract class CompletionListener
	{
		/**
		 * Called when downloading process is started.
		 */
		public void onStartDownloading() 
		{
			// nothing interesting;
		}

		/**
		 * Called when downloading is successfully done.
		 * @param configParams The downloaded configuration parameters.
		 */
		public abstract void onSuccess(IConfigurationParameters configParams) ;

		/**
		 * Called when error happened during downloading.
		 * @param ex The error that occurred during configuration downloading.
		 */
		public abstract void onError(Throwable ex) ;
	}
}
