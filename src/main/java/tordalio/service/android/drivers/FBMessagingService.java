/*
 * Receives Firebase Cloud Messaging token changes and messages and passes them on as broadcasts
 * limited to this app's package. A new token is saved in the shared preferences file "_" under
 * "fb", which getFirebaseToken reads back. A notification payload is shown only when the app's
 * process is in the foreground. A data payload is routed first by the message's sender (found,
 * lost or the update-request push) and otherwise by the "topic" entry in the data, and each case
 * sends its own action with the extras it needs.
 */
package tordalio.service.android.drivers;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FBMessagingService extends FirebaseMessagingService {

    private static final String TAG = FBMessagingService.class.getSimpleName();

    /**
     * All of these are matched with contains, so a sender or topic that merely includes one of the
     * texts still matches.
     */
    private static final String LOST_TOPIC = "device-reported-lost";
    private static final String FOUND_TOPIC = "device-reported-found";
    private static final String CALL_MOBILE = "call-mobile";
    private static final String RING_SPOTY = "ring-spoty";
    private static final String SOS_PUSH = "sos-push";
    private static final String DEVICE_SHARE = "device-share";
    private static final String DEVICE_UPDATE = "device-update";
    private static final String UPDATE_FINISHED = "update-device-finished";

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        Logger.i(TAG, "Token changed to: " + token);

        // apply writes the token in the background; getFirebaseToken reads the same file and key.
        this.getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();

        Intent tokenChangedIntent = new Intent("FIREBASE.TOKEN.CHANGED");

        tokenChangedIntent.putExtra("TOKEN", token);

        // Sends the new token in the "TOKEN" extra so parts of the app that are running can pick
        // it up.
        sendAppBroadcast(tokenChangedIntent);

    }

    public static String getFirebaseToken(Context ctx) {

        // Returns "" when no token has been saved yet.
        return ctx.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "");

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        Logger.i(TAG, "Message received");

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {

            if (applicationInForeground()) {

                // The same number, -13287456, is passed to NotificationManager.cancel when a
                // shared device is removed.
                new Notifications(this, notification.getTitle(), notification.getBody()).show(-13287456, false);

            }

        }

        // getData returns an empty map when there is no data payload, so messages that carry only
        // a notification stop here.
        Map<String, String> data = remoteMessage.getData();

        if (!data.isEmpty()) {

            // For topic messages getFrom holds the topic name, and handleTopic matches the first
            // three cases against it.
            if (remoteMessage.getFrom() != null) {

                handleTopic(remoteMessage.getFrom(), data);

            }

        }

    }

    private boolean applicationInForeground() {

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

        // Looks only at the first running process: the result is true only when that process is
        // this package and its importance is foreground.
        return runningProcesses.get(0).processName.equalsIgnoreCase(this.getPackageName()) && runningProcesses.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

    }

    private void handleTopic(String topic, Map<String, String> data) {

        // Map.forEach needs API 24, so the dump of each key and value is logged only on N and
        // later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {

            data.forEach((key, s) -> Logger.e(TAG, key + ":" + s));

        }

        Logger.e(TAG, topic + " " + data.get("topic"));

        // Order matters: the found, lost and update-request cases are matched against the sender,
        // and every later case reads the data's "topic" entry. Only the first match runs.
        if (topic.contains(FOUND_TOPIC)) {

            // PUSH LOGIC FOR FOUND

            Logger.i(TAG, "Device found");

            Intent deviceFoundIntent = new Intent("ACTION.DEVICE.REPORTED.FOUND");
            deviceFoundIntent.putExtra("DUUID", data.get("duuid"));
            deviceFoundIntent.putExtra("TYPE", data.get("type"));
            sendAppBroadcast(deviceFoundIntent);

        } else if (topic.contains(LOST_TOPIC)) {

            // PUSH LOGIC FOR LOST
            Logger.i(TAG, "Device lost");

            Intent deviceLostReceiver = new Intent("ACTION.DEVICE.REPORTED.LOST");

            deviceLostReceiver.putExtra("DUUID", data.get("duuid"));
            deviceLostReceiver.putExtra("MAC", data.get("mac"));
            // major and minor must be integer text and latitude and longitude must be decimal
            // text; a parse failure throws NumberFormatException before the broadcast is sent.
            deviceLostReceiver.putExtra("MAJOR", Integer.parseInt(data.get("major")));
            deviceLostReceiver.putExtra("MINOR", Integer.parseInt(data.get("minor")));
            deviceLostReceiver.putExtra("LAT", Double.parseDouble(data.get("latitude")));
            deviceLostReceiver.putExtra("LON", Double.parseDouble(data.get("longitude")));
            deviceLostReceiver.putExtra("PROXIMITY", data.get("prox-uuid"));

            sendAppBroadcast(deviceLostReceiver);

        } else if (topic.contains("ios-update-push")) {

            // Only ask for a fresh update to the server, no notification is shown.

            Intent initUpdateToServer = new Intent("INIT.UPDATE.TO.SERVER");
            // This intent carries no extras.
            sendAppBroadcast(initUpdateToServer);

        } else if (data.get("topic").contains(DEVICE_SHARE)) {

//          Device share push
            deviceShareChanged(data);

        } else if (data.get("topic").contains(CALL_MOBILE)) {

//          We can start or stop ringing the phone depending on the value of call

            callMobile(data);

        } else if (data.get("topic").contains(RING_SPOTY)) {

            Logger.i(TAG, "Will toggle TordaLio " + data.get("duuid") + " ring -> " + data.get("ring"));

            Intent ringTordaLioIntent = new Intent("TORDALIO.RING");
            ringTordaLioIntent.putExtra("DUUID", data.get("duuid"));
            // parseBoolean gives true only for "true" in any letter case; any other value, or a
            // missing one, gives false.
            ringTordaLioIntent.putExtra("RING", Boolean.parseBoolean(data.get("ring")));

            sendAppBroadcast(ringTordaLioIntent);

        } else if (data.get("topic").contains(SOS_PUSH)) {

//          Ring the mobile for an SOS push

            Intent ringMobileIntent = new Intent("ACTION.MOBILE.RING");

            Logger.i("SOS_PUSH", "Notification received. Broadcasting");

            ringMobileIntent.putExtra("TITLE", data.get("title"));
            ringMobileIntent.putExtra("BODY", data.get("body"));
            // Builds a maps search link from the two values: lat 41.1 and lon 2.2 give
            // "...query=41.1,2.2".
            ringMobileIntent.putExtra("location_link", "https://www.google.com/maps/search/?api=1&query=" + data.get("lat") + "," + data.get("lon"));

            sendAppBroadcast(ringMobileIntent);

        } else if (data.get("topic").contains(DEVICE_UPDATE)) {

            Logger.i(TAG, "Got update topic push");

            Intent initUpdateToDevice = new Intent("ACTION.DEVICE.UPDATE");

            // This key is lowercase "duuid", unlike the "DUUID" used by the found, lost and ring
            // intents, so receivers must read the exact key.
            initUpdateToDevice.putExtra("duuid", data.get("duuid"));
            sendAppBroadcast(initUpdateToDevice);

        } else if (data.get("topic").contains(UPDATE_FINISHED)) {

            Logger.i(TAG, "Got update topic push");

            Intent updateFinished = new Intent("ACTION.DEVICE.UPDATE.FINISHED");

            updateFinished.putExtra("duuid", data.get("duuid"));

            sendAppBroadcast(updateFinished);

        }

    }

    private void deviceShareChanged(Map<String, String> data) {

        // Case is ignored here: "TRUE" counts as a new share. callMobile compares with equals, so
        // there "TRUE" stops the ringing instead.
        if (data.get("share").equalsIgnoreCase("true")) {

            Logger.i(TAG, "New device shared");

            Intent newConnectionReceived = new Intent("ACTION.NEW.SHARED.DEVICE");
            sendAppBroadcast(newConnectionReceived);


        } else {

            Logger.i(TAG, "Shared device removed");

            Intent removeSharedDeviceIntent = new Intent("ACTION.REMOVE.SHARED.DEVICE");
            sendAppBroadcast(removeSharedDeviceIntent);

//          Cancel the notification shown for pushes
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {

                // Cancels the notification onMessageReceived shows under the same id.
                notificationManager.cancel(-13287456);

            }

        }

    }

    private void callMobile(Map<String, String> data) {

        // Exactly "true" starts the ringing; any other text sends the stop action.
        if (data.get("call").equals("true")) {

            Intent startRingingIntent = new Intent("ACTION.START.RINGING");

            sendAppBroadcast(startRingingIntent);

        } else {

            Intent stopRingingIntent = new Intent("ACTION.STOP.RINGING");

            sendAppBroadcast(stopRingingIntent);

        }

    }

    private void sendAppBroadcast(Intent intent) {

        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());

        sendBroadcast(intent);

    }

}
