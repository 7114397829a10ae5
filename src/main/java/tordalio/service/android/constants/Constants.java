/*
 * Holds the app-wide settings that other code reads: feature switches, the server base address,
 * header and database names, numeric codes for device connection states, modes and separation
 * types, beacon identifiers, and timing and accuracy values for location and activity tracking.
 * Fields that are not final can be reassigned at runtime, and every reader then sees the new
 * value.
 */
package tordalio.service.android.constants;

import android.graphics.Color;

public class Constants {

    /**
     * Feature switches, all off by default; they are not final, so code elsewhere may turn them
     * on.
     */
    public static boolean webHookFunctionality = false;
    public static boolean showButtonClickNotSetNotification = false;
    public static boolean lowRSSIAlertFunctionality = false;
    public static boolean trackingFunctionality = false;

    public static String APP_FOR_HEADERS = "tordalio";
    public static final boolean IS_PRODUCTION = true;
    public static final String WEBSERVICE = "https://service.example/api/v1/";
    public static final String BROADCAST_DETECTED_ACTIVITY = "activity_intent";
    /**
     * Both hold red 239, green 62, blue 65, since 239 is 0xEF, 62 is 0x3E and 65 is 0x41, but
     * Color.rgb also sets alpha to 0xFF, so RGB is 0xFFEF3E41 while HEX has no alpha byte and the
     * two ints differ.
     */
    public static int RGB = Color.rgb(239, 62, 65);
    public static int HEX = 0xEF3E41;
    public static String APP_NAME = "TordaLio";
    public static String DB_NAME = "tordalio.db";
    public static String LANGUAGE = "en";

    /**
     * Connection state codes; the iBeacon state is 12, not the next number after 2.
     */
    public static int DEVICE_DISCONNECTED = 0;
    public static int DEVICE_TRYING_CONNECTION = 1;
    public static int DEVICE_CONNECTED = 2;
    public static int DEVICE_REACHABLE_IBEACON = 12;

    /**
     * The connectable mode is 0, below the other two modes.
     */
    public static int MODE_NTF_ONLY = 1;
    public static int MODE_DISABLED = 2;
    public static int MODE_CONNECTABLE = 0;

    /**
     * This shares the value 1 with SEPARATION_TYPE_ON_MOBILE, so a bare int cannot tell the two
     * apart.
     */
    public static int SEPARATION_WITH_SOUND = 1;
    public static int SEPARATION_TYPE_NO_SEPARATION = 0;
    public static int SEPARATION_TYPE_ON_MOBILE = 1;
    public static int SEPARATION_TYPE_ON_MOBILE_AND_DEVICE = 2;
    public static int SEPARATION_TYPE_ON_DEVICE = 3;

    public static int SOS_RING_DURATION = 60000;

    /**
     * The same 32 hex digits twice: once plain, and once split 8-4-4-4-12 in UUID form.
     */
    public static String PROXIMITY_UUID = "53706f747950616c5465727261636f6d";
    public static String BEACON_UUID = "53706f74-7950-616c-5465-727261636f6d";
    public static int HARDWARE_TORDALIO_BLE4 = 3;
    public static int HARDWARE_TORDALIO_BLE5 = 0x5d;

    /**
     * KalmanFilter.process raises any accuracy below this to 10 before using it.
     */
    public static final int MIN_ACCURACY = 10;
    /**
     * 2 * 60 * 1000 = 120000 and 10 * 1000 = 10000, which as milliseconds are 2 minutes and 10
     * seconds; the detection interval is 25000.
     */
    public static final long UPDATE_REQUEST_INTERVAL = 2 * 60 * 1000;
    public static final long REQUEST_UPDATE_TIMEOUT = 10 * 1000;
    public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 25 * 1000;
    public static final int CONFIDENCE = 50;

    public static final int SOS_ALERT_COUNT_DOWN = 30;

    public static final String ACTIVITY_IN_VEHICLE = "in_vehicle";
    public static final String ACTIVITY_ON_BICYCLE = "on_bicycle";
    public static final String ACTIVITY_ON_FOOT = "on_foot";
    public static final String ACTIVITY_WALKING = "walking";
    public static final String ACTIVITY_RUNNING = "running";
    public static final String ACTIVITY_TILTING = "tilting";
    public static final String ACTIVITY_STILL = "still";
    public static final String ACTIVITY_UNKNOWN = "unknown";

}
