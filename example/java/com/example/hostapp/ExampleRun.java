package com.example.hostapp;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sap.maf.tools.logon.core.RegistrationServer;
import com.sap.smp.client.odata.standin.ODataStandInService;

/**
 * Runs the example (not a unit test of the suite): starts the registration and OData stand-ins,
 * starts {@link ExampleActivity} and, as a user would, fills the logon screen's fields and presses its
 * buttons: register, then set the passcode. The activity then prints the entities it read.
 * Run: mvn -B -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	private final long end = System.currentTimeMillis() + 60000;
	private ExampleActivity activity;

	@Test
	public void run() throws Exception {
		RegistrationServer registration = new RegistrationServer("");
		registration.addUser("anna", "Secret-pw1");
		String service = ODataStandInService.start();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class);
			activity = Robolectric.buildActivity(ExampleActivity.class, intent.putExtra(ExampleActivity.SERVICE, service))
					.setup().get();
			view("splash_screen_button_login").performClick();
			((CheckBox) view("maf_login_screen_toggle_protocol")).setChecked(true);
			type("maf_login_screen_edit_supserverurl", "127.0.0.1");
			type("maf_login_screen_edit_supserverport", String.valueOf(registration.getPort()));
			type("maf_login_screen_edit_epuser", "anna");
			type("maf_login_screen_edit_eppassword", "Secret-pw1");
			view(1000).performClick(); // the action bar's register button
			type("maf_login_screen_edit_vaultpassword", "Passcode123");
			type("maf_login_screen_confirm_vaultpassword", "Passcode123");
			view(1001).performClick(); // the action bar's passcode button
			while (!activity.done) {
				idle();
			}
			idle(); // throws what failed, if anything did
		} finally {
			ODataStandInService.stop(service);
			registration.stop();
		}
	}

	private void type(String name, String text) throws Exception {
		EditText field = (EditText) view(name);
		field.requestFocus();
		field.setText(text);
	}

	private View view(String name) throws Exception {
		return view(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	/** Waits, the main looper running, until the view is shown. */
	private View view(int id) throws Exception {
		View view = activity.findViewById(id);
		while (view == null || !view.isShown()) {
			idle();
			view = activity.findViewById(id);
		}
		return view;
	}

	private void idle() throws Exception {
		if (activity != null && activity.failure != null) {
			throw activity.failure;
		}
		if (System.currentTimeMillis() > end) {
			throw new AssertionError("timed out");
		}
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
