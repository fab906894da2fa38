/*
 * Builds one vertical stack of text rows from a logon context when constructed. Five rows read
 * values from named logon fields, and the protocol row is derived from the context's HTTPS flag.
 * The rows are not refreshed afterwards.
 */
package com.sap.maf.tools.logon.logonui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.smp.client.R;

/**
 * Shows the registration: server, port, protocol, relay path, farm id and user, a line each.
 */
public class LogonDataView extends LinearLayout {

	public LogonDataView(Context context, LogonContext logonContext) {
		super(context);
		setOrientation(VERTICAL);
		addRow(R.string.logon_data_server, logonContext.getLogonField("SUP_SERVER_URL").getStrValue());
		addRow(R.string.logon_data_port, logonContext.getLogonField("SUP_SERVER_PORT").getStrValue());
		// The protocol is not a field value; it is chosen from the context flag, so a context set
		// to HTTPS shows "https".
		addRow(R.string.logon_data_protocol, logonContext.isServerHttps() ? "https" : "http");
		addRow(R.string.logon_data_url_suffix, logonContext.getUrlSuffix());
		addRow(R.string.logon_data_farm_id, logonContext.getLogonField("SUP_SERVER_FARMID").getStrValue());
		addRow(R.string.logon_data_user, logonContext.getLogonField("ENDPOINTUSER").getStrValue());
	}

	private void addRow(int label, String value) {
		TextView row = new TextView(getContext());
		// A null value prints as nothing after the separator, so an unset field shows only its
		// label, a colon and a space.
		row.setText(getContext().getString(label) + ": " + (value == null ? "" : value));
		addView(row);
	}
}
