// Stand-in for Play services' activity recognition client. Play services detects activities on the
// device; here deliver() plays that part, sending each result to every requesting PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionClient {
    private static final List<PendingIntent> requests = new ArrayList<>();
    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
        requests.add(callbackIntent);
        return new Task<>(null, true);
    }

    public Task<Void> removeActivityUpdates(PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
        return new Task<>(null, true);
    }

    public static void deliver(Context context, ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        for (PendingIntent request : new ArrayList<>(requests)) {
            request.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, result));
        }
    }
}
