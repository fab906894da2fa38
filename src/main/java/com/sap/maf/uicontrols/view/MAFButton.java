package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A push button of the UI controls.
 */
public class MAFButton extends Button {

	public MAFButton(Context context) {
		super(context);
	}

	public MAFButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
