package com.sap.maf.uicontrols.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A drop-down list of the UI controls.
 */
public class MAFSpinner extends Spinner {

	public MAFSpinner(Context context) {
		super(context);
	}

	public MAFSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
