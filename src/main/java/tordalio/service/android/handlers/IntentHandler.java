/*
 * Static wrappers over the Intent extra getters, mostly in pairs with and without a default value.
 * The defaults used when none is given are false for boolean, -1 for int, 0.0 for double and 0 for
 * float, and each is returned when the key is absent. getStringExtraForIntent yields null for a
 * missing key.
 */
package tordalio.service.android.handlers;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public class IntentHandler {
    public static boolean getBooleanExtraForIntent(Intent intent, String extra, boolean defaultValue) {
        return intent.getBooleanExtra(extra, defaultValue);
    }
    public static boolean getBooleanExtraForIntent(Intent intent, String extra) {
        return intent.getBooleanExtra(extra, false);
    }
    public static String getStringExtraForIntent(Intent intent, String extra) {
        return intent.getStringExtra(extra);
    }
    /**
     * The result is typed as BluetoothDevice, so a different Parcelable stored under the key fails
     * with ClassCastException at the return; a missing key gives null.
     */
    public static BluetoothDevice getParcelableExtraForIntent(Intent intent, String extra) {
        return intent.getParcelableExtra(extra);
    }
    public static int getIntExtraForIntent(Intent intent, String extra, int defaultValue) {
        return intent.getIntExtra(extra, defaultValue);
    }
    public static int getIntExtraForIntent(Intent intent, String extra) {
        // With -1 as the default, callers comparing against -1 can detect a missing key, but a
        // stored -1 looks the same as an absent one.
        return intent.getIntExtra(extra, -1);
    }
    public static double getDoubleExtraForIntent(Intent intent, String extra, double defaultValue) {
        return intent.getDoubleExtra(extra, defaultValue);
    }
    public static double getDoubleExtraForIntent(Intent intent, String extra) {
        return intent.getDoubleExtra(extra, 0.0);
    }
    public static float getFloatExtraForIntent(Intent intent, String extra, float defaultValue) {
        return intent.getFloatExtra(extra, defaultValue);
    }
    public static float getFloatExtraForIntent(Intent intent, String extra) {
        return intent.getFloatExtra(extra, 0);
    }
}
