/*
 * Tests SecurityUtils.checkPermission on an emulated device in three states. It passes with the
 * fingerprint permission granted and a fingerprint enrolled. It refuses with a toast naming the
 * cause when the permission or the enrolment is missing. It refuses without any toast when no
 * hardware is detected. setUp declares the fingerprint feature and detected hardware, and each
 * test then changes one condition from that start.
 */
package com.dorvodor.mutils.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {
	private Activity activity;
	private ShadowFingerprintManager fingerprints;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		// Shadow.extract gives the Robolectric shadow behind the activity's fingerprint service,
		// so the tests can set enrolment and hardware detection on it.
		fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
	}

	@Test
	public void grantedPermissionAndEnrolledFingerprintPass() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		fingerprints.setDefaultFingerprints(1);
		assertTrue(SecurityUtils.checkPermission(activity));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void missingPermissionOrEnrolmentIsRefusedWithItsMessage() {
		// A fingerprint is enrolled but the permission was never granted, so this first refusal
		// has to come from the permission.
		fingerprints.setDefaultFingerprints(1);
		assertFalse(SecurityUtils.checkPermission(activity));
		assertEquals("Please enable the fingerprint permission", ShadowToast.getTextOfLatestToast());

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		// The permission is now granted but nothing is enrolled; only the start of the enrolment
		// message is pinned.
		fingerprints.setDefaultFingerprints(0);
		assertFalse(SecurityUtils.checkPermission(activity));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No fingerprint configured"));
	}

	@Test
	public void noHardwareIsRefusedSilently() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
		fingerprints.setDefaultFingerprints(1);
		// Hardware is switched off last, with permission and enrolment in place, so this alone
		// causes the refusal, and no toast is expected.
		fingerprints.setIsHardwareDetected(false);
		assertFalse(SecurityUtils.checkPermission(activity));
		assertNull(ShadowToast.getLatestToast());
	}
}
