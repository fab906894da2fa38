package com.sap.maf.tools.logon.logonui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinning wait dialog of the logon screens; the user can't dismiss it.
 */
public class LogonProgressDialog extends ProgressDialog {

	public LogonProgressDialog(Context context) {
		super(context);
	}

	public static LogonProgressDialog show(Context context, String title, String message) {
		LogonProgressDialog dialog = new LogonProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}
}
