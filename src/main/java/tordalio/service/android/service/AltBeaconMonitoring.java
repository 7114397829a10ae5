package tordalio.service.android.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;

import gr.lanvatix.tordalio.com.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.HttpRequest;
import tordalio.service.android.drivers.Logger;
import tordalio.service.android.drivers.Notifications;
import tordalio.service.android.handlers.IntentHandler;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.LostDevice;
import tordalio.service.android.models.NearByDevice;
import tordalio.service.android.models.Setting;
import tordalio.service.android.service.calculations.TrafficCalculations;
import tordalio.service.android.service.database.DBHelper;

/**
 * Monitors nearby beacon devices using AltBeacon library.
 * Reports found lost devices and the locations of ntf devices to the server.
 */
public class AltBeaconMonitoring extends Service implements BeaconConsumer {

    /**
     * Registered in the local filter, but onReceive has no case for it, so receiving it falls to
     * the default branch and does nothing.
     */
    public static final String START_FOREGROUND_ALTBEACON_SERVICE = "start.foreground.altbeacon.service";
    public static final String ACTION_DEVICE_MONITORING = "ACTION.FORCE.CONNECT.DEVICE";
    /**
     * Action carrying MAJOR and MINOR extras for a user device to await; onReceive passes them to
     * actionAddDevice and then runs changeData.
     */
    public static final String ACTION_USER_DEVICE_MONITORING = "ACTION_USER_DEVICE_MONITORING";
    /**
     * Registered in the local filter and handled by the default branch, so receiving it has no
     * effect.
     */
    public static final String ACTION_GOT_USER_DEVICES = "ACTION.GOT.USER.DEVICES";
    protected static final String TAG = "AltBeaconMonitoring";
    /**
     * AltBeacon layout given to the beacon parser in initAltBeacon; its three i: fields become a
     * region's id1, id2 and id3, which this class compares as UUID, major and minor.
     */
    private static final String BEACON_PATTERN = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    /**
     * A found-report broadcast removes a device from lostDevices only when its TYPE equals this,
     * ignoring case.
     */
    private static final String TYPE_REPORTED_FOUND = "found";
    /**
     * Placed as id1 of every region this service builds, so only beacons carrying this UUID can
     * match.
     */
    private String beaconUUID = Constants.BEACON_UUID;
    private BeaconManager beaconManager;
    /**
     * Lost devices from the server fetch or from ACTION.DEVICE.REPORTED.LOST; a fetch replaces the
     * whole list, and removeFoundDevice deletes single entries by DUUID.
     */
    ArrayList<LostDevice> lostDevices = new ArrayList<>();
    /**
     * Anonymously lost devices; initUploadFoundDevice removes an entry once its found report is
     * sent, so each is reported once.
     */
    ArrayList<LostDevice> anonymouslyLostDevices = new ArrayList<>();
    /**
     * Regions currently handed to beaconManager; its size is the count checked against 20, and
     * removeRegions empties it before each rebuild.
     */
    private ArrayList<Region> monitoredDevices = new ArrayList<>();
    /**
     * Near-by alert settings from the database; showNearByAlert matches them to ntf devices by
     * DUUID.
     */
    private ArrayList<NearByDevice> nearByDeviceArray = new ArrayList<>();
    /**
     * Regions of the user's own devices awaited in range; each is dropped after its first entry
     * event.
     */
    private ArrayList<Region> userDevices = new ArrayList<>();
    /**
     * The same object is passed to bind and unbind, so startMonitoring and stopMonitoring act on
     * one consumer.
     */
    BeaconConsumer consumer = this;

    /**
     * Base address; endpoint paths such as devices/found/ are appended to it.
     */
    private String URL = "https://tracker.example/api/v1/";

    /**
     * Last location from ACTION.LOCATION.READY; while null, found reports, the lost-device fetch
     * and lost-device regions are all skipped.
     */
    private Location knownLocation;
    /**
     * Passed with every server request; read from the cache file by restoreToken, and while null
     * initUpdateLostDevices sends nothing.
     */
    private String token;
    private BroadcastReceiver broadcastReceiver;
    private Context context = this;
    private ArrayList<Device> ntfDevices = new ArrayList<>();
    private ArrayList<Device> devicesOfUser = new ArrayList<>();
    /**
     * Guards bind and unbind so repeated start or stop broadcasts call each at most once per state
     * change.
     */
    private boolean monitoringStarted = false;
    /**
     * True until updateLostDevices first runs with a known location; until then the periodic task
     * neither fetches nor uploads, and the first ACTION.LOCATION.READY starts the fetch at once.
     */
    private boolean isFirstTime = true;

    /**
     * Period of the update task in milliseconds: 3600000 ms is 60 minutes.
     */
    int updateAt = 3600000;
    /**
     * Radius for lost-device regions, compared with the result of TrafficCalculations.calDistance
     * in that method's units.
     */
    int distanceAt = 40000;

    /**
     * handler posts runnable to handlerThread's looper; initUpdate creates all three together.
     */
    Handler handler;
    Runnable runnable;
    HandlerThread handlerThread;

