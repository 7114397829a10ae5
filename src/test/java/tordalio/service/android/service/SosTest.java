/*
 * Checks the SOS countdown. ACTION_SEND_SOS_EVENT shows a counting notification with id SOS_ID and
 * leaves a job pending under the same id. If the count runs out, SOSNotificationService posts the
 * phone's position to the web service. The cancel button, or a reply with the right SOS code,
 * removes both the notification and the job. A wrong code lets the count go on.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.handlers.SOSNotificationService;

@RunWith(RobolectricTestRunner.class)
public class SosTest extends Harness {
    /**
     * Used both as the notification id and as the JobScheduler job id.
     */
    static final int SOS_ID = -229;

    /**
     * The position is fixed first, so the event posted later can be checked against 37.98, 23.72.
     */
    private Notification startSos() throws Exception {
        fix(37.98, 23.72);
        startApp();
        send(new Intent(AutoConnect.ACTION_SEND_SOS_EVENT));
        await(() -> notification(SOS_ID) != null);
        return notification(SOS_ID);
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void uncancelledSosPostsThePositionWhenTheCountEnds() throws Exception {
        Notification counting = startSos();
        // The countdown text shows the number of seconds, 30.
        assertTrue(String.valueOf(counting.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("30"));
        assertEquals("no SOS code: only the cancel button", 1, counting.actions.length);

        // The countdown is in seconds; one extra second takes it past the end.
        pass(Constants.SOS_ALERT_COUNT_DOWN * 1000L + 1000);
        SOSNotificationService job = Robolectric.buildService(SOSNotificationService.class).create().get();
        // Returning true means the job goes on working in the background, so the test then waits
        // for jobFinished.
        assertTrue("the job is held until the service answers", job.onStartJob(jobParameters(SOS_ID)));

        awaitRequest("POST /api/v1/sos/events/send/");
        await(() -> shadowOf(job).getIsJobFinished());
        JSONObject event = service.getState().getJSONArray("sosEvents").getJSONObject(0);
        assertEquals(37.98, event.getDouble("lat"), 0);
        assertEquals(23.72, event.getDouble("lon"), 0);
    }

    @Test
    public void cancelButtonStopsTheSos() throws Exception {
        startSos().actions[0].actionIntent.send();
        pass(Constants.SOS_ALERT_COUNT_DOWN * 1000L + 1000);
        assertNull(notification(SOS_ID));
        assertNull(jobs().getPendingJob(SOS_ID));
    }

    @Test
    public void onlyTheRightSosCodeCancels() throws Exception {
        setting("sos-code", "1234");
        Notification counting = startSos();
        Notification.Action reply = counting.actions[1];

        // A wrong code must leave the notification in place two seconds later.
        reply.actionIntent.send(app, 0, replyWith("9999"));
        pass(2000);
        assertTrue("a wrong code goes on counting", notification(SOS_ID) != null);

        reply.actionIntent.send(app, 0, replyWith("1234"));
        pass(Constants.SOS_ALERT_COUNT_DOWN * 1000L + 1000);
        assertNull(jobs().getPendingJob(SOS_ID));
    }

    /**
     * Builds the extras a RemoteInput reply would carry under "KEY_REPLY", the key the reply
     * action reads.
     */
    private static Intent replyWith(String code) {
        Intent intent = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence("KEY_REPLY", code);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("KEY_REPLY").build()}, intent, results);
        return intent;
    }
}
