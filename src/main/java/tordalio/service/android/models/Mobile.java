/*
 * Describes a phone by its id, model, manufacturer, platform, version, last-seen text and a
 * coordinate pair. The constructor takes all eight values, and every field has a getter and a
 * setter that stores the value unchecked.
 */
package tordalio.service.android.models;

public class Mobile{

    private String DEVICE_UUID;
    private String MODEL;
    private String MANUFACTURER;
    private String PLATFORM;
    private String VERSION;
    /**
     * LAST_SEEN is a String here, while Device keeps lastSeen as a long, so moving the value
     * between the two needs a conversion.
     */
    private String LAST_SEEN;
    private double LATITUDE;
    private double LONGITUDE;

    /**
     * The first parameter, id, is stored as DEVICE_UUID, and latitude is taken before longitude.
     */
    public Mobile(String id, String model, String manufacturer, String platform,
                                   String version, String lastseen, double latitude, double longitude){
        this.DEVICE_UUID = id;
        this.MODEL =model;
        this.MANUFACTURER = manufacturer;
        this.PLATFORM = platform;
        this.VERSION = version;
        this.LAST_SEEN =lastseen;
        this.LATITUDE = latitude;
        this.LONGITUDE = longitude;
    }

    public String getDEVICE_UUID() {
        return DEVICE_UUID;
    }

    public String getLAST_SEEN() {
        return LAST_SEEN;
    }

    public double getLATITUDE() {
        return LATITUDE;
    }

    public double getLONGITUDE() {
        return LONGITUDE;
    }

    public String getMANUFACTURER() {
        return MANUFACTURER;
    }

    public String getMODEL() {
        return MODEL;
    }

    public String getPLATFORM() {
        return PLATFORM;
    }

    public String getVERSION() {
        return VERSION;
    }

    public void setDEVICE_UUID(String DEVICE_UUID) {
        this.DEVICE_UUID = DEVICE_UUID;
    }

    public void setLAST_SEEN(String LAST_SEEN) {
        this.LAST_SEEN = LAST_SEEN;
    }

    public void setLATITUDE(double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public void setLONGITUDE(double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public void setMANUFACTURER(String MANUFACTURER) {
        this.MANUFACTURER = MANUFACTURER;
    }

    public void setMODEL(String MODEL) {
        this.MODEL = MODEL;
    }

    public void setPLATFORM(String PLATFORM) {
        this.PLATFORM = PLATFORM;
    }

    public void setVERSION(String VERSION) {
        this.VERSION = VERSION;
    }
}
