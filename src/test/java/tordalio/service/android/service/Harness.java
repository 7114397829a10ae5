package tordalio.service.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tordalio.service.android.models.Device;
import tordalio.service.android.service.database.DBHelper;
import webservice.ServiceHosts;
import webservice.WebServiceStandIn;

/**
 * What the tests share: the app's data, the web service stand-in, Bluetooth on, and waiting for
 * answers that arrive on the main looper.
 */
public abstract class Harness {
    protected static final String TOKEN = "token-1";
    protected Application app;
    protected AutoConnect autoConnect;
    protected WebServiceStandIn service;
    protected final List<Intent> local = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("tordalio.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app's singletons outlive a test; each test starts with its own.
        org.robolectric.util.ReflectionHelpers.setStaticField(DBHelper.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(tordalio.service.android.drivers.SOSEvensSend.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(org.altbeacon.beacon.BeaconManager.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(org.altbeacon.beacon.service.MonitoringStatus.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.<List<?>>getStaticField(com.google.android.gms.location.ActivityRecognitionClient.class, "requests").clear();
        listen("ACTION_SEND_DEVICES_TO_JS", "ACTION.CONNECTED", "ACTION.DISCONNECTED", "ACTION.START.RINGING",
                "ACTION.STOP.RINGING", "ACTION.SEND.SOS.EVENT", "INIT.WEB.HOOK", "CAMERA.BUTTON.CLICKED",
                "ACTION.TORDALIO.RSSI.REPORT", "ACTION_READ_RSSI", "ACTION.LOCATION.READY",
                "ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS", "activity_intent", "ACTION.NTF.CONNECTED",
                "ACTION.NTF.DISCONNECTED", "USER.DEVICE.IN.AREA", "ACTION.NOTIFY.USER.TO.ENABLE.BUTTON.CLICK.FUNCTIONALITY");
        service = new WebServiceStandIn(data(), 0);
        ServiceHosts.install(service.getPort());
    }

    @After
    public void tearDownApp() {
        service.stop();
    }

    /** The service's starting data; tests add to it before the app asks. */
    protected JSONObject data() throws Exception {
        return new JSONObject().put("token", TOKEN);
    }

    protected void signIn() throws IOException {
        try (FileWriter writer = new FileWriter(new File(app.getCacheDir(), "token"))) {
            writer.write(TOKEN);
        }
    }

    protected AutoConnect startApp() throws IOException {
        signIn();
        autoConnect = Robolectric.buildService(AutoConnect.class).create().startCommand(0, 1).get();
        idle();
        return autoConnect;
    }

    /** A stored connectable device whose tag the started app has connected. */
    protected Tag connectedTag(String duuid, String mac, int hardware) throws Exception {
        addDevice(duuid, mac, tordalio.service.android.constants.Constants.MODE_CONNECTABLE, 1, 2);
        Tag tag = new Tag(mac, hardware, 100);
        startApp();
        tag.connect(this);
        await(() -> lastLocal("ACTION.CONNECTED") != null);
        return tag;
    }

    /** Runs a job the app scheduled, as the system would. */
    protected void runJob(Class<? extends android.app.job.JobService> type, int id) {
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        android.app.job.JobInfo job = scheduler.getPendingJob(id);
        if (job == null) {
            throw new AssertionError("job " + id + " was not scheduled");
        }
        Robolectric.buildService(type).create().get().onStartJob(new android.app.job.JobParameters(null, null, id,
                job.getExtras(), null, null, 0, false, false, false, null, null, null));
        idle();
    }

    /** The device as AutoConnect reports it to the web part. */
    protected JSONObject jsDevice(String duuid) throws Exception {
        send(new Intent(AutoConnect.ACTION_SEND_DEVICES_2JS));
        JSONArray devices = new JSONArray(lastLocal("ACTION_SEND_DEVICES_TO_JS").getStringExtra("DEVICES"));
        for (int i = 0; i < devices.length(); i++) {
            if (duuid.equals(devices.getJSONObject(i).optString("id"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    protected android.app.Notification notification(int id) {
        return shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(android.app.Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    protected DBHelper db() {
        return DBHelper.getInstance(app);
    }

    /** A device as the web part stores it: its rows and its partner row. */
    protected Device addDevice(String duuid, String mac, int mode, int major, int minor) {
        Device device = new Device(duuid, "Keys", "key", mac, 1000L, major, minor, mode, 1, 23.72, 37.98, 5, 0,
                "53706f747950616c5465727261636f6d", "666666", 1, 0, 1, 0L, 1, 100, 0, 0, 7);
        db().addNewDevice(device, 1);
        db().addPartnerInfo(duuid, 7);
        return device;
    }

    protected void setting(String name, String value) {
        db().getWritableDatabase().execSQL("INSERT INTO SP_SETTINGS (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)", new Object[] {name, value});
    }

    /** Records the local broadcasts of these actions. */
    protected void listen(String... actions) {
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
    }

    protected Intent lastLocal(String action) {
        for (int i = local.size() - 1; i >= 0; i--) {
            if (action.equals(local.get(i).getAction())) {
                return local.get(i);
            }
        }
        return null;
    }

    protected void send(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the app's clock. */
    protected void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Records the app-wide broadcasts of these actions. */
    protected List<Intent> listenGlobal(String... actions) {
        List<Intent> received = new ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Gives answers already on their way a moment to arrive. */
    protected void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    protected void awaitRequest(String start) throws Exception {
        await(() -> service.getRequests().stream().anyMatch(r -> r.startsWith(start)));
    }

    protected String request(String start) {
        return service.getRequests().stream().filter(r -> r.startsWith(start)).reduce((a, b) -> b).orElse(null);
    }

    /** Builds the service that the app started last, with the intent it was started with. */
    protected <T extends Service> T startNext(Class<T> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    protected void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    protected static JSONArray array(JSONObject... objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects) {
            array.put(object);
        }
        return array;
    }
}
