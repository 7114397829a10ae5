package tordalio.service.android.service.calculations;

public class TrafficCalculations {

    public TrafficCalculations() {}

    /**
     * Initial bearing in degrees clockwise from north. Adding 360 and taking the remainder maps
     * atan2's -180..180 onto 0..360, e.g. -90 becomes 270 (west).
     */
    public static double calBearing(double fromLat, double fromLon, double toLat, double toLon) {
        double latitude1 = Math.toRadians(fromLat);
        double latitude2 = Math.toRadians(toLat);
        double longDiff = Math.toRadians(toLon - fromLon);
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = (Math.cos(latitude1) * Math.sin(latitude2)) - (Math.sin(latitude1)
                * Math.cos(latitude2) * Math.cos(longDiff));

        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Calculates the distance between two geographical points using Great-circle distance formula
     *
     * @return - distance in meters
     */
    public static double calDistance(double fromLat, double fromLon, double toLat, double toLon) {
        final double EARTH_RADIUS = 6378100.0;
        double fromLatInRadians = ((fromLat * Math.PI) / 180);
        double fromLonInRadians = ((fromLon * Math.PI) / 180);
        double toLatInRadians = ((toLat * Math.PI) / 180);
        double toLonInRadians = ((toLon * Math.PI) / 180);

        // Each point becomes a 3D vector of length EARTH_RADIUS. Their dot product divided by R²
        // is the cosine of the central angle. For example, one degree of latitude apart gives
        // 6378100 × π/180 ≈ 111,319 m. Rounding can take the cosine of two equal points just
        // above 1, where acos has no value, so it is held at 1.
        double A1 = Math.cos(fromLatInRadians) * EARTH_RADIUS;
        double A2 = Math.sin(fromLatInRadians) * EARTH_RADIUS;
        double B1 = Math.cos(fromLonInRadians) * A1;
        double B2 = Math.sin(fromLonInRadians) * A1;

        double D1 = Math.cos(toLatInRadians) * EARTH_RADIUS;
        double D2 = Math.sin(toLatInRadians) * EARTH_RADIUS;
        double G1 = Math.cos(toLonInRadians) * D1;
        double G2 = Math.sin(toLonInRadians) * D1;

        double AB = ((B1 * G1) + (B2 * G2) + (A2 * D2));
        double cosineBetween = AB / ((EARTH_RADIUS * EARTH_RADIUS));
        double radiansBetween = Math.acos(Math.min(1.0, cosineBetween));
        double distance = EARTH_RADIUS * radiansBetween;

        return distance;
    }

    /**
     * Calculates the speed between two GPS locations from the travel time in milliseconds
     *
     * @return - speed in km/h
     */
    public static double calSpeed(double fromLat, double fromLon, double toLat, double toLon, long timeInMil) {
        double distance = calDistance(fromLat, fromLon, toLat,toLon);
        double timeInSeconds = timeInMil/1000.0;
        // m/s × 3600 / 1000 gives km/h, e.g. 100 m in 10,000 ms is 10 m/s, which is 36 km/h. A
        // time of 0 yields infinity, or NaN if the distance is also 0.
        double speed = ((distance/timeInSeconds)*3600)/1000; // km/h
        return speed;
    }
}
