/*
 * Builds and posts alert notifications whose title and body are fixed at construction. Both show
 * methods share one builder, whose tap and dismiss intents carry the notification id to
 * ClickReceiver and ClearReceiver. showWithMap adds an action that broadcasts the map link inside
 * the app. Posting first creates the channel when the system has channels and this one does not
 * exist yet.
 */
package tordalio.service.android.drivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import gr.lanvatix.tordalio.com.R;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.notification.receivers.ClearReceiver;
import tordalio.service.android.drivers.notification.receivers.ClickReceiver;

/**
 * Alert notifications on the "SAN" channel. Tapping one reaches ClickReceiver and dismissing it
 * ClearReceiver, both with its id, so a ringing phone stops.
 */
public class Notifications {
    public static final String _NOTIFICATION_DEVICE_INSTANCE = "NOTIFICATION_DEVICE_INSTANCE";
    public static final String _NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String _NOTIFICATION_PLAY_AUDIO = "NOTIFICATION_PLAY_AUDIO";
    private static final String CHANNEL_ID = "SAN";

    private Context context;
    private String title;
    private String body;

    public Notifications(Context context, String title, String body) {
        this.context = context;
        this.title = title;
        this.body = body;
    }

    public void show(int id, boolean ringing) {
        notify(id, builder(id, ringing));
    }

    public void showWithMap(int id, boolean ringing, String link) {
        // setPackage keeps the map broadcast inside this app.
        Intent mapIntent = new Intent("ACTION.OPEN.MAPS").setPackage(context.getPackageName()).putExtra("location_link", link);
        // The notification id is the request code, so alerts with different ids keep separate map
        // links, and FLAG_UPDATE_CURRENT refreshes the link for an id that is reused.
        PendingIntent openMap = PendingIntent.getBroadcast(context, id, mapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notify(id, builder(id, ringing).addAction(0, "Open map", openMap));
    }

    private NotificationCompat.Builder builder(int id, boolean ringing) {
        // A ringing alert gets maximum priority and is not auto-cancelled, so a tap leaves it
        // shown; a silent alert goes away when tapped.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.notification_small)
                .setColor(Constants.RGB)
                .setPriority(ringing ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(!ringing)
                .setContentIntent(receiverIntent(ClickReceiver.class, id))
                .setDeleteIntent(receiverIntent(ClearReceiver.class, id));
    }

    private PendingIntent receiverIntent(Class<?> receiver, int id) {
        // The click and clear intents share the request code but name different receivers, so they
        // remain two separate PendingIntents.
        Intent intent = new Intent(context, receiver).putExtra(_NOTIFICATION_ID, id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void notify(int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. An existing channel is never rebuilt, so edits to
        // these settings do not touch a channel that was already created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Separation Alert Notifications", NotificationManager.IMPORTANCE_MAX);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(channel);
        }
        // Posting again with the same id replaces the alert shown under that id.
        manager.notify(id, builder.build());
    }
}
