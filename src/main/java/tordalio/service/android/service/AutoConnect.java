/*
 * Runs as a sticky foreground Android service that holds the user's tracker devices, third-party
 * Bluetooth devices, alarms, location shares and settings in memory. It restores them from the
 * DBHelper database and a cached token file, and keeps them in step with BLE connection events,
 * location readings and a remote HTTP API. onCreate acts only when the token file exists: it
 * starts location updates, a background Handler thread and Firebase topic subscriptions, then
 * registers one BroadcastReceiver both with LocalBroadcastManager and with the system. Each
 * received action goes through switchCaseOnIntentBroadcast to an action method, which updates
 * allDevices, the database and the server and then publishes the list through Devices2JSHandler.
 * onStartCommand reloads data, connects every connectable device and pushes current state to the
 * server, and many paths key notification IDs, job IDs and captured callbacks by a device's index
 * in allDevices.
 */
package tordalio.service.android.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jaredrummler.android.device.DeviceName;

import gr.lanvatix.tordalio.com.MainActivity;
import gr.lanvatix.tordalio.com.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tordalio.service.android.BackgroundDetectedActivitiesService;
import tordalio.service.android.TordaLioBGService;
import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.Audio;
import tordalio.service.android.drivers.FBMessagingService;
import tordalio.service.android.drivers.HttpRequest;
import tordalio.service.android.drivers.HttpRequest.HttpArrayCallback;
import tordalio.service.android.drivers.HttpRequest.HttpObjectCallback;
import tordalio.service.android.drivers.HttpRequest.HttpStringCallback;
import tordalio.service.android.drivers.LocaleManager;
import tordalio.service.android.drivers.LocationHandlerFused;
import tordalio.service.android.drivers.LocationHandlerFused.LocationCallbackContext;
import tordalio.service.android.drivers.Logger;
import tordalio.service.android.drivers.Notifications;
import tordalio.service.android.drivers.SOSEvensSend;
import tordalio.service.android.drivers.WifiHandler;
import tordalio.service.android.drivers.notification.receivers.PublisherReceiver;
import tordalio.service.android.handlers.Devices2JSHandler;
import tordalio.service.android.handlers.IntentHandler;
import tordalio.service.android.handlers.SeparationNotificationHandler;
import tordalio.service.android.handlers.SeparationNotificationService;
import tordalio.service.android.handlers.ServiceCheckerHandler;
import tordalio.service.android.models.Alarm;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.LocationShare;
import tordalio.service.android.models.LostDeviceByConnection;
import tordalio.service.android.models.NamedLocation;
import tordalio.service.android.models.NearByDevice;
import tordalio.service.android.models.Setting;
import tordalio.service.android.models.ThirdPartyDevice;
import tordalio.service.android.models.TrafficData;
import tordalio.service.android.service.calculations.TrafficCalculations;
import tordalio.service.android.service.database.DBHelper;

import static tordalio.service.android.constants.Constants.DEVICE_CONNECTED;
import static tordalio.service.android.constants.Constants.DEVICE_DISCONNECTED;
import static tordalio.service.android.constants.Constants.DEVICE_REACHABLE_IBEACON;
import static tordalio.service.android.constants.Constants.MODE_DISABLED;
import static tordalio.service.android.constants.Constants.MODE_NTF_ONLY;
import static tordalio.service.android.constants.Constants.trackingFunctionality;

public class AutoConnect extends Service {

	/**
	 * Action strings are the keys switchCaseOnIntentBroadcast dispatches on. ACTION_RESTARTED,
	 * ACTION_WEB_SOCKET_START, ACTION_ASK_FOR_USER_DEVICES and DEVICE_FOUND_BY_CONNECTION are
	 * registered in addFilterActions but match no case, so those broadcasts arrive and change
	 * nothing here.
	 */
	public static final String ACTION_ALARM_RING = "ACTION.ALARM.RING";
	public static final String ACTION_ASK_FOR_USER_DEVICES = "ACTION.ASK.FOR.USER.DEVICES";
	public static final String ACTION_CALL_BLE_DEVICE = "ACTION.CALL.BLE.DEVICE";
	public static final String ACTION_CONNECTED = "ACTION.CONNECTED";
	public static final String ACTION_DATA_CHANGE = "ACTION.DATA.CHANGE";
	public static final String ACTION_DEVICE_REPORTED_FOUND = "ACTION.DEVICE.REPORTED.FOUND";
	public static final String ACTION_DEVICE_REPORTED_LOST = "ACTION.DEVICE.REPORTED.LOST";
	public static final String ACTION_DEVICE_UPDATE = "ACTION.DEVICE.UPDATE";
	public static final String ACTION_DEVICE_UPDATE_FINISHED = "ACTION.DEVICE.UPDATE.FINISHED";
	public static final String ACTION_DEVICE_UPDATE_REQUEST = "ACTION.DEVICE.UPDATE.REQUEST";
	public static final String ACTION_DISCONNECTED = "ACTION.DISCONNECTED";
	public static final String ACTION_FORCE_CONNECT_DEVICE = "ACTION.FORCE.CONNECT.DEVICE";
	public static final String ACTION_LOCATION_READY = "ACTION.LOCATION.READY";
	public static final String ACTION_NEW_SHARED_DEVICE = "ACTION.NEW.SHARED.DEVICE";
	public static final String ACTION_NOTIFICATION_SHOWN = "ACTION_NOTIFICATION_SHOWN";
	public static final String ACTION_NOTIFY_USER_TO_ENABLE_BUTTON_CLICK_FUNCTIONALITY = "ACTION.NOTIFY.USER.TO.ENABLE.BUTTON.CLICK.FUNCTIONALITY";
	public static final String ACTION_NTF_CONNECTED = "ACTION.NTF.CONNECTED";
	public static final String ACTION_NTF_DISCONNECTED = "ACTION.NTF.DISCONNECTED";
	public static final String ACTION_NTF_FORCE_CONNECT = "ACTION.NTF.FORCE.CONNECT";
	public static final String ACTION_NTF_FORCE_DISCONNECT = "ACTION.NTF.FORCE.DISCONNECT";
	public static final String ACTION_OPEN_MAPS = "ACTION.OPEN.MAPS";
	public static final String ACTION_READ_RSSI = "ACTION.READ.RSSI";
	public static final String ACTION_REMOVE_SHARED_DEVICE = "ACTION.REMOVE.SHARED.DEVICE";
	public static final String ACTION_RESTARTED = "ACTION.RESTARTED";
	public static final String ACTION_RING_MOBILE = "ACTION.MOBILE.RING";
	public static final String ACTION_SEND_DEVICES_2JS = "ACTION.SEND.DEVICES.2.JS";
	public static final String ACTION_SEND_LOCATION_2_JS = "ACTION.SEND.LOCATION.2.JS";
	public static final String ACTION_SEND_SOS_EVENT = "ACTION.SEND.SOS.EVENT";
	public static final String ACTION_TORDALIO_RSSI_REPORT = "ACTION.TORDALIO.RSSI.REPORT";
	public static final String ACTION_START_ALTBEACON = "ACTION_START_ALTBEACON";
	public static final String ACTION_START_RINGING = "ACTION.START.RINGING";
	public static final String ACTION_STOP_ALTBEACON = "ACTION.STOP.ALTBEACON";
	public static final String ACTION_STOP_CALL_BLE_DEVICE = "ACTION.STOP.CALL.BLE.DEVICE";
	public static final String ACTION_STOP_RINGING = "ACTION.STOP.RINGING";
	public static final String ACTION_UPLOAD_DEVICE_SETTINGS = "ACTION.UPLOAD.DEVICE.SETTINGS";
	public static final String ACTION_WEB_SOCKET_START = "ACTION.WEB.SOCKET.START";
	/**
	 * Notification and job IDs are negative bases, and per-device IDs add the device's index in
	 * allDevices. For example, RING_NOTIFICATION_ID + device + 1 for index 2 is -221 + 2 + 1 =
	 * -218. That same number is the separation job ID, so removing or reordering devices shifts
	 * every later device's IDs.
	 */
	public static final int BLUETOOTH_ID = -35;
	public static final int BTN_CLICK_NOT_SETUP = -945;
	/**
	 * initTopicListening prefixes each topic with Constants.APP_FOR_HEADERS and a dash.
	 * UPDATE_SERVER_TOPIC also gets a bucket suffix from 1 to 4.
	 */
	public static final String CROWD_FOUND_TOPIC = "device-crowd-found";
	public static final String DEVICE_FOUND_BY_CONNECTION = "DEVICE.FOUND.BY.CONNECTION";
	public static final String FIREBASE_TOKEN_CHANGED = "FIREBASE.TOKEN.CHANGED";
	public static final String GET_SHARED_LOCATIONS_4_USER = "GET.SHARED.LOCATIONS.4.USER";
	public static final String INIT_UPDATE_TO_SERVER = "INIT.UPDATE.TO.SERVER";
	public static final String INIT_WEB_HOOK = "INIT.WEB.HOOK";
	public static final int ITRACK_CONNECT_ID = -500;
	public static final int ITRACK_DISCONNECT_ID = -400;
	public static final int ITRACK_RSSI_ID = -300;
	public static final int LOCATION_ID = -34;
	public static final int NEAR_BY_NOTIFICATION_ID = -33;
	public static final String REPORTED_FOUND_TOPIC = "device-reported-found";
	public static final String REPORTED_LOST_TOPIC = "device-reported-lost";
	public static final int RING_NOTIFICATION_ID = -221;
	public static final int RSSI_ALERT_ID = -10000;
	public static final String SHOULD_SHOW_NOTIFICATION_FOR_AUDIO = "SHOULD_SHOW_NOTIFICATION_FOR_AUDIO";
	public static final String TORDALIO_RING = "TORDALIO.RING";
	public static final String TOGGLE_CAMERA_MODE = "TOGGLE.CAMERA.MODE";
	public static final String UPDATE_SERVER_TOPIC = "ios-update-push";
	public static final String USER_DEVICE_IN_AREA = "USER.DEVICE.IN.AREA";

	protected static final String TAG = "AutoConnect";
	/**
	 * ID of the foreground notification started in onStartCommand; changeData posts a fresh
	 * notification under the same ID so its text follows a language change.
	 */
	private static final int STICKY_NOTIFICATION_ID = 111;


	/**
	 * Name/value pairs from the database. They are looked up by name ("sos-code",
	 * "sep-notification-type", "language") and handed to every BluetoothConnect on init and in
	 * updateBleConnections.
	 */
	private ArrayList<Setting> settings = new ArrayList<>();

	private ArrayList<Alarm> alarms = new ArrayList<>();
	private ArrayList<NearByDevice> nearByDevicesValues = new ArrayList<>();
	private ArrayList<NamedLocation> namedLocations = new ArrayList<>();
	/**
	 * PendingIntents in the order initAlarms scheduled them. Each alarm intent's "POS" extra is
	 * its index here, which is why actionAlarmRing and changeData rebuild the whole list with
	 * cancelAlarms followed by initAlarms rather than editing entries.
	 */
	private ArrayList<PendingIntent> activeAlarms = new ArrayList<>();
	/**
	 * Main in-memory device list. Positions in it are captured by location and HTTP callbacks and
	 * folded into notification and job IDs, so removing an entry while such a callback is pending
	 * changes which device that position refers to.
	 */
	private ArrayList<Device> allDevices = new ArrayList<>();
	private ArrayList<ThirdPartyDevice> thirdPartyDevices = new ArrayList<>();
	private ArrayList<LocationShare> locationShares = new ArrayList<>();
	/**
	 * IDs of notifications reported through ACTION_NOTIFICATION_SHOWN or raised by separation
	 * runnables. actionDisconnected will not schedule a new separation alert for a device whose ID
	 * is still listed, and ACTION_STOP_RINGING removes one entry.
	 */
	private ArrayList<Integer> triggeredNotifications = new ArrayList<>();
	/**
	 * MACs queued by ACTION_UPLOAD_DEVICE_SETTINGS. uploadDeviceSettings sends each one during
	 * update2Server and drops it only after the server accepts the PUT.
	 */
	private ArrayList<String> devicesRequiringSettingsUpload = new ArrayList<>();

	/**
	 * Count of devices in DEVICE_CONNECTED state. It is recomputed by checkConnected and sent out
	 * by broadcastConnection together with the total device count.
	 */
	private int ConnectedDevices = 0;
	private boolean isBluetoothON = false;

	/**
	 * Previous location reading and the wall-clock time it was taken. actionLocationReady derives
	 * speed and bearing from them, and other methods read oldLocation as the phone's current
	 * position; it stays null until the first non-null reading.
	 */
	private Location oldLocation = null;
	private long oldTimeStamp = 0;

	/**
	 * Runs on the background HandlerThread created in onCreate and carries the delayed
	 * device-update runnables. It stays null when onCreate finds no token file.
	 */
	private Handler handler = null;

	private String URL = "https://service.example/api/v1/";

	private LocationHandlerFused locHandler = null;
	private BroadcastReceiver broadcastReceiver;
	/**
	 * The service itself, used as the Context for Notifications, DeviceName and new connections.
	 */
	private Context context = this;

	/**
	 * Push token registered with the server by actionTokenChanged. It is distinct from token, the
	 * session token read from the cache file and sent with every HttpRequest.
	 */
	private String firebaseToken;
	private String token;
	private String username;

	private int userId;
	private DBHelper dbHelper;

	private Notifications notification;
	private Audio audio = null;
	/**
	 * Pairs Audio play and stop calls. It is set by the ringing paths and separation runnables and
	 * cleared by actionStopRinging or the timed stop task, so a second ring request while it is
	 * true does not start audio twice.
	 */
	private boolean isRinging  = false;

	/**
	 * True until actionLocationReady sees its first non-null reading. At that point the push token
	 * is registered again, because the earlier registration carried no coordinates.
	 */
	private boolean isFirstLocation = true;
	private AlarmManager alarmMgr = null;

