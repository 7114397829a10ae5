/*
 * Holds the state of one tracked device. It keeps identity and beacon values (name, mac, major,
 * minor, proximity UUID and DUUID), position and last-seen time, separation settings and several
 * int flags. It also keeps runtime objects, a BluetoothConnect and two Runnables, which it only
 * stores and hands back for other code to use. The constructor fills every field except
 * connection, the two runnables, lastUpdateRequest and isFoundAt. Each setter replaces exactly one
 * field, with no checks or synchronization.
 */
package tordalio.service.android.models;

import tordalio.service.android.service.BluetoothConnect;

public class Device {

    private String name;
    private String icon;
    private String mac;
    private long lastSeen;
    private int major;
    private int minor;
    private int mode;
    private int separationType;
    private String DUUID;
    private double longitude;
    private double latitude;
    private int separationDelayTime;
    private int disableButton;
    private String proximityUUID;
    private String password;
    private int visibility;
    private int sep_alert_deactivated;
    private int assigned;
    private long activation_date;
    private int isMine;
    private double Battery;
    private int isReportedLost;
    /**
     * Starts at -1 because the constructor takes no value for it, so a reading of -1 means
     * setIsFoundAt has not been called yet.
     */
    private long isFoundAt = -1;
    private int isConnected;
    /**
     * Not a constructor argument, so getConnection returns null until setConnection is called.
     */
    private BluetoothConnect connection;
    /**
     * Device never runs or cancels this or updateRunnable; it only keeps the reference for
     * callers.
     */
    private Runnable runnable = null;
    private Runnable updateRunnable = null;
    /**
     * Stays 0 until setLastUpdateRequest is called, because the constructor does not set it.
     */
    private long lastUpdateRequest = 0;
    private int partnerID = 0;

    /**
     * The 24 arguments are positional and do not follow field order. The first argument, id,
     * becomes DUUID, and isvisible and isAssigned fill visibility and assigned. Longitude comes
     * before latitude, and both are doubles, so swapping them still compiles and silently stores
     * the position flipped.
     */
    public Device(String id, String name, String icon, String mac,
                  long lastseen, int major, int minor, int mode, int separationType,
                  double longitude, double latitude, int separationDelayTime,
                  int disableButton, String proximity_uuid, String password, int isvisible, int sep_alert_deactivated, int isAssigned, long activationDate, int isMine, double battery, int isReportedLost, int isConnected, int partnerID) {
        this.name = name;
        this.icon = icon;
        this.mac = mac;
        this.lastSeen = lastseen;
        this.major = major;
        this.minor = minor;
        this.mode = mode;
        this.separationType = separationType;
        this.DUUID = id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.separationDelayTime = separationDelayTime;
        this.disableButton = disableButton;
        this.proximityUUID = proximity_uuid;
        this.password = password;
        this.visibility = isvisible;
        this.sep_alert_deactivated = sep_alert_deactivated;
        this.assigned = isAssigned;
        this.activation_date = activationDate;
        this.isMine = isMine;
        this.Battery = battery;
        this.isReportedLost = isReportedLost;
        this.isConnected = isConnected;
        this.partnerID = partnerID;
    }

    public int getIsReportedLost() {
        return isReportedLost;
    }

    public void setIsReportedLost(int isReportedLost) {
        this.isReportedLost = isReportedLost;
    }

    public double getBattery() {
        return this.Battery;
    }

    public int getAssigned() {
        return this.assigned;
    }

    public int getIsMine() {
        return this.isMine;
    }

    /**
     * Reads the sep_alert_deactivated field under a longer name; setSeparationAlertDeactivated
     * below writes the same field.
     */
    public int getSeparationAlertDeactivated() {
        return this.sep_alert_deactivated;
    }

    public void setSeparationAlertDeactivated(int activeOrNotInt) {
        this.sep_alert_deactivated = activeOrNotInt;
    }

    public int getVisibility() {
        return this.visibility;
    }

    public long getActivationDate() {
        return this.activation_date;
    }

    public String getPassword() {
        return this.password;
    }

    public String getProximityUUID() {
        return this.proximityUUID;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getMac() {
        return this.mac;
    }

    /**
     * The int field is widened to double on the way out, so a major of 5 set through setMajor
     * reads back as 5.0.
     */
    public double getMajor() {
        return this.major;
    }

    /**
     * Like getMajor, this widens the int minor to double; setMinor still takes an int.
     */
    public double getMinor() {
        return this.minor;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSeparationType() {
        return this.separationType;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public String getDUUID() {
        return this.DUUID;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public int getSeparationDelayTime() {
        return this.separationDelayTime;
    }

    public void setSeparationDelayTime(int separationDelayTime) {
        this.separationDelayTime = separationDelayTime;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setSeparationType(int separationType) {
        this.separationType = separationType;
    }

    public void setDisableButton(int disableButton) {
        this.disableButton = disableButton;
    }

    public void setBattery(double battery) {
        Battery = battery;
    }

    public int getDisableButton() {
        return this.disableButton;
    }

    public long getIsFoundAt() {
        return isFoundAt;
    }

    public void setIsFoundAt(long isFoundAt) {
        this.isFoundAt = isFoundAt;
    }

    public int getIsConnected() {
        return isConnected;
    }

    public void setIsConnected(int isConnected) {
        this.isConnected = isConnected;
    }

    public BluetoothConnect getConnection() {
        return connection;
    }

    public void setConnection(BluetoothConnect connection) {
        this.connection = connection;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Stores the task in the field named runnable. A new call overwrites the old reference without
     * stopping whatever was holding or running it.
     */
    public void setSeparationRunnable(Runnable runnablethread) {
        this.runnable = runnablethread;
    }

    public Runnable getSeparationRunnable(){
        return this.runnable;
    }

    public void setLastUpdateRequest(long requestTime){
        this.lastUpdateRequest = requestTime;
    }

    public long getLastUpdateRequest(){
        return lastUpdateRequest;
    }
    /**
     * Replaces the stored update task; as with the separation runnable, the previous one is
     * dropped and not cancelled here.
     */
    public void setUpdateRunnable(Runnable updateRunnabale ) {
        this.updateRunnable = updateRunnabale;

    }
    public Runnable getUpdateRunnable() {
        return this.updateRunnable;

    }

    /**
     * Starts as whatever the constructor received, since the constructor always overwrites the
     * field's default of 0.
     */
    public int getPartnerID() {
        return this.partnerID;
    }

    public void setPartnerID(int ID) {
        this.partnerID = ID;
    }
}
