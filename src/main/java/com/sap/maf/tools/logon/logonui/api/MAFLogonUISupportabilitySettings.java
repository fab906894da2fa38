package com.sap.maf.tools.logon.logonui.api;

import android.content.Context;

import com.sap.maf.tools.logon.core.MAFLogonCoreSupportabilitySettings;

/**
 * MAFLogonUISupportabilitySettings class implementing singleton pattern
 * Class used to configure the LogonUI Component
 * 
 * @deprecated
 * 
 */
@Deprecated
public class MAFLogonUISupportabilitySettings {
	
	private static MAFLogonUISupportabilitySettings inst;
	
	/**
	 * determines whether the new supportability library is used. This is true by default
	 */
	private boolean use_new_library = true;
	
	/**
	 * Context instance, not null is used when supportability library logging
	 */
	private Context ctx = null;
	
	/**
	 * Default private constructor
	 */
	private MAFLogonUISupportabilitySettings() {
	}
	
	/**
	 * Creates a new instance of the class if they are not already created
	 * @return the existing instance or not yet created one
	 */
	public static MAFLogonUISupportabilitySettings getInstance() {
		if (inst == null) {
			inst = new MAFLogonUISupportabilitySettings();
		}
		return inst;
	}
	
	/**
	 * Checks if the Supportability Library use flag is set.
	 * 
	 *  @return true if the flag is set
	 *  
	 */
	public boolean isUsingSupportability() {
		// The flag defaults to true, so the supportability path is taken until
		// useSupportability(false, ...) is called.
		return use_new_library;
	}
	
	/**
	 * Sets the Supportability Library use flag
	 * 
	 *  @param useSupportability -  true for using the new supportability library, and false for using the old Maf logging mechanism for logging
	 *  @param context - usually the application context upon initializing, mandatory when use supportability is true , but can be null otherwise
	 *  @throws IllegalArgumentException - when the context parameter is null when useSupportability is true
	 *  
	 */
	public void useSupportability(boolean useSupportability, Context context) {
		// The check runs before any field changes, so a rejected call leaves both this and the
		// core settings as they were. A null context is accepted and stored when disabling.
		if (useSupportability && context == null) {
			throw new IllegalArgumentException("Context cannot be null in case new supportability library is used.");
		}
		use_new_library = useSupportability;
		// The setting is mirrored to the core component right after this, so both components log
		// through the same library.
		ctx = context;
		//affecting the same setting as in the Logon Core component
		MAFLogonCoreSupportabilitySettings.getInstance().useSupportability(useSupportability, context);
	}
	
	/**
	 *
	 * @return Returns the context object to be used for logging by the supportability library
	 */
	public Context getApplicationContext() {
		return ctx;
	}
}