	/**
	 * Single dispatch point for both registrations of broadcastReceiver. Both
	 * LocalBroadcastManager and a receiver registered without a Handler deliver on the main
	 * thread, so these handlers run one at a time there.
	 */
	private void switchCaseOnIntentBroadcast(Intent intent) {
		Logger.i(TAG, "Broadcast received!!!!!" + intent.getAction());
		// Fetched once per broadcast and passed to the ringing and Bluetooth-state handlers, which
		// use it to cancel ring and Bluetooth notifications.
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		switch (intent.getAction()) {
			case AutoConnect.ACTION_CONNECTED:
				actionConnected(intent);
				break;
			case AutoConnect.ACTION_DISCONNECTED:
				actionDisconnected(intent);
				break;
			case AutoConnect.ACTION_START_RINGING:
				actionStartRinging(notificationManager, intent);
				break;
			case AutoConnect.ACTION_STOP_RINGING:
				// The ring notification's ID is removed from triggeredNotifications before audio
				// stops, so a later disconnection of the same device can schedule a new separation
				// alert. An ID of -1 means the extra was absent and the list is left alone.
				int notificationID = intent.getIntExtra("NOTIFICATION_ID", -1);
				if (notificationID != -1) {
					int visibleNotificationPosition = isNotificationVisible(notificationID);
					if(visibleNotificationPosition != -1){
						triggeredNotifications.remove(visibleNotificationPosition);
					}
				}
				actionStopRinging(notificationManager);
				break;
			case AutoConnect.ACTION_DATA_CHANGE:
				changeData();
				break;
			case AutoConnect.ACTION_LOCATION_READY:
				actionLocationReady();
				break;
			case AutoConnect.ACTION_SEND_SOS_EVENT:
				actionSendSOSEvent();
				break;
			case BluetoothAdapter.ACTION_STATE_CHANGED:
				actionBTStateChanged(intent, notificationManager);
				break;
			case AutoConnect.ACTION_SEND_LOCATION_2_JS:
				actionSendLocation2Js();
				break;
			case AutoConnect.ACTION_DEVICE_REPORTED_LOST:
				actionCheckForConnectedLostDevice(intent);
				break;
			case AutoConnect.ACTION_DEVICE_REPORTED_FOUND:
				checkFoundDevice(intent);
                break;
			case AutoConnect.ACTION_SEND_DEVICES_2JS:
				// Connected devices are first stamped with the phone's last position, so the
				// published lists carry current coordinates for them.
				updateConnectedDevicesLocation();
				new Devices2JSHandler(getApplicationContext(), thirdPartyDevices).commit();
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
				break;
			case ACTION_CALL_BLE_DEVICE:
                startStopCalling(intent, true);
				break;
			case ACTION_STOP_CALL_BLE_DEVICE:
                startStopCalling(intent, false);
				break;
			case ACTION_READ_RSSI:
				actionReadRssi(intent);
				break;
			case ACTION_ALARM_RING:
				actionAlarmRing(intent);
				break;
			case ACTION_NEW_SHARED_DEVICE:
				actionNewSharedDevice();
				break;
			case ACTION_REMOVE_SHARED_DEVICE:
				actionRemoveSharedDevice();
				break;
			case ACTION_NTF_CONNECTED:
				// A notify-only device reported in range is raised only from DEVICE_DISCONNECTED
				// to DEVICE_REACHABLE_IBEACON. A device already connected or reachable keeps its
				// state, and an unknown DUUID gives -1 and is ignored.
				int connectedPos = findDevicePos(allDevices, IntentHandler.getStringExtraForIntent(intent, "DUUID"));
				if (connectedPos >= 0 && allDevices.get(connectedPos).getIsConnected() == Constants.DEVICE_DISCONNECTED) {
					allDevices.get(connectedPos).setIsConnected(Constants.DEVICE_REACHABLE_IBEACON);
					new Devices2JSHandler(getApplicationContext(), allDevices).commit();
				}
				break;
			case ACTION_NTF_DISCONNECTED:
				int position = findDevicePos(allDevices, IntentHandler.getStringExtraForIntent(intent, "DUUID"));
				if (position >= 0) {
					// The device is marked disconnected only when no live BluetoothConnect reports
					// a connection. The phone's last known location becomes the device's last seen
					// point, and if the location lookup fails the state is left unchanged.
					if (!checkIfNTFDeviceIsConnected(position)) {
						locHandler.getLastKnownLocation(new LocationCallbackContext() {
							@Override
							public void then(Location location) {
								allDevices.get(position).setIsConnected(Constants.DEVICE_DISCONNECTED);
								updateDeviceLocation(allDevices.get(position).getMac(), location);
								new Devices2JSHandler(getApplicationContext(), allDevices).commit();
							}

							@Override
							public void error(Exception err) {
								Logger.e(TAG, err.getMessage() + "");
							}
						});
					}
				}
				break;
			case ACTION_NTF_FORCE_CONNECT:
				actionNTFForceConnect(IntentHandler.getStringExtraForIntent(intent, "MAC"));
				break;
			case ACTION_NTF_FORCE_DISCONNECT:
				actionNTFForceDisconnect(IntentHandler.getStringExtraForIntent(intent, "MAC"));
				break;
			case ACTION_NOTIFY_USER_TO_ENABLE_BUTTON_CLICK_FUNCTIONALITY:
				Notifications btnClickNot = new Notifications(
					context, getStringResource(R.string.btn_press_not_set_title),
					getStringResource(R.string.btn_press_not_set_message));
				// Uses the fixed ID BTN_CLICK_NOT_SETUP, so repeated broadcasts reuse one
				// notification ID rather than a per-device one.
				btnClickNot.show(BTN_CLICK_NOT_SETUP, false);
				break;
			case ACTION_FORCE_CONNECT_DEVICE:
				actionForceConnectDevice(IntentHandler.getStringExtraForIntent(intent, "MAC"));
				break;
            case FIREBASE_TOKEN_CHANGED:
				// The new push token is kept in firebaseToken so that actionLocationReady can send
				// it again with coordinates after the first location reading.
				firebaseToken = IntentHandler.getStringExtraForIntent(intent, "TOKEN");
                actionTokenChanged(firebaseToken);
                break;
			// The system sends ACL broadcasts for every Bluetooth device. The handlers act only on
			// addresses found in thirdPartyDevices.
			case "android.bluetooth.device.action.ACL_CONNECTED":
				thirdPartyDeviceConnected(intent);
				break;
			case "android.bluetooth.device.action.ACL_DISCONNECTED":
				thirdPartyDeviceDisconnected(intent);
				break;
			case ACTION_UPLOAD_DEVICE_SETTINGS:
				// With choice true, the MAC is queued once, and a MAC already queued
				// case-insensitively is not added again. With choice false, a queued MAC is
				// removed. Other combinations do nothing.
				boolean choice = intent.getBooleanExtra("choice", false);
				String mac = intent.getStringExtra("mac");
				int deviceIndex = checkScheduledDeviceExists(mac);
				if(choice && deviceIndex == -1){
					devicesRequiringSettingsUpload.add(mac);
				}else if(!choice && deviceIndex != -1){
					devicesRequiringSettingsUpload.remove(mac);
				}
				break;
			case INIT_UPDATE_TO_SERVER:
				update2Server();
				break;
			case INIT_WEB_HOOK:
				runWebHook(IntentHandler.getStringExtraForIntent(intent, "CLICK_TYPE"));
				break;
			case GET_SHARED_LOCATIONS_4_USER:
				getLocationShareData4User();
				break;
			case TORDALIO_RING:
				Logger.i(TAG, "Will ring TordaLio");
				actionToggleSpotyRing(IntentHandler.getStringExtraForIntent(intent, "DUUID"), IntentHandler.getBooleanExtraForIntent(intent, "RING"));
				break;
			case ACTION_RING_MOBILE:
				actionRingMobile(intent);
				break;
			case TOGGLE_CAMERA_MODE:
				// Any ringing is stopped first. The camera flag is then pushed to every connected
				// device's connection; devices that connect later receive it in actionConnected.
				actionStopRinging(notificationManager);
				CameraMode = IntentHandler.getBooleanExtraForIntent(intent, "ENABLED");
				Logger.i("CAMERA","Changing camera mode to: " + CameraMode);
				for(Device device : allDevices){
					if(device.getIsConnected() == DEVICE_CONNECTED && device.getConnection() != null){
						device.getConnection().toggleCameraMode(CameraMode);
					}
				}
				break;
			case USER_DEVICE_IN_AREA:
				// Zero is the default when an extra is missing, so a zero major or minor skips the
				// lookup.
				int major = IntentHandler.getIntExtraForIntent(intent, "MAJOR", 0);
				int minor = IntentHandler.getIntExtraForIntent(intent, "MINOR", 0);
				if(major != 0 && minor != 0) {
					actionConnectNearbyUserDevice(major, minor);
				}
				break;
			case ACTION_OPEN_MAPS:
				// Any ringing is stopped before the map link from the extra is opened in whatever
				// app handles ACTION_VIEW for it.
				actionStopRinging(notificationManager);
				String url = intent.getStringExtra("location_link");
				Uri gmmIntentUri = Uri.parse(url);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //this line is necessary when starting activity from a service!
				startActivity(mapIntent);
				break;
			case "activity_intent":
				actionActivityDetected(intent);
				break;
			case ACTION_DEVICE_UPDATE_FINISHED:
				actionGetUpdatedDeviceData(intent);
				break;
			case ACTION_DEVICE_UPDATE:
				actionUploadDevice(intent);
				break;
			case ACTION_DEVICE_UPDATE_REQUEST:
				actionRequestDeviceUpdate(intent);
				break;
			case ACTION_TORDALIO_RSSI_REPORT:
				actionRSSIAlert(intent);
				break;
			case AutoConnect.ACTION_NOTIFICATION_SHOWN:
				// Each shown notification's ID is appended, and duplicates are allowed.
				// isNotificationVisible finds the first copy, so ACTION_STOP_RINGING removes one
				// copy per call.
				int id = intent.getIntExtra("notificationID", -1);
				if(id != -1){
					triggeredNotifications.add(id);
				}
				break;
		}
	}

	/**
	 * Handles a reported-lost push. A device that is connected right now is evidently beside the
	 * phone, so it is flagged lost once in memory and in the database and reported found at the
	 * phone's location. A disconnected device is only flagged in memory, and a broadcast missing
	 * any of the six extras is ignored.
	 */
	private void actionCheckForConnectedLostDevice(Intent intent) {
		ArrayList<String> requiredExtra = new ArrayList<String>() {{
			add("DUUID");
			add("MAJOR");
			add("MINOR");
			add("LAT");
			add("LON");
			add("PROXIMITY");
		}};
		if(AltBeaconMonitoring.hasAllExtras(intent, requiredExtra)) {
			String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
			int pos = findDevicePos(allDevices, DUUID);
			// The getIsReportedLost() == 0 test means only the first lost notice for a connected
			// device triggers a found upload; later notices leave it alone until a "found" push
			// clears the flag in checkFoundDevice.
			if (pos != -1 && allDevices.get(pos).getIsConnected() == Constants.DEVICE_CONNECTED && allDevices.get(pos).getIsReportedLost() == 0) {
				allDevices.get(pos).setIsReportedLost(1);
				getDbHelper().updateReportedLost(allDevices.get(pos), 1);
				locHandler.getLastKnownLocation(new LocationCallbackContext() {
					@Override
					public void then(Location location) {
						uploadFoundDevice(allDevices.get(pos), location);
					}

					@Override
					public void error(Exception err) {
						// Fallback to the location handler's cached reading. If that is null,
						// uploadFoundDevice sends nothing.
						Location lastKnownLocation = locHandler.get();
						uploadFoundDevice(allDevices.get(pos), lastKnownLocation);
					}
				});
			} else if (pos != -1 && allDevices.get(pos).getIsConnected() == Constants.DEVICE_DISCONNECTED) {
				allDevices.get(pos).setIsReportedLost(1);
			}
		}
	}

