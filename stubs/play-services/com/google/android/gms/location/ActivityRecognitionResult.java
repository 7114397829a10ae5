// Stand-in for Play services' ActivityRecognitionResult: the activities of one detection, carried
// in the intent that reaches the requesting PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable here so it travels as an intent extra; the library class is Parcelable instead.
 */
public class ActivityRecognitionResult implements Serializable {
    static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";
    private final List<DetectedActivity> activities;
    private final long time;

    public ActivityRecognitionResult(List<DetectedActivity> activities, long time) {
        this.activities = activities;
        this.time = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }
}
