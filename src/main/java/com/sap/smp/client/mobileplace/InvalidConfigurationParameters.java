package com.sap.smp.client.mobileplace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The invalid configuration parameters parses JSON according to parameters
 * mentioned in FAIL JSON and retrieves its values
 * 
 */
final public class InvalidConfigurationParameters implements IInvalidConfigurationParameters 
{
	private static final String ERROR = "error";
	
	private String code, lang, logtoken, message;
	
	private static enum JSONKeys
	{
		code, message, lang, logtoken
	}
	
	InvalidConfigurationParameters(JSONObject jsonObject) throws JSONException
	{
		// Without an "error" object, for example with only "status":"FAIL", every getter returns
		// null.
		if(jsonObject.has(ERROR))
		{
			// Throws JSONException if "error" is present but not an object.
			JSONObject errorItem = jsonObject.getJSONObject(ERROR);
			JSONArray array = errorItem.names();
			for(int i = 0; i<array.length(); i++)
			{		      
				// valueOf throws IllegalArgumentException for any key other than code, message,
				// lang and logtoken, so one unknown key ends construction with an unchecked
				// exception, not a JSONException.
				JSONKeys elementName = JSONKeys.valueOf(array.getString(i).toString());
				switch (elementName) 
				{
					case code:
						this.code = errorItem.getString(elementName.toString());
						break;
					case lang:
						this.lang = errorItem.getString(elementName.toString());
						break;
					case logtoken:
						this.logtoken = errorItem.getString(elementName.toString());
						break;
					case message:
						this.message = errorItem.getString(elementName.toString());
						break;
					default:						
						break;
				}	
			}
		}		
	}
	
	/**
	 * Returns the value of the JSON 'message' parameter
	 * 
	 * @return
	 *  	   the corresponding error message
	 */
	@Override
	public String getMessage() 
	{		
		return message;
	}

	/**
	 * Returns the value of the JSON 'code' parameter
	 * 
	 * @return
	 *  	   the corresponding error code
	 */
	@Override
	public String getCode() 
	{		
		return code;
	}

	/**
	 * Returns the value of the JSON 'lang' parameter
	 * 
	 * @return
	 *  	   the corresponding applied language
	 */
	@Override
	public String getLang() 
	{	
		return lang;
	}

	/**
	 * Returns the value of the JSON 'logtoken' parameter
	 * 
	 * @return
	 *  	   the corresponding logged token
	 */
	@Override
	public String getLogtoken() 
	{		
		return logtoken;
	}
}
