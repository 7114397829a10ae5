/*
 * Job that shows a separation notification built from the title, subtitle, shouldRing and
 * notificationID extras. When shouldRing is set, it first requests ringing through a local
 * broadcast, then shows the notification, and finally announces the shown id with a local
 * "ACTION_NOTIFICATION_SHOWN" broadcast. All work is done synchronously before onStartJob returns.
 */
package tordalio.service.android.handlers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tordalio.service.android.drivers.Notifications;

public class SeparationNotificationService  extends JobService {
    @Override public boolean onStartJob(JobParameters params) {
        String title = params.getExtras().getString("title");
        String subtitle = params.getExtras().getString("subtitle");
        boolean shouldRing = params.getExtras().getBoolean("shouldRing");
        // A missing notificationID extra yields 0, and that 0 is also the id reported in the shown
        // broadcast.
        int notificationId = params.getExtras().getInt("notificationID");

        Notifications notifications = new Notifications(this, title, subtitle);
        if (shouldRing) {
            Intent ringIntent = new Intent("ACTION.START.RINGING");
            ringIntent.putExtra("SHOULD_SHOW_NOTIFICATION_FOR_AUDIO", false);
            // This ring request goes through LocalBroadcastManager, so only in-process receivers
            // get it.
            LocalBroadcastManager.getInstance(this).sendBroadcast(ringIntent);
        }
        notifications.show(notificationId, shouldRing);

        Intent shownIntent = new Intent("ACTION_NOTIFICATION_SHOWN");
        shownIntent.putExtra("notificationID", notificationId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(shownIntent);

        jobFinished(params, false);
        return false;
    }
    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
}
