package com.sap.smp.client.mobileplace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Asks the user for an e-mail address in a dialog.
 */
public class UserInteraction
{
	private String answer;

	/**
	 * Shows the dialog and waits, running the UI thread's messages, until the user answers. Must be
	 * called on the UI thread.
	 * @return the address entered, or null when the user cancelled.
	 */
	public String askForEmailAddress(Context context)
	{
		final UIBlocker blocker = UIBlocker.getInstance();
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setHint(ResourceIdResolver.getResourceId(context, "EMail"));
		answer = null;
		new AlertDialog.Builder(context)
				.setTitle(ResourceIdResolver.getResourceId(context, "MobilePlace"))
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String text = input.getText().toString().trim();
						answer = text.length() > 0 ? text : null;
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						blocker.unblock();
					}
				})
				.show();
		blocker.block();
		return answer;
	}
}
