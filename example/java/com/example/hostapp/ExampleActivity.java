package com.example.hostapp;

import java.net.URL;
import java.util.Map;

import android.app.Activity;
import android.os.Bundle;

import com.sap.maf.tools.logon.core.LogonCore;
import com.sap.maf.tools.logon.logonui.api.LogonListener;
import com.sap.maf.tools.logon.logonui.api.LogonUIFacade;
import com.sap.maf.tools.logon.manager.LogonContext;
import com.sap.maf.tools.logon.manager.LogonManager;
import com.sap.smp.client.httpc.HttpConversationManager;
import com.sap.smp.client.odata.ODataEntity;
import com.sap.smp.client.odata.ODataEntitySet;
import com.sap.smp.client.odata.ODataProperty;
import com.sap.smp.client.odata.exception.ODataException;
import com.sap.smp.client.odata.online.OnlineODataStore;

/**
 * The host app's part: shows the logon screen; once the user has registered and is logged on, opens
 * the online store on its OData service (the intent's extra "service"), reads the Customers and prints
 * each entity on a line.
 */
public class ExampleActivity extends Activity implements LogonListener, OnlineODataStore.OpenListener {

	public static final String SERVICE = "service";
	public volatile boolean done;
	public volatile Exception failure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the user types the server's address: no configuration discovery by e-mail
		LogonManager.getInstance().setLogonSharedPreference(this, LogonCore.SharedPreferenceKeys.PREFERENCE_ID_MOBILEPLACE, "false");
		LogonUIFacade.getInstance().init(this, this, "com.example.hostapp");
		setContentView(LogonUIFacade.getInstance().logon());
	}

	public void onLogonFinished(String errorMessage, boolean isUserLoggedOn, LogonContext logonContext) {
		try {
			if (!isUserLoggedOn) {
				throw new Exception("logon failed: " + errorMessage);
			}
			// the store's requests carry the credentials the user logged on with
			HttpConversationManager manager = new HttpConversationManager(this);
			LogonUIFacade.getInstance().getLogonConfigurator(this).configure(manager);
			OnlineODataStore.open(this, new URL(getIntent().getStringExtra(SERVICE)), manager, this, null);
		} catch (Exception e) {
			failure = e;
			done = true;
		}
	}

	public void storeOpened(OnlineODataStore store) {
		try {
			ODataEntitySet customers = (ODataEntitySet) store.executeReadEntitySet("Customers", null).getPayload();
			for (ODataEntity entity : customers.getEntities()) {
				StringBuilder line = new StringBuilder(entity.getResourcePath());
				for (Map.Entry<String, ODataProperty> property : entity.getProperties().entrySet()) {
					line.append(' ').append(property.getKey()).append('=').append(property.getValue().getValue());
				}
				System.out.println(line);
			}
		} catch (ODataException e) {
			failure = e;
		}
		done = true;
	}

	public void storeOpenError(ODataException e) {
		failure = e;
		done = true;
	}

	public void onSecureStorePasswordChanged(boolean success, String errorMessage) {
	}

	public void onBackendPasswordChanged(boolean success) {
	}

	public void onUserDeleted() {
	}

	public void onApplicationSettingsUpdated() {
	}

	public void registrationInfo() {
	}

	public void objectFromSecureStoreForKey() {
	}

	public void onRefreshCertificate(boolean success, String errorMessage) {
	}
}
