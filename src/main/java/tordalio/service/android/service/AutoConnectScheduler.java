/*
 * Runs as an Android service that keeps the AutoConnect service alive while a login token file
 * exists. Each start command first checks for a file named "token" in the cache directory. If the
 * file is missing, the service stops itself and asks not to be recreated. Otherwise it starts
 * AutoConnect if that service is not already listed as running, then returns START_STICKY so the
 * system recreates this service after its process is killed. A local broadcast receiver is
 * registered in onCreate and must be unregistered in onDestroy.
 */
package tordalio.service.android.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.lanvatix.tordalio.com.MainActivity;
import gr.lanvatix.tordalio.com.R;

import java.io.File;
import java.util.Objects;

import tordalio.service.android.TordaLioBGService;
import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.Logger;

public class AutoConnectScheduler extends Service {
    private static final String TAG = AutoConnectScheduler.class.getSimpleName();
    private static final String ACTION_RESTARTED = "ACTION.RESTARTED";
    private static final String ACTION_ACTIVE_CHANGED = "ACTION.ACTIVE.CHANGED";
    private static int STICKY_NOTIFICATION_ID = 111;

    private String APP_NAME = "TordaLio";
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // The "TordaLio" default only holds until onCreate, where it is replaced by the label from
        // the application info.
        APP_NAME = getApplicationName(this);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case ACTION_RESTARTED:
                    case ACTION_ACTIVE_CHANGED:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("activity_intent");
        filter.addAction(ACTION_RESTARTED);
        filter.addAction(ACTION_ACTIVE_CHANGED);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        // Registered through LocalBroadcastManager, so it receives only broadcasts sent through
        // the same manager inside this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                broadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // This must be the same receiver instance that onCreate registered, or the manager would
        // keep a reference to the destroyed service.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Being logged in is judged only by whether the token file exists; START_NOT_STICKY keeps
        // the system from restarting a service that has just stopped itself.
        if (!checkIfLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Logger.e(TAG, "OnStartCommand");
        // Checking first avoids sending another start request to an AutoConnect that is already
        // running.
        if (!isMyServiceRunning(AutoConnect.class)) {
            // From Android O, a background start must use startForegroundService, and the started
            // service then has to call startForeground soon after.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, AutoConnect.class));
            }
            else {
                startService(new Intent(this, AutoConnect.class));
            }
        }

        // After a restart the intent may be null, which is harmless because this method never
        // reads it.
        return START_STICKY;
    }

    /**
     * Each call replaces whatever notification is currently posted under STICKY_NOTIFICATION_ID.
     */
    private void changeNotification(int size, int notificationId) {
        Logger.e(TAG, "Changing notification");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, TordaLioBGService.CHANNEL_ID)
                .setContentTitle(APP_NAME + " Service")
                .setContentText("Running in the background")
                .setContentIntent(pendingIntent)
                .setColor(Constants.RGB)
                .setSmallIcon(R.mipmap.notification_small)
                .setPriority(Notification.PRIORITY_MIN)
                .build();

        // From Android O, a channel's settings control how a notification behaves, so these flags
        // are set only on older versions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(STICKY_NOTIFICATION_ID, notification);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the cap on the list size, and services are matched by their
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal string, so nonLocalizedLabel is
        // used; otherwise the string resource is resolved for the current locale.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private boolean checkIfLoggedIn() {
        File file = new File(getCacheDir(), "token");
        return file.exists();
    }
}
