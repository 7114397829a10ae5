/*
 * Runs an SOS countdown on the main looper as a notification updated once a second, through one
 * shared instance. init must come before commit, which resets the cancel flag and starts the
 * count. Each tick checks the public SOS_CANCELLED flag and stops once it is true. At zero the
 * notification is removed and a job is scheduled with the stored position and token. The
 * notification offers a Cancel button and, when an SOS code is set, a reply field for that code.
 */
package tordalio.service.android.drivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import gr.lanvatix.tordalio.com.R;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.notification.receivers.CancelSOSReceiver;
import tordalio.service.android.handlers.SOSNotificationService;

/**
 * Counts an SOS down in notification -229; unless the user cancels it (button, or the SOS code as
 * a reply) SOSNotificationService posts the position when the count ends.
 */
public class SOSEvensSend {
    /**
     * Setting it to true stops the countdown at its next tick; commit sets it back to false.
     */
    public static boolean SOS_CANCELLED = false;
    public static final int NOTIFICATION_ID = -229;
    private static final int JOB_ID = -229;
    private static SOSEvensSend instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private String token;
    private Location location;
    private String sosCode;

    /**
     * Created lazily and synchronized, so concurrent callers get the same instance.
     */
    public static synchronized SOSEvensSend getInstance() {
        if (instance == null) {
            instance = new SOSEvensSend();
        }
        return instance;
    }

    public void init(Context context, String token, Location location, String sosCode) {
        // The application context is stored so that the long-lived singleton holds no activity.
        this.context = context.getApplicationContext();
        this.token = token;
        this.location = location;
        this.sosCode = sosCode;
    }

    public void commit() {
        SOS_CANCELLED = false;
        // Drops the ticks of an earlier countdown, so a second commit restarts the count instead
        // of running two at once.
        handler.removeCallbacksAndMessages(null);
        countDown(Constants.SOS_ALERT_COUNT_DOWN);
    }

    private void countDown(int secondsLeft) {
        if (SOS_CANCELLED) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Example: starting from 3, the notification shows 3, 2 and 1 s one second apart, and the
        // fourth tick, at 0, removes it and schedules the job.
        if (secondsLeft <= 0) {
            manager.cancel(NOTIFICATION_ID);
            scheduleSOSEvent();
            return;
        }
        manager.notify(NOTIFICATION_ID, buildNotification(secondsLeft).build());
        handler.postDelayed(() -> countDown(secondsLeft - 1), 1000);
    }

    private NotificationCompat.Builder buildNotification(int secondsLeft) {
        // setOnlyAlertOnce keeps the per-second updates under the same id from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "SAN")
                .setContentTitle("SOS")
                .setContentText("Sending SOS in " + secondsLeft + " s")
                .setSmallIcon(R.mipmap.notification_small)
                .setColor(Constants.RGB)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOnlyAlertOnce(true)
                .addAction(0, "Cancel", cancelIntent("CANCEL_BUTTON"));
        // With sosCode "-1" no reply action is added, so only Cancel is offered.
        if (!"-1".equals(sosCode)) {
            RemoteInput remoteInput = new RemoteInput.Builder("KEY_REPLY").setLabel("SOS code").build();
            builder.addAction(new NotificationCompat.Action.Builder(0, "Enter SOS code", cancelIntent("CANCEL_INPUT"))
                    .addRemoteInput(remoteInput).build());
        }
        return builder;
    }

    private PendingIntent cancelIntent(String action) {
        Intent intent = new Intent(context, CancelSOSReceiver.class).setAction(action).putExtra("sos-code", sosCode);
        // Both actions share request code NOTIFICATION_ID; their different action strings keep
        // them distinct PendingIntents.
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleSOSEvent() {
        PersistableBundle extras = new PersistableBundle();
        // With no location, the job gets 0.0 for both latitude and longitude.
        extras.putDouble("latitude", location != null ? location.getLatitude() : 0.0);
        extras.putDouble("longitude", location != null ? location.getLongitude() : 0.0);
        extras.putString("accessToken", token);
        // An override deadline of 0 lets the job run at once, and the fixed id means a new
        // schedule replaces a pending one.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SOSNotificationService.class))
                .setOverrideDeadline(0)
                .setExtras(extras)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }
}
