/*
 * Looks up a string resource ID at runtime by reflecting over the nested classes of the generated
 * R class, taken from the package given to setPackageName if set, else from the context's package.
 */
package com.sap.smp.client.mobileplace;

import android.content.Context;

import com.sap.smp.client.supportability.Supportability;

import java.lang.reflect.Field;

/**
 * This class aims to resolve resource identifiers of different groups
 * at runtime
 * 
 */
public class ResourceIdResolver 
{
	
	/**
	 * Static and shared, so once set it redirects every later lookup.
	 */
	private static String pName = null;
	
	public static int getResourceId(Context context, String resturceName)
	{
		String rClassName = null;
		// Stays -1 if no nested class matches, the field is absent, or any reflection step throws;
		// the exception is logged.
		int rValue = -1;			
		try 
		{
			Class inputClass;
			if(pName!=null)
				inputClass = Class.forName(pName+".R");
			else
				inputClass = Class.forName(context.getPackageName()+".R");	
			
			Class classes[] = inputClass.getDeclaredClasses();
			
			for (int i = 0; i < classes.length; i++)
			{
				// A nested class matches when its canonical name ends with "string", as R.string
				// does.
				rClassName = classes[i].getCanonicalName();
				//R.string
				if(rClassName.endsWith(ResourceGroupEnum.string.toString()))
				{
					//getField gets class field by name
					Field groupString = classes[i].getField(resturceName);
					//getInt returns value as int
					rValue = groupString.getInt(null);
					break;
				}	
			}			
		} catch (Exception e) 
		{
			Supportability.getInstance().getClientLogger(context, ConfigurationController.LOGGER_ID).logError(
					"exception got in getResourceId() = "+e.getMessage(), e);
		}
		return rValue;
	}
	
	public static void setPackageName(String packageName)
	{
		pName = packageName;
	}
	
	public enum ResourceGroupEnum
	{
		id, layout, string, drawable, raw, menu, styleable, anim
	}
}
