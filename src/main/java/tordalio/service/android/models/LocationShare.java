/*
 * Holds one share's id and time window, fixed at construction, together with a position and
 * last-seen time that setters can replace.
 */
package tordalio.service.android.models;

/**
 * A live share of the user's location, valid until its end time.
 */
public class LocationShare {
    private String id;
    /**
     * startTime has no getter; of the window, only the end time can be read.
     */
    private long startTime;
    private long endTime;
    private double latitude;
    private double longitude;
    private long lastSeen;

    public LocationShare(String id, long startTime, long endTime, double latitude, double longitude, long lastSeen) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastSeen = lastSeen;
    }

    public String getId() {
        return id;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Latitude, longitude and lastSeen have separate setters, so an update of the position sets
     * each one.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
