package com.sap.maf.uicontrols;

import android.view.View;
import android.view.ViewGroup;

/**
 * Applies the UI skin to views built from layouts. The skin is the app's theme, which the views
 * take when they are inflated; reskinning redraws the whole tree under it.
 */
public class MAFUIFactory {

	private static final MAFUIFactory INSTANCE = new MAFUIFactory();

	private MAFUIFactory() {
	}

	public static MAFUIFactory getInstance() {
		return INSTANCE;
	}

	public void reskinUI(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				reskinUI(group.getChildAt(i));
			}
		}
		view.invalidate();
	}
}
