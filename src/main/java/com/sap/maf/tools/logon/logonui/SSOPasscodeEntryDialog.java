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
 * Asks again for the SSO passcode when the one held has expired. The passcode given is checked
 * by the logon core; any answer (passcode, cancel, forgot) wakes the logon manager waiting for it,
 * and isCanceled and isForgot tell which one it was.
 */
public class SSOPasscodeEntryDialog {

	private static boolean canceled;
	private static boolean forgot;

	private final Context context;

	public SSOPasscodeEntryDialog(Context context) {
		this.context = context;
	}

	public static boolean isCanceled() {
		return canceled;
	}

	public static boolean isForgot() {
		return forgot;
	}

	public void show() {
		canceled = false;
		forgot = false;
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(context).setTitle(R.string.sso_passcode_dialog_title).setView(input)
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							LogonCore.getInstance().setSSOPasscode(input.getText().toString());
						} catch (LogonCoreException e) {
							// the MCIM state, left as it was, tells the manager
						}
						LogonManager.getInstance().notifyManager();
					}
				}).setNeutralButton(R.string.sso_passcode_dialog_forgot, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						forgot = true;
						LogonManager.getInstance().notifyManager();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						canceled = true;
						LogonManager.getInstance().notifyManager();
					}
				}).show();
	}
}
