package com.sap.maf.uicontrols.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows an array of items in a spinner, one text line each.
 */
public class MAFSpinnerArrayAdapter<T> extends ArrayAdapter<T> {

	public MAFSpinnerArrayAdapter(Context context, T[] objects) {
		super(context, android.R.layout.simple_spinner_item, objects);
	}
}
