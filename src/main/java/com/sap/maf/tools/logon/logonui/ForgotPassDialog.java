package com.sap.maf.tools.logon.logonui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonContextListener;
import com.sap.smp.client.R;

/**
 * Asked on the unlock screen when the user forgot the app passcode: registering again deletes
 * the registration and the secure store; the logon then ends as cancelled at logout.
 */
public class ForgotPassDialog {

	private final Context context;
	private final LogonContext logonContext;
	private final LogonContextListener listener;
	private final String message;

	/**
	 * @param message
	 *            a text shown above the question, none when empty
	 */
	public ForgotPassDialog(Context context, LogonContext logonContext, LogonContextListener listener, String message) {
		this.context = context;
		this.logonContext = logonContext;
		this.listener = listener;
		this.message = message;
	}

	public void show() {
		String text = context.getString(R.string.forgot_pass_dialog_text);
		if (message != null && message.length() > 0) {
			text = message + "\n" + text;
		}
		new AlertDialog.Builder(context).setTitle(R.string.forgot_pass_dialog_title).setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logonContext.setAtLogout(true);
						listener.onLogonCanceled(logonContext);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
