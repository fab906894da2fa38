/*
 * Shows an alert titled and worded from string resources, with one OK button and nothing reported
 * back.
 */
package com.sap.maf.tools.logon.logonui;

import android.app.AlertDialog;
import android.content.Context;

import com.sap.smp.client.R;

/**
 * Tells the user where a forgotten SSO passcode is reset.
 */
public class ForgotSsoPasscodeDialog {

	private final Context context;

	public ForgotSsoPasscodeDialog(Context context) {
		this.context = context;
	}

	public void show() {
		// A null OK listener only closes the dialog when it is pressed.
		new AlertDialog.Builder(context).setTitle(R.string.sso_passcode_dialog_title)
				.setMessage(R.string.forgot_sso_passcode_text).setPositiveButton(android.R.string.ok, null).show();
	}
}
