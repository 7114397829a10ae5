/*
 * Wraps the fused location provider for two uses: continuous updates and one-off position
 * requests. handleFusedLocationUpdates builds the callback that startLocationUpdates and
 * stopLocationUpdates register and remove, so it must be called first. Each continuous fix is
 * stored raw, run through KalmanFilter, stored smoothed and broadcast. get returns the raw fix and
 * getLocation the smoothed one, and both are null until a fix arrives.
 */
package tordalio.service.android.drivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.LocationFix;

/**
 * The phone's position from the fused location provider. Each fix is smoothed by KalmanFilter and
 * announced with the local broadcast ACTION.LOCATION.READY.
 */
@SuppressLint("MissingPermission")
public class LocationHandlerFused {
    private final Context context;
    private final FusedLocationProviderClient client;
    /**
     * One filter for the object's whole life, so each fix is weighed against the ones before it.
     */
    private final KalmanFilter kalmanFilter = new KalmanFilter();
    /**
     * Main-looper handler that carries the timeout of the one-off request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationCallback locationCallback;
    private Location lastLocation;
    private Location smoothedLocation;

    public LocationHandlerFused(Context context) {
        this.context = context;
        this.client = LocationServices.getFusedLocationProviderClient(context);
    }

    public void handleFusedLocationUpdates() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) {
                    onNewLocation(location);
                }
            }
        };
    }

    private void onNewLocation(Location location) {
        lastLocation = location;
        LocationFix fix = kalmanFilter.process(location.getSpeed(), location.getLatitude(), location.getLongitude(), location.getTime(), location.getAccuracy());
        // Copy of the raw fix, so time, speed and accuracy stay as reported and only latitude and
        // longitude take the filtered values.
        Location smoothed = new Location(location);
        smoothed.setLatitude(fix.getLatitude());
        smoothed.setLongitude(fix.getLongitude());
        smoothedLocation = smoothed;
        Intent intent = new Intent("ACTION.LOCATION.READY");
        intent.putExtra("LATITUDE", smoothed.getLatitude());
        intent.putExtra("LONGITUDE", smoothed.getLongitude());
        // ACCURACY is the raw fix's value, because the copy keeps it unchanged.
        intent.putExtra("ACCURACY", smoothed.getAccuracy());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Updates come every UPDATE_REQUEST_INTERVAL, with high accuracy unless the user is still or
     * the activity is unknown.
     */
    public void startLocationUpdates(String activity) {
        // A null activity counts as not moving, like still and unknown.
        boolean moving = activity != null && !Constants.ACTIVITY_STILL.equals(activity) && !Constants.ACTIVITY_UNKNOWN.equals(activity);
        LocationRequest request = LocationRequest.create()
                .setInterval(Constants.UPDATE_REQUEST_INTERVAL)
                .setPriority(moving ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Callbacks run on the main looper; locationCallback must already have been set by
        // handleFusedLocationUpdates.
        client.requestLocationUpdates(request, locationCallback, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        // Removes only the continuous callback; a pending one-off request uses its own callback
        // and is not affected.
        client.removeLocationUpdates(locationCallback);
    }

    /**
     * Answers with the last known fix, or asks for a fresh one for at most REQUEST_UPDATE_TIMEOUT.
     */
    public void getLastKnownLocation(LocationCallbackContext callback) {
        client.getLastLocation().addOnSuccessListener(location -> {
            // A cached fix answers at once and also becomes the value of get.
            if (location != null) {
                lastLocation = location;
                callback.then(location);
                return;
            }
            LocationCallback once = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    // Here this is the once callback itself, which is the token the timeout was
                    // posted with, so the timeout is dropped before the answer is given.
                    handler.removeCallbacksAndMessages(this);
                    client.removeLocationUpdates(this);
                    callback.then(result.getLastLocation());
                }
            };
            // Posted with once as its token so that the first fix can cancel it; if the timeout
            // runs first, it stops the request and reports an error instead of a location.
            handler.postAtTime(() -> {
                client.removeLocationUpdates(once);
                callback.error(new Exception("No location within " + Constants.REQUEST_UPDATE_TIMEOUT + " ms"));
            }, once, SystemClock.uptimeMillis() + Constants.REQUEST_UPDATE_TIMEOUT);
            // High accuracy with no interval set; once removes itself after its first result, so
            // the caller gets a single answer.
            client.requestLocationUpdates(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), once, Looper.getMainLooper());
        });
    }

    public Location get() {
        return lastLocation;
    }

    public Location getLocation() {
        return smoothedLocation;
    }

    public interface LocationCallbackContext {
        void then(Location location);

        void error(Exception exception);
    }
}
