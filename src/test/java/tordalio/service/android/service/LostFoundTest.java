/*
 * Checks, under Robolectric, how the beacon-monitoring service follows lost tags and notify-only
 * tags. The data() override puts a list of lost devices into the harness's stubbed web service.
 * startMonitoring signs in, starts AltBeaconMonitoring and returns the shared BeaconManager.
 * lostPush, the found broadcasts and enter then stand in for push messages and beacon sightings.
 * Assertions read the monitored regions, the requests and state the stub recorded, and the local
 * database.
 */
package tordalio.service.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


import tordalio.service.android.constants.Constants;

/** Lost tags of other users are found by their beacons; notify-only tags are followed the same way. */
@RunWith(RobolectricTestRunner.class)
public class LostFoundTest extends Harness {
    /**
     * Fixed phone position used by locationReady and lostPush; the lost-devices GET path carries
     * these two values as "37.98/23.72".
     */
    static final double LAT = 37.98;
    static final double LON = 23.72;
    /** 35 km due east of (LAT, LON). */
    static final double LON_35_KM_EAST = LON + 0.39889;

    /**
     * Each test fills this before startMonitoring so the stub can serve it; JUnit makes a new
     * instance per test, so the list starts empty each time.
     */
    private JSONArray lost = new JSONArray();
    /**
     * Kept so the notify-only test can send a second start command to this same service instance
     * and later destroy it.
     */
    private ServiceController<AltBeaconMonitoring> monitoring;

    @Override
    protected JSONObject data() throws Exception {
        return super.data().put("lostDevices", lost);
    }

    /**
     * Minor is always 1 and the UUID is the app's beacon UUID, so region(major, 1) matches the
     * beacon this record describes.
     */
    private static JSONObject lostDevice(String duuid, int major, double latitude, double longitude) throws Exception {
        return new JSONObject().put("DUUID", duuid).put("MAJOR", major).put("MINOR", 1).put("PROXIMITY_UUID", Constants.BEACON_UUID)
                .put("REPORTED_LOST", 1).put("REPORTED_LOST_AT", "2026-12-01T10:00:00.000Z").put("LATITUDE", latitude).put("LONGITUDE", longitude);
    }

    private BeaconManager startMonitoring() throws Exception {
        signIn();
        monitoring = Robolectric.buildService(AltBeaconMonitoring.class).create().startCommand(0, 1);
        idle();
        return BeaconManager.getInstanceForApplication(app);
    }

    private void locationReady() {
        // A 5 m fix at (LAT, LON); in the first two tests this is what leads to the lost-devices
        // query for that position.
        send(new Intent("ACTION.LOCATION.READY").putExtra("LATITUDE", LAT).putExtra("LONGITUDE", LON).putExtra("ACCURACY", 5f));
    }

    private static Region region(int major, int minor) {
        return new Region("test", Identifier.parse(Constants.BEACON_UUID), Identifier.fromInt(major), Identifier.fromInt(minor));
    }

    /**
     * Only id2, the major, is compared, so each test gives every lost device its own major.
     */
    private static boolean monitors(BeaconManager beacons, int major) {
        return beacons.getMonitoredRegions().stream().anyMatch(r -> r.getId2().toInt() == major);
    }

    /** A lost push, as FBMessagingService hands it on. */
    private void lostPush(String duuid, int major, int minor) {
        // Scoped to this package so only the app's receivers get it; it carries LAT and LON, which
        // the first test shows a lost push must have.
        app.sendBroadcast(new Intent("ACTION.DEVICE.REPORTED.LOST").setPackage(app.getPackageName()).putExtra("DUUID", duuid)
                .putExtra("MAJOR", major).putExtra("MINOR", minor).putExtra("LAT", LAT).putExtra("LON", LON).putExtra("PROXIMITY", "p"));
        idle();
    }

    private long bulkUploads() {
        // Counted by path prefix, so the baseline and later counts in the notify-only test compare
        // like with like.
        return service.getRequests().stream().filter(r -> r.startsWith("POST /api/v1/devices/change/location/bulk")).count();
    }

