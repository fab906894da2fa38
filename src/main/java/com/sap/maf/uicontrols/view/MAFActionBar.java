package com.sap.maf.uicontrols.view;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.smp.client.R;

/**
 * A bar with a navigation button, shown while navigation is allowed, a label, and a button for
 * each default action added.
 */
public class MAFActionBar extends LinearLayout {

	private final Button navigation;
	private final TextView label;
	private final Map<MAFActionBarItem, Button> defaultActions = new HashMap<MAFActionBarItem, Button>();

	public MAFActionBar(Context context) {
		this(context, null);
	}

	public MAFActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		navigation = new Button(context);
		navigation.setText(R.string.maf_actionbar_navigation);
		navigation.setVisibility(GONE);
		addView(navigation);
		label = new TextView(context);
		addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setaLabel(String text) {
		label.setText(text);
	}

	/**
	 * Sets what the navigation button does, in place of the action set before.
	 */
	public void addNavigationAction(View.OnClickListener action) {
		navigation.setOnClickListener(action);
	}

	public void allowNavigation(boolean allow) {
		navigation.setVisibility(allow ? VISIBLE : GONE);
	}

	public void addDefaultAction(final MAFActionBarItem item) {
		Button button = new Button(getContext());
		button.setId(item.getId());
		button.setText(item.getTextResId());
		if (item.getIconId() != -1) {
			button.setCompoundDrawablesWithIntrinsicBounds(item.getIconId(), 0, 0, 0);
		}
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				item.performAction();
			}
		});
		defaultActions.put(item, button);
		addView(button);
	}

	/**
	 * Removes the item's button; an item that is not on the bar, or null, changes nothing.
	 */
	public void removeDefaultAction(MAFActionBarItem item) {
		Button button = defaultActions.remove(item);
		if (button != null) {
			removeView(button);
		}
	}
}
