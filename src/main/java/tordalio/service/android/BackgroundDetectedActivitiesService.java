/*
 * Keeps activity recognition updates running for as long as the service lives. The request's
 * PendingIntent points back at this same service, so recognition results come in through
 * onStartCommand. Each result becomes a local broadcast carrying the most probable activity's type
 * and confidence. Updates start in onCreate and end in onDestroy with the same PendingIntent.
 */
package tordalio.service.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import tordalio.service.android.constants.Constants;

/**
 * Asks activity recognition for updates and passes the most probable activity of each result on
 * as the local broadcast Constants.BROADCAST_DETECTED_ACTIVITY.
 */
public class BackgroundDetectedActivitiesService extends Service {
    private ActivityRecognitionClient client;
    private PendingIntent pendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        client = ActivityRecognition.getClient(this);
        // Request code 1 with FLAG_UPDATE_CURRENT; the PendingIntent is kept in a field because
        // onDestroy must hand this same one to removeActivityUpdates.
        pendingIntent = PendingIntent.getService(this, 1, new Intent(this, BackgroundDetectedActivitiesService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        client.requestActivityUpdates(Constants.DETECTION_INTERVAL_IN_MILLISECONDS, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Plain start intents carry no recognition result and are skipped, so only results produce
        // a broadcast.
        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity activity = ActivityRecognitionResult.extractResult(intent).getMostProbableActivity();
            Intent detected = new Intent(Constants.BROADCAST_DETECTED_ACTIVITY);
            detected.putExtra("type", activity.getType());
            detected.putExtra("confidence", activity.getConfidence());
            LocalBroadcastManager.getInstance(this).sendBroadcast(detected);
        }
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        client.removeActivityUpdates(pendingIntent);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents.
        return null;
    }
}