    private void enter(BeaconManager beacons, Region region) {
        // Calls every registered notifier by hand, as AltBeacon would on sighting the beacon.
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didEnterRegion(region);
        }
        idle();
    }

    @Test
    public void lostDevicesNearbyAreMonitoredReportedWhenSightedAndDroppedWhenFound() throws Exception {
        // The device sits about 35 km from the phone, and the test still expects its region to be
        // monitored.
        lost.put(lostDevice("lost-1", 100, LAT, LON_35_KM_EAST));
        addDevice("d-1", "AA:BB:CC:DD:EE:01", Constants.MODE_CONNECTABLE, 1, 2);
        BeaconManager beacons = startMonitoring();
        locationReady();
        awaitRequest("GET /api/v1/devices/lost/37.98/23.72/");
        await(() -> monitors(beacons, 100));

        // Entering region (100, 1) should post a sighting for lost-1 that carries the phone's
        // latitude LAT, not the device's own reported position.
        enter(beacons, region(100, 1));
        awaitRequest("POST /api/v1/devices/found/");
        JSONObject sighting = service.getState().getJSONArray("sightings").getJSONObject(0);
        assertEquals("lost-1", sighting.getString("DUUID"));
        assertEquals(LAT, sighting.getDouble("LATITUDE"), 0);

        app.sendBroadcast(new Intent("ACTION.DEVICE.REPORTED.LOST").setPackage(app.getPackageName()).putExtra("DUUID", "lost-3")
                .putExtra("MAJOR", 900).putExtra("MINOR", 1));
        idle();
        assertFalse("a lost push missing its position is ignored", monitors(beacons, 900));
        lostPush("lost-2", 200, 1);
        assertTrue("a lost push adds its device", monitors(beacons, 200));
        // lost-4 stays monitored while lost-2 is dropped, so the last assertion shows that
        // removing one region leaves the others.
        lostPush("lost-4", 400, 1);

        // The found push names only the DUUID, so the service has to map lost-2 back to its region
        // with major 200.
        app.sendBroadcast(new Intent("ACTION.DEVICE.REPORTED.FOUND").setPackage(app.getPackageName())
                .putExtra("DUUID", "lost-2").putExtra("TYPE", "found"));
        idle();
        assertFalse("a found push drops it", monitors(beacons, 200));
        lostPush("lost-5", 500, 1);
        assertTrue("each lost device keeps its own region", monitors(beacons, 400) && monitors(beacons, 500));
    }

    @Test
    public void noMoreThanTwentyLostDeviceRegionsAreMonitored() throws Exception {
        // 25 devices with majors 300 to 324, each 0.001 degrees of latitude (about 111 m) apart,
        // all close to the phone.
        for (int i = 0; i < 25; i++) {
            lost.put(lostDevice("near-" + i, 300 + i, LAT + i * 0.001, LON));
        }
        BeaconManager beacons = startMonitoring();
        locationReady();
        // The extra idle and second check show the count stays at 20 instead of merely passing 20
        // on the way to 25.
        await(() -> beacons.getMonitoredRegions().size() == 20);
        idle();
        assertEquals(20, beacons.getMonitoredRegions().size());
    }

    @Test
    public void ownConnectedDeviceReportedLostIsReportedFoundAndMarkedFoundLater() throws Exception {
        fix(LAT, LON);
        connectedTag("d-1", "AA:BB:CC:DD:EE:01", Constants.HARDWARE_TORDALIO_BLE4);
        // The push names d-1, the tag this test connected, so a sighting is expected at once
        // without any region event.
        lostPush("d-1", 1, 2);
        awaitRequest("POST /api/v1/devices/found/");
        assertEquals("d-1", service.getState().getJSONArray("sightings").getJSONObject(0).getString("DUUID"));
        // Right after the push the local row is still marked lost; only the found push below
        // clears it.
        assertEquals(1, db().getDevicesValues().get(0).getIsReportedLost());

        app.sendBroadcast(new Intent("ACTION.DEVICE.REPORTED.FOUND").setPackage(app.getPackageName())
                .putExtra("DUUID", "d-1").putExtra("TYPE", "found"));
        idle();
        assertEquals(0, db().getDevicesValues().get(0).getIsReportedLost());
        assertEquals(0, jsDevice("d-1").getInt("isLost"));
    }

    @Test
    public void notifyOnlyDeviceFollowsItsBeaconRegion() throws Exception {
        fix(LAT, LON);
        // Major 7 and minor 8 match the region that is entered and left later in this test.
        addDevice("n-1", "AA:BB:CC:DD:EE:07", Constants.MODE_NTF_ONLY, 7, 8);
        db().updateNearByAlert("n-1", true);
        startApp();
        BeaconManager beacons = startMonitoring();
        // The user owns only a notify-only tag here, yet the lost device's region must still be
        // added.
        lostPush("lost-1", 100, 1);
        assertTrue("with no connectable tag of their own, a lost push is still followed", monitors(beacons, 100));

        enter(beacons, region(7, 8));
        assertNotNull(lastLocal("ACTION.NTF.CONNECTED"));
        assertEquals(Constants.DEVICE_REACHABLE_IBEACON, jsDevice("n-1").getInt("isConnected"));
        assertEquals("Your Keys is nearby", String.valueOf(notification(-33).extras.getCharSequence("android.text")));
        assertFalse("the nearby alert is shown once", db().getNearByAlerts().get(0).getENABLED());

        // The position moves before the exit, so the stored latitude of 38.5 shows the exit
        // records the position current at that moment.
        fix(38.5, 22.5);
        for (MonitorNotifier notifier : beacons.getMonitoringNotifiers()) {
            notifier.didExitRegion(region(7, 8));
        }
        idle();
        await(() -> jsDevice("n-1").getInt("isConnected") == Constants.DEVICE_DISCONNECTED);
        assertEquals(38.5, db().getDevicesValues().get(0).getLatitude(), 0);

        monitoring.startCommand(0, 2);
        locationReady();
        settle();
        // Baseline taken after settling, so uploads from startup are not counted.
        long uploads = bulkUploads();
        // One hour and one second, just past the hourly period.
        pass(3600 * 1000L + 1000);
        awaitRequest("POST /api/v1/devices/change/location/bulk");
        assertTrue(request("POST /api/v1/devices/change/location/bulk").contains("\"DUUID\":\"n-1\""));
        settle();
        assertEquals("a repeated start keeps one hourly upload", uploads + 1, bulkUploads());
        // After destroy another hour passes, and the count must not grow.
        monitoring.destroy();
        pass(3600 * 1000L + 1000);
        settle();
        assertEquals("none once stopped", uploads + 1, bulkUploads());
    }
}