	/**
	 * Asks the server to refresh one device's location, then fetches the result after a delay. A
	 * new request is allowed only when no update runnable is pending and at least two minutes have
	 * passed since the last accepted request. For example, a last request 90000 ms ago gives 90000
	 * < 120000 and shows the cooldown toast instead.
	 */
	private void actionRequestDeviceUpdate(Intent intent) {
		String duuid = intent.getStringExtra("duuid");
		int pos = findDevicePos(allDevices, duuid);
		String URL_GET_DEVICE = this.URL + "devices/request/location/update/" ;
		if(pos != -1) {
			if (isNetworkAvailable()) {
				if(allDevices.get(pos).getUpdateRunnable() == null) {
					long offset = new Date().getTime() - allDevices.get(pos).getLastUpdateRequest();
					if (offset >= 2*60*1000) {
						JSONObject body = new JSONObject();
						Toast.makeText(getBaseContext(), R.string.device_update_start, Toast.LENGTH_LONG).show();
						try {
							body.put("duuid", duuid);
							// On success, the request time is stamped and
							// actionGetUpdatedDeviceData is posted to the background handler 10
							// seconds later. The non-null runnable blocks new requests until
							// updateSpecificDevice clears it after a successful fetch.
							new HttpRequest(this, URL_GET_DEVICE).post(body.toString(), token, new HttpObjectCallback() {
								@Override
								public void then(JSONObject success) {
									Logger.i(TAG, "Request made to server");
									allDevices.get(pos).setLastUpdateRequest(new Date().getTime());
									allDevices.get(pos).setUpdateRunnable(() -> actionGetUpdatedDeviceData(intent));
									handler.postDelayed(allDevices.get(pos).getUpdateRunnable(), 10000);
								}

								@Override
								public void error(VolleyError err) {
									Logger.e(TAG, "aa " + err.getMessage());
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						Toast.makeText(getBaseContext(), R.string.device_update_cooldown, Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getBaseContext(), R.string.device_update_in_progress, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Fetches the device's server-side location when the network is up. It runs either from the
	 * delayed runnable on the handler thread or directly from the ACTION_DEVICE_UPDATE_FINISHED
	 * broadcast.
	 */
	private void actionGetUpdatedDeviceData(Intent intent) {
		String duuid = intent.getStringExtra("duuid");
		int pos = findDevicePos(allDevices, duuid);
		if(pos != -1) {
			if (isNetworkAvailable()) {
				Logger.i(TAG, "Getting new device values");
				updateSpecificDevice(duuid, pos);
			} else {
				Logger.e(TAG, "Network Unavailable. Cannot connect to server");
			}
		}
	}

	/**
	 * Sends one device's location to the server using the phone's last known location.
	 * createDevicesObject decides per device whether that reading or the device's stored
	 * coordinates go into the body.
	 */
	private void actionUploadDevice(Intent intent) {
		String duuid = intent.getStringExtra("duuid");
		int pos = findDevicePos(allDevices, duuid);
		if(pos != -1) {
			if (isNetworkAvailable()) {
				Logger.i(TAG, "Updating server with new device values");
				if (locHandler != null) {
					locHandler.getLastKnownLocation(new LocationCallbackContext() {
						@Override
						public void then(Location location) {
							JSONObject body = createDevicesObject(allDevices.get(pos).getMac(), location);
							uploadDeviceLocation2Cloud(body);
						}

						@Override
						public void error(Exception err) {
							Logger.e(TAG, err.getMessage());
						}
					});
					// This log runs as soon as the location request is queued, before the callback
					// builds and uploads the body.
					Logger.i(TAG, "Update completed successfully");
				}
			} else {
				Logger.e(TAG, "Network Unavailable. Cannot connect to server");
			}
		}
	}

	/**
	 * Posts a single device body built by createDevicesObject; the bulk variant is
	 * uploadDeviceLocations2Cloud.
	 */
	private void uploadDeviceLocation2Cloud(JSONObject body){
		String deviceUpdate = URL +  "devices/change/location";
		new HttpRequest(this, deviceUpdate).post(body.toString(), token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject success) {
				Logger.i(TAG, "Uploaded device Location to server");
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "aa " + err.getMessage());
			}
		});
	}

	/**
	 * GETs the stored location for one DUUID and overwrites the in-memory last seen time and
	 * coordinates; the database is not written here. It then removes any pending update runnable,
	 * which reopens actionRequestDeviceUpdate for that device, and publishes the list.
	 */
	private void updateSpecificDevice(String duuid, int pos){
		String URL_GET_DEVICE = this.URL + "devices/get/location/" + duuid;
		new HttpRequest(this, URL_GET_DEVICE).get(token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject device) {
				Logger.i(TAG, "Got device Location from server");
				try {
					// LAST_SEEN is parsed as UTC ISO time. convertISODate falls back to fixDate
					// rather than returning null, so a malformed value yields another device's
					// time or 0 rather than an exception.
					long lastSeen = convertISODate(device.getString("LAST_SEEN")).getTime();
					double latitude = device.getDouble("LATITUDE");
					double longitude = device.getDouble("LONGITUDE");

					allDevices.get(pos).setLastSeen(lastSeen);
					allDevices.get(pos).setLatitude(latitude);
					allDevices.get(pos).setLongitude(longitude);
					if(allDevices.get(pos).getUpdateRunnable() != null){
						handler.removeCallbacks(allDevices.get(pos).getUpdateRunnable());
						allDevices.get(pos).setUpdateRunnable(null);
					}
					new Devices2JSHandler(getApplicationContext(), allDevices).commit();
					Toast.makeText(getBaseContext(), getStringResource(R.string.device_updated),Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "aa " + err.getMessage());
			}
		});
	}

	/**
	 * Case-insensitive lookup in devicesRequiringSettingsUpload; returns the index, or -1 when the
	 * MAC is not queued.
	 */
	private int checkScheduledDeviceExists(String mac){
		for(int i = 0; i < devicesRequiringSettingsUpload.size(); i++){
			if(devicesRequiringSettingsUpload.get(i).equalsIgnoreCase(mac)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first matching ID in triggeredNotifications, or -1. The Integer
	 * element is unboxed for ==, so values are compared, not object identity.
	 */
	private int isNotificationVisible(int notificationID){
		for(int i = 0; i < triggeredNotifications.size(); i++){
			if(triggeredNotifications.get(i) == notificationID){
				return i;
			}
		}
		return -1;
	}

	/**
	 * A beacon sighting of one of the user's devices resets its connection retry counter and, if
	 * Bluetooth is on, re-inits the existing connection. Devices without a connection object, such
	 * as notify-only ones, are skipped.
	 */
	private void actionConnectNearbyUserDevice(int major, int minor) {
		Device userDevice = findDeviceByMajorMinor(major, minor);
		if(userDevice != null && userDevice.getConnection() != null){
			userDevice.getConnection().resetUnsuccessfulConnectionTries();
			if(isBluetoothON) {
				reestablishConnection(userDevice.getMac());
			}
		}
	}

	/**
	 * Stamps every connected tracker and third-party device with the phone's last position and
	 * writes each to the database. Nothing changes before the first location reading, when
	 * oldLocation is null. Tracker devices share one timestamp, while each third-party device
	 * takes its own.
	 */
	private void updateConnectedDevicesLocation(){
		long timeStamp = new Date().getTime();
		for(Device device : allDevices) {
			if(device.getIsConnected() == DEVICE_CONNECTED) {
				if(oldLocation != null) {
					device.setLastSeen(timeStamp);
					device.setLatitude(oldLocation.getLatitude());
					device.setLongitude(oldLocation.getLongitude());
					getDbHelper().updateDevices(device.getDUUID(), timeStamp, device.getLongitude(), device.getLatitude());
				}
			}
		}
		for(ThirdPartyDevice device : thirdPartyDevices) {
			if(device.getConnectionStatus() == DEVICE_CONNECTED) {
				if(oldLocation != null) {
					device.setLastSeen(new Date().getTime());
					device.setLatitude(oldLocation.getLatitude());
					device.setLongitude(oldLocation.getLongitude());
					getDbHelper().updateThirdPartyDevices(device);
				}
			}
		}
	}

	/**
	 * One filter feeds both the LocalBroadcastManager registration and registerGlobalReceiver,
	 * which splits it further. An action missing here never reaches switchCaseOnIntentBroadcast
	 * even if it has a case there.
	 */
	private void addFilterActions(IntentFilter intentFilter) {
		intentFilter.addAction("activity_intent");
		intentFilter.addAction(AutoConnect.ACTION_RESTARTED);
		intentFilter.addAction(AutoConnect.ACTION_DISCONNECTED);
		intentFilter.addAction(AutoConnect.ACTION_CONNECTED);
		intentFilter.addAction(AutoConnect.ACTION_START_RINGING);
		intentFilter.addAction(AutoConnect.ACTION_STOP_RINGING);
		intentFilter.addAction(AutoConnect.ACTION_DATA_CHANGE);
		intentFilter.addAction(AutoConnect.ACTION_LOCATION_READY);
		intentFilter.addAction(AutoConnect.ACTION_SEND_SOS_EVENT);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(AutoConnect.ACTION_SEND_LOCATION_2_JS);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_REPORTED_LOST);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_REPORTED_FOUND);
		intentFilter.addAction(AutoConnect.ACTION_WEB_SOCKET_START);
		intentFilter.addAction(AutoConnect.ACTION_SEND_DEVICES_2JS);
		intentFilter.addAction(AutoConnect.ACTION_CALL_BLE_DEVICE);
		intentFilter.addAction(AutoConnect.ACTION_STOP_CALL_BLE_DEVICE);
		intentFilter.addAction(AutoConnect.ACTION_READ_RSSI);
		intentFilter.addAction(AutoConnect.ACTION_ALARM_RING);
		intentFilter.addAction(AutoConnect.ACTION_NEW_SHARED_DEVICE);
		intentFilter.addAction(AutoConnect.ACTION_REMOVE_SHARED_DEVICE);
		intentFilter.addAction(AutoConnect.ACTION_NTF_CONNECTED);
		intentFilter.addAction(AutoConnect.ACTION_NTF_DISCONNECTED);
		intentFilter.addAction(AutoConnect.ACTION_NTF_FORCE_CONNECT);
		intentFilter.addAction(AutoConnect.ACTION_NTF_FORCE_DISCONNECT);
		intentFilter.addAction(AutoConnect.ACTION_NOTIFY_USER_TO_ENABLE_BUTTON_CLICK_FUNCTIONALITY);
		intentFilter.addAction(AutoConnect.FIREBASE_TOKEN_CHANGED);
		intentFilter.addAction("DEVICE.FOUND.BY.CONNECTION");
		intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		intentFilter.addAction(AutoConnect.INIT_UPDATE_TO_SERVER);
		intentFilter.addAction(AutoConnect.INIT_WEB_HOOK);
		intentFilter.addAction(AutoConnect.GET_SHARED_LOCATIONS_4_USER);
		intentFilter.addAction(AutoConnect.TORDALIO_RING);
		intentFilter.addAction(AutoConnect.TOGGLE_CAMERA_MODE);
		intentFilter.addAction(AutoConnect.ACTION_FORCE_CONNECT_DEVICE);
		intentFilter.addAction(AutoConnect.USER_DEVICE_IN_AREA);
		intentFilter.addAction(AutoConnect.ACTION_ASK_FOR_USER_DEVICES);
		intentFilter.addAction(AutoConnect.ACTION_RING_MOBILE);
		intentFilter.addAction(AutoConnect.ACTION_OPEN_MAPS);
		intentFilter.addAction(AutoConnect.ACTION_UPLOAD_DEVICE_SETTINGS);
		intentFilter.addAction(AutoConnect.ACTION_NOTIFICATION_SHOWN);
		intentFilter.addAction(AutoConnect.ACTION_TORDALIO_RSSI_REPORT);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_UPDATE);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_UPDATE_FINISHED);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_UPDATE_REQUEST);
		intentFilter.addAction(AutoConnect.ACTION_DEVICE_REPORTED_LOST);
	}

	/**
	 * Calls startForeground first so the service is in the foreground before any slower work. It
	 * then reloads all lists, resets device states with initDevices before connecting, and pushes
	 * state to the server. Devices are connected only when the adapter is already on; otherwise
	 * actionBTStateChanged connects them when Bluetooth turns on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(STICKY_NOTIFICATION_ID, createForegroundNotification());
		Logger.i(TAG, "onStartCommand of service");
		// The DeviceName library answers asynchronously. Until modelName is set,
		// initUpdateMobileLocation uses DeviceName.getDeviceName() instead.
		DeviceName.with(context).request((response, error) -> modelName = response.getName());
		try {
            // An IOException while preparing audio leaves audio null; the ringing paths call it
            // without a null check.
            audio = new Audio(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		updateData();

		if(trackingFunctionality) {
			startTracking();
		}
		// Every device starts as DEVICE_DISCONNECTED, so states after a restart come only from
		// fresh connection and beacon events.
		initDevices();

		update2Server();
		getLocationShareData4User();

		if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			isBluetoothON = true;
			connectAll();
		} else {
			isBluetoothON = false;
		}
		// On the first start the push token is read through FBMessagingService and registered with
		// the server if it is not empty. Later starts keep the token already held in memory.
		if(firebaseToken == null){
			firebaseToken = FBMessagingService.getFirebaseToken(this);
			Logger.e("TOKEN", "--------------------------------------" + (firebaseToken != null && !firebaseToken.isEmpty() ? "received" : "empty"));
			if(!firebaseToken.equalsIgnoreCase("")){
				actionTokenChanged(firebaseToken);
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed and to call
		// onStartCommand again with a null Intent.
		return START_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	/**
	 * Notification channels are created unconditionally. Everything else runs only when the token
	 * file exists, so with no token file no receiver is registered, no broadcast reaches this
	 * service, and locHandler, handler and alarmMgr stay null.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG,"onCreate of service");
		createServiceNotificationChannel();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNewChannel("SAN", "Separation Alert Notifications", NotificationManager.IMPORTANCE_MAX);
		}
		if(checkIfLoggedIn()) {
			dbHelper = DBHelper.getInstance(this);
			locHandler = new LocationHandlerFused(this);
			locHandler.handleFusedLocationUpdates();
			// Location updates start in the "still" profile; locationTrackingDecision later
			// restarts or stops them according to the detected activity.
			locHandler.startLocationUpdates(STILL);
			broadcastScanning();
			userId = getDbHelper().getUserID();
			alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			wfh = new WifiHandler(this);
			// Background-priority thread whose looper backs handler. onDestroy quits that looper.
			HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			initTopicListening();
			handler = new Handler(thread.getLooper());
			// One receiver object serves both registrations, so a broadcast delivered both locally
			// and globally is handled twice.
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					switchCaseOnIntentBroadcast(intent);
				}
			};
			IntentFilter intentFilter = new IntentFilter();

			addFilterActions(intentFilter);
			LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
			registerGlobalReceiver(intentFilter);
			ServiceCheckerHandler servicePinger = new ServiceCheckerHandler(this);
			servicePinger.enable();
		}
	}

	/**
	 * Splits the combined filter. The three Bluetooth system actions go into a filter registered
	 * with no restriction, because the system sends them. All app actions go into a filter
	 * registered as not exported on Android 13 and later.
	 */
	private void registerGlobalReceiver(IntentFilter intentFilter) {
		IntentFilter systemFilter = new IntentFilter();
		IntentFilter appFilter = new IntentFilter();
		for (int i = 0; i < intentFilter.countActions(); i++) {
			String action = intentFilter.getAction(i);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
					|| "android.bluetooth.device.action.ACL_CONNECTED".equals(action)
					|| "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
				systemFilter.addAction(action);
			} else {
				appFilter.addAction(action);
			}
		}
		registerReceiver(broadcastReceiver, systemFilter);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before Android 13 a receiver is exported; the permission keeps its sender in this app.
			registerReceiver(broadcastReceiver, appFilter, getPackageName() + ".permission.APP_BROADCAST", null);
		}
	}

	/**
	 * Kills every device connection, then quits the handler looper once messages already due have
	 * run. The catch absorbs the IllegalArgumentException thrown when unregistering a receiver
	 * that is not registered, as happens when onCreate found no token.
	 */
	@Override
	public void onDestroy() {
		Logger.i(TAG, "On Destroy Autoconnect");
		for(Device device : allDevices) {
			if(device.getConnection() != null) {
				device.getConnection().kill();
			}
		}
		if (handler != null) {
			handler.getLooper().quitSafely();
		}
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
			this.unregisterReceiver(broadcastReceiver);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Creates a channel with lights, badge and public lock-screen visibility. onCreate uses it for
	 * the "SAN" separation-alert channel at maximum importance, and it does nothing below Android
	 * O.
	 */
	public void createNewChannel(String ChannelID, String description, int importance) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(ChannelID, description, importance);
			channel.enableLights(true);
			channel.setLightColor(Color.GREEN);
			channel.setShowBadge(true);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}

	/**
	 * Registers the push token with the server together with the Android ID, model, manufacturer
	 * and OS version. JSONObject.put with a null value removes the key, so before the first
	 * location reading LATITUDE and LONGITUDE are left out of the body rather than sent as null.
	 */
	private void actionTokenChanged(String fireBaseToken) {
		final String URL_PUSH_NOTIFY = URL + "notify/register/";

		JSONObject body = new JSONObject();
		try {
			body.put("DEVICE_TOKEN", fireBaseToken);
			body.put("CREATED_AT", new Date().getTime());
			body.put("DEVICE_UUID", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			body.put("MODEL", Build.MODEL);
			body.put("MANUFACTURER", Build.MANUFACTURER);
			body.put("PLATFORM", "Android");
			body.put("LAST_SEEN", new Date().getTime());
			body.put("LATITUDE", this.oldLocation != null ? Double.valueOf(this.oldLocation.getLatitude()) : null);
			body.put("LONGITUDE", this.oldLocation != null ? Double.valueOf(this.oldLocation.getLongitude()) : null);
			// From Android M onward the release string is sent. For Lollipop, Lollipop MR1 and
			// KitKat a fixed version string is used, and any other level sends no VERSION key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				body.put("VERSION", Build.VERSION.RELEASE);
			} else {
				switch (Build.VERSION.SDK_INT) {
					case Build.VERSION_CODES.LOLLIPOP:
						body.put("VERSION","5.0.0");
						break;
					case Build.VERSION_CODES.LOLLIPOP_MR1:
						body.put("VERSION","5.1.0");
						break;
					case Build.VERSION_CODES.KITKAT:
						body.put("VERSION","4.4.4");
						break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.e(TAG, body.toString());

		new HttpRequest(this, URL_PUSH_NOTIFY).post(body.toString(), token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject success) {
				Logger.i(TAG, "Updated Firebase token to server");
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Cannot update Firebase token " + err.getMessage());
			}
		});
	}

	/**
	 * Attaches a fresh connection to a notify-only device. connectNTFDevice ignores a null result
	 * from findDevice and any device whose mode is not MODE_NTF_ONLY.
	 */
	private void actionNTFForceConnect(String mac) {
		Device device = findDevice(mac);
		connectNTFDevice(device);
	}

	/**
	 * Tears down the connection of every device with this MAC that has one, marks it disconnected
	 * and forces MODE_NTF_ONLY. It then lets updateLastSeenLocation restore a newer database
	 * position before publishing. Devices without a connection are left as they are.
	 */
	private void actionNTFForceDisconnect(String mac) {
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).getMac().equalsIgnoreCase(mac)) {
				if(allDevices.get(i).getConnection() != null){
					allDevices.get(i).getConnection().kill();
					allDevices.get(i).setConnection(null);
					allDevices.get(i).setIsConnected(Constants.DEVICE_DISCONNECTED);
					allDevices.get(i).setMode(Constants.MODE_NTF_ONLY);
					updateLastSeenLocation(i);
					new Devices2JSHandler(getApplicationContext(), allDevices).commit();
				}
			}
		}
	}

    /**
     * The ACL extra carries the BluetoothDevice. Only a known third-party device is marked
     * connected, and it gets a reconnection notice under the fixed ID -78 when its reconnection
     * alert is set to 1.
     */
    private void thirdPartyDeviceConnected(Intent intent) {
    	BluetoothDevice connectedDevice = IntentHandler.getParcelableExtraForIntent(intent, BluetoothDevice.EXTRA_DEVICE);
		Log.e(TAG, "Get connected third party device: " + connectedDevice.getAddress());
		Log.e(TAG, "Third party devices size: " + thirdPartyDevices.size());
		int tpDeviceIndex = getThirdPartyDevice(connectedDevice.getAddress());
		if(tpDeviceIndex >= 0){
			thirdPartyDevices.get(tpDeviceIndex).setConnectionStatus(Constants.DEVICE_CONNECTED);
			new Devices2JSHandler(getApplicationContext(), thirdPartyDevices).commit();
			ThirdPartyDevice tpDevice = thirdPartyDevices.get(tpDeviceIndex);
			if(tpDevice.getReconnectionAlert() == 1){
				Notifications notification = new Notifications(context, "Third party device connected", "Device with name '" + tpDevice.getName() + "' connected.");
				int notificationID = -78;
				notification.show(notificationID, false);
			}
		}
	}

	/**
	 * The state change waits for the location callback, which stamps time and coordinates and
	 * saves the device. The separation notice under ID -79 is shown at once, before that callback
	 * runs, and if the location lookup fails the device keeps its previous status.
	 */
	private void thirdPartyDeviceDisconnected(Intent intent) {
		BluetoothDevice bleDevice = IntentHandler.getParcelableExtraForIntent(intent, BluetoothDevice.EXTRA_DEVICE);
		Log.e(TAG, "Get disconnected third party device: " + bleDevice.getAddress());
		Log.e(TAG, "Third party devices size: " + thirdPartyDevices.size());
		int tpDeviceIndex = getThirdPartyDevice(bleDevice.getAddress());
		if(tpDeviceIndex >= 0){
			locHandler.getLastKnownLocation(new LocationCallbackContext() {
				@Override
				public void then(Location location) {
					thirdPartyDevices.get(tpDeviceIndex).setConnectionStatus(Constants.DEVICE_DISCONNECTED);
					thirdPartyDevices.get(tpDeviceIndex).setLastSeen(getDateTime());
					thirdPartyDevices.get(tpDeviceIndex).setLatitude(location.getLatitude());
					thirdPartyDevices.get(tpDeviceIndex).setLongitude(location.getLongitude());
					updateThirdPartyDeviceLocal(tpDeviceIndex);
					new Devices2JSHandler(getApplicationContext(), thirdPartyDevices).commit();
				}

				@Override
				public void error(Exception err) {
					Logger.e(TAG, err.getMessage() + "");
				}
			});
			ThirdPartyDevice tpDevice = thirdPartyDevices.get(tpDeviceIndex);
			if(tpDevice.getSeparationAlert() == 1){
				Notifications notification = new Notifications(context, "You are getting far away from '" + tpDevice.getName() + "'", "Smart separation alert");
				int notificationID = -79;
				notification.show(notificationID, false);
			}
		}
	}

