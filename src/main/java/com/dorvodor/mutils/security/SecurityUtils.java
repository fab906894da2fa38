/*
 * Checks whether fingerprint authentication can be used from the given activity. Hardware must be
 * present and at least one fingerprint enrolled, and on Android M and later the USE_FINGERPRINT
 * permission must also be granted. Each failed check after the hardware check shows a short toast,
 * while missing hardware fails silently. The method returns true only when all checks pass.
 */
package com.dorvodor.mutils.security;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.widget.Toast;

public class SecurityUtils {
    public static boolean checkPermission(Activity activity) {

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Need to check if the required permission has been granted.
            if (fingerprintManager.isHardwareDetected()) {

                // The permission is checked before enrollment, so a missing permission is the only
                // message shown even when no fingerprint is enrolled.
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(activity, "Please enable the fingerprint permission", Toast.LENGTH_SHORT).show();
                } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(activity, "No fingerprint configured. Please register at least one fingerprint in your device's Settings", Toast.LENGTH_SHORT).show();
                } else {
                    return true;
                }
            }
        } else {
            // Below M there is no runtime permission check, since such permissions are granted at
            // install time.
            if (fingerprintManager.isHardwareDetected()) {

                 if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(activity, "No fingerprint configured. Please register at least one fingerprint in your device's Settings", Toast.LENGTH_SHORT).show();
                } else {
                     return true;
                 }
            }
        }

        return false;
    }

}
