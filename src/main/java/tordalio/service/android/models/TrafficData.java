/*
 * Holds one location sample: a device id, an icon, a creation time as a long, an activity as text,
 * and doubles for accuracy, altitude, bearing, speed, odometer, latitude and longitude. The
 * constructor sets every field, and only getters follow, so a sample cannot be changed after
 * creation.
 */
package tordalio.service.android.models;

public class TrafficData {

    private String DEVICE_ID;
    private String ICON;
    /**
     * CREATED_AT is a long number, unlike Mobile's text LAST_SEEN.
     */
    private long CREATED_AT;
    private String ACTIVITY;
    private double ACCURACY;
    private double ALTITUDE;
    private double BEARING;
    private double SPEED;
    private double ODOMETER;
    private double LATITUDE;
    private double LONGITUDE;

    /**
     * Seven double parameters follow each other, in the order accuracy, altitude, bearing, speed,
     * odometer, latitude, longitude. Swapping any two still compiles and stores the values under
     * the wrong fields.
     */
    public TrafficData(String id,String icon, long createdAt, String activity,
                       double accuracy, double altitude, double bearing, double speed, double odometer,
                       double latitude, double longitude){
        this.DEVICE_ID = id;
        this.ICON = icon;
        this.CREATED_AT = createdAt;
        this.ACTIVITY = activity;
        this.ACCURACY = accuracy;
        this.ALTITUDE = altitude;
        this.BEARING = bearing;
        this.SPEED = speed;
        this.ODOMETER = odometer;
        this.LATITUDE = latitude;
        this.LONGITUDE = longitude;
    }

    public String getDEVICE_ID(){
        return this.DEVICE_ID;
    }
    public String getICON(){
        return this.ICON;
    }
    public long getCREATED_AT(){
        return this.CREATED_AT;
    }
    public String getACTIVITY(){
        return this.ACTIVITY;
    }
    public double getACCURACY(){
        return this.ACCURACY;
    }
    public double getALTITUDE(){
        return this.ALTITUDE;
    }
    public double getBEARING(){
        return this.BEARING;
    }
    public double getSPEED(){
        return this.SPEED;
    }
    public double getODOMETER(){
        return this.ODOMETER;
    }
    public double getLATITUDE(){
        return this.LATITUDE;
    }
    public double getLONGITUDE(){
        return this.LONGITUDE;
    }
}
