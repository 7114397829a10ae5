package tordalio.service.android.drivers;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.models.LocationFix;

/**
 * Smooths location fixes with one variance shared by latitude and longitude; a negative variance
 * means no fix has been taken yet.
 */
public class KalmanFilter {


    private double longitude;
    private double latitude;
    private long timeStamp;

    // Squared meters; negative until the first fix is set
    private float variance = -1;

    public KalmanFilter() {
    }

    public void setState(double latitude, double longitude, long timeStamp, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.timeStamp = timeStamp;
        this.variance = accuracy*accuracy;
    }

    public LocationFix process(float speed, double latitude, double longitude, long timeStamp, float accuracy)
    {
        if (accuracy < Constants.MIN_ACCURACY)
            accuracy = Constants.MIN_ACCURACY;

        if (variance < 0) {
            this.setState(latitude, longitude, timeStamp, accuracy);

        } else {
            long timeElapsedStamp = timeStamp - this.timeStamp;
            // A repeated or earlier timestamp leaves the variance and the stored time unchanged.
            if (timeElapsedStamp > 0) {
                // variance grows with the elapsed time (ms) and the squared speed
                variance += timeElapsedStamp * speed * speed / 1000;
                this.timeStamp = timeStamp;
            }

            // Kalman gain K = Covariance * Inverse(Covariance + MeasurementVariance)
            // Note. K and variance are unit less. This makes sense because if K=1 then the measurement coordinate is taken and K=0 means the new coordinate is ignored.
            float K = variance/(variance + accuracy * accuracy);
            // new coordinate = old coordinate + K * (new measurement - old coordinate)
            this.latitude += K * (latitude - this.latitude);
            this.longitude += K * (longitude - this.longitude);
            // new variance = (1 - K) * variance

            this.variance = (1-K) * variance;

            return exportNewPoint(speed, this.longitude, this.latitude, timeStamp);
        }

        return exportNewPoint(speed, this.longitude, this.latitude, timeStamp);
    }

    private LocationFix exportNewPoint(float speed, double longitude, double latitude, long time) {

        return new LocationFix(speed, longitude, latitude, time);

    }

}
