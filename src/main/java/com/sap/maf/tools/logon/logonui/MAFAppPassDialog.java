package com.sap.maf.tools.logon.logonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.sap.maf.tools.logon.core.LogonCore.DVType;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.smp.client.R;

/**
 * Changes the app passcode of the secure store, or turns it on or off: asks for the current
 * passcode while one is on and, when the passcode is to be on afterwards, for the new one twice.
 * The result reaches the logon manager as the secure store password change.
 */
public class MAFAppPassDialog {

	private static final String ERROR_INVALID_CREDENTIALS = "ERROR_APP_PASS_INVALID_CREDENTIALS";
	private static final String ERROR_CANCELLED = "ERROR_APP_PASS_USER_CANCELLED_OPERATION";

	private final Context context;
	private final LogonManager manager;
	private final boolean passcodeOn;

	/**
	 * @param pwChanging
	 *            whether the passcode is on after the change (always with DVType alwayson)
	 */
	public MAFAppPassDialog(Context context, LogonManager manager, DVType dvType, boolean pwChanging) {
		this.context = context;
		this.manager = manager;
		this.passcodeOn = pwChanging || DVType.alwayson.equals(dvType);
	}

	private EditText field(LinearLayout layout, int hint, boolean shown) {
		EditText edit = new EditText(context);
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setHint(hint);
		edit.setVisibility(shown ? View.VISIBLE : View.GONE);
		layout.addView(edit);
		return edit;
	}

	public void show() {
		final boolean wasOn = manager.getPasscodeState();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText oldEdit = field(layout, R.string.app_pass_dialog_old_hint, wasOn);
		final EditText newEdit = field(layout, R.string.app_pass_dialog_new_hint, passcodeOn);
		final EditText confirmEdit = field(layout, R.string.app_pass_dialog_confirm_hint, passcodeOn);
		new AlertDialog.Builder(context).setTitle(R.string.app_pass_dialog_title).setView(layout)
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String oldPass = wasOn ? oldEdit.getText().toString() : null;
						String newPass = passcodeOn ? newEdit.getText().toString() : null;
						String confirm = passcodeOn ? confirmEdit.getText().toString() : null;
						manager.setPasscodeState(passcodeOn);
						boolean success = manager.setVaultPassword(newPass, oldPass, confirm, manager);
						if (!success) {
							manager.setPasscodeState(wasOn);
						}
						manager.onSecureStorePasswordChanged(success, success ? null : ERROR_INVALID_CREDENTIALS);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						manager.onSecureStorePasswordChanged(false, ERROR_CANCELLED);
					}
				}).show();
	}
}
