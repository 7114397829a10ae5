/*
 * A named place with a centre, a radius and a Wi-Fi access point address; only the access point
 * address can be read back.
 */
package tordalio.service.android.models;

public class NamedLocation {
    private double LATITUDE;
    private double LONGITUDE;
    private String NAME;
    private int RADIUS;
    private String WIFI_MAC;

    public NamedLocation(double latitude, double longitude, String name, int radius, String wifiMac) {
        this.LATITUDE = latitude;
        this.LONGITUDE = longitude;
        this.NAME = name;
        this.RADIUS = radius;
        this.WIFI_MAC = wifiMac;
    }

    public String getWIFI_MAC() {
        return WIFI_MAC;
    }
}
