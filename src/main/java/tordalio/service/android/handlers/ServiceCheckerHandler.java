/*
 * Sets a repeating wakeup alarm that sends a broadcast to RepeatingReceiver about every three
 * hours, with the first delivery due right away.
 */
package tordalio.service.android.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import tordalio.service.android.drivers.notification.receivers.RepeatingReceiver;

public class ServiceCheckerHandler {
    /**
     * 1000 * 60 * 60 * 3 = 10,800,000 ms, which is three hours and fits in an int.
     */
    private static final int INTERVAL = 1000 * 60 * 60 * 3;
    private static final int FLAGS = 0;
    private static final int REQUEST_CODE = 0;
    private PendingIntent pendingIntent;
    private AlarmManager manager;
    private Intent alarmIntent;

    public ServiceCheckerHandler(Context context) {
        this.alarmIntent = new Intent(context, RepeatingReceiver.class);
        this.pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, this.alarmIntent, FLAGS);
        this.manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
    public void enable() {
        // The alarm is inexact, so the system may shift or batch deliveries. Calling enable again
        // with the same PendingIntent replaces the existing alarm rather than adding a second one.
        this.manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, this.pendingIntent);
    }
}
