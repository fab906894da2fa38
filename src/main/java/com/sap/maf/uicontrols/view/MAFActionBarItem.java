package com.sap.maf.uicontrols.view;

/**
 * An action that a {@link MAFActionBar} shows as a button: its view id, its icon (-1 for none)
 * and the string resource of its text. A press runs performAction.
 */
public abstract class MAFActionBarItem {

	private final int id;
	private final int iconId;
	private final int textResId;

	public MAFActionBarItem(int id, int iconId, int textResId) {
		this.id = id;
		this.iconId = iconId;
		this.textResId = textResId;
	}

	int getId() {
		return id;
	}

	int getIconId() {
		return iconId;
	}

	int getTextResId() {
		return textResId;
	}

	public abstract void performAction();
}
