// Starts the app as its user would, under Robolectric (the Android host here): signed in, against
// the web service stand-in started with stubs/webservice/example-data.json. It prints what the app
// shows and sends. Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package webservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gr.lanvatix.tordalio.com.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import tordalio.service.android.models.Device;
import tordalio.service.android.service.database.DBHelper;

/**
 * Runs as a JUnit test only so that Robolectric provides the Android environment; it asserts
 * nothing and prints what it sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so that no permission check stops location or Bluetooth work.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        // Declares BLE support and reports the adapter as on, as on a phone with Bluetooth
        // enabled.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        // Robolectric's media player plays what it is told the length of: the alarm sound, one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A relative path, so the run must start in the project root.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/webservice/example-data.json")), StandardCharsets.UTF_8));
        WebServiceStandIn service = new WebServiceStandIn(data, 0);
        // Must run before the app makes any request, so that its https calls reach the port the
        // local service actually listens on.
        ServiceHosts.install(service.getPort());

        // What the web part of the app does at sign-in: the token file and the user's devices.
        try (FileWriter token = new FileWriter(new File(app.getCacheDir(), "token"))) {
            // The try block closes the writer, so the token is on disk before the activity starts.
            token.write(data.getString("token"));
        }
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            // Fields go by position: LONGITUDE comes before LATITUDE, and four arguments are fixed
            // at 1, 0, 1 and 0 rather than read from the JSON.
            DBHelper.getInstance(app).addNewDevice(new Device(d.getString("DUUID"), d.getString("NAME"), d.getString("ICON"),
                    d.getString("MACADDRESS"), d.getLong("LAST_SEEN"), d.getInt("MAJOR"), d.getInt("MINOR"), d.getInt("MODE"),
                    d.getInt("SEPARATION_TYPE"), d.getDouble("LONGITUDE"), d.getDouble("LATITUDE"), d.getInt("SEPARATION_DELAY_TIME"),
                    d.getInt("DISABLE_BUTTON"), d.getString("PROXIMITY_UUID"), d.getString("PASSWORD"), d.getInt("VISIBILITY"),
                    d.getInt("SEP_ALERT_DEACTIVATED"), 1, 0, 1, d.getDouble("BATTERY"), d.getInt("REPORTED_LOST"), 0, d.getInt("PARTNER_ID")), 1);
            // The partner row is what lets the device appear in the list sent to the web part.
            DBHelper.getInstance(app).addPartnerInfo(d.getString("DUUID"), d.getInt("PARTNER_ID"));
        }

        // Robolectric records the services MainActivity starts instead of running them; the loop
        // below runs them.
        Robolectric.buildActivity(MainActivity.class).setup();
        Notification foreground = null;
        // Reads the queue until it is empty, so services started by earlier ones in this loop are
        // run too, in request order.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Calls create() and then one start command with flags 0 and start id 1, as for a
            // first start.
            Service running = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            // Keeps the last foreground notification seen across all services.
            if (shadowOf(running).getLastForegroundNotification() != null) {
                foreground = shadowOf(running).getLastForegroundNotification();
            }
            System.out.println("started " + type.getSimpleName());
        }
        // A current GPS fix at 37.98, 23.72 with 5 m accuracy, given to the platform
        // LocationManager that the fused location client listens on.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.98);
        here.setLongitude(23.72);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        StringBuilder toWebPart = new StringBuilder();
        // Registered before the request below so that the reply's DEVICES payload is captured.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toWebPart.append(intent.getStringExtra("DEVICES")).append('\n');
            }
        }, new IntentFilter("ACTION_SEND_DEVICES_TO_JS"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION.SEND.DEVICES.2.JS"));
        // Runs 100 rounds of idling the main looper with 20 ms sleeps, about two seconds, so
        // background work and replies from the local service can post back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // Needs some service to have gone to the foreground; otherwise foreground is still null
        // here.
        System.out.println("foreground notification: " + foreground.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " - " + foreground.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("devices to the web part:\n" + toWebPart);
        System.out.println("requests the web service received:");
        for (String request : service.getRequests()) {
            System.out.println("  " + request);
        }
        // Stopped only after its recorded requests are printed.
        service.stop();
    }
}
