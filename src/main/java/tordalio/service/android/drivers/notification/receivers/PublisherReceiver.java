/*
 * Runs when a separation alarm is delivered. It checks that the device name, notification id and
 * audio flag extras are present, then shows a notification naming the device, with its text taken
 * from string resources. When the audio flag is set, it also requests ringing with an
 * "ACTION.START.RINGING" broadcast.
 */
package tordalio.service.android.drivers.notification.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import gr.lanvatix.tordalio.com.R;

import tordalio.service.android.drivers.Notifications;

public class PublisherReceiver extends BroadcastReceiver {
    private static final String TAG = "PublisherReceiver";
    @Override public void onReceive(Context context, Intent intent) {
        // All three extras must be present; if any is missing, the alert is dropped without a
        // notification or sound.
        if (context != null && intent != null && intent.hasExtra(Notifications._NOTIFICATION_DEVICE_INSTANCE) && intent.hasExtra(Notifications._NOTIFICATION_ID) && intent.hasExtra(Notifications._NOTIFICATION_PLAY_AUDIO)) {
            Log.e(TAG, "On receive create notification");
            String deviceName = intent.getStringExtra(Notifications._NOTIFICATION_DEVICE_INSTANCE);
            int notificationId = intent.getIntExtra(Notifications._NOTIFICATION_ID, 0);

            // A name extra that is present but null, or stored as a non-string type, also stops
            // the alert here.
            if (deviceName != null) {
                boolean shouldPlayAudio = intent.getBooleanExtra(Notifications._NOTIFICATION_PLAY_AUDIO, false);
                this.displayNotification(context, notificationId, deviceName);
                this.playAudio(context, shouldPlayAudio);
            }
        }
    }
    private void displayNotification(Context context, int notificationId, String deviceName) {
        // For a device named "Keys" the subtitle reads "<change text> 'Keys' <settings text>", and
        // the title reads "<alert text> 'Keys'".
        String subtitle = this.getStringResource(R.string.change_sep_alert_behavior, context) + " '" + deviceName + "' " + this.getStringResource(R.string.settings, context);
        Notifications notifications = new Notifications(context, this.getStringResource(R.string.separation_alert_text, context) + " '" + deviceName + "'", subtitle);
        notifications.show(notificationId, false);
    }
    private void playAudio(Context context, boolean shouldPlayAudio) {
        if (shouldPlayAudio) {
            Intent ringIntent = new Intent("ACTION.START.RINGING");
            ringIntent.putExtra("SHOULD_SHOW_NOTIFICATION_FOR_AUDIO", false);
            // Sent through context.sendBroadcast, not LocalBroadcastManager, so only receivers
            // registered with the system get it, not local-only ones.
            context.sendBroadcast(ringIntent);
        }
    }
    private String getStringResource(int code, Context context) { return context.getResources().getString(code); }
}
