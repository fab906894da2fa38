package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the short messages of the UI controls.
 */
public class MAFToast {

	/**
	 * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
	 */
	public static Toast makeText(Context context, String text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
