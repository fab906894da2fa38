/*
 * Checks under Robolectric that a LogSettingsFragment added to a plain host activity inflates a
 * view with the log_settings id, and that this view is the fragment's own root view.
 */
package com.dorvodor.mutils.log;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.dorvodor.mutils.R;

@RunWith(RobolectricTestRunner.class)
public class LogSettingsFragmentTest {

	@Test
	public void showsItsLayoutInAHostActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LogSettingsFragment fragment = new LogSettingsFragment();
		// commitNow runs the transaction at once, so the fragment's view exists before the lookups
		// below.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertNotNull(activity.findViewById(R.id.log_settings));
		assertSame(fragment.getView(), activity.findViewById(R.id.log_settings));
	}
}
