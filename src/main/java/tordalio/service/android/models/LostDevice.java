/*
 * Holds one lost-device report: the beacon values major, minor and proximity UUID, a DUUID, an int
 * reported-lost value, a reported-lost-at text and a coordinate pair. Every field has a setter, so
 * an instance can be built and then edited piece by piece.
 */
package tordalio.service.android.models;

public class LostDevice {

    private int MAJOR;
    private int MINOR;
    private String PROXIMITY_UUID;
    private String DUUID;
    private int REPORTED_LOST;
    /**
     * Kept as a String and never parsed here, so its format is whatever the caller supplies.
     */
    private String REPORTED_LOST_AT;
    private double LATITUDE;
    private double LONGITUDE;

    /**
     * Latitude comes before longitude here, the reverse of Device's constructor, so argument order
     * must be checked when copying positions between the two.
     */
    public LostDevice(int major, int minor, String proximity_uuid, String duuid, int reported_lost, String reported_lost_at, double latitude, double longitude) {
        this.MAJOR = major;
        this.MINOR = minor;
        this.PROXIMITY_UUID = proximity_uuid;
        this.DUUID = duuid;
        this.REPORTED_LOST = reported_lost;
        this.REPORTED_LOST_AT = reported_lost_at;
        this.LATITUDE = latitude;
        this.LONGITUDE = longitude;
    }

    /**
     * getMajor and getMAJOR return the same field, as do getMinor and getMINOR, so either name
     * reads the current value.
     */
    public int getMajor() {
        return this.MAJOR;
    }

    public int getMinor() {
        return this.MINOR;
    }

    public String getDUUID() {
        return this.DUUID;
    }

    public double getLONGITUDE() {
        return this.LONGITUDE;
    }

    public double getLATITUDE() {
        return this.LATITUDE;
    }

    public void setPROXIMITY_UUID(String PROXIMITY_UUID) {
        this.PROXIMITY_UUID = PROXIMITY_UUID;
    }

    public void setMINOR(int MINOR) {
        this.MINOR = MINOR;
    }

    public void setMAJOR(int MAJOR) {
        this.MAJOR = MAJOR;
    }

    public void setDUUID(String DUUID) {
        this.DUUID = DUUID;
    }

    public void setLATITUDE(double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public void setLONGITUDE(double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public void setREPORTED_LOST(int REPORTED_LOST) {
        this.REPORTED_LOST = REPORTED_LOST;
    }

    public void setREPORTED_LOST_AT(String REPORTED_LOST_AT) {
        this.REPORTED_LOST_AT = REPORTED_LOST_AT;
    }

    public String getPROXIMITY_UUID() {
        return this.PROXIMITY_UUID;
    }

    public int getMAJOR() {
        return this.MAJOR;
    }

    public int getMINOR() {
        return this.MINOR;
    }

    public int getREPORTED_LOST() {
        return this.REPORTED_LOST;
    }

    public String getREPORTED_LOST_AT() {
        return this.REPORTED_LOST_AT;
    }
}
