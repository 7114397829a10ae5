package tordalio.service.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionClient;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.SOSEvensSend;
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
    /**
     * Filled by the receiver registered in set-up, oldest first; lastLocal scans it from the end.
     */
    protected final List<Intent> local = new ArrayList<>();

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's log output goes to stdout only when the tordalio.log system property is
        // set.
        if (System.getProperty("tordalio.log") != null) {
            ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Every media source reports a length of 1000 ms and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The app's singletons outlive a test; each test starts with its own.
        ReflectionHelpers.setStaticField(DBHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SOSEvensSend.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        ReflectionHelpers.<List<?>>getStaticField(ActivityRecognitionClient.class, "requests").clear();
        // This runs after LocalBroadcastManager's instance is nulled, so the receiver attaches to
        // the new instance the app will get.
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
        // The token file goes into the cache directory, and startApp writes it before AutoConnect
        // is built.
        try (FileWriter writer = new FileWriter(new File(app.getCacheDir(), "token"))) {
            writer.write(TOKEN);
        }
    }

    protected void startApp() throws IOException {
        signIn();
        // startCommand is called with flags 0 and start id 1; idle then runs what the service
        // posted to the main looper.
        autoConnect = Robolectric.buildService(AutoConnect.class).create().startCommand(0, 1).get();
        idle();
    }

    /** A stored connectable device whose tag the started app has connected. */
    protected Tag connectedTag(String duuid, String mac, int hardware) throws Exception {
        // The device is stored before startApp, so it is already in the database when AutoConnect
        // is created.
        addDevice(duuid, mac, Constants.MODE_CONNECTABLE, 1, 2);
        Tag tag = new Tag(mac, hardware, 100);
        startApp();
        tag.connect(this);
        await(() -> lastLocal("ACTION.CONNECTED") != null);
        // The app enables the button last; a tag cannot report before that.
        await(() -> Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.button.getDescriptor(Tag.uuid(0x2902)).getValue()));
        settle();
        return tag;
    }

    /** The link AutoConnect holds for its first device. */
    protected BluetoothConnect connection() {
        // allDevices is private and is read by reflection; get(0) throws if AutoConnect has loaded
        // no device.
        List<Device> devices = ReflectionHelpers.getField(autoConnect, "allDevices");
        return devices.get(0).getConnection();
    }

    /** Runs a job the app scheduled, as the system would. */
    protected void runJob(Class<? extends JobService> type, int id) {
        // A new instance of the job service is created and onStartJob is called directly, with
        // parameters taken from the pending job.
        Robolectric.buildService(type).create().get().onStartJob(jobParameters(id));
        idle();
    }

    /** What the system hands a scheduled job when it starts it. */
    protected JobParameters jobParameters(int id) {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(id);
        // Failing here with the job id gives a clear message instead of a null dereference below.
        if (job == null) {
            throw new AssertionError("job " + id + " was not scheduled");
        }
        // Only the job id and the pending job's extras are filled in; every other argument is
        // null, zero or false.
        return new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    /** The device as AutoConnect reports it to the web part. */
    protected JSONObject jsDevice(String duuid) throws Exception {
        send(new Intent(AutoConnect.ACTION_SEND_DEVICES_2JS));
        // If no devices broadcast arrived, lastLocal returns null and this line throws before any
        // lookup. A device whose id matches none of the entries gives null.
        JSONArray devices = new JSONArray(lastLocal("ACTION_SEND_DEVICES_TO_JS").getStringExtra("DEVICES"));
        for (int i = 0; i < devices.length(); i++) {
            if (duuid.equals(devices.getJSONObject(i).optString("id"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected static String title(Notification notification) {
        // String.valueOf on a missing title yields the text "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected DBHelper db() {
        // Going through getInstance on each call means every call after the reset in set-up uses
        // this test's instance.
        return DBHelper.getInstance(app);
    }

    /** A device as the web part stores it: its rows and its partner row. */
    protected Device addDevice(String duuid, String mac, int mode, int major, int minor) {
        // Fixed sample values: last seen 1000, the two coordinates that read back as longitude
        // 23.72 and latitude 37.98, and partner id 7.
        Device device = new Device(duuid, "Keys", "key", mac, 1000L, major, minor, mode, 1, 23.72, 37.98, 5, 0,
                "53706f747950616c5465727261636f6d", "666666", 1, 0, 1, 0L, 1, 100, 0, 0, 7);
        db().addNewDevice(device, 1);
        // Without this partner row getDevicesValues leaves the device out.
        db().addPartnerInfo(duuid, 7);
        return device;
    }

    protected void setting(String name, String value) {
        // The values are bound as arguments, so quotes in a name or value need no escaping.
        db().getWritableDatabase().execSQL("INSERT INTO SP_SETTINGS (SETTING_NAME, SETTING_VALUE) VALUES (?, ?)", new Object[] {name, value});
    }

    /** Records the local broadcasts of these actions. */
    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered; the next test's reset of LocalBroadcastManager drops
        // it along with the old instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, filter);
    }

    protected Intent lastLocal(String action) {
        // Scans newest first and returns the most recent intent for the action, or null if none
        // arrived.
        for (int i = local.size() - 1; i >= 0; i--) {
            if (action.equals(local.get(i).getAction())) {
                return local.get(i);
            }
        }
        return null;
    }

    protected void send(Intent intent) {
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so idle is needed
        // before the receivers have run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    protected void idle() {
        // Runs the tasks already due without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much time pass on the app's clock. */
    protected void pass(long millis) {
        // Advances the looper's clock by millis and runs each task that falls due, so delayed
        // posts and timeouts fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Records the app-wide broadcasts of these actions. */
    protected List<Intent> listenGlobal(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registered on the application context; the returned list fills in as intents arrive.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    protected void await(Callable<Boolean> condition) throws Exception {
        await(condition, 5000);
    }

    protected void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
        // Ten rounds of a 30 ms sleep followed by idle, about 300 ms in all, with no condition to
        // wait for.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle();
        }
    }

    protected void awaitRequest(String start) throws Exception {
        // Each recorded request is a string beginning with its method and path, so a prefix such
        // as "POST /api/v1/..." selects it.
        await(() -> service.getRequests().stream().anyMatch(r -> r.startsWith(start)));
    }

    protected String request(String start) {
        // reduce keeps the later of each pair, so the result is the newest matching request, or
        // null if none matches.
        return service.getRequests().stream().filter(r -> r.startsWith(start)).reduce((a, b) -> b).orElse(null);
    }

    /** Builds the service that the app started last, with the intent it was started with. */
    protected <T extends Service> T startNext(Class<T> type) {
        Intent intent;
        // Started-service intents are taken in turn; those naming another service are consumed and
        // dropped, so a later call cannot find them.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not started");
        }
        // The service is built with the intent it was started with, so onStartCommand sees the
        // same extras.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    protected void fix(double latitude, double longitude) {
        // The fix is stamped with both the wall-clock time and elapsed realtime, so it counts as
        // fresh on either clock; its accuracy is 5 m.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // simulateLocation hands the fix to the listeners, and idle runs the work they posted.
        idle();
    }
}
