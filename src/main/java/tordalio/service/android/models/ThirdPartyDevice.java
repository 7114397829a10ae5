/*
 * State of one Bluetooth device from another maker. Its address, icon, name and alert settings are
 * fixed at construction, while its last position, last-seen time and connection status are updated
 * through setters.
 */
package tordalio.service.android.models;

import tordalio.service.android.constants.Constants;

/**
 * A Bluetooth device of another maker, followed through its ACL connection.
 */
public class ThirdPartyDevice {
    private String mac;
    private String icon;
    private String name;
    private double latitude;
    private double longitude;
    private long lastSeen;
    private int separationAlert;
    private int reconnectionAlert;
    /**
     * Starts as disconnected whatever the constructor is given; only setConnectionStatus changes
     * it.
     */
    private int connectionStatus = Constants.DEVICE_DISCONNECTED;

    /**
     * The alert settings are ints stored as passed and have no setters.
     */
    public ThirdPartyDevice(String mac, String icon, String name, double latitude, double longitude,
                            long lastSeen, int separationAlert, int reconnectionAlert) {
        this.mac = mac;
        this.icon = icon;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.lastSeen = lastSeen;
        this.separationAlert = separationAlert;
        this.reconnectionAlert = reconnectionAlert;
    }

    /**
     * The mac has no setter and stays as constructed.
     */
    public String getMac() {
        return mac;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Latitude, longitude and lastSeen each have their own setter, so a change of position sets
     * each of them.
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

    public int getSeparationAlert() {
        return separationAlert;
    }

    public int getReconnectionAlert() {
        return reconnectionAlert;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