    /**
     * Any bind attempt throws, so clients start this service and reach it only through broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // When the aggressive-scanning setting is off or missing, background mode is on and the
        // library uses the slower background periods set in initAltBeacon.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        if (!getAggressiveScanningType()) {
            Logger.e(TAG, "Should enable background power saver");
            beaconManager.setBackgroundMode(true);
        } else {
            Logger.e(TAG, "Should disable background power saver");
            beaconManager.setBackgroundMode(false);
        }
        initAltBeacon();
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Register the broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // requireNonNull throws for an intent without an action; every filter registered
                // here names actions, so a delivered intent carries one.
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "ACTION_START_ALTBEACON":
                        startMonitoring();
                        break;
                    case "ACTION.STOP.ALTBEACON":
                        stopMonitoring();
                        break;
                    case "ACTION.DEVICE.REPORTED.LOST":
                        actionDeviceReportedLost(intent);
                        break;
                    case ACTION_USER_DEVICE_MONITORING: {
                        int major = IntentHandler.getIntExtraForIntent(intent, "MAJOR", 0);
                        int minor = IntentHandler.getIntExtraForIntent(intent, "MINOR", 0);
                        // Zero is the default for a missing extra, so an intent lacking either
                        // value only refreshes data; a device whose major or minor is 0 is never
                        // added this way.
                        if (major != 0 && minor != 0) {
                            actionAddDevice(major, minor);
                        }
                        // Runs even when nothing was added; it also starts the new user device
                        // region, since changeData calls addDeviceRegions.
                        changeData();
                        break;
                    }
                    case "ACTION.DEVICE.REPORTED.FOUND": {
                        // Both extras must be present, and a TYPE other than found leaves the lost
                        // list untouched.
                        if (intent.hasExtra("DUUID") && intent.hasExtra("TYPE")) {
                            String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
                            String type = IntentHandler.getStringExtraForIntent(intent, "TYPE");

                            if (Objects.requireNonNull(type).equalsIgnoreCase(TYPE_REPORTED_FOUND)) {
                                Logger.e(TAG, "type -> " + type);
                                removeFoundDevice(DUUID);
                            }
                        }
                        break;
                    }
                    case "ACTION.LOCATION.READY": {
                        // Only latitude, longitude and accuracy are set; the other Location fields
                        // keep their defaults.
                        knownLocation = new Location("");
                        knownLocation.setLatitude(IntentHandler.getDoubleExtraForIntent(intent, "LATITUDE"));
                        knownLocation.setLongitude(IntentHandler.getDoubleExtraForIntent(intent, "LONGITUDE"));
                        knownLocation.setAccuracy(IntentHandler.getFloatExtraForIntent(intent, "ACCURACY"));
                        // The first location starts the lost-device fetch at once; later ones only
                        // replace knownLocation, which the periodic task and addMonitoringRegions
                        // read.
                        if (isFirstTime) {
                            updateLostDevices();
                        }
                        break;
                    }
                    case "ACTION.DATA.CHANGE":
                        changeData();
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        actionBTStateChanged(intent);
                        break;
                    // Received on purpose but ignored, like any unlisted action.
                    case ACTION_GOT_USER_DEVICES:
                    default:
                        break;
                }
            }
        };
        // Bluetooth state changes arrive as system broadcasts, and so do FBMessagingService's lost
        // and found pushes. The other actions arrive through LocalBroadcastManager, so the
        // receiver is registered with both.
        addIntentFilters2BroadcastReceiver();
    }

    private void actionUserDeviceMonitoring() {
    }

    @Override
    public void onDestroy() {
        // Regions are stopped and the library unbound before the update thread ends.
        stopMonitoring();
        if (handlerThread != null) {
            handlerThread.quit();
        }
        // The receiver is registered with LocalBroadcastManager and with the context, so both need
        // unregistering; the one context call removes it for both context filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Restores the token, loads the devices from the database and starts monitoring if Bluetooth is on.
     *
     * @param intent  received intent
     * @param flags   normal flags of startService
     * @param startId normal startId of Service
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e(TAG, "Starting AltBeacons");
        try {
            // Runs first so the token is set before initUpdate's task can send requests; a missing
            // or unreadable file only logs.
            restoreToken();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both lists are reloaded from the database on every start command, replacing earlier
        // contents.
        ntfDevices = DBHelper.getInstance(context).getDevicesValues(Constants.MODE_NTF_ONLY);
        devicesOfUser = DBHelper.getInstance(context).getDevicesValues(Constants.MODE_CONNECTABLE);

        // Ntf devices start as disconnected; a later region entry broadcasts them as connected.
        for (int i = 0; i < ntfDevices.size(); i++) {
            ntfDevices.get(i).setIsConnected(Constants.DEVICE_DISCONNECTED);
        }

        nearByDeviceArray = DBHelper.getInstance(context).getNearByAlerts();
        // Replaces any running update thread and posts the task at once.
        initUpdate();
        // Monitoring starts only with Bluetooth on; otherwise a later
        // BluetoothAdapter.ACTION_STATE_CHANGED broadcast starts it. Regions added here before the
        // beacon service connects are stopped and re-added by onBeaconServiceConnect.
        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
            startMonitoring();
            addDeviceRegions();
            addNTFDeviceRegions();
        }
        // The system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        // Called after each bind completes.
        Logger.e(TAG, "onBeaconServiceConnect " + beaconManager.getMonitoredRegions().size());
        // Removing older notifiers first leaves one notifier, so a rebind after a stop does not
        // deliver each event twice.
        beaconManager.removeAllMonitorNotifiers();
        // The rebuild order sets priority: user devices are added without limit, then ntf devices
        // and lost devices only while fewer than 20 regions are monitored.
        removeRegions();
        addDeviceRegions();
        addNTFDeviceRegions();
        addMonitoringRegions();
        beaconManager.addMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Logger.e(TAG, "Enter region from beacon: " + region.getId2() + "_" + region.getId3());
                // A region is classified by major and minor only: ntf devices are checked first,
                // then awaited user devices, and anything else is treated as a possible lost
                // device.
                if (isNTFDeviceRegion(region)) {
                    int pos = findNTFDevicePos(region);
                    if (pos >= 0) {
                        broadcastNTFConnection(ntfDevices.get(pos).getDUUID());
                        showNearByAlert(pos);
                    }
                } else if (isDeviceRegion(region)) {

                    int positionUser = findRegion(region.getId2(), region.getId3(), userDevices);
                    int posInMonitored = findRegion(region.getId2(), region.getId3(), monitoredDevices);

                    // Both lists must hold the region; it is then announced once with
                    // USER.DEVICE.IN.AREA and taken out of monitoring, so later entries of that
                    // beacon are ignored until actionAddDevice adds it again.
                    if (positionUser != -1 && posInMonitored != -1) {
                        Logger.i(TAG, "Found user device");
                        Intent intent = new Intent("USER.DEVICE.IN.AREA");
                        intent.putExtra("MAJOR", region.getId2().toInt());
                        intent.putExtra("MINOR", region.getId3().toInt());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        userDevices.remove(positionUser);
                        monitoredDevices.remove(posInMonitored);
                        try {
                            beaconManager.stopMonitoringBeaconsInRegion(region);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Posts a found report only if knownLocation is set and the major/minor match
                    // a device in lostDevices.
                    uploadFoundDevice(region);
                }
            }

            @Override
            public void didExitRegion(Region region) {
                Logger.e(TAG, "Exit region from beacon: " + region.getId2() + "_" + region.getId3());
                // Only ntf devices react to leaving range; exits from user or lost device regions
                // are only logged.
                if (isNTFDeviceRegion(region)) {
                    int pos = findNTFDevicePos(region);
                    if (pos >= 0) {
                        broadcastNTFDisconnection(ntfDevices.get(pos).getDUUID());
                    }
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
                // Logs whether the state is INSIDE and takes no other action.
                Logger.i(TAG, "Searching for beacons: " + (state == MonitorNotifier.INSIDE));
            }
        });
    }

    /**
     * Add all required intent-filters to our BroadcastReceiver, so it can receive the intents we want.
     */
    private void addIntentFilters2BroadcastReceiver() {
        // The local filter covers app broadcasts; START_FOREGROUND_ALTBEACON_SERVICE and
        // ACTION.SEND.DEVICES.2.JS have no case in onReceive and fall to default.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_START_ALTBEACON");
        intentFilter.addAction("ACTION.STOP.ALTBEACON");
        intentFilter.addAction("ACTION.DEVICE.REPORTED.LOST");
        intentFilter.addAction("ACTION.DEVICE.REPORTED.FOUND");
        intentFilter.addAction("ACTION.LOCATION.READY");
        intentFilter.addAction("ACTION.DATA.CHANGE");
        intentFilter.addAction(START_FOREGROUND_ALTBEACON_SERVICE);
        intentFilter.addAction("ACTION.SEND.DEVICES.2.JS");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_USER_DEVICE_MONITORING);
        intentFilter.addAction(ACTION_GOT_USER_DEVICES);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
        final IntentFilter systemIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(broadcastReceiver, systemIntentFilter);
        final IntentFilter appIntentFilter = new IntentFilter("ACTION.DEVICE.REPORTED.LOST");
        appIntentFilter.addAction("ACTION.DEVICE.REPORTED.FOUND");
        // From API 33 (TIRAMISU) a context receiver must state whether it is exported, and here it
        // is not; older versions instead require the sender to hold the package's APP_BROADCAST
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, appIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, appIntentFilter, getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    /**
     * Initialize the library of AltBeacon and listen for specific BLE identifiers.
     */
    private void initAltBeacon() {
        // Region state is not persisted, so after a restart entry events come from fresh scans
        // rather than saved state.
        beaconManager.setRegionStatePersistenceEnabled(false);
        // Foreground scans run 1100 ms back to back; background scans run 5000 ms and then wait
        // 60000 ms, one minute, between cycles.
        beaconManager.setForegroundBetweenScanPeriod(0);
        beaconManager.setForegroundScanPeriod(1100);
        beaconManager.setBackgroundScanPeriod(5000);
        beaconManager.setBackgroundBetweenScanPeriod(60 * 1000);
        // Regions here match only beacons that a registered parser decodes, and this adds the
        // parser for BEACON_PATTERN.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BEACON_PATTERN));
        BeaconManager.setDebug(false);
    }

