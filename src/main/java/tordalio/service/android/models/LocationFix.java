/*
 * Immutable result of one KalmanFilter step; only latitude and longitude can be read back.
 */
package tordalio.service.android.models;

/**
 * One smoothed point of KalmanFilter.
 */
public class LocationFix {
    private float speed;
    private double longitude;
    private double latitude;
    private long time;

    /**
     * Takes longitude before latitude, the reverse of the order KalmanFilter.process receives
     * them.
     */
    public LocationFix(float speed, double longitude, double latitude, long time) {
        this.speed = speed;
        this.longitude = longitude;
        this.latitude = latitude;
        this.time = time;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
