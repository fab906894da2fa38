package com.sap.smp.client.mobileplace;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ConfigurationParametersFactory builds the ConfigurationParameters Object according to JSON
 * response from MobilePlace, in order to understand if this JSON is STABLE or no
 * 
 */
public abstract class ConfigurationParametersFactory 
{

	/**
	 * This method builds the ConfigurationParameters Object according to JSON response from MobilePlace
	 * 
	 *  @param JSON
	 *  	  JSON response from MobilePlace
	 *  	  
	 *  @return configParams
	 *  	    two types are possible: valid the configuration is STABLE, or invalid
	 */
	public static IConfigurationParameters getConfigurationParameters(String JSON) throws JSONException
	{
		IConfigurationParameters configParams = null;
		
		// Throws JSONException if the text is not a JSON object; the caller passes it to
		// onError().
		JSONObject jsonObject = new JSONObject(JSON);
		
		if (isValidConfiguration(jsonObject)) 
		{
			configParams = new ValidConfigurationParameters(jsonObject);
		}else 
		{
			configParams = new InvalidConfigurationParameters(jsonObject);
		}
		return configParams;
	}

	/**
	 * This method defines the state of configuration
	 * @param jsonObject
	 * @return boolean
	 *         true if it is STABLE otherwise false
	 * @throws JSONException
	 */
	private static boolean isValidConfiguration(JSONObject jsonObject) throws JSONException 
	{
		
		boolean valid = true;
	
		// "status" takes precedence over "error": with a status present, an "error" member is
		// ignored. Any status other than exactly "FAIL" counts as valid.
		if (jsonObject.has("status"))
		{
			valid = !jsonObject.getString("status").equals("FAIL");
		}
		else
		{
			valid = !jsonObject.has("error");
		}
		
		return valid;
	}
}
