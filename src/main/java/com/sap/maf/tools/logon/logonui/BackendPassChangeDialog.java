/*
 * Shows a password prompt that only its buttons can close; OK stores the typed text as the backend
 * password on the core's context and persists the registration, then reports to the logon manager,
 * while Cancel reports false without touching the context.
 */
package com.sap.maf.tools.logon.logonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.core.LogonCoreException;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.smp.client.R;

/**
 * Asks for the new backend password and keeps it with the registration in the secure store; the
 * result (false when cancelled or not kept) reaches the logon manager as the backend password
 * change.
 */
public class BackendPassChangeDialog {

	private final Context context;

	public BackendPassChangeDialog(Context context) {
		this.context = context;
	}

	public void show() {
		final EditText input = new EditText(context);
		// The password variation masks the typed characters and only works combined with
		// TYPE_CLASS_TEXT.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint(R.string.backend_pass_dialog_hint);
		// Not cancelable, so back and outside touches don't close it and the manager always hears
		// from one of the two buttons.
		new AlertDialog.Builder(context).setTitle(R.string.backend_pass_dialog_title).setView(input)
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean success = false;
						try {
							LogonCore core = LogonCore.getInstance();
							core.getLogonContext().setBackendPassword(input.getText().toString());
							// Persisting after the setter puts the new password into the stored
							// registration; if persisting throws, the context still holds the new
							// password although false is reported.
							core.persistRegistration();
							success = true;
						} catch (LogonCoreException e) {
							success = false;
						}
						LogonManager.getInstance().backendPasswordChanged(success);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogonManager.getInstance().backendPasswordChanged(false);
					}
				}).show();
	}
}