    public void startMonitoring() {
        // bind returns before the library connects; regions and the notifier are set up later in
        // onBeaconServiceConnect.
        if (!monitoringStarted) {
            Logger.i(TAG, "Starting Monitoring");
            monitoringStarted = true;
            beaconManager.bind(this.consumer);
        }
    }

    /**
     * Stops all current BLE monitoring jobs.
     */
    public void stopMonitoring() {
        if (monitoringStarted) {
            Logger.i(TAG, "Stopping Monitoring");
            monitoringStarted = false;
            // Regions are stopped but monitoredDevices keeps them; the next onBeaconServiceConnect
            // stops them again through removeRegions and then empties the list.
            for (Region r : monitoredDevices) {
                try {
                    beaconManager.stopMonitoringBeaconsInRegion(r);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            beaconManager.unbind(this.consumer);
        }
    }

    /**
     * When bluetooth is turned on start monitoring, otherwise stop it.
     *
     * @param intent received intent
     */
    private void actionBTStateChanged(Intent intent) {
        // A missing EXTRA_STATE defaults to ERROR, which, like every state other than STATE_ON
        // (TURNING_ON included), stops monitoring.
        if (IntentHandler.getIntExtraForIntent(intent, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            startMonitoring();
        } else {
            stopMonitoring();
        }
    }

    /**
     * Returns the first ntf device whose major and minor equal the region's id2 and id3 as ints,
     * or -1 when none does or the list is empty.
     */
    private int findNTFDevicePos(Region region) {
        for (int i = 0; i < ntfDevices.size(); i++) {
            final Device d = ntfDevices.get(i);
            final int major = region.getId2().toInt();
            final int minor = region.getId3().toInt();
            // Device major and minor are cast to int before comparing.
            if ((int) d.getMajor() == major &&
                    (int) d.getMinor() == minor) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same match as findNTFDevicePos and is true exactly when that would return a
     * position.
     */
    private boolean isNTFDeviceRegion(Region region) {
        final int major = region.getId2().toInt();
        final int minor = region.getId3().toInt();
        for (Device d : ntfDevices) {
            final int deviceMajor = (int) d.getMajor();
            final int deviceMinor = (int) d.getMinor();
            if (major == deviceMajor && minor == deviceMinor) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches awaited user device regions by major and minor only; id1 and the region name are not
     * compared.
     */
    private boolean isDeviceRegion(Region region) {
        final int major = region.getId2().toInt();
        final int minor = region.getId3().toInt();

        for (Region r : userDevices) {
            int uMajor = r.getId2().toInt();
            int uMinor = r.getId3().toInt();
            if (major == uMajor && minor == uMinor) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the user's location is known and the detected beacon belongs to a lost device, report it to the server.
     *
     * @param region  beacon that was detected
     */
    private void uploadFoundDevice(Region region) {

        // Without a location there is nothing to report, so the entry event is dropped, not kept
        // for later.
        if (knownLocation != null) {
            try {
                int pos = findDevice(region.getId2().toInt(), region.getId3().toInt(), lostDevices);
                if (pos != -1) {
                    initUploadFoundDevice(pos, region, knownLocation);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks in lostDevices first and, when absent, in anonymouslyLostDevices, posting to
     * devices/found/ or devices/anonymously-found/ respectively. The body holds the detection
     * time, the known latitude and longitude, RSSI as the string 0 and the device DUUID. Lost
     * entries stay in their list, so each new entry event posts again.
     */
    private void initUploadFoundDevice(int pos, Region region, Location knownLocation) throws JSONException {
        int major = region.getId2().toInt();
        int minor = region.getId3().toInt();
        Logger.i(TAG, "Device found! Informing server...");
        int posLost = findDevice(major, minor, lostDevices);
        if (posLost != -1) {
            JSONObject object = new JSONObject();

            // Report time is the device clock at detection, in milliseconds since the epoch.
            object.put("REPORTED_FOUND_AT", new Date().getTime());
            object.put("LATITUDE", knownLocation.getLatitude());
            object.put("LONGITUDE", knownLocation.getLongitude());
            object.put("RSSI", "0");
            object.put("DUUID", lostDevices.get(posLost).getDUUID());

            final HttpRequest request = new HttpRequest(this, URL + "devices/found/");
            request.post(object.toString(), token, new HttpRequest.HttpObjectCallback() {
                @Override
                public void then(JSONObject success) {
                    Logger.i(TAG, "Successfully uploaded lost device");
                }

                @Override
                public void error(VolleyError err) {
                    Logger.e(TAG, "Error: " + err.getMessage());
                }
            });


        } else {
            int posAnonymously = findDevice(major, minor, anonymouslyLostDevices);
            if (posAnonymously != -1) {
                JSONObject object = new JSONObject();

                object.put("REPORTED_FOUND_AT", new Date().getTime());
                object.put("LATITUDE", knownLocation.getLatitude());
                object.put("LONGITUDE", knownLocation.getLongitude());
                object.put("RSSI", "0");
                object.put("DUUID", anonymouslyLostDevices.get(posAnonymously).getDUUID());

                final HttpRequest request = new HttpRequest(this, URL + "devices/anonymously-found/");
                request.post(object.toString(), token, new HttpRequest.HttpObjectCallback() {
                    @Override
                    public void then(JSONObject success) {
                        Logger.i(TAG, "Successfully uploaded lost device");
                    }

                    @Override
                    public void error(VolleyError err) {
                        Logger.e(TAG, "Error: " + err.getMessage());
                    }
                });

                // Removed right after post is called, whatever the outcome; the callbacks only
                // log.
                anonymouslyLostDevices.remove(posAnonymously);
            }
        }
    }


    /**
     * Find a Lost device from the current list of lost devices, based on it's major & minor identifiers.
     *
     * @param major  Major identifier
     * @param minor  Minor identifier
     * @param array  array of Lost devices
     * @return the position number from the current list of lost devices, if found. -1 otherwise.
     */
    private int findDevice(int major, int minor, ArrayList<LostDevice> array) {
        // Returns the first match by major and minor, or -1; an empty list gives -1.
        for (int i = 0; i < array.size(); i++) {
            if (major == array.get(i).getMAJOR() && minor == array.get(i).getMinor()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Monitor the ntf devices, as long as fewer than 20 regions are monitored.
     */
    private void addNTFDeviceRegions() {
        Logger.i(TAG, "Adding ntf devices for monitoring");
        for (Device d : ntfDevices) {
            // Stops adding at 20 monitored regions; with 18 already monitored and 5 ntf devices,
            // only the first 2 get regions.
            if (monitoredDevices.size() < 20) {
                try {
                    // Major and minor are cast to int and turned into Identifier values through
                    // their decimal strings.
                    Identifier majorId = Identifier.parse(String.valueOf((int) d.getMajor()));
                    Identifier minorId = Identifier.parse(String.valueOf((int) d.getMinor()));
                    // AltBeacon knows a region by its id, so each device's region is named after it.
                    Region region = new Region("tordalio-" + d.getDUUID(), Identifier.parse(beaconUUID), majorId, minorId);
                    beaconManager.startMonitoringBeaconsInRegion(region);
                    monitoredDevices.add(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void addDeviceRegions() {
        Logger.i(TAG, "Adding user devices for monitoring");
        // No limit here: every awaited user device is monitored, and since this runs before the
        // ntf and lost additions its regions count toward the 20 they check.
        for (Region r : userDevices) {
            try {
                beaconManager.startMonitoringBeaconsInRegion(r);
                monitoredDevices.add(r);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Monitor for Lost devices within distanceAt of the user's location, then anonymously lost devices,
     * as long as fewer than 20 regions are monitored.
     */
    private void addMonitoringRegions() {
        // Lost regions depend on distance from the user, so without a location none are added,
        // anonymous ones included.
        if (knownLocation != null) {
            Logger.i(TAG, "Adding monitoring regions");
            for (int i = 0; i < lostDevices.size(); i++) {
                LostDevice d = lostDevices.get(i);
                Logger.i(TAG, "Current monitored regions " + monitoredDevices.size());
                // The cap is checked per device, so once 20 regions are monitored the remaining
                // devices in the list are skipped.
                if (monitoredDevices.size() < 20) {
                    double distance = TrafficCalculations.calDistance(
                            d.getLATITUDE(),
                            d.getLONGITUDE(),
                            knownLocation.getLatitude(),
                            knownLocation.getLongitude()
                    );
                    // Only lost devices within distanceAt of the user are watched, e.g. one at
                    // distance 39000 is added and one at 41000 is skipped.
                    if (distance <= distanceAt) {
                        Identifier majorId = Identifier.parse(String.valueOf(d.getMajor()));
                        Identifier minorId = Identifier.parse(String.valueOf(d.getMinor()));
                        try {
                            Logger.i(TAG, "Adding region: " + d.getDUUID() + " " + "tordalio-" + d.getDUUID());
                            Region region = new Region("tordalio-" + d.getDUUID(), Identifier.parse(beaconUUID), majorId, minorId);
                            beaconManager.startMonitoringBeaconsInRegion(region);
                            Logger.e(TAG, "SIZE " + beaconManager.getMonitoredRegions().size());
                            monitoredDevices.add(region);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Anonymously lost devices get no distance check and only fill the slots left after
            // the nearby lost devices.
            if (monitoredDevices.size() < 20) {
                for (int i = 0; i < anonymouslyLostDevices.size(); i++) {
                    if (monitoredDevices.size() < 20) {
                        LostDevice d = anonymouslyLostDevices.get(i);
                        Identifier majorId = Identifier.parse(String.valueOf(d.getMajor()));
                        Identifier minorId = Identifier.parse(String.valueOf(d.getMinor()));
                        try {
                            Region region = new Region(
                                    "Tordalio-" + d.getDUUID(),
                                    Identifier.parse(beaconUUID),
                                    majorId,
                                    minorId
                            );
                            beaconManager.startMonitoringBeaconsInRegion(region);
                            monitoredDevices.add(region);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops every region in monitoredDevices and empties it; each rebuild calls this first so the
     * following adds start from an empty list.
     */
    private void removeRegions() {
        Logger.i(TAG, "Remove all monitored regions");
        for (Region rm : monitoredDevices) {
            try {
                beaconManager.stopMonitoringBeaconsInRegion(rm);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        monitoredDevices.clear();
    }


    /**
     * Adds a new region for monitoring, IF it's not already added to the monitoring list.
     * It will also start monitoring the new Region, for any beacons emitting for it.
     * If a Region is already added, it will not be added twice for monitoring.
     */
    private void addNewRegion() {
        // Unlike addMonitoringRegions, this ignores distance and the 20-region cap and adds any
        // lost or anonymously lost device whose major and minor no region in monitoredDevices has
        // yet.
        for (LostDevice d : lostDevices) {
            Identifier majorId = Identifier.parse(String.valueOf(d.getMajor()));
            Identifier minorId = Identifier.parse(String.valueOf(d.getMinor()));
            // AltBeacon knows a region by its id, so each lost device's region is named after it.
            Region region = new Region("Tordalio-" + d.getDUUID(), Identifier.parse(beaconUUID), majorId, minorId);
            int posRem = findRegion(majorId, minorId, monitoredDevices);
            if (posRem == -1) {
                Logger.i(TAG, "Adding new Region " + d.getDUUID());
                try {
                    beaconManager.startMonitoringBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Recorded even when starting the region threw, so this method does not try it
                // again.
                monitoredDevices.add(region);
                Logger.e(TAG, "SIZE " + beaconManager.getMonitoredRegions().size());
            }
        }
        for (LostDevice d : anonymouslyLostDevices) {
            Identifier majorId = Identifier.parse(String.valueOf(d.getMajor()));
            Identifier minorId = Identifier.parse(String.valueOf(d.getMinor()));
            Region region = new Region("Tordalio-" + d.getDUUID(), Identifier.parse(beaconUUID), majorId, minorId);
            int posRem = findRegion(majorId, minorId, monitoredDevices);
            if (posRem == -1) {
                try {
                    beaconManager.startMonitoringBeaconsInRegion(region);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                monitoredDevices.add(region);
            }
        }
        Logger.e(TAG, "No other lost device found");
    }

    /**
     * Instantiate handler, handlerThread and runnable. Every updateAt milliseconds refresh the lost devices
     * and post the ntf devices' locations to the cloud server.
     */
    private void initUpdate() {
        // A repeated start replaces the thread, so only one update chain runs.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        handlerThread = new HandlerThread("Fetch-lost-devices");
        handlerThread.start();
        // The handler runs runnable on handlerThread, off the main thread.
        handler = new Handler(handlerThread.getLooper());
        runnable = () -> {
            Logger.i(TAG, "Updating lost devices");
            // Both steps wait until the first location has run updateLostDevices, which clears
            // isFirstTime.
            if (!isFirstTime) {
                updateLostDevices();
            }
            Logger.i(TAG, "Update completed successfully");
            Logger.i(TAG, "Uploading ntf devices to cloud");

            if (!isFirstTime) {
                // One JSON object per ntf device, holding LAST_SEEN, LATITUDE, LONGITUDE and
                // DUUID.
                ArrayList<JSONObject> responseBody = createResponseBody();
                if (responseBody.size() > 0) {
                    final HttpRequest request = new HttpRequest(this, URL + "devices/change/location/bulk");
                    // ArrayList.toString joins each object's JSON text inside brackets with ", ",
                    // which forms a JSON array; two devices give [{...}, {...}].
                    request.post(responseBody.toString(), token, new HttpRequest.HttpObjectCallback() {
                        @Override
                        public void then(JSONObject success) {
                            Logger.i(TAG, "Uploaded devices Location to server");
                        }

                        @Override
                        public void error(VolleyError err) {
                            Logger.e(TAG, "aa " + err.getMessage());
                        }
                    });
                }
                Logger.i(TAG, "Finished uploading ntf devices to cloud");
            }
            // Reschedules itself every updateAt milliseconds; quitting handlerThread ends the
            // chain.
            handler.postDelayed(runnable, updateAt);
        };
        // The first run starts immediately; with isFirstTime still true it only reschedules.
        handler.post(runnable);
    }

    /**
     * Builds the bulk body in ntfDevices order; no ntf devices gives an empty list, which the
     * caller does not send.
     */
    private ArrayList<JSONObject> createResponseBody() {
        ArrayList<JSONObject> array = new ArrayList<>();
        for (int i = 0; i < ntfDevices.size(); i++) {
            array.add(createObject(ntfDevices.get(i)));
        }
        return array;
    }

    /**
     * A failing put is logged and the object is returned with the fields added before it.
     */
    private static JSONObject createObject(Device d) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LAST_SEEN", d.getLastSeen());
            jsonObject.put("LATITUDE", d.getLatitude());
            jsonObject.put("LONGITUDE", d.getLongitude());
            jsonObject.put("DUUID", d.getDUUID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Fetch Lost devices from the server, using current user location.
     */
    private void updateLostDevices() {
        Logger.d(TAG, "Running bitches");
        // Copied to a local so the null check and the fetch use the same location.
        Location location = knownLocation;
        if (location != null) {
            // Cleared only when a fetch is started, so the periodic task keeps waiting until a
            // location has arrived.
            isFirstTime = false;
            initUpdateLostDevices(location);
        }
    }

    private void initUpdateLostDevices(Location location) {
        // With latitude 37.5 and longitude 23.7 the path ends in devices/lost/37.5/23.7/.
        String url = URL + "devices/lost/";
        if (location != null) {
            url = url + location.getLatitude() + "/" + location.getLongitude() + "/";
        }
        Logger.d(TAG, url);
        // Without a token no request is made and the lost list stays as it is.
        if (token != null) {
            final HttpRequest request = new HttpRequest(this, url);
            request.get(
                token,
                new HttpRequest.HttpArrayCallback() {
                    final private String MAJOR = "MAJOR";
                    final private String MINOR = "MINOR";
                    final private String PROXIMITY_UUID = "PROXIMITY_UUID";
                    final private String DUUID = "DUUID";
                    final private String REPORTED_LOST = "REPORTED_LOST";
                    final private String REPORTED_LOST_AT = "REPORTED_LOST_AT";
                    final private String LATITUDE = "LATITUDE";
                    final private String LONGITUDE = "LONGITUDE";

                    @Override
                    public void then(JSONArray success) {
                        Logger.i(TAG, "Got devices");
                        ArrayList<LostDevice> tmpList = new ArrayList<>();
                        for (int i = 0; i < success.length(); i++) {
                            try {
                                JSONObject obj = success.getJSONObject(i);
                                // Devices that are the user's own ntf devices, matched by DUUID
                                // ignoring case, are left out of the lost list.
                                int pos = findNTFDevicePosByDUUID(obj.getString(DUUID));
                                if (pos == -1) {
                                    tmpList.add(
                                            new LostDevice(
                                                    obj.getInt(MAJOR),
                                                    obj.getInt(MINOR),
                                                    obj.getString(PROXIMITY_UUID),
                                                    obj.getString(DUUID),
                                                    obj.getInt(REPORTED_LOST),
                                                    obj.getString(REPORTED_LOST_AT),
                                                    obj.getDouble(LATITUDE),
                                                    obj.getDouble(LONGITUDE)
                                            )
                                    );
                                }
                            } catch (JSONException e) {
                                // An entry missing any field is skipped and the rest are still
                                // read.
                                e.printStackTrace();
                            }
                        }

                        // List equality compares element by element with LostDevice.equals; the
                        // list is replaced only when it differs.
                        if (!tmpList.equals(lostDevices)) {
                            lostDevices.clear();
                            lostDevices = tmpList;
                        }

                        // Regions are rebuilt after every successful fetch, even when the list did
                        // not change.
                        removeRegions();
                        addDeviceRegions();
                        addNTFDeviceRegions();
                        addMonitoringRegions();
                    }

                    @Override
                    public void error(VolleyError err) {
                        Logger.e(TAG, "Error: " + err.getMessage());
                    }
                }
            );
        }
    }

    /**
     * Matches DUUID ignoring case and returns the first position, or -1.
     */
    private int findNTFDevicePosByDUUID(String duuid) {
        for (int i = 0; i < ntfDevices.size(); i++) {
            if (ntfDevices.get(i).getDUUID().equalsIgnoreCase(duuid)) {
                return i;
            }
        }
        return -1;
    }

    private void actionDeviceReportedLost(Intent intent) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add("DUUID");
        keys.add("MAJOR");
        keys.add("MINOR");
        keys.add("LAT");
        keys.add("LON");
        keys.add("PROXIMITY");
        // All six extras are required; an intent missing any of them is ignored.
        if (hasAllExtras(intent, keys)) {
            final String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
            final int MAJOR = IntentHandler.getIntExtraForIntent(intent, "MAJOR", 0);
            final int MINOR = IntentHandler.getIntExtraForIntent(intent, "MINOR", 0);
            final double LATITUDE = IntentHandler.getDoubleExtraForIntent(intent, "LAT");
            final double LONGITUDE = IntentHandler.getDoubleExtraForIntent(intent, "LON");
            final String proximityUUID = IntentHandler.getStringExtraForIntent(intent, "PROXIMITY");
            // The reported device is added once, unless it is one of the user's own.
            boolean isOwnDevice = false;
            for (int i = 0; i < devicesOfUser.size(); i++) {
                // A device counts as the user's own only when DUUID, major and minor all match.
                if (devicesOfUser.get(i).getDUUID().equals(DUUID) && devicesOfUser.get(i).getMajor() == MAJOR && devicesOfUser.get(i).getMinor() == MINOR) {
                    isOwnDevice = true;
                }
            }
            if (!isOwnDevice) {
                addLostDevice(DUUID, MAJOR, MINOR, LATITUDE, LONGITUDE, proximityUUID);
            }
        }
    }

    /**
     * Checks every key without stopping early; an empty key list gives true.
     */
    public static boolean hasAllExtras(Intent preIntent, ArrayList<String> keys) {
        boolean hasAll = true;
        for (String key : keys) {
            if (!preIntent.hasExtra(key)) {
                hasAll = false;
            }
        }
        return hasAll;
    }

    private void restoreToken() throws IOException {
        // The token file sits in the app's cache directory.
        File file = new File(getCacheDir(), "token");

        if (file.exists()) {
            token = "";

            FileInputStream fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String temp = br.readLine();

            // The last line of the file holds the token
            while (temp != null) {
                token = temp;
                temp = br.readLine();
            }
            br.close();
        } else {
            // With no file, token keeps its previous value, null on a first start.
            Logger.e(TAG, "File doesn't exist");
        }
    }


    /**
     * Reloads ntf devices and near-by alerts from the database and rebuilds all regions in
     * priority order.
     */
    private void changeData() {
        ntfDevices.clear();
        ntfDevices = DBHelper.getInstance(context).getDevicesValues(Constants.MODE_NTF_ONLY);
        nearByDeviceArray = DBHelper.getInstance(context).getNearByAlerts();
        removeRegions();
        addDeviceRegions();
        addNTFDeviceRegions();
        addMonitoringRegions();
    }

    private void actionAddDevice(int deviceMajor, int deviceMinor) {
        Logger.i(TAG, "Adding user device for monitoring");
        Identifier majorId = Identifier.parse(String.valueOf(deviceMajor));
        Identifier minorId = Identifier.parse(String.valueOf(deviceMinor));
        // Named from the prefix, major and minor joined by hyphens, e.g. major 12 and minor 34 end
        // the id in 12-34.
        final Region region = new Region(
                "tordalio-" + deviceMajor + "-" + deviceMinor,
                Identifier.parse(beaconUUID),
                majorId,
                minorId
        );
        // Only recorded here; monitoring starts with the next addDeviceRegions, which changeData
        // runs right after this in onReceive.
        userDevices.add(region);
    }


    /**
     * The alert fires once: after showing it, the alert is disabled in memory and in the database,
     * so later entries of the same device stay silent until it is enabled again.
     */
    private void showNearByAlert(int pos) {
        Device device = ntfDevices.get(pos);
        for (NearByDevice nearByDevice : nearByDeviceArray) {
            if (nearByDevice.getDUUID().equalsIgnoreCase(device.getDUUID())) {
                if (nearByDevice.getENABLED()) {
                    Notifications notifications = new Notifications(
                            this,
                            getStringResource(R.string.nearby_title),
                            getStringResource(R.string.nearby_text1) + " " + device.getName() + " " + getStringResource(R.string.nearby_text2)
                    );
                    // The notification id is offset by the ntf position, e.g. pos 2 uses
                    // NEAR_BY_NOTIFICATION_ID + 2, so devices at different positions keep separate
                    // notifications.
                    notifications.show(AutoConnect.NEAR_BY_NOTIFICATION_ID + pos, false);
                    nearByDevice.setENABLED(false);
                    DBHelper.getInstance(context).updateNearByAlert(nearByDevice.getDUUID(), false);
                }
            }
        }
    }

    /**
     * Local broadcast with the device DUUID, sent when an ntf device region is entered.
     */
    private void broadcastNTFConnection(String DUUID) {
        Intent intent = new Intent("ACTION.NTF.CONNECTED");
        intent.putExtra("DUUID", DUUID);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Counterpart sent when an ntf device region is exited.
     */
    private void broadcastNTFDisconnection(String DUUID) {
        Intent intent = new Intent("ACTION.NTF.DISCONNECTED");
        intent.putExtra("DUUID", DUUID);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Compares only id2 and id3 with Identifier.equals; the scan continues after a hit, so the
     * last match is returned, or -1.
     */
    private int findRegion(Identifier idmajor, Identifier idminor, ArrayList<Region> array) {
        int pos = -1;
        for (int i = 0; i < array.size(); i++) {
            if (idmajor.equals(array.get(i).getId2()) && idminor.equals(array.get(i).getId3())) {
                pos = i;
            }
        }
        return pos;
    }

    private void addLostDevice(String uuid, int major, int minor, double latitude, double longitude, String proximityUUID) {
        // A DUUID already in lostDevices, ignoring case, is not added again.
        if (findLostByDUUID(uuid, lostDevices) == -1) {
            // Stored with flag 1 and no lost time; the broadcast's coordinates become the device
            // location.
            lostDevices.add(
                new LostDevice(
                    major,
                    minor,
                    proximityUUID,
                    uuid,
                    1,
                    null,
                    latitude,
                    longitude
                )
            );
            // Starts a region for the new device at once, outside the 20-region cap.
            addNewRegion();
        }
    }

    /**
     * True when an aggressive-scanning setting exists with any value other than 0; without such a
     * setting the result is false.
     */
    private Boolean getAggressiveScanningType() {
        ArrayList<Setting> settings = restoreSettings();
        for (Setting s : settings) {
            if (s.getName() != null) {
                if (s.getName().equalsIgnoreCase("aggressive-scanning")) {
                    return !Objects.equals(s.getValue(), "0");
                }
            }
        }
        return false;
    }

    private ArrayList<Setting> restoreSettings() {
        return DBHelper.getInstance(context).getSettingsValues();
    }

    /**
     * Drops the device from lostDevices, stops its region and lets addNewRegion refill monitoring
     * from the remaining lists.
     */
    private void removeFoundDevice(String DUUID) {
        int pos = findLostByDUUID(DUUID, lostDevices);
        Logger.e(TAG, "Device position in lostDevices -> " + pos + " " + DUUID);
        if (pos != -1) {
            Logger.e(TAG, "Removing device");
            LostDevice d = lostDevices.get(pos);

            Identifier majorId = Identifier.parse(String.valueOf(d.getMajor()));
            Identifier minorId = Identifier.parse(String.valueOf(d.getMinor()));

            lostDevices.remove(pos);

            // The region is looked up by major and minor, since the lost entry is already gone.
            int posRem = findRegion(majorId, minorId, monitoredDevices);
            if (posRem >= 0) {
                Region region = monitoredDevices.get(posRem);
                monitoredDevices.remove(posRem);
                try {
                    beaconManager.stopMonitoringBeaconsInRegion(region);
                    Logger.i(TAG, "Now monitoring for " + beaconManager.getMonitoredRegions().size());
                    addNewRegion();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compares DUUIDs ignoring case and returns the first position, or -1; every stored entry must
     * have a non-null DUUID or requireNonNull throws.
     */
    private int findLostByDUUID(String DUUID, ArrayList<LostDevice> array) {
        for (int i = 0; i < array.size(); i++) {
            String duuid = array.get(i).getDUUID();
            if (Objects.requireNonNull(duuid).equalsIgnoreCase(DUUID)) {
                return i;
            }
        }
        return -1;
    }

    private String getStringResource(int resId) {
        return getResources().getString(resId);
    }
}
