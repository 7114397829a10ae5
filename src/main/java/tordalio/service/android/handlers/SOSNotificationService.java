/*
 * Job that posts an SOS event with the current position. onStartJob reads latitude, longitude and
 * an access token from the job extras into fields, then sends {"lat","lon"} through
 * HttpRequest.post with that token. The job stays active until either the success or the error
 * callback calls jobFinished. Neither path asks for a reschedule, so a failed request is not
 * repeated by the scheduler.
 */
package tordalio.service.android.handlers;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import tordalio.service.android.drivers.HttpRequest;
import tordalio.service.android.drivers.Logger;

public class SOSNotificationService extends JobService {
    private static final String URL = "https://tracker.example/api/v1/sos/events/send/";
    private double latitude;
    private double longitude;
    private String accessToken;
    private JobParameters params;

    @Override public boolean onStartJob(JobParameters params) {
        this.params = params;
        this.latitude = params.getExtras().getDouble("latitude");
        this.longitude = params.getExtras().getDouble("longitude");
        this.accessToken = params.getExtras().getString("accessToken");

        // A coordinate of exactly 0.0 counts as missing, because getDouble returns 0.0 for an
        // absent key; a position on the equator or the prime meridian is therefore not sent.
        if (this.latitude != 0.0 && this.longitude != 0.0 && this.accessToken != null) {
            this.sendSOSEvent();
            // The job stays running until the answer arrives; both callbacks finish it.
            return true;
        }

        jobFinished(params, false);
        return false;
    }
    /**
     * Returning false means a job stopped by the system is not rescheduled; the request already
     * sent keeps running.
     */
    @Override public boolean onStopJob(JobParameters params) {
        return false;
    }
    /**
     * Builds the request body, for example {"lat":37.9,"lon":23.7}; if a put fails, the body may
     * lack a key.
     */
    private JSONObject createResponseBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("lat", this.latitude);
            body.put("lon", this.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }
    private void sendSOSEvent() {
        JSONObject body = this.createResponseBody();
        Logger.i("SOS_SEND", "Sending request");
        HttpRequest request = new HttpRequest(this, URL);
        request.post(body.toString(), this.accessToken, new HttpRequest.HttpStringCallback() {
            @Override
            public void then(String success) {
                Logger.i("SOS_SEND", "Response: " + success);
                jobFinished(params, false);
            }

            @Override
            public void error(VolleyError err) {
                Logger.e("SOS_SEND", "Error: " + err.getMessage());
                jobFinished(params, false);
            }
        });
    }
}
