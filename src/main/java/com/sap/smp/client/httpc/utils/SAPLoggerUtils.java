package com.sap.smp.client.httpc.utils;

import com.sap.smp.client.httpc.events.IReceiveEvent;
import com.sap.smp.client.supportability.ClientLogLevel;
import com.sap.smp.client.supportability.ClientLogger;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Logging utilities of the HTTP conversation library.
 */
public final class SAPLoggerUtils
{
	/**
	 * Loggers ID used for the appropriate facility.
	 */
	public static final String LOGGER_ID = "com.sap.smp.http";

	private enum AuthorizationTypes {

		Basic, Digest, Bearer;

	}

	/**
	 * value must not be null. Only a known scheme prefix is kept: "Bearer abc" becomes "Bearer
	 * ***************". The match is case-sensitive, so "bearer abc" and unknown schemes become
	 * the stars alone.
	 */
	private static String obfuscateAuthorizationHeaderValue(String value) {

		String obfuscate = "***************";
		for (AuthorizationTypes type : AuthorizationTypes.values()) {
			if (value.startsWith(type.toString())) {
				obfuscate = type.toString() + " " + obfuscate;
				break;
			}
		}

		return obfuscate;

	}

	/**
	 * Dumps the response details to the given logger.
	 * The response details are dumped using the specified log level. Note that it is up to the calling code to
	 * check whether logging is enabled in the first place.
	 * @param ev
	 *            the instance of a {@link IReceiveEvent}
	 * @param logger
	 *            the logger to dump the details to. Dump won't be performed if this param's value is <code>null</code>.
	 * @param level
	 *            the log level to use for the message
	 * @param dumpRequestHeaders
	 *            whether to dump request headers as well (headers of the request which ended up with the response being processed)
	 * @param dumpResponseHeaders
	 *            whether to response dump headers as well
	 * 
	 * @see ClientLogger
	 * @see ClientLogLevel
	 */
	public static void logResponseDetails(IReceiveEvent ev, ClientLogger logger, ClientLogLevel level, boolean dumpRequestHeaders, boolean dumpResponseHeaders)
	{
		// Any null argument means nothing is logged and no exception is thrown.
		if ((ev != null) && (logger != null) && (level != null))
		{
			logger.log(level, "Response status: " + ev.getResponseStatusCode());
			logger.log(level, "Content type: " + ev.getContentType());
			logger.log(level, "Original request URL: " + ev.getSendEvent().getRequestURL());
			logger.log(level, "Response URL (might differ in case of redirect): " + ev.getResponseURL());
			if(dumpRequestHeaders)
			{
				logger.log(level, "---------------");
				logger.log(level, "Request header dump:");
				for(Map.Entry<String, String> header : ev.getSendEvent().getRequestHeaders().entrySet())
				{
					// Header names are matched in any case; Locale.ENGLISH keeps lowercasing
					// independent of the device locale, for example the Turkish dotless i.
					if (header.getKey().toLowerCase(Locale.ENGLISH).equals("authorization")) {
						logger.log(level, "=> " + header.getKey() + ": " + obfuscateAuthorizationHeaderValue(header.getValue()));
					} else {
						logger.log(level, "=> " + header.getKey() + ": " + header.getValue());
					}
				}
				logger.log(level, "---------------");
			}
			if(dumpResponseHeaders)
			{
				logger.log(level, "---------------");
				logger.log(level, "Response header dump:");
				for (Map.Entry<String, List<String>> header : ev.getResponseHeaders().entrySet()) {
					String headerName = header.getKey();
					List<String> values = header.getValue();
					// A header with a null or empty value list is still listed, with a
					// placeholder, rather than skipped.
					if ((values != null) && !values.isEmpty())
					{
						// A single value stays on the header line; several values get one line
						// each under the header name.
						if (values.size() == 1)
						{
							logger.log(level, "=> " + headerName + ": " + values.get(0));
						}
						else
						{
							logger.log(level, "=> Header (multiple values): " + headerName);
							for (String value : values)
							{
								logger.log(level, "===> Value: " + value);
							}
						}
					}
					else
					{
						logger.log(level, "=> " + headerName + ": <no values were given>");
					}
				}
				logger.log(level, "---------------");
			}
		}
	}

	private SAPLoggerUtils()
	{
	}
}