	/**
	 * Subscribes to the lost, found and crowd-found topics. It unsubscribes from all four
	 * update-server buckets and then subscribes to the one chosen by pickServerUpdateQuarter, so
	 * server pushes on that topic reach only a share of installs.
	 */
	private void initTopicListening() {
		FirebaseMessaging.getInstance().subscribeToTopic(Constants.APP_FOR_HEADERS+"-" + REPORTED_LOST_TOPIC)
			.addOnSuccessListener(o -> Logger.i(FBMessagingService.class.getSimpleName(), "Subscribed to topic " + REPORTED_LOST_TOPIC))
		;
		FirebaseMessaging.getInstance().subscribeToTopic(Constants.APP_FOR_HEADERS+"-" + REPORTED_FOUND_TOPIC)
			.addOnSuccessListener(o -> Logger.i(FBMessagingService.class.getSimpleName(), "Subscribed to topic " + REPORTED_FOUND_TOPIC))
		;
		FirebaseMessaging.getInstance().subscribeToTopic(Constants.APP_FOR_HEADERS+"-" + CROWD_FOUND_TOPIC)
			.addOnSuccessListener(o -> Logger.i(FBMessagingService.class.getSimpleName(), "Subscribed to topic " +CROWD_FOUND_TOPIC))
		;
		for(int i = 1; i < 5; i++) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(Constants.APP_FOR_HEADERS+"-" + UPDATE_SERVER_TOPIC + "-" + i);
		}
		FirebaseMessaging.getInstance().subscribeToTopic(Constants.APP_FOR_HEADERS+"-" + UPDATE_SERVER_TOPIC+"-" + pickServerUpdateQuarter())
			.addOnSuccessListener(o -> Logger.i(FBMessagingService.class.getSimpleName(), "Subscribed to topic " + UPDATE_SERVER_TOPIC))
		;
	}

	/**
	 * Chooses a bucket from the parity of the current hour and minute. For example, 14:07 is even
	 * hour and odd minute, giving 2, and 9:20 is odd hour and even minute, giving 4. The four
	 * branches cover every parity pair, so the result is always 1 to 4.
	 */
	private int pickServerUpdateQuarter(){
		Calendar rightNow = Calendar.getInstance();
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		int min = rightNow.get(Calendar.MINUTE);
		int quarter = 0;
		if(isEven(hour) && isEven(min)){
			quarter = 1;
		}else if (isEven(hour) && !isEven(min)){
			quarter = 2;
		}else if (!isEven(hour) && !isEven(min)) {
			quarter = 3;
		}else if (!isEven(hour) && isEven(min)){
			quarter = 4;
		}
		return quarter;
	}

	/**
	 * Order matters here. The near-by alert and the lost check run before the state is set to
	 * connected. A missing position is filled from the phone, and the battery reading is stored.
	 * Any pending separation alert is cancelled, and the current camera mode is pushed. An unknown
	 * MAC still refreshes the count, broadcast and published list.
	 */
	private void actionConnected(Intent intent) {
		String Mac = IntentHandler.getStringExtraForIntent(intent, "MAC");
		int device = getDevice(Mac);
		if(device != -1) {
			showNearByAlert(device, Mac);
			checkIfLost(device);
			allDevices.get(device).setIsConnected(DEVICE_CONNECTED);
			BluetoothConnect connection = allDevices.get(device).getConnection();
			// A zero in last seen, longitude or latitude counts as no position, so a device never
			// located takes the phone's current reading at once and in the database.
			if(allDevices.get(device).getLastSeen() == 0 || allDevices.get(device).getLongitude() == 0 || allDevices.get(device).getLatitude() == 0) {
				if (locHandler != null) {
					locHandler.getLastKnownLocation(new LocationCallbackContext() {
						@Override
						public void then(Location location) {
							long time = new Date().getTime();
							allDevices.get(device).setLatitude(location.getLatitude());
							allDevices.get(device).setLongitude(location.getLongitude());
							allDevices.get(device).setLastSeen(time);
							getDbHelper().updateDevices(allDevices.get(device).getDUUID(), time, location.getLongitude(), location.getLatitude());
						}

						@Override
						public void error(Exception err) {
							Logger.e(TAG, err.getMessage());
						}
					});
				}
			}

			if(connection != null){
				double battery = connection.getBatteryLife();
				// -1 from getBatteryLife means no reading yet, so the stored battery value is
				// kept.
				if(battery != -1) {
					allDevices.get(device).setBattery(battery);
					getDbHelper().updateBattery(allDevices.get(device), battery);
				}
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					JobScheduler jobScheduler = getSystemService(JobScheduler.class);
					// The job ID RING_NOTIFICATION_ID + device + 1 matches the one scheduled in
					// scheduleSeparationJobAlert, so reconnecting before the delay ends cancels
					// the pending separation alert.
					jobScheduler.cancel(RING_NOTIFICATION_ID + device + 1);
				}else {
					// Below Android M the alert was queued through SeparationNotificationHandler
					// instead, so that handler is cancelled.
					new SeparationNotificationHandler(this, checkSeparationAlert(), allDevices.get(device).getName(), device).cancel();
				}
				connection.toggleCameraMode(CameraMode);
			}

		}
		ConnectedDevices = checkConnected();
		broadcastConnection();
		new Devices2JSHandler(getApplicationContext(), allDevices).commit();

	}

	private void updateLastSeenLocation(int position) {
		try {
			JSONObject oldData = getDbHelper().getDeviceUpdatedData(allDevices.get(position).getDUUID());
			if(oldData != null) {
				if (allDevices.get(position).getLastSeen() < oldData.getLong("LAST_SEEN")) {
					allDevices.get(position).setLongitude(oldData.getDouble("LONGITUDE"));
					allDevices.get(position).setLatitude(oldData.getDouble("LATITUDE"));
					allDevices.get(position).setLastSeen(oldData.getLong("LAST_SEEN"));
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Marks a device disconnected, schedules its separation alert after its delay, and records
	 * where the phone was. An error string containing "22" or "133" skips all of that but still
	 * reconnects. For example, "8" is processed, while "133" and "1220" are not.
	 */
	private void actionDisconnected(Intent intent) {
		String Mac = IntentHandler.getStringExtraForIntent(intent, "MAC");
		String errorCode = IntentHandler.getStringExtraForIntent(intent, "ERROR");
		Logger.i(TAG, "Device disconnected");

		if(!errorCode.contains("22") && !errorCode.contains("133")) {
			int device = getDevice(Mac);
			if (device != -1 && device <= allDevices.size()) {
				int previousState = allDevices.get(device).getIsConnected();
				// Only a transition from DEVICE_CONNECTED counts. A repeated disconnect event for
				// a device already down neither schedules a second alert nor overwrites its
				// location.
				boolean isDisconnecting = previousState == DEVICE_CONNECTED;
				allDevices.get(device).setIsConnected(DEVICE_DISCONNECTED);
				int delayTime = allDevices.get(device).getSeparationDelayTime();
				if (!isBluetoothON) {
					delayTime = 0;
				}

				// No alert is scheduled while Bluetooth is off, or while this device's separation
				// notification ID is still in triggeredNotifications.
				if (isBluetoothON && isNotificationVisible(RING_NOTIFICATION_ID + device + 1) == -1) {
					if (isDisconnecting) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							scheduleSeparationJobAlert(device);
						} else {
							createRunnable4SeparationDelay(device, delayTime, errorCode);
						}
					}
				}

				if (isDisconnecting) {
					updateLocationOfTheDisconnectedDevice(device, Mac);
				}
			}
		}

		// Reconnects on every disconnect event while Bluetooth is on. findConnection returns null
		// for unknown or non-connectable MACs, and then nothing happens.
		if (isBluetoothON) {
			reestablishConnection(Mac);
		}
	}

	/**
	 * Handles a weak-signal report from a device's connection. Only devices whose separation type
	 * alerts on the mobile are affected. When the "sep-notification-type" setting is "1", ringing
	 * starts without its own audio notification, and the separation notice is shown under
	 * RSSI_ALERT_ID plus the device index.
	 */
	private void actionRSSIAlert(Intent intent) {
		String Mac = IntentHandler.getStringExtraForIntent(intent, "MAC");
		String errorCode = IntentHandler.getStringExtraForIntent(intent, "ERROR");
		Logger.i(TAG, "Device getting far");
		int device = getDevice(Mac);
		if (device != -1 && device <= allDevices.size()) {
			if(allDevices.get(device).getSeparationType() == Constants.SEPARATION_TYPE_ON_MOBILE_AND_DEVICE || allDevices.get(device).getSeparationType() == Constants.SEPARATION_TYPE_ON_MOBILE) {
				String title = getStringResource(R.string.separation_alert_text) + " '" + allDevices.get(device).getName() + "'";
				String body = getStringResource(R.string.change_sep_alert_behavior) + " '" + allDevices.get(device).getName() + "' " + getStringResource(R.string.settings);
				int notificationID = RSSI_ALERT_ID + device;
				Notifications notification = new Notifications(this, title, body);
				if (checkSeparationAlert()) {
					Intent ring_intent = new Intent(ACTION_START_RINGING).putExtra(SHOULD_SHOW_NOTIFICATION_FOR_AUDIO, false);
					LocalBroadcastManager.getInstance(this).sendBroadcast(ring_intent);
				}
				notification.show(notificationID, checkSeparationAlert());
			}
		}
	}

	/**
	 * Schedules SeparationNotificationService to show the alert after the device's separation
	 * delay. The job is built only when the alert is not deactivated, the mode is connectable and
	 * the separation type alerts on the mobile. Minimum latency and override deadline are both the
	 * delay in milliseconds, e.g. 30 s gives 30000 for both, so the job runs at that point rather
	 * than in a window.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void scheduleSeparationJobAlert(int device) {
		if(allDevices.get(device).getSeparationAlertDeactivated() == 0) {
			if (allDevices.get(device).getMode() == Constants.MODE_CONNECTABLE) {
				if (allDevices.get(device).getSeparationType() == Constants.SEPARATION_TYPE_ON_MOBILE || allDevices.get(device).getSeparationType() == Constants.SEPARATION_TYPE_ON_MOBILE_AND_DEVICE) {
					Device bleDevice = allDevices.get(device);
					ComponentName componentName = new ComponentName(context, SeparationNotificationService.class);
					int id = RING_NOTIFICATION_ID + device + 1;
					JobInfo.Builder builder = new JobInfo.Builder(id, componentName);
					// The stored language is applied before the strings are read, so the title and
					// body are built in the user's language. An empty value means none was stored,
					// and the current locale stays.
					String language = getStoredLanguage(this);
					if(! language.isEmpty()){
						LocaleManager.changeLocale(this, new Locale(language));
					}
					String body = getStringResource(R.string.change_sep_alert_behavior) + " '" + allDevices.get(device).getName() + "' " + getStringResource(R.string.settings);
					String title = getStringResource(R.string.separation_alert_text) + " '" +allDevices.get(device).getName()+ "'";

					PersistableBundle bundle = new PersistableBundle();

					bundle.putBoolean("shouldRing",checkSeparationAlert());
					bundle.putString("title",title);
					bundle.putString("subtitle",body);
					// The notification ID equals the job ID, which is how actionConnected cancels
					// this job and how the shown alert lines up with triggeredNotifications.
					bundle.putInt("notificationID", id);


					builder.setMinimumLatency(bleDevice.getSeparationDelayTime() * 1000); // in milliseconds
					builder.setOverrideDeadline(bleDevice.getSeparationDelayTime() * 1000); // in milliseconds


					builder.setExtras(bundle);
					JobScheduler manager = getSystemService(JobScheduler.class);
					manager.schedule(builder.build());
				}
			}
		}
	}

	/**
	 * Records where the phone was at disconnection. updateLastSeenLocation first takes a newer
	 * database position, then updateDeviceLocation overwrites it with the phone's reading and
	 * saves it. If the location lookup fails, only the database value is applied, and the list is
	 * published either way.
	 */
	private void updateLocationOfTheDisconnectedDevice(int device, String Mac) {
		locHandler.getLastKnownLocation(new LocationCallbackContext() {
			@Override
			public void then(Location location) {
				Logger.e(TAG, currentActivity + " (" + location.getAccuracy() +") " + location.getLatitude() + "," + location.getLongitude());
				ConnectedDevices = checkConnected();
				updateLastSeenLocation(device);
				updateDeviceLocation(Mac, location);
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
			}

			@Override
			public void error(Exception err) {
				Logger.e(TAG, err.getMessage() + "");
				updateLastSeenLocation(device);
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
			}
		});
	}

	/**
	 * Activity type and confidence come from the activity-detection broadcast; a missing
	 * confidence defaults to 0, which falls below the threshold in handleUserActivity.
	 */
	private void actionActivityDetected(Intent intent) {
		int type = IntentHandler.getIntExtraForIntent(intent, "type");
		int confidence = IntentHandler.getIntExtraForIntent(intent, "confidence", 0);
		handleUserActivity(type, confidence);
	}

	/**
	 * Separation alert path below Android M. It applies the same gates as
	 * scheduleSeparationJobAlert plus a Bluetooth-on check, then queues the alert with the delay
	 * through SeparationNotificationHandler.
	 */
	private void createRunnable4SeparationDelay(int device, int delayTime, String errorCode) {
		Logger.e(TAG, "Display error code for disconnection -> " + errorCode);
		if (device <= allDevices.size()) {
			int separationAlertDeactivated = allDevices.get(device).getSeparationAlertDeactivated();
			Logger.e(TAG, "separationAlertDeactivated: " + separationAlertDeactivated);
			if (separationAlertDeactivated == 0) {
				int deviceMode = allDevices.get(device).getMode();
				if (deviceMode == Constants.MODE_CONNECTABLE) {
					if (isBluetoothON) {
						int separationType = allDevices.get(device).getSeparationType();
						if (separationType == Constants.SEPARATION_TYPE_ON_MOBILE || separationType == Constants.SEPARATION_TYPE_ON_MOBILE_AND_DEVICE) {
							Device bleDevice  = allDevices.get(device);
							new SeparationNotificationHandler(this, checkSeparationAlert(), bleDevice.getName(), device, delayTime).commit();
						}
					}
				}
			}
		}
	}

	/**
	 * Queues a PublisherReceiver broadcast as an exact wake-up alarm on the elapsed-realtime
	 * clock. A delay of 0 becomes 3 seconds, so 0 fires 3000 ms later and 10 fires 10000 ms later.
	 * The device index is the request code and FLAG_CANCEL_CURRENT is set, so a new alert for the
	 * same device replaces a pending one.
	 */
	private void showSeparationAlertNotification(int device, String errorCode, int delayTime){
		Device bleDevice = allDevices.get(device);
		Intent intentOnDisconnect = new Intent(this, PublisherReceiver.class);
		intentOnDisconnect.putExtra(Notifications._NOTIFICATION_DEVICE_INSTANCE, bleDevice.getName());
		// With the ring setting on, the notice uses the shared RING_NOTIFICATION_ID and plays
		// audio. Otherwise it uses the device index as its ID and stays silent.
		if(checkSeparationAlert()) {
			intentOnDisconnect.putExtra(Notifications._NOTIFICATION_ID, RING_NOTIFICATION_ID);
			intentOnDisconnect.putExtra(Notifications._NOTIFICATION_PLAY_AUDIO, true);
		}else{
			intentOnDisconnect.putExtra(Notifications._NOTIFICATION_ID, device);
			intentOnDisconnect.putExtra(Notifications._NOTIFICATION_PLAY_AUDIO, false);
		}
		PendingIntent pendingIntentOnDisconnect = PendingIntent.getBroadcast(this, device, intentOnDisconnect, PendingIntent.FLAG_CANCEL_CURRENT);

		Logger.e(TAG, "delay: -> " + delayTime);
		delayTime = delayTime == 0 ? 3 : delayTime;
		long timeMillis = SystemClock.elapsedRealtime() + (delayTime * 1000);
		AlarmManager alertManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		if(alertManager != null) {
			alertManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeMillis, pendingIntentOnDisconnect);
		}
	}

	/**
	 * The ring notification is cancelled only after some Notifications object has been created.
	 * Audio is stopped only while isRinging is set, which keeps play and stop paired.
	 */
	private void actionStopRinging(NotificationManager notificationManager){
		if(notificationManager != null && notification != null) {
			notificationManager.cancel(RING_NOTIFICATION_ID);
		}
		if(isRinging == true) {
			audio.stop();
			isRinging = false;
		}
	}
	/**
	 * Starts phone ringing with an optional notification, then schedules an automatic stop after
	 * Constants.SOS_RING_DURATION. If the phone is already ringing, only the ring notification is
	 * cancelled.
	 */
	private void actionStartRinging(NotificationManager notificationManager, Intent intentOnStartRinging) {
		if(isRinging == false) {
			boolean shouldShowNotificationForAudio = intentOnStartRinging.getBooleanExtra(SHOULD_SHOW_NOTIFICATION_FOR_AUDIO, true);
			if(context != null) {
				if(shouldShowNotificationForAudio) {
					notification = new Notifications(context, getStringResource(R.string.calling_mobile_title), getStringResource(R.string.calling_mobile_text));
					notification.show(RING_NOTIFICATION_ID, true);
				}
			}
			audio.play();
			isRinging = true;
			try {
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				scheduler.schedule(new Runnable() {
					public void run() {
						if(isRinging == true) {
							audio.stop();
							isRinging = false;
						}
					}
				}, Constants.SOS_RING_DURATION, TimeUnit.MILLISECONDS);
				// After shutdown, a ScheduledExecutorService still runs delayed tasks already
				// queued, so the timed stop still fires. awaitTermination blocks this thread for
				// up to 3 seconds or until that task finishes.
				scheduler.shutdown();
				scheduler.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			if(notificationManager != null && notification != null) {
				notificationManager.cancel(RING_NOTIFICATION_ID);
			}
		}
	}

	/**
	 * Replies to the UI with the last known location. On a lookup error it still replies, with an
	 * empty JSON object.
	 */
	private void actionSendLocation2Js() {
		locHandler.getLastKnownLocation(new LocationCallbackContext() {
			@Override
			public void then(Location location) {
				initSendLocation2JS(location);
			}

			@Override
			public void error(Exception err) {
				Logger.e(TAG, err.getMessage());
				initSendLocation2JS(null);
			}
		});
	}

	/**
	 * Rings for an incoming SOS push, showing title, body and a map link. While the phone is
	 * already ringing the request is ignored, and the stop is scheduled exactly as in
	 * actionStartRinging.
	 */
	private void actionRingMobile(Intent intent) {
        Logger.i("SOS_PUSH","Got broadcast. Will ring....");
		if(isRinging == false) {
			notification = new Notifications(context, intent.getStringExtra("TITLE"), intent.getStringExtra("BODY"));
			notification.showWithMap(RING_NOTIFICATION_ID, true, intent.getStringExtra("location_link"));
			audio.play();
			isRinging = true;
			try {
				ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
				scheduler.schedule(new Runnable() {
					public void run() {
						if (isRinging == true) {
							audio.stop();
							isRinging = false;
						}
					}
				}, Constants.SOS_RING_DURATION, TimeUnit.MILLISECONDS);
				scheduler.shutdown();
				scheduler.awaitTermination(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			System.out.println("Done.");
		}
	}

	/**
	 * Sends a local broadcast with a JSON string of latitude, longitude, time in ms and accuracy.
	 * A null location sends "{}", and if a put throws, nothing is sent.
	 */
	private void initSendLocation2JS(Location location) {
		Intent intent = new Intent("ACTION_SEND_LAST_KNOWN_LOCATION_TO_JS");
		JSONObject body = new JSONObject();
		if(location != null) {
			try {
				body.put("latitude", location.getLatitude());
				body.put("longitude", location.getLongitude());
				body.put("timestamp", location.getTime());
				body.put("accuracy", location.getAccuracy());
				intent.putExtra("LOCATION", body.toString());
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			intent.putExtra("LOCATION", body.toString());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		}
	}

	/**
	 * Stops any ringing, then sends the SOS event with the cancellation code from settings, or
	 * "-1" when none is set. If the location lookup fails, the cached reading is used, and it may
	 * be null.
	 */
	private void actionSendSOSEvent(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		actionStopRinging(notificationManager);
		String SOSCode = getSOSCancellationCode();
		locHandler.getLastKnownLocation(new LocationCallbackContext() {
			@Override
			public void then(Location location) {
				SOSEvensSend sosEvensSend = SOSEvensSend.getInstance();
				sosEvensSend.init(context, token, location, SOSCode);
				sosEvensSend.commit();
			}

			@Override
			public void error(Exception err) {
				Location location = locHandler.get();
				SOSEvensSend sosEvensSend = SOSEvensSend.getInstance();
				sosEvensSend.init(context, token, location, SOSCode);
				sosEvensSend.commit();
			}
		});
	}

	/**
	 * On STATE_OFF, isBluetoothON is cleared and a notice is shown. On STATE_ON the notice is
	 * cancelled, each existing connection's retry counter is reset and connectAll reconnects.
	 * Transitional states such as turning on or off also count as off.
	 */
	private void actionBTStateChanged(Intent intent, NotificationManager notificationManager) {
		final int state = IntentHandler.getIntExtraForIntent(intent, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		switch (state) {
			case BluetoothAdapter.STATE_OFF:
				isBluetoothON = false;
				Notifications notification = new Notifications(context, getStringResource(R.string.enable_bluetooth_title), getStringResource(R.string.enable_bluetooth_text));
				notification.show(BLUETOOTH_ID, false);
				break;
			case BluetoothAdapter.STATE_ON:
				if(notificationManager != null) {
					notificationManager.cancel(BLUETOOTH_ID);
				}
				isBluetoothON = true;
				for(Device device: allDevices) {
					if(device.getConnection() != null) {
						device.getConnection().resetUnsuccessfulConnectionTries();
					}
				}
				connectAll();
				break;
			default:
				isBluetoothON = false;
				break;
		}
	}


	/**
	 * Runs on each new location reading. Active location shares are pushed first. The first
	 * reading only seeds oldLocation. Later readings give bearing and speed over the elapsed
	 * milliseconds, e.g. two readings 5000 ms apart pass interval 5000 to calSpeed, and the result
	 * is stored as traffic data.
	 */
	private void actionLocationReady() {
		Location location = locHandler.getLocation();
		if (location != null) {
			try {
				updateLocationShare(location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (oldLocation == null) {
				oldLocation = location;
				oldTimeStamp = new Date().getTime();
			} else {
				double gpsBearing = TrafficCalculations.calBearing(oldLocation.getLatitude(), oldLocation.getLongitude(), location.getLatitude(), location.getLongitude());
				long currTimeStamp = new Date().getTime();
				long interval = currTimeStamp - oldTimeStamp;
				double gpsSpeed = TrafficCalculations.calSpeed(oldLocation.getLatitude(), oldLocation.getLongitude(), location.getLatitude(), location.getLongitude(), interval);
				oldTimeStamp = currTimeStamp;
				oldLocation = locHandler.getLocation();
				addTrafficData(location, currentActivity, gpsSpeed, gpsBearing);
			}
			// On the first reading the push token is registered again, so the server receives the
			// coordinates that were absent from the earlier registration.
			if(isFirstLocation){
				isFirstLocation = false;
				if(firebaseToken != null) {
					actionTokenChanged(firebaseToken);
				}
			}
		}
	}

	/**
	 * Only shares whose end time has not passed are updated: an end time one millisecond in the
	 * past is skipped. The start time is not checked. Each active share is posted in its own
	 * request on every reading.
	 */
	private void updateLocationShare(Location location) throws JSONException {
		for(int i = 0; i < locationShares.size(); i++){
			long now = new Date().getTime();
			if(now <= locationShares.get(i).getEndTime()){
				locationShares.get(i).setLatitude(location.getLatitude());
				locationShares.get(i).setLongitude(location.getLongitude());
				locationShares.get(i).setLastSeen(new Date().getTime());
				JSONObject body = new JSONObject();
				body.put("id",locationShares.get(i).getId());
				body.put("latitude",locationShares.get(i).getLatitude());
				body.put("longitude",locationShares.get(i).getLongitude());
				body.put("last_seen",locationShares.get(i).getLastSeen());
				postLocationShareUpdate(body);
			}
		}
	}

	private void postLocationShareUpdate(JSONObject body) {
		Logger.e(TAG, body.toString());
		String URL_UPDATE_LOCATION_SHARE = this.URL + "location-share/update/";
		// The endpoint's reply is handled as a JSON array.
		new HttpRequest(this, URL_UPDATE_LOCATION_SHARE).post(body.toString(), token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray success) {
				Logger.i(TAG, "Updated location share data...");
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Could not update location share data -> " + err.getMessage());
			}
		});
	}

	/**
	 * For TYPE "crowd/found", the found time is stamped and the device's server location is
	 * fetched. For "found", the lost flag is cleared in memory and in the database and the list is
	 * published. Other types and unknown DUUIDs are ignored.
	 */
	private void checkFoundDevice(Intent intent) {
		String type = IntentHandler.getStringExtraForIntent(intent, "TYPE");
		if(type.equalsIgnoreCase("crowd/found")){
			String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
			int pos = findDevicePos(allDevices, DUUID);
			if (pos != -1){
				allDevices.get(pos).setIsFoundAt(new Date().getTime());
				updateDeviceLocation(pos);
			}
		}else if(type.equalsIgnoreCase("found")){
			String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
			int connectDevicePos = findDevicePos(allDevices, DUUID);
			if (connectDevicePos != -1){
				allDevices.get(connectDevicePos).setIsReportedLost(0);
				getDbHelper().updateReportedLost(allDevices.get(connectDevicePos), 0);
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
			}
		}
	}

	/**
	 * Starts or stops the tracker's buzzer on every device with this MAC that has a connection;
	 * devices without one are skipped silently.
	 */
	private void startStopCalling(Intent intent, boolean state) {
        String MAC = IntentHandler.getStringExtraForIntent(intent, "MAC");
        for(Device device: allDevices){
            if(device.getMac().equalsIgnoreCase(MAC)){
                if(device.getConnection() != null){
                    device.getConnection().toggleBLEDeviceRing(state);
                }
            }
        }
	}

	/**
	 * Reads the RSSI of every matching connected device. The reply action uses underscores,
	 * "ACTION_READ_RSSI", unlike the dotted incoming ACTION_READ_RSSI, so the service does not
	 * receive its own reply.
	 */
	private void actionReadRssi(Intent intent) {
		String MAC = IntentHandler.getStringExtraForIntent(intent, "MAC");
		for(Device device: allDevices){
			if(device.getMac().equalsIgnoreCase(MAC)){
				if(device.getConnection() != null){
					device.getConnection().getRSSI(new BluetoothConnect.RSSICallBack() {
						@Override
						public void then(int rssi) {
							Intent intent = new Intent("ACTION_READ_RSSI");
							intent.putExtra("rssi", rssi);
							LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
						}

						@Override
						public void error(String e) {
							Logger.e(TAG, e);
						}
					});
				}
			}
		}
	}

	/**
	 * POS is the alarm's index in activeAlarms at scheduling time and ALARM_POS its index in
	 * alarms. A POS of -1 or past the end ignores the broadcast. A one-shot alarm (repeat not 1)
	 * is disabled, saved and uploaded. All alarms are then rescheduled, which gives a repeating
	 * alarm its next day, and the device is made to ring.
	 */
	private void actionAlarmRing(Intent intent) {
		String DUUID = IntentHandler.getStringExtraForIntent(intent, "DUUID");
		int POS = IntentHandler.getIntExtraForIntent(intent, "POS");
		int ALARM_POS = IntentHandler.getIntExtraForIntent(intent, "ALARM_POS");
		if(POS != -1 && POS < activeAlarms.size()) {
			alarmMgr.cancel(activeAlarms.get(POS));
			activeAlarms.get(POS).cancel();
			activeAlarms.remove(POS);
			if(ALARM_POS != -1 && ALARM_POS < alarms.size()){
				if(alarms.get(ALARM_POS).getRepeat() != 1){
					alarms.get(ALARM_POS).setEnabled(0);
					getDbHelper().updateAlarm(alarms.get(ALARM_POS));
					uploadAlarm2Cloud(alarms.get(ALARM_POS));
				}
			}
			cancelAlarms();
			initAlarms();
			int device = findDevicePos(allDevices, DUUID);
			if(device != -1 && allDevices.get(device).getConnection() != null) {
				allDevices.get(device).getConnection().toggleBLEDeviceRing(true);
			}
		}
	}

	/**
	 * Syncs devices shared with the user. Rows whose ACTIVATION_DATE cannot be parsed are skipped,
	 * because convertRDate returns null. New DUUIDs are added, connected and stored with partner
	 * info. Shared devices absent from the reply are killed and deleted, and a row that fails to
	 * parse counts as absent.
	 */
	private void actionNewSharedDevice() {
		final String URL_GET_DEVICES = URL + "share-device/";
		ArrayList<Device> newSharedDevices = new ArrayList<>();
		new HttpRequest(this, URL_GET_DEVICES).get(token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray success) {
				for (int i = 0; i < success.length(); i++) {
					try {
						JSONObject object = success.getJSONObject(i);
						Date lastSeen = convertISODate(object.getString("LAST_SEEN"));
						Date RDate = convertRDate(object.getString("ACTIVATION_DATE"));
						if (lastSeen != null && RDate != null) {
							Logger.e(TAG, object.toString());
							newSharedDevices.add(new Device(object.getString("DUUID"), object.getString("NAME"), object.getString("ICON"), object.getString("MACADDRESS").toUpperCase(), lastSeen.getTime(), object.getInt("MAJOR"), object.getInt("MINOR"), object.getInt("MODE"), object.getInt("SEPARATION_TYPE"), object.getDouble("LONGITUDE"), object.getDouble("LATITUDE"), object.getInt("SEPARATION_DELAY_TIME"), object.getInt("DISABLE_BUTTON"), object.getString("PROXIMITY_UUID"), object.getString("PASSWORD"), object.getInt("VISIBILITY"), object.getInt("SEP_ALERT_DEACTIVATED"), 1, RDate.getTime(), 0, object.getDouble("BATTERY"), object.getInt("REPORTED_LOST"), DEVICE_DISCONNECTED, object.getInt("PARTNER_ID")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				for (int i = 0; i < newSharedDevices.size(); i++) {
					if (sharedDeviceExistsInAllDevices(newSharedDevices.get(i)) < 0) {
						allDevices.add(newSharedDevices.get(i));
						connect(newSharedDevices.get(i));
						getDbHelper().addNewDevice(newSharedDevices.get(i), userId);
						getDbHelper().addPartnerInfo(newSharedDevices.get(i).getDUUID(), newSharedDevices.get(i).getPartnerID());
					}
				}
				for (int i = 0; i < allDevices.size(); i++) {
					Logger.e(TAG, allDevices.get(i).getName() + " -> " + allDevices.get(i).getIsMine());
					if (allDevices.get(i).getIsMine() == 0) {
						if (sharedDeviceExistsInUpdatedDevices(allDevices.get(i), newSharedDevices) == -1) {
							if(allDevices.get(i).getConnection() != null) {
								allDevices.get(i).getConnection().kill();
							}
							getDbHelper().deleteDevice(allDevices.get(i));
							getDbHelper().deletePartnerInfo(allDevices.get(i).getDUUID());
							// Post-decrementing i after remove keeps the loop on the element that
							// moved into the freed slot.
							allDevices.remove(i--);
						}
					}
				}
				ConnectedDevices = checkConnected();
				broadcastConnection();
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "err: " + err.getMessage());
			}
		});
	}

	/**
	 * Same sync as actionNewSharedDevice but only removes: a shared device missing from the reply
	 * is disconnected and deleted with its partner info. It is also taken out of alert lists,
	 * locally and on the server.
	 */
	private void actionRemoveSharedDevice() {
		final String URL_GET_DEVICES = URL + "share-device/";
		ArrayList<Device> newSharedDevices = new ArrayList<>();
		new HttpRequest(this, URL_GET_DEVICES).get(token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray success) {
				for (int i = 0; i < success.length(); i++) {
					try {
						JSONObject object = success.getJSONObject(i);
						Date lastSeen = convertISODate(object.getString("LAST_SEEN"));
						Date RDate = convertRDate(object.getString("ACTIVATION_DATE"));
						if (lastSeen != null && RDate != null) {
							newSharedDevices.add(new Device(object.getString("DUUID"), object.getString("NAME"), object.getString("ICON"), object.getString("MACADDRESS").toUpperCase(), lastSeen.getTime(), object.getInt("MAJOR"), object.getInt("MINOR"), object.getInt("MODE"), object.getInt("SEPARATION_TYPE"), object.getDouble("LONGITUDE"), object.getDouble("LATITUDE"), object.getInt("SEPARATION_DELAY_TIME"), object.getInt("DISABLE_BUTTON"), object.getString("PROXIMITY_UUID"), object.getString("PASSWORD"), object.getInt("VISIBILITY"), object.getInt("SEP_ALERT_DEACTIVATED"), 1, RDate.getTime(), 0, object.getDouble("BATTERY"), object.getInt("REPORTED_LOST"), DEVICE_DISCONNECTED, object.getInt("PARTNER_ID")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				for (int i = 0; i < allDevices.size(); i++) {
					if (allDevices.get(i).getIsMine() == 0) {
						if (sharedDeviceExistsInUpdatedDevices(allDevices.get(i), newSharedDevices) == -1) {
							if(allDevices.get(i).getConnection() != null) {
								allDevices.get(i).getConnection().kill();
							}
							getDbHelper().deleteDevice(allDevices.get(i));
							getDbHelper().deletePartnerInfo(allDevices.get(i).getDUUID());
							clearNTFLists(allDevices.get(i));
							allDevices.remove(i--);
						}
					}
				}
				ConnectedDevices = checkConnected();
				broadcastConnection();
				new Devices2JSHandler(getApplicationContext(), allDevices).commit();
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "aa " + err.getMessage());
			}
		});
	}
	/**
	 * The alert-list IDs are read before the local removal, so they still include this device.
	 */
	private void clearNTFLists(Device shareDevice) {
		ArrayList<Integer> ids = getDbHelper().getAlertListsWithValue(shareDevice.getDUUID());
		getDbHelper().removeDeviceFromNTFList(shareDevice);
		clearAlertListsWithDevice(ids, shareDevice.getDUUID());
	}

	/**
	 * Deletes the device from the user's alert lists on the server by DUUID alone.
	 */
	private void clearAlertListsWithDevice(ArrayList<Integer> ids, String duuid)  {
		String URL_ALERT_LIST = this.URL + "alert-list/delete/user/duuid/" + duuid;
		new HttpRequest(this, URL_ALERT_LIST).delete(token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject success) {
				Logger.i(TAG, "Deleted device from alert lists from server");
			}
			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "aa " + err.getMessage());
			}
		});
	}

	/**
	 * Replaces an existing connection with a new force-connected one. A device that has no
	 * connection is left alone, so this cannot open a first connection.
	 */
	private void actionForceConnectDevice(String MAC){
		Logger.i(TAG, "Will force connect with device " + MAC);
		Device device = findDevice(MAC);
		if(device != null) {
			if(device.getConnection() != null){
				device.getConnection().kill();
				device.setConnection(null);
				BluetoothConnect newConnection = new BluetoothConnect();
				newConnection.setIsForceConnected(true);
				newConnection.init(context, MAC, settings, device.getSeparationType(), device, device.getSeparationDelayTime());
				device.setConnection(newConnection);
			}
		}
	}

	/**
	 * Rings or silences the tracker only when it is connected.
	 */
	private void actionToggleSpotyRing(String DUUID, boolean choice){
		Logger.i(TAG, "Will toggle TordaLio " + DUUID + " to " + choice);
		int device = findDevicePos(allDevices, DUUID);
		if(device >= 0){
			if(allDevices.get(device).getIsConnected() == DEVICE_CONNECTED) {
				Logger.i(TAG, "Going for the kill");
				allDevices.get(device).getConnection().toggleBLEDeviceRing(choice);
			}
		}
	}

	/**
	 * Case-insensitive DUUID search; returns the index in updatedDevices, or -1.
	 */
	private int sharedDeviceExistsInUpdatedDevices(Device device, ArrayList<Device> updatedDevices) {
		for (int i = 0; i < updatedDevices.size(); i++) {
			if (updatedDevices.get(i).getDUUID().equalsIgnoreCase(device.getDUUID())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive DUUID search in allDevices; returns the first index, or -1.
	 */
	private int sharedDeviceExistsInAllDevices(Device device) {
		for (int j = 0; j < allDevices.size(); j++) {
			if (allDevices.get(j).getDUUID().equalsIgnoreCase(device.getDUUID())) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Reloads every list from storage, then schedules alarms. An IOException from restoreToken
	 * skips the remaining loads and initAlarms, leaving username, alarms and near-by values as
	 * they were.
	 */
	private void updateData() {
		try {
			allDevices = restoreDevices();
			thirdPartyDevices = restoreThirdPartyDevices();
			Log.e(TAG, "thirdPartyDevices.size()" + thirdPartyDevices.size());
			settings = restoreSettings();
			restoreToken();
			username = restoreUser();
			alarms = restoreAlarms();
			nearByDevicesValues = restoreNearByValues();
			initAlarms();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Value of the "sos-code" setting, matched case-insensitively, or "-1" when absent.
	 */
	private String getSOSCancellationCode() {
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).getName().equalsIgnoreCase("sos-code")) {
				return settings.get(i).getValue();
			}
		}
		return "-1";
	}

	private ArrayList<Device> restoreDevices() {
		return getDbHelper().getDevicesValues();
	}

	private ArrayList<ThirdPartyDevice> restoreThirdPartyDevices() {
		return getDbHelper().getThirdPartyDevices();
	}

	private ArrayList<NearByDevice> restoreNearByValues() {
		return getDbHelper().getNearByAlerts();
	}

	private ArrayList<Setting> restoreSettings() {
		return getDbHelper().getSettingsValues();
	}

	private  ArrayList<Alarm> restoreAlarms(){
		return getDbHelper().getAlarms();
	}

	private ArrayList<NamedLocation> restoreNamedLocations(){
		return getDbHelper().getNamedLocations();
	}


	/**
	 * Reads the session token from the cache file "token". token is reset to "" first and each
	 * line overwrites it, so the last line wins and an empty file gives "". A missing file leaves
	 * token unchanged.
	 */
	private void restoreToken() throws IOException {
		File cacheFile = new File(getCacheDir(), "token");
		if (cacheFile.exists()) {
			this.token = "";
			FileInputStream fis = new FileInputStream(cacheFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String line = reader.readLine();
			while (line != null) {
				this.token = line;
				line = reader.readLine();
			}
			reader.close();
		} else {
			Logger.e(TAG, "File doesn't exist");
		}
	}

	private String restoreUser(){
		return getDbHelper().getUsername();
	}

	/**
	 * Refreshes battery first, which also reconnects reachable notify-only devices, and uploads
	 * traffic data. The location callback then runs, in order: device, third-party and phone
	 * location uploads; disconnecting notify-only devices that are connected; pulling newer
	 * positions from the server; and queued settings uploads. Without network only the battery
	 * step runs.
	 */
	private void update2Server() {
		updateBatteryPercentageForAllDevices();
		if(isNetworkAvailable()) {
			Logger.i(TAG, "Updating server with new values");
			uploadTrafficData();
			if (locHandler != null) {
				locHandler.getLastKnownLocation(new LocationCallbackContext() {
					@Override
					public void then(Location location) {
						uploadDeviceLocations2Cloud(location);
						updateThirdPartyDeviceLocation(location);
						updateMobileLocation(location);
						disconnectAllNtfDevices();
						getDeviceLocationsFromCloud();
						uploadDeviceSettings();
					}

					@Override
					public void error(Exception err) {
						Logger.e(TAG, err.getMessage());
					}
				});
				Logger.i(TAG, "Update completed successfully");
			}
		}else{
			Logger.e(TAG, "Network Unavailable. Cannot connect to server");
		}
	}

	/**
	 * PUTs the settings of each queued MAC to the server, and each success drops its MAC from the
	 * queue. A failed request leaves it queued for the next update2Server.
	 */
	private void uploadDeviceSettings(){
		String URL_ADD_SETTINGS = this.URL + "devices/upload/";
		for(String mac: devicesRequiringSettingsUpload) {
			Device device = findDevice(mac);
			JSONObject object = new JSONObject();
			try {
				object.put("USER_ID", userId);
				object.put("NAME", device.getName());
				object.put("id", device.getDUUID());
				object.put("ICON", device.getIcon());
				object.put("MODE", device.getMode());
				object.put("SEPARATION_TYPE", device.getSeparationType());
				object.put("DISABLE_BUTTON", device.getDisableButton());
				// NEAR_BY_FN is 1 when the device's near-by alert is enabled in
				// nearByDevicesValues, else 0.
				object.put("NEAR_BY_FN", getNearByAlertDUUID(device.getDUUID()) ? 1 : 0);
				object.put("SEPARATION_DELAY_TIME", device.getSeparationDelayTime());
				object.put("SEP_ALERT_DEACTIVATED", device.getSeparationAlertDeactivated());

				new HttpRequest(this, URL_ADD_SETTINGS + device.getDUUID()).put(object.toString(), token, new HttpObjectCallback() {
					@Override
					public void then(JSONObject success) {
						Logger.i(TAG, "Uploaded devices settings to server");
						devicesRequiringSettingsUpload.remove(mac);
					}

					@Override
					public void error(VolleyError err) {
						Logger.e(TAG, "aa " + err.getMessage());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A connected device with a connection refreshes its battery reading. A notify-only device
	 * that is in beacon range and has no connection gets a temporary connection through
	 * actionNTFForceConnect.
	 */
	private void updateBatteryPercentageForAllDevices() {
		for (Device device : allDevices) {
			if(device.getConnection() != null && device.getIsConnected() == DEVICE_CONNECTED) {
				device.getConnection().refreshBatteryPercentage();
			}else if(device.getConnection() == null && device.getMode() == MODE_NTF_ONLY && device.getIsConnected() == DEVICE_REACHABLE_IBEACON){
				actionNTFForceConnect(device.getMac());
			}
		}
	}

	/**
	 * Drops notify-only devices that are currently connected, such as those connected by the
	 * battery step in update2Server.
	 */
	private void disconnectAllNtfDevices() {
		for(Device device : allDevices) {
			if(device.getConnection() != null && device.getMode() == MODE_NTF_ONLY && device.getIsConnected() == DEVICE_CONNECTED) {
				actionNTFForceDisconnect(device.getMac());
			}
		}
	}

	/**
	 * True only when an active network exists and reports connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return false;
	}

	/**
	 * Re-inits the existing connection object in place rather than creating a new one. Only
	 * devices in MODE_CONNECTABLE have one returned by findConnection.
	 */
	private void reestablishConnection(String mac) {
		BluetoothConnect connection = findConnection(mac);
		Device device = findDevice(mac);
		if (connection != null) {
			Logger.i(TAG, "Reconnecting with device " + mac);
			connection.init(this, device.getMac(), settings, device.getSeparationType(), device, device.getSeparationDelayTime());
		}
	}

	/**
	 * Returns the connection of the first device with this MAC in MODE_CONNECTABLE, or null.
	 */
	private BluetoothConnect findConnection(String bleMac) {
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).getMac().equalsIgnoreCase(bleMac)) {
				if(allDevices.get(i).getMode() == Constants.MODE_CONNECTABLE) {
					return allDevices.get(i).getConnection();
				}
			}
		}
		return null;
	}

	private void initDevices() {
		for (int i = 0; i < allDevices.size(); i++) {
			allDevices.get(i).setIsConnected(DEVICE_DISCONNECTED);
		}
	}

	/**
	 * Creates connections only for MODE_CONNECTABLE devices; notify-only devices connect on demand
	 * through connectNTFDevice.
	 */
	private void connectAll() {
		for (Device device : allDevices) {
			if (device.getMode() == Constants.MODE_CONNECTABLE) {
				connect(device);
			}
		}
	}

	/**
	 * Inits the new connection before calling disconnect(false) on the old one and swapping it in.
	 * A device not in MODE_CONNECTABLE gets nothing.
	 */
	private void connect(Device device) {
		BluetoothConnect newConnection = new BluetoothConnect();
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
				if (allDevices.get(i).getMode() == Constants.MODE_CONNECTABLE) {
					newConnection.init(this, device.getMac(), settings, device.getSeparationType(), device, device.getSeparationDelayTime());
					if (allDevices.get(i).getConnection() != null) {
						allDevices.get(i).getConnection().disconnect(false);
					}
					allDevices.get(i).setConnection(newConnection);
				}
			}
		}
	}

	/**
	 * Unlike connect, any previous connection is overwritten without being disconnected, and only
	 * MODE_NTF_ONLY devices get the new one.
	 */
	private void connectNTFDevice(Device device) {
		if (device != null) {
			Logger.i(TAG, "Connecting with NTF device " + device.getMac());
			BluetoothConnect newConnection = new BluetoothConnect();
			for (int i = 0; i < allDevices.size(); i++) {
				if (allDevices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
					if (allDevices.get(i).getMode() == Constants.MODE_NTF_ONLY) {
						newConnection.init(this, device.getMac(), settings, device.getSeparationType(), device, device.getSeparationDelayTime());
						allDevices.get(i).setConnection(newConnection);
					}
				}
			}
		}
	}

	/**
	 * True only when a connection exists and reports itself connected.
	 */
	private boolean checkIfNTFDeviceIsConnected(int position) {
		return allDevices.get(position).getConnection() != null && allDevices.get(position).getConnection().isConnected();
	}

	/**
	 * Pushes current settings and separation delay to every existing connection. Separation is
	 * switched off when the alert is deactivated or the device is disabled, and set to the
	 * device's type otherwise.
	 */
	private void updateBleConnections() {
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).getConnection() != null) {
				BluetoothConnect connection = allDevices.get(i).getConnection();
				connection.setSettings(settings);
				connection.setSeparationDelay(allDevices.get(i).getSeparationDelayTime());
				if (allDevices.get(i).getSeparationAlertDeactivated() == 1 || allDevices.get(i).getMode() == MODE_DISABLED) {
					connection.setSeparationOff(findDevice(connection.getMacAddress()).getSeparationType());
				} else {
					connection.setSeparation(findDevice(connection.getMacAddress()).getSeparationType());
				}
			}
		}
	}

	/**
	 * Counts DEVICE_CONNECTED entries only; reachable-by-beacon devices do not count.
	 */
	private int checkConnected() {
		int counter = 0;
		for (Device bleDevice : allDevices) {
			if (bleDevice.getIsConnected() == DEVICE_CONNECTED) {
				counter++;
			}
		}
		return counter;
	}

	private void updateThirdPartyDeviceLocal(int i){
		getDbHelper().updateThirdPartyDevices(thirdPartyDevices.get(i));
	}

	private void getConnectedBluetoothDevices(){
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
		for(BluetoothDevice device: bondedDevices){
			Log.e(TAG, device.getName() + " " + device.getBondState());
		}
	}

	/**
	 * True when the "sep-notification-type" setting is "1", meaning separation alerts ring. If the
	 * name appears more than once, the last one decides.
	 */
	private boolean checkSeparationAlert() {
		boolean result = false;
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).getName().equalsIgnoreCase("sep-notification-type")) {
				result = settings.get(i).getValue().equalsIgnoreCase("1");
			}
		}
		return result;
	}


	/**
	 * Stores on the device a runnable that shows its separation alert under ID index +
	 * RING_NOTIFICATION_ID + 1, ringing if the setting says so. A device whose alert is
	 * deactivated gets no runnable.
	 */
	private void throwSeparationAlert(String name, int id) {
		if( allDevices.get(id).getSeparationAlertDeactivated() == 0) {
			Runnable runnable;
			if (checkSeparationAlert()) {
				runnable = () -> {
					Logger.i(TAG,"Will throw separation alert");
					String body = getStringResource(R.string.change_sep_alert_behavior) + " '" + name + "' " + getStringResource(R.string.settings);
					notification = new Notifications(context, getStringResource(R.string.separation_alert_text) + " '" + name + "'", body);
					int notificationID = id + RING_NOTIFICATION_ID + 1;
					notification.show(notificationID, true);
					audio.play();
					isRinging = true;
					triggeredNotifications.add(notificationID);
				};
			} else {
				runnable = () -> {
					Logger.i(TAG,"Will throw separation alert");
					String body = getStringResource(R.string.change_sep_alert_behavior) + " '" + name + "' " + getStringResource(R.string.settings);
					notification = new Notifications(context, getStringResource(R.string.separation_alert_text) + " '" + name + "'", body);
					int notificationID = id + RING_NOTIFICATION_ID + 1;
					notification.show(notificationID, false);
					triggeredNotifications.add(notificationID);
				};
			}
			allDevices.get(id).setSeparationRunnable(runnable);
		}
	}

	/**
	 * Saves the phone's reading as the device's position in memory and in the database.
	 * getDateTime is called twice, so the two timestamps may differ by a few milliseconds. An
	 * unknown MAC is ignored.
	 */
	private void updateDeviceLocation(String bleAddress, Location location) {
		int device = getDevice(bleAddress);
		if (device >= 0) {
			allDevices.get(device).setLatitude(location.getLatitude());
			allDevices.get(device).setLongitude(location.getLongitude());
			allDevices.get(device).setLastSeen(getDateTime());
			getDbHelper().updateDevices(allDevices.get(device).getDUUID(), getDateTime(), location.getLongitude(), location.getLatitude());
		}
	}

	/**
	 * Exact, case-sensitive MAC match, unlike findDevice; shared devices are stored with
	 * upper-case MACs, so callers must pass that form.
	 */
	private int getDevice(String macAddress) {
		for (int i = 0; i < allDevices.size(); i++) {
			if (allDevices.get(i).getMac().equals(macAddress)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds the bulk upload only when the in-memory and database lists have equal size. Even
	 * then, entries whose DUUIDs differ at the same index are skipped. For example, 3 devices in
	 * memory and 2 in the database give an empty list, and nothing is uploaded.
	 */
	private ArrayList<JSONObject> createResponseBody(Location location) {
		ArrayList<JSONObject> devices = new ArrayList<>();
		ArrayList<Device> databaseDevices = restoreDevices();
		for (int i = 0; i < databaseDevices.size(); i++) {
			if (allDevices.size() == databaseDevices.size()) {
				if (allDevices.get(i).getDUUID().equalsIgnoreCase(databaseDevices.get(i).getDUUID())) {
					devices.add(createDevicesObject(allDevices.get(i).getMac(), location));
				}
			}
		}
		return devices;
	}

	/**
	 * Returns the database copy of the device when its last seen time is newer than the in-memory
	 * one, else null.
	 */
	private Device checkIfDeviceInDBIsNewerThanServiceObject(Device device, ArrayList<Device> databaseDevices) {
		for (int i = 0; i < databaseDevices.size(); i++) {
			if (databaseDevices.get(i).getMac().equalsIgnoreCase(device.getMac())) {
				if (device.getLastSeen() < databaseDevices.get(i).getLastSeen()) {
					return databaseDevices.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * A connected or beacon-reachable device is reported at the phone's reading with the current
	 * time and, if it has a connection, its battery. Any other state reports the device's stored
	 * last seen time and coordinates. An unknown MAC makes getDevice return -1.
	 */
	private JSONObject createDevicesObject(String Mac, Location location) {
		JSONObject devicesObject = new JSONObject();
		Device device = findDevice(Mac);
		int isConnected = allDevices.get(getDevice(Mac)).getIsConnected();
		boolean isDisconnected = isConnected != DEVICE_CONNECTED && isConnected != DEVICE_REACHABLE_IBEACON;
		if (device != null) {
			try {
				if (isDisconnected) {
					devicesObject.put("LAST_SEEN", device.getLastSeen());
					devicesObject.put("LATITUDE", device.getLatitude());
					devicesObject.put("LONGITUDE", device.getLongitude());
				} else {
					devicesObject.put("LAST_SEEN", getDateTime());
					devicesObject.put("LATITUDE", location.getLatitude());
					devicesObject.put("LONGITUDE", location.getLongitude());
					if(device.getConnection() != null){
						devicesObject.put("BATTERY", device.getConnection().getBatteryLife());
					}
				}
				devicesObject.put("DUUID", device.getDUUID());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return devicesObject;
	}


	/**
	 * A connected third-party device is placed at the phone's reading; otherwise its stored
	 * coordinates are sent. lastSeen is the stored value in both cases.
	 */
	private JSONObject createResponseBodyForThirdPartyDevices(ThirdPartyDevice thirdPartyDevice, Location location) throws JSONException {
		JSONObject object = new JSONObject();

		if (thirdPartyDevice.getConnectionStatus() == DEVICE_CONNECTED) {
			object.put("mac", thirdPartyDevice.getMac());
			object.put("lastSeen", thirdPartyDevice.getLastSeen());
			object.put("latitude", location.getLatitude());
			object.put("longitude", location.getLongitude());
		} else {
			object.put("mac", thirdPartyDevice.getMac());
			object.put("lastSeen", thirdPartyDevice.getLastSeen());
			object.put("latitude", thirdPartyDevice.getLatitude());
			object.put("longitude", thirdPartyDevice.getLongitude());
		}

		return object;
	}

	private void uploadDeviceLocations2Cloud(Location location){
		String URL_ADD_DEVICES = this.URL + "devices/change/location/bulk";
		ArrayList<JSONObject> myDevices = createResponseBody(location);
		if(myDevices.size() > 0) {
			// ArrayList.toString joins each JSONObject's JSON text with commas inside brackets, so
			// the body is a valid JSON array.
			new HttpRequest(this, URL_ADD_DEVICES).post(myDevices.toString(), token, new HttpObjectCallback() {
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

	}

	/**
	 * Pulls positions for shared devices and for the user's own devices in two separate requests.
	 * For each row whose MAC matches exactly and whose LAST_SEEN is newer than memory, it updates
	 * memory and the database and publishes the list.
	 */
	private void getDeviceLocationsFromCloud(){
		String URL_SHARE_DEVICES = this.URL + "share-device/";
		String URL_GET_DEVICES = this.URL + "devices/get/";

		new HttpRequest(this, URL_SHARE_DEVICES).get(token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray devices) {
				for (int i = 0; i < devices.length(); i++) {
					try {
						JSONObject device = devices.getJSONObject(i);
						String mac = device.getString("MACADDRESS");
						int deviceDbPos = getDevice(mac);
						if (deviceDbPos >= 0) {
							long lastSeen = convertISODate(device.getString("LAST_SEEN")).getTime();
							if(allDevices.get(deviceDbPos).getLastSeen() < lastSeen) {
								// a missing coordinate resets the device position to 0,0
								try {
									allDevices.get(deviceDbPos).setLatitude(device.getDouble("LATITUDE"));
									allDevices.get(deviceDbPos).setLongitude(device.getDouble("LONGITUDE"));
									allDevices.get(deviceDbPos).setLastSeen(lastSeen);
									getDbHelper().updateDevices(allDevices.get(deviceDbPos).getDUUID(), lastSeen, device.getDouble("LONGITUDE"), device.getDouble("LATITUDE"));
									new Devices2JSHandler(getApplicationContext(), allDevices).commit();
								} catch (JSONException e) {
									e.printStackTrace();
									allDevices.get(deviceDbPos).setLatitude(0);
									allDevices.get(deviceDbPos).setLongitude(0);
									allDevices.get(deviceDbPos).setLastSeen(lastSeen);
									getDbHelper().updateDevices(allDevices.get(deviceDbPos).getDUUID(), lastSeen, 0, 0);
									new Devices2JSHandler(getApplicationContext(), allDevices).commit();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Could not get Device Locations From Cloud " + err.getMessage());
			}
		});

		new HttpRequest(this, URL_GET_DEVICES).get(token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray devices) {
				for(int i=0 ;i < devices.length(); i++){
					try {
						JSONObject device = devices.getJSONObject(i);
						String mac = device.getString("MACADDRESS");
						int deviceDbPos = getDevice(mac);
						if (deviceDbPos >= 0) {
							long lastSeen = convertISODate(device.getString("LAST_SEEN")).getTime();
							if(allDevices.get(deviceDbPos).getLastSeen() < lastSeen) {
								try {
									allDevices.get(deviceDbPos).setLatitude(device.getDouble("LATITUDE"));
									allDevices.get(deviceDbPos).setLongitude(device.getDouble("LONGITUDE"));
									allDevices.get(deviceDbPos).setLastSeen(lastSeen);
									getDbHelper().updateDevices(allDevices.get(deviceDbPos).getDUUID(), lastSeen, device.getDouble("LONGITUDE"), device.getDouble("LATITUDE"));
									new Devices2JSHandler(getApplicationContext(), allDevices).commit();
								} catch (JSONException e) {
									e.printStackTrace();
									allDevices.get(deviceDbPos).setLatitude(0);
									allDevices.get(deviceDbPos).setLongitude(0);
									allDevices.get(deviceDbPos).setLastSeen(lastSeen);
									getDbHelper().updateDevices(allDevices.get(deviceDbPos).getDUUID(), lastSeen, 0, 0);
									new Devices2JSHandler(getApplicationContext(), allDevices).commit();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Could not get Device Locations From Cloud " + err.getMessage());
			}
		});

	}

	/**
	 * Sends one PUT per third-party device; a body that fails to build is skipped.
	 */
	private void updateThirdPartyDeviceLocation(Location location) {
		String URL_DEVICE_THIRD_PARY = this.URL + "devices/third-party/";
		for (ThirdPartyDevice thirdPartyDevice : thirdPartyDevices) {
			JSONObject body = null;
			try {
				body = createResponseBodyForThirdPartyDevices(thirdPartyDevice, location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(body != null) {
				new HttpRequest(this, URL_DEVICE_THIRD_PARY).put(body.toString(), token, new HttpObjectCallback() {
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
		}
	}

	/**
	 * Reads the phone record cached in file "mobile" as JSON. Returns null when the file is
	 * absent, and a malformed file throws JSONException to the caller.
	 */
	private JSONObject createMobilePhoneBody() throws IOException, JSONException {
		File cacheFile = new File(getCacheDir(), "mobile");
		if(cacheFile.exists()) {
			FileInputStream fis = new FileInputStream(cacheFile);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder text = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				text.append(line);
				line = reader.readLine();
			}
			reader.close();
			return new JSONObject(text.toString());
		}else{
			Logger.e(TAG, "Not cached MobilePhone file found. Open app to get mobile phone");
		}
		return null;
	}

	/**
	 * Swallows read and JSON errors so the rest of update2Server continues.
	 */
	public void updateMobileLocation(Location location){
		try {
			initUpdateMobileLocation(location);
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}
	private String modelName;
	/**
	 * Adds the phone's reading, the current time and the model name to the cached phone record and
	 * posts it. Nothing is sent when no record is cached.
	 */
	private void initUpdateMobileLocation(Location location) throws IOException, JSONException {
		String URL_Mobile_POST = this.URL + "notify/mobile/location/";
		JSONObject body = createMobilePhoneBody();
		String model = DeviceName.getDeviceName();
		if(modelName != null) {
			model = modelName;
		}
		if (body != null) {
			body.put("LATITUDE", location.getLatitude());
			body.put("LONGITUDE", location.getLongitude());
			body.put("LAST_SEEN", getDateTime());
			body.put("MODEL", model);
			new HttpRequest(this, URL_Mobile_POST).post(body.toString(), token, new HttpObjectCallback() {
				@Override
				public void then(JSONObject success) {
					Logger.i(TAG, "Uploaded mobile Location to server");
				}

				@Override
				public void error(VolleyError err) {
					Logger.e(TAG, "aa " + err.getMessage());
				}
			});
		}
	}

	/**
	 * Case-sensitive lookup of the "language" setting, defaulting to "en".
	 */
	private String getUserLanguage() {
		for (int i = 0; i < settings.size(); i++) {
			if (settings.get(i).getName().equals("language")) {
				return settings.get(i).getValue();
			}

		}
		return "en";
	}

	/**
	 * Reloads settings, alarms, near-by values, named locations and shares after the app changes
	 * data. It applies and stores the language and refreshes the foreground notification. Devices
	 * are compared by count, so each call adds or removes at most one device, and equal counts
	 * update fields in place. For example, 4 in memory and 3 in storage removes the first device
	 * missing from storage.
	 */
	private void changeData() {
		ArrayList<Device> newDevicesValues = restoreDevices();
		settings = restoreSettings();
		LocaleManager.changeLocale(getApplicationContext(), LocaleManager.createLocale(getUserLanguage()));
		SharedPreferences pref = getSharedPreferences("_", 0);
		// The language is also written to the "_" preferences so getStoredLanguage can read it
		// from code that has no settings list.
		pref.edit().putString("language", getUserLanguage()).apply();
		Notification foregroundNotification = createForegroundNotification();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(STICKY_NOTIFICATION_ID, foregroundNotification);
		alarms = restoreAlarms();
		nearByDevicesValues = restoreNearByValues();
		namedLocations = restoreNamedLocations();
		getLocationShareData4User();
		cancelAlarms();
		initAlarms();
		if (newDevicesValues.size() < allDevices.size()) {
			removedDeviceUpdates(newDevicesValues);
		} else if (newDevicesValues.size() > allDevices.size()) {
			addedDeviceUpdates(newDevicesValues);
		} else {
			updateChangedDevice2Service(newDevicesValues);
		}
		new Devices2JSHandler(getApplicationContext(), allDevices).commit();
	}

	/**
	 * Matches devices by DUUID, copies changed fields and then refreshes every connection's
	 * settings.
	 */
	private void updateChangedDevice2Service(ArrayList<Device> newDevicesValues) {
		for (int i = 0; i < allDevices.size(); i++) {
			for (int j = 0; j < newDevicesValues.size(); j++) {
				Device newDevice = newDevicesValues.get(j);
				Device thisDevice = allDevices.get(i);
				if (newDevice.getDUUID().equalsIgnoreCase(thisDevice.getDUUID())) {
					updateDeviceData(i, newDevice, newDevicesValues);
				}
			}
		}
		updateBleConnections();
	}

	/**
	 * Copies the user-editable fields and acts on the new mode. Notify-only or disabled devices
	 * lose their connection after separation is switched off. A connectable device without a
	 * connection gets one.
	 */
	private void updateDeviceData(int i, Device newDevice, ArrayList<Device> newDevicesValues) {
		allDevices.get(i).setSeparationDelayTime(newDevice.getSeparationDelayTime());
		allDevices.get(i).setName(newDevice.getName());
		allDevices.get(i).setIcon(newDevice.getIcon());
		allDevices.get(i).setSeparationType(newDevice.getSeparationType());
		allDevices.get(i).setDisableButton(newDevice.getDisableButton());
		allDevices.get(i).setIsReportedLost(newDevice.getIsReportedLost());
		allDevices.get(i).setIsFoundAt(newDevice.getIsFoundAt());
		allDevices.get(i).setMode(newDevice.getMode());
		allDevices.get(i).setSeparationAlertDeactivated(newDevice.getSeparationAlertDeactivated());
		Logger.e(TAG, allDevices.get(i).getSeparationAlertDeactivated() + " ---- "
		+ allDevices.get(i).getSeparationType());

		if(newDevice.getMode() == Constants.MODE_NTF_ONLY){
			if(allDevices.get(i).getConnection() != null) {
				allDevices.get(i).getConnection().setSeparationOff(Constants.SEPARATION_TYPE_NO_SEPARATION);
				allDevices.get(i).getConnection().kill();
				allDevices.get(i).setConnection(null);
			}
		}else if(newDevice.getMode() == Constants.MODE_CONNECTABLE && allDevices.get(i).getConnection() == null){
			connect(newDevice);
		}else if(newDevice.getMode() == Constants.MODE_DISABLED){
			if(allDevices.get(i).getConnection() != null) {
				allDevices.get(i).getConnection().setSeparationOff(Constants.SEPARATION_TYPE_NO_SEPARATION);
				allDevices.get(i).getConnection().kill();
				allDevices.get(i).setConnection(null);
			}
		}
	}

	/**
	 * Removes the first in-memory device no longer in storage. Its separation is set to none, and
	 * one of the user's own devices is put into sleep mode before the connection is dropped.
	 */
	private void removedDeviceUpdates(ArrayList<Device> newDevicesValues) {
		int device = findChangedDeviceOnChangeData(newDevicesValues, allDevices);
		if(device >= 0){
			if(allDevices.get(device).getConnection() != null) {
				allDevices.get(device).getConnection().setSeparation(Constants.SEPARATION_TYPE_NO_SEPARATION);
				if(allDevices.get(device).getIsMine() == 1) {
					allDevices.get(device).getConnection().putDeviceSleepMode();
				}
				allDevices.get(device).setConnection(null);
			}
			allDevices.remove(device);
		}
		ConnectedDevices = checkConnected();
		broadcastConnection();
	}

	/**
	 * Adds the first stored device missing from memory and connects it.
	 */
	private void addedDeviceUpdates(ArrayList<Device> newDevicesValues) {
		int device = findChangedDeviceOnChangeData(allDevices, newDevicesValues);
		if(device >= 0) {
			allDevices.add(newDevicesValues.get(device));
			connect(newDevicesValues.get(device));
		}
	}

	/**
	 * Returns the index in newDevicesValues of the first entry whose DUUID is missing from
	 * devicesValues, or -1. Callers swap the arguments to detect removals or additions.
	 */
	private int findChangedDeviceOnChangeData(ArrayList<Device> devicesValues, ArrayList<Device> newDevicesValues) {
		for (int i = 0; i < newDevicesValues.size(); i++) {
			String duuid = newDevicesValues.get(i).getDUUID();
			int device = checkDeviceExistence(duuid, devicesValues);
			if (device < 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive DUUID search; returns the index or -1.
	 */
	private int checkDeviceExistence(String duuid, ArrayList<Device> devices) {
		for (int i = 0; i < devices.size(); i++) {
			if (duuid.equalsIgnoreCase(devices.get(i).getDUUID())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The loop does not stop at a match, so with duplicate DUUIDs the last index is returned; -1
	 * when none match.
	 */
	private int findDevicePos(ArrayList<Device> devices, String DUUID){
		int pos = -1;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getDUUID().equalsIgnoreCase(DUUID)) {
				pos = i;
			}
		}
		return pos;
	}

	/**
	 * Keeps the last case-insensitive MAC match, or null.
	 */
	private Device findDevice(String bleMac) {
		Device device = null;
		for (Device bleDevice : allDevices) {
			if (bleDevice.getMac().equalsIgnoreCase(bleMac)) {
				device = bleDevice;
			}
		}
		return device;
	}

	/**
	 * Keeps the last device whose major and minor both match, or null.
	 */
	private Device findDeviceByMajorMinor(int major, int minor){
		Device device = null;
		for (Device bleDevice : allDevices) {
			if ((int) bleDevice.getMajor() == major && (int) bleDevice.getMinor() == minor) {
				device = bleDevice;
			}
		}
		return device;
	}

	/**
	 * wfh answers Wi-Fi questions for locationTrackingDecision. currentActivity holds the latest
	 * confident activity label. CameraMode is pushed to connections on toggle and on connect.
	 */
	private WifiHandler wfh;
	private String currentActivity;
	private String STILL = "still";
	private boolean CameraMode;

	/**
	 * Starts the activity detection service, whose results arrive here as "activity_intent"
	 * broadcasts.
	 */
	private void startTracking(){
		Logger.i(TAG, "Start tracking for user activity...");
		startService(new Intent(this, BackgroundDetectedActivitiesService.class));
	}

	/**
	 * Starts beacon monitoring only when it is not already listed among running services.
	 */
	private void broadcastScanning() {
		Intent intent = new Intent(this, AltBeaconMonitoring.class);
		if(!isMyServiceRunning(AltBeaconMonitoring.class)) {
			startService(intent);
		}
	}

	/**
	 * Tells listeners how many devices are connected out of the total.
	 */
	private void broadcastConnection(){
		Intent intent = new Intent("ACTION.ACTIVE.CHANGED");
		intent.putExtra("Connected", ConnectedDevices);
		intent.putExtra("Devices", allDevices.size());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void sendBroadcast2StartForegroundAltbeacon(boolean start) {
		Intent intent = new Intent("start.foreground.altbeacon.service");
		intent.putExtra("START", start);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		Logger.d(TAG, "Broadcasting start altbeacon foreground service");
	}

	/**
	 * Schedules every enabled alarm as an exact RTC wake-up at its next occurrence. With alarmMgr
	 * null, as before onCreate sets it, nothing is scheduled. Each PendingIntent is appended to
	 * activeAlarms right after it is built, so its POS extra equals its index there.
	 */
	private void initAlarms(){
		Logger.i(TAG, "Adding new alarms");
		for(int i = 0; i < alarms.size(); i++){
			Alarm alarm = alarms.get(i);
			if(alarm.getEnabled() == 1 && alarmMgr != null){
				PendingIntent pendingIntent = addAlarmPendingIntent(alarm, i);
				Calendar time = calendarAlarmClockSet(alarm);
				if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT) {
					alarmMgr.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
				}else{
					alarmMgr.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(),pendingIntent);
				}
				activeAlarms.add(pendingIntent);
			}
		}
	}

	/**
	 * Parses "HH:mm" and returns today at that time, or tomorrow when it has passed. For example,
	 * now 14:30 with alarm "14:30" gives tomorrow, since minutes are compared with >=, while
	 * "15:00" gives today. Seconds are set to 0.
	 */
	private Calendar calendarAlarmClockSet(Alarm alarm) {
		Calendar now = Calendar.getInstance();
		String[] time = alarm.getAlarmTime().split(":");
		if(now.get(Calendar.HOUR_OF_DAY) > Integer.valueOf(time[0]) ){
			now.add(Calendar.DATE,1);
		}else if(now.get(Calendar.HOUR_OF_DAY) == Integer.valueOf(time[0]) ){
			if(now.get(Calendar.MINUTE) >= Integer.valueOf(time[1])){
				now.add(Calendar.DATE,1);
			}
		}
		now.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
		now.set(Calendar.MINUTE, Integer.valueOf(time[1]));
		now.set(Calendar.SECOND, 0);
		return now;
	}

	/**
	 * POS is taken from activeAlarms.size() before the caller appends, and the alarm's index is
	 * the request code.
	 */
	private PendingIntent addAlarmPendingIntent(Alarm alarm, int alarmPos) {
		Intent intent = new Intent(ACTION_ALARM_RING);
		intent.putExtra("DUUID",alarm.getDUUID());
		intent.putExtra("POS",activeAlarms.size());
		intent.putExtra("ALARM_POS",alarmPos);
		return PendingIntent.getBroadcast(context, alarmPos, intent, 0);
	}

	/**
	 * Cancels each scheduled alarm and its PendingIntent, then empties the list, even when
	 * alarmMgr is null.
	 */
	private void cancelAlarms() {
		Logger.i(TAG, "Canceling alarms");
		if(alarmMgr != null) {
			for (PendingIntent activePendingIntent : activeAlarms) {
				alarmMgr.cancel(activePendingIntent);
				activePendingIntent.cancel();
			}
		}
		activeAlarms.clear();
	}

	/**
	 * Uploads the alarm's current state; createAlarmObject never returns null, so the request is
	 * always sent.
	 */
	private void uploadAlarm2Cloud(Alarm alarm) {
		String URL_ADD_ALARM = this.URL + "alarm/create/";
		JSONObject body = createAlarmObject(alarm);
		if (body != null) {
			new HttpRequest(this, URL_ADD_ALARM).post(body.toString(), token, new HttpObjectCallback() {
				@Override
				public void then(JSONObject success) {
					Logger.i(TAG, "Uploaded alarm clock to server.");
				}

				@Override
				public void error(VolleyError err) {
					Logger.e(TAG, "Alarm Clock Error -> " + err.getMessage());
				}
			});
		}
	}

	private JSONObject createAlarmObject(Alarm alarm) {
		JSONObject body = new JSONObject();
		try {
			body.put("ALARM_ID",alarm.getAlarmId());
			body.put("USER_ID",alarm.getUserId());
			body.put("ALARM_TIME",alarm.getAlarmTime());
			body.put("REPEAT",alarm.getRepeat());
			body.put("ENABLED",alarm.getEnabled());
			body.put("DUUID",alarm.getDUUID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.e(TAG, "ALARM -> " + body.toString());
		return body;
	}


	/**
	 * Readings below Constants.CONFIDENCE are ignored entirely. Running and walking map to
	 * "on_foot", and tilting maps to "still". lastStillTime is stamped only on entering still,
	 * which locationTrackingDecision uses to tell whether a reading was taken since then. Other
	 * types keep the previous activity but still re-run the decision.
	 */
	private void handleUserActivity(int type, int confidence) {
		String activity = "unknown";
		if(confidence >= Constants.CONFIDENCE) {
			switch (type) {
				case DetectedActivity.IN_VEHICLE:
					activity = "in_vehicle";
					currentActivity = activity;
					break;
				case DetectedActivity.ON_BICYCLE:
					activity = "on_bicycle";
					currentActivity = activity;
					break;
				case DetectedActivity.ON_FOOT:
					activity = "on_foot";
					currentActivity = activity;
					break;
				case DetectedActivity.RUNNING:
					activity = "on_foot";
					currentActivity = activity;
					break;
				case DetectedActivity.WALKING:
					activity = "on_foot";
					currentActivity = activity;
					break;
				case DetectedActivity.STILL:
					activity = "still";
					if(!(activity.equals(currentActivity))){
						lastStillTime = new Date().getTime();
						currentActivity = STILL;
					}
					break;
				case DetectedActivity.TILTING:
					activity = "still";
					if(!(activity.equals(currentActivity))){
						lastStillTime = new Date().getTime();
						currentActivity = STILL;
					}
					break;
			}
			Logger.e(TAG, "Current Activity: " + currentActivity);
			locationTrackingDecision();
		}
	}

	private long lastWifiLocationTime;
	private long lastStillTime;
	private String currNetworkMAC;

	/**
	 * Decides whether location updates run. With no reading yet they start. On Wi-Fi, a new or
	 * changed network MAC starts them, and the same network does only if no reading was taken
	 * since joining. Off Wi-Fi, a still user needs no reading since becoming still, a moving user
	 * always starts them, and a null activity stops them.
	 */
	private void locationTrackingDecision(){
		if (locHandler!=null) {
			Location lastLocation = locHandler.getLocation();
			boolean shouldGetLocation = false;
			if (lastLocation != null) {
				if (wfh.isConnectedOnWifiNetwork()) {
					if (currNetworkMAC != null) {
						if (wfh.isOnSameMac(currNetworkMAC)) {
							long lastLocTime = lastLocation.getTime();
							long diff = lastWifiLocationTime - lastLocTime;
							if (diff > 0) {
								shouldGetLocation = true;
							}
						} else {
							currNetworkMAC = wfh.getNetworkMAC();
							lastWifiLocationTime = new Date().getTime();
							shouldGetLocation = true;
						}
					} else {
						currNetworkMAC = wfh.getNetworkMAC();
						lastWifiLocationTime = new Date().getTime();
						shouldGetLocation = true;
					}
				} else {
					if (currentActivity != null){
						if(currentActivity.equals(STILL)){
							long lastLocTime = lastLocation.getTime();
							long diff = lastStillTime - lastLocTime;
							if (diff >0){
								shouldGetLocation = true;
							}
						}else{
							shouldGetLocation = true;
						}
					}
				}

			} else {
				shouldGetLocation = true;
			}
			Logger.e(TAG, "Should update location -> " + shouldGetLocation);
			if (shouldGetLocation) {
				locHandler.startLocationUpdates(currentActivity);
			} else {
				locHandler.stopLocationUpdates();
			}
		}
	}

	/**
	 * Reloads named locations and returns the one whose Wi-Fi MAC matches case-insensitively, or
	 * null.
	 */
	private NamedLocation findNamedLocationByNetWorkMac(String network) {
		namedLocations = restoreNamedLocations();
		for (int i = 0; i < namedLocations.size(); i++) {
			if (network.equalsIgnoreCase(namedLocations.get(i).getWIFI_MAC())) {
				return namedLocations.get(i);
			}
		}
		return null;
	}

	/**
	 * Near-by alerts fire once: after the notice under NEAR_BY_NOTIFICATION_ID plus the index, the
	 * device's near-by flag is turned off.
	 */
	private void showNearByAlert(int bleDevice, String bleDeviceMac) {
		if (getNearbyAlert(bleDeviceMac)) {
			String notificationText = getStringResource(R.string.nearby_text1) + " " + allDevices.get(bleDevice).getName() + " " + getStringResource(R.string.nearby_text2);
			Notifications notification = new Notifications(this, getStringResource(R.string.nearby_title), notificationText);
			notification.show(NEAR_BY_NOTIFICATION_ID + bleDevice, false);
			changeNearByValue(bleDevice, false);
		}
	}

	/**
	 * Sets the in-memory flag to toggle but always writes false to the database.
	 */
	private void changeNearByValue(int bleDevice, boolean toggle) {
		Device device = allDevices.get(bleDevice);
		for (NearByDevice nearByDevice : nearByDevicesValues) {
			if (device.getDUUID().equalsIgnoreCase(nearByDevice.getDUUID())) {
				nearByDevice.setENABLED(toggle);
				getDbHelper().updateNearByAlert(nearByDevice.getDUUID(), false);
			}
		}
	}

	/**
	 * False for an unknown MAC or a device with no near-by entry.
	 */
	private boolean getNearbyAlert(String Mac) {
		Device device = findDevice(Mac);
		return device != null && getNearByAlertDUUID(device.getDUUID());
	}

	private boolean getNearByAlertDUUID(String DUUID) {
		for (NearByDevice nearByDevice : nearByDevicesValues) {
			if (nearByDevice.getDUUID().equalsIgnoreCase(DUUID)) {
				return nearByDevice.getENABLED();
			}
		}
		return false;
	}
	
	/**
	 * Stores one traffic row per connected or beacon-reachable device with the phone's reading,
	 * speed and bearing. Odometer is -1, and nothing is stored when tracking is off.
	 */
	private void addTrafficData(Location location, String activity, double speed, double bearing){
		if(trackingFunctionality) {
			for (int i = 0; i < allDevices.size(); i++) {
				if (allDevices.get(i).getIsConnected() == Constants.DEVICE_CONNECTED || allDevices.get(i).getIsConnected() == Constants.DEVICE_REACHABLE_IBEACON) {
					Device device = allDevices.get(i);
					TrafficData trafficData = new TrafficData(
							device.getDUUID(),
							device.getIcon(),
							new Date().getTime(),
							activity,
							location.getAccuracy(),
							location.getAltitude(),
							bearing,
							speed,
							-1,
							location.getLatitude(),
							location.getLongitude());
					getDbHelper().insertTrafficData(trafficData);
					Logger.i(TAG, "Successfully added traffic data");
				}
			}
		}
	}

	/**
	 * Turns every stored traffic row into a JSON object; an empty list results when the database
	 * helper was never created.
	 */
	private ArrayList<JSONObject> createTrafficBody() {
		ArrayList<JSONObject> body = new ArrayList<>();
		ArrayList<TrafficData> trafficDataObjects;
		if(dbHelper != null) {
			trafficDataObjects = getDbHelper().getTrafficData();
			for (TrafficData trafficData : trafficDataObjects) {
				JSONObject object = new JSONObject();
				try {
					object.put("DEVICE_ID", trafficData.getDEVICE_ID());
					object.put("ICON", trafficData.getICON());
					object.put("CREATED_AT", trafficData.getCREATED_AT());
					object.put("ACTIVITY", trafficData.getACTIVITY());
					object.put("ACCURACY", trafficData.getACCURACY());
					object.put("ALTITUDE", trafficData.getALTITUDE());
					object.put("BEARING", trafficData.getBEARING());
					object.put("SPEED", trafficData.getSPEED());
					object.put("ODOMETER", trafficData.getODOMETER());
					object.put("LATITUDE", trafficData.getLATITUDE());
					object.put("LONGITUDE", trafficData.getLONGITUDE());
					body.add(object);
				} catch (JSONException e) {
					Logger.e(TAG, e.getLocalizedMessage());
					e.printStackTrace();
				}
			}
			Logger.e(TAG, body.toString());
		}
		return body;
	}

	/**
	 * Uploads stored traffic rows in one request. The local rows are deleted after success and
	 * after failure alike, so they are sent at most once.
	 */
	private void uploadTrafficData(){
		if(trackingFunctionality) {
			String URL_ADD_TRAFFIC = this.URL + "location/bulk/";
			ArrayList<JSONObject> body = createTrafficBody();
			if (body.size() > 0) {
				new HttpRequest(this, URL_ADD_TRAFFIC).post(body.toString(), token, new HttpObjectCallback() {
					@Override
					public void then(JSONObject success) {
						Logger.i(TAG, "Uploaded traffic data to server. Deleting....");
						getDbHelper().deleteTrafficData();
					}

					@Override
					public void error(VolleyError err) {
						getDbHelper().deleteTrafficData();
						Logger.e(TAG, "uploaded to traffic " + err.getMessage());
					}
				});
			}
		}
	}

	/**
	 * Replaces locationShares with the server's list. The list is cleared only inside the success
	 * callback, so a failed request keeps the old shares, and rows that fail to parse are skipped.
	 */
	private void getLocationShareData4User(){
		final String URL_LOCATION_SHARE = this.URL + "location-share/";
		new HttpRequest(this, URL_LOCATION_SHARE).get(token, new HttpArrayCallback() {
			@Override
			public void then(JSONArray success) {
				locationShares.clear();
				for(int i=0; i < success.length(); i++){
					try {
						JSONObject location = success.getJSONObject(i);
						Log.e(TAG, location.toString());
						locationShares.add(new LocationShare(
								location.getString("id"),
								convertISODate(location.getString("start_time")).getTime(),
								convertISODate(location.getString("end_time")).getTime(),
								location.getDouble("latitude"),
								location.getDouble("longitude"),
								convertISODate(location.getString("last_seen")).getTime()
								));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Log.e(TAG, "Size of location shares: " + locationShares.size());
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Could not get location share data " + err.getMessage());
			}
		});
	}

    /**
     * The cached token file's presence is the logged-in test used by onCreate.
     */
    private boolean checkIfLoggedIn(){
		File cacheFile = new File(getCacheDir(), "token");
        return cacheFile.exists();
    }

    /**
     * Low-importance channel without badge or sound for the persistent foreground notification.
     */
    private void createServiceNotificationChannel() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        NotificationChannel serviceChannel = new NotificationChannel(
                TordaLioBGService.CHANNEL_ID,
                getStringResource(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
	        serviceChannel.setShowBadge(false);
	        serviceChannel.setSound(null, null);

	        NotificationManager manager = getSystemService(NotificationManager.class);
	        manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Reloads settings and applies the user's language before building, so the text follows the
     * current language. The text ends with the current day/month, a dash and hour:minute, and
     * tapping opens MainActivity.
     */
    private Notification createForegroundNotification(){
	    settings = restoreSettings();
        LocaleManager.changeLocale(getApplicationContext(), LocaleManager.createLocale(getUserLanguage()));
        SharedPreferences pref = getSharedPreferences("_", 0);
        pref.edit().putString("language", getUserLanguage()).apply();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String title = getApplicationName(this);
        String text = new SimpleDateFormat("dd/MM ' - ' HH:mm").format(new Date());
        text = getStringResource(R.string.running_in_background_text) + " " + text;

        return new NotificationCompat.Builder(this, TordaLioBGService.CHANNEL_ID)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(pendingIntent)
			.setColor(Constants.RGB)
			.setSmallIcon(R.mipmap.notification_small)
			.build();
    }

    /**
     * Maps click types to a webhook route: "e" means single click, "i" double click and "t" long
     * press, while other values pass through unchanged. The response's description is shown under
     * the fixed ID -901, and its action, possibly a comma-separated list, is requested entry by
     * entry.
     */
    private void runWebHook(String webhook_Description) {
		String webhookAction = webhook_Description;
		Log.e(TAG, "clickType       " + webhook_Description);
		if((webhook_Description.equalsIgnoreCase("single_click")) || (webhook_Description.equalsIgnoreCase("e"))){
			webhookAction = "single_click";
		}else if((webhook_Description.equalsIgnoreCase("double_click")) || (webhook_Description.equalsIgnoreCase("i"))){
			webhookAction = "double_click";
		}else if((webhook_Description.equalsIgnoreCase("long_press")) || (webhook_Description.equalsIgnoreCase("t"))){
			webhookAction = "long_press";
		}
		final String webhook_url = URL + "webhook/" + webhookAction + "/";
		new HttpRequest(this, webhook_url).get(token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject success) {
				Logger.i(TAG, "webhook" + success.toString());
				try {
					Notifications webhookNotification = new Notifications(context, "Action run", "Current action: " + success.getString("description"));
					int notificationID = -901;
					webhookNotification.show(notificationID, false);
					String action = success.getString("action");
					Log.e(TAG, action);
					if(action.contains(",")){
						String[] splitedActions = convertCommaSeparatedString2Array(action);
						for(String newAction: splitedActions){
							Log.e(TAG, newAction);
							runWebhookAction(newAction);
						}
					}else{
						runWebhookAction(action);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Error: " + err.getMessage());
			}
		});
	}

	/**
	 * Splits on commas and drops surrounding whitespace; for example, "a , b" gives ["a", "b"].
	 */
	public static String[] convertCommaSeparatedString2Array(String strWithCommaSeparation) {
		return strWithCommaSeparation.split("\\s*,\\s*");
	}

	private void runWebhookAction(String action) {
		// An action may point at any host; the session token goes only to the service's own.
		new HttpRequest(this, action).get(action.startsWith(URL) ? token : "", new HttpStringCallback() {
			@Override
			public void then(String success) {
				Logger.i(TAG, "webhook" + success.toString());
			}

			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "Error: " + err.getMessage());
			}
		});
	}

	/**
	 * Uses the label resource when there is one, else the plain label from ApplicationInfo.
	 */
	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	/**
	 * Scans running services by class name.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Case-insensitive MAC search in thirdPartyDevices; returns the index or -1.
	 */
	private int getThirdPartyDevice(String mac) {
		for (int i = 0; i < thirdPartyDevices.size(); i++) {
			if (thirdPartyDevices.get(i).getMac().equalsIgnoreCase(mac)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Case-insensitive MAC search in the given list; returns the index or -1.
	 */
	private int findDeletedThirdPartyDevice(String mac, ArrayList<ThirdPartyDevice> newThirdPartyDevices) {
		for (int i = 0; i < newThirdPartyDevices.size(); i++) {
			if (mac.equalsIgnoreCase(newThirdPartyDevices.get(i).getMac())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Current wall-clock time in milliseconds.
	 */
	private long getDateTime() {
		Date date = new Date();
		return date.getTime();
	}

	/**
	 * Parses UTC ISO-8601 with milliseconds and a literal Z. On failure it returns fixDate's
	 * value, so the result is never null.
	 */
	private Date convertISODate(String sDate) {
		Date date;
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		simpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			date = simpleDate.parse(sDate);
			Logger.e(TAG, date.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			date = fixDate();
		}
		return date;
	}

	/**
	 * Fallback date: the first device's last seen time, or epoch 0 when there are no devices.
	 */
	private Date fixDate() {
		if(allDevices != null && !allDevices.isEmpty()){
			return new Date(allDevices.get(0).getLastSeen());
		}
		return new Date(0);
	}

	/**
	 * Parses a "yyyy-MM-dd" date in the default time zone and returns null on failure, which
	 * actionNewSharedDevice uses to skip rows.
	 */
	private Date convertRDate(String sDate) {
		Date date = null;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		try {
			date = df.parse(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}


	/**
	 * Posts a found report for a LostDeviceByConnection at the given location; does nothing when
	 * either argument is null.
	 */
	private void initUploadFoundDevice(LostDeviceByConnection lostDeviceByConnection, Location location) throws JSONException {
		String URL_DISCONNECTION = this.URL + "devices/found/";
		if(lostDeviceByConnection != null && location != null) {
			JSONObject data = new JSONObject();
			data.put("REPORTED_FOUND_AT", new Date().getTime());
			data.put("LATITUDE", location.getLatitude());
			data.put("LONGITUDE", location.getLongitude());
			data.put("RSSI", "0");
			data.put("DUUID", lostDeviceByConnection.getDuuid());

			new HttpRequest(this, URL_DISCONNECTION).post(data.toString(), token, new HttpObjectCallback() {
				@Override
				public void then(JSONObject object) {
					Logger.i(TAG, "Successfully uploaded lost device by connection");
				}

				@Override
				public void error(VolleyError err) {
					Logger.e(TAG, "Error: " + err.getMessage());
				}
			});
		}
	}

	/**
	 * For a device flagged lost, stamps the found time and reports it found at the phone's
	 * location, falling back to the cached reading. The lost flag itself stays set here.
	 */
	private void checkIfLost(int connectDevicePos) {
		if(allDevices.get(connectDevicePos).getIsReportedLost() == 1) {
			allDevices.get(connectDevicePos).setIsFoundAt(new Date().getTime());
			locHandler.getLastKnownLocation(new LocationCallbackContext() {
				@Override
				public void then(Location location) {
					uploadFoundDevice(allDevices.get(connectDevicePos), location);
				}

				@Override
				public void error(Exception err) {
					Location lastKnownLocation = locHandler.get();
					uploadFoundDevice(allDevices.get(connectDevicePos), lastKnownLocation);
				}
			});
		}
	}

	/**
	 * Fetches the device's server position and copies it into memory. The list is published in the
	 * finally block, even when the reply lacks a field.
	 */
	private void updateDeviceLocation(int connectDevicePos) {
		String URL_GET_DEVICE = this.URL + "devices/get/duuid/" + allDevices.get(connectDevicePos).getDUUID();
		new HttpRequest(this, URL_GET_DEVICE).get(token, new HttpObjectCallback() {
			@Override
			public void then(JSONObject success) {
				Logger.e(TAG, success.toString());

				try {
					long lastSeen = convertISODate(success.getString("LAST_SEEN")).getTime();
					double latitude = success.getDouble("LATITUDE");
					double longitude = success.getDouble("LONGITUDE");

					allDevices.get(connectDevicePos).setLastSeen(lastSeen);
					allDevices.get(connectDevicePos).setLatitude(latitude);
					allDevices.get(connectDevicePos).setLongitude(longitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally {
					new Devices2JSHandler(getApplicationContext(), allDevices).commit();
				}
			}
			@Override
			public void error(VolleyError err) {
				Logger.e(TAG, "err: " + err.getMessage());
			}
		});
	}

	/**
	 * Reports the device found at the given location; RSSI is sent as the string "0". Nothing is
	 * sent when either argument is null.
	 */
	private void uploadFoundDevice(Device device, Location location) {
		if(location != null && device != null) {
			JSONObject data = new JSONObject();
			try {
				data.put("REPORTED_FOUND_AT", new Date().getTime());
				data.put("LATITUDE", location.getLatitude());
				data.put("LONGITUDE", location.getLongitude());
				data.put("RSSI", "0");
				data.put("DUUID", device.getDUUID());

				new HttpRequest(this, this.URL + "devices/found/").post(data.toString(), token, new HttpObjectCallback() {
					@Override
					public void then(JSONObject object) {
						Logger.i(TAG, "Successfully uploaded lost device");
					}

					@Override
					public void error(VolleyError err) {
						Logger.e(TAG, "Error: " + err.getMessage());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Created lazily, so helpers work even when onCreate skipped its setup.
	 */
	public DBHelper getDbHelper() {
		if(dbHelper == null){
			dbHelper = DBHelper.getInstance(this);
		}
		return dbHelper;
	}

	/**
	 * Language saved by changeData or createForegroundNotification, or "" when none was stored.
	 */
	public static String getStoredLanguage(Context context){
		SharedPreferences pref = context.getSharedPreferences("_", 0);
		return pref.getString("language","");
	}

	private String getStringResource(int id) {
        Resources res = getResources();
        return res.getString(id);
    }

	private int idiotDivision(){
		return 1/0;
	}

	/**
	 * The int arguments are widened to double, so even parity is tested as a zero remainder after
	 * dividing by 2.0.
	 */
	private boolean isEven(double num){
		return num % 2.0 == 0.0;
	}
}
