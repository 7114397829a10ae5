/*
 * Schedules a delayed separation alert. The constructor builds a broadcast intent for
 * PublisherReceiver carrying the device name, notification id and audio flag, and wraps it in a
 * PendingIntent. commit sets an exact wakeup alarm on the elapsed-time clock, and cancel removes
 * it. Handlers built for the same devicePosition share a request code, so creating a new one
 * cancels the earlier one's pending broadcast.
 */
package tordalio.service.android.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import tordalio.service.android.drivers.Notifications;
import tordalio.service.android.drivers.notification.receivers.PublisherReceiver;
import tordalio.service.android.service.AutoConnect;

public class SeparationNotificationHandler {
    private static final int MILLISECONDS_PER_SECOND = 1000;
    private PendingIntent pendingIntent;
    private int delay;
    private Context context;
    private Intent notificationIntent;
    AlarmManager alarmManager;

    /**
     * The delay is in seconds, and 0 is turned into 3.
     */
    public SeparationNotificationHandler(Context context, boolean separationWithSound, String deviceName, int devicePosition, int delay) {
        this.context = context;
        this.notificationIntent = new Intent(context, PublisherReceiver.class);
        this.pendingIntent = this.pendingIntentGenerator(context, separationWithSound, deviceName, devicePosition);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.delay = this.delayNormalizer(delay);
    }

    /**
     * Leaves delay at 0, so commit sets the alarm for the current moment and it fires at once.
     */
    public SeparationNotificationHandler(Context context, boolean separationWithSound, String deviceName, int devicePosition) {
        this.context = context;
        this.notificationIntent = new Intent(context, PublisherReceiver.class);
        this.pendingIntent = this.pendingIntentGenerator(context, separationWithSound, deviceName, devicePosition);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent pendingIntentGenerator(Context context, boolean separationWithSound, String deviceName, int devicePosition) {
        this.notificationIntent.putExtra(Notifications._NOTIFICATION_DEVICE_INSTANCE, deviceName);
        if (separationWithSound) {
            // Alerts with sound all share RING_NOTIFICATION_ID, so each replaces the previous one.
            this.notificationIntent.putExtra(Notifications._NOTIFICATION_ID, AutoConnect.RING_NOTIFICATION_ID);
            this.notificationIntent.putExtra(Notifications._NOTIFICATION_PLAY_AUDIO, true);
        } else {
            // Silent alerts get a separate notification per device position
            this.notificationIntent.putExtra(Notifications._NOTIFICATION_ID, AutoConnect.RING_NOTIFICATION_ID + devicePosition + 1);
            this.notificationIntent.putExtra(Notifications._NOTIFICATION_PLAY_AUDIO, false);
        }
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code and a
        // matching intent before creating this one, so an alarm still holding the old one no
        // longer delivers.
        return PendingIntent.getBroadcast(context, devicePosition, this.notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void commit() {
        // With delay 3, triggerAt = elapsedRealtime() + 3000 ms; the product is computed as an int
        // before widening to long.
        long triggerAt = SystemClock.elapsedRealtime() + this.delay * MILLISECONDS_PER_SECOND;

        // On Android 6.0 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze;
        // older versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, this.pendingIntent);
        } else {
            this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, this.pendingIntent);
        }
    }

    public void cancel() {
        // Removes any alarm set with this PendingIntent; nothing happens when none is scheduled.
        this.alarmManager.cancel(this.pendingIntent);
    }

    private int delayNormalizer(int delay) {
        return delay == 0 ? 3 : delay;
    }
}
