/*
 * Manages one Bluetooth Low Energy peripheral through RxAndroidBle: init stores the settings and
 * device record, starts a thread for decoding button presses, then connects. A successful
 * connection runs a fixed chain of callbacks: store the connection, read the hardware version,
 * write the password value, then refresh the cache, read the battery, watch the connection state,
 * configure the separation alert, optionally set an RSSI alert threshold and subscribe to button
 * notifications. Button notifications build a string of dots and dashes that a delayed runnable
 * decodes into an action, reported to the rest of the app as local broadcasts. Low-signal
 * notifications start a timer-driven RSSI sampling loop that can ring the device and then polls
 * until the signal recovers. Most subscriptions live in compositeDisposable, so disposing it in
 * disconnect ends the link and the operations tied to it.
 */
package tordalio.service.android.service;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.Logger;
import tordalio.service.android.drivers.MorseDecryptor;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.Setting;

/**
 * Each instance serves one device address. init must run before any other method, since it creates
 * the device handle, handler and runnable that the rest of the class uses.
 */
public class BluetoothConnect {

    private final String TAG = "BluetoothConnect";

    /**
     * Sent by writePassword through convertString2Byte; older hardware gets its bytes alone, newer
     * hardware gets them after a five-byte prefix.
     */
    private static final String DEVICE_PASSWORD = "666666";
    /**
     * Second resolution with no date part, so isDoubleClick can compare only the minute and second
     * fields.
     */
    private DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    private static final String OPTION_INITIATE_WEBHOOK = "4";
    private RxBleConnection rxBleConnection;
    private RxBleDevice device = null;
    private boolean autoConnect;
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    private double batteryLevel;
    private Runnable runnable = null;
    /**
     * Each field keeps a handle to its latest subscription; the same subscriptions are also added
     * to compositeDisposable, which is what disconnect disposes.
     */
    private Disposable ConnectionState = null, addPassword = null,
            clickNotification = null, connection = null, separation = null, rssiThre = null;
    private String bleMacAddress, date;
    private boolean connected = false;
    private ArrayList<Setting> settings = null;
    private Context context = null;
    /**
     * Separation type: setSeparationType treats 2 and above as an active alert and anything lower
     * as off; -1 until init.
     */
    private int Separation = -1;
    /**
     * Set true when this class starts the ring, false when it stops it or a newer-hardware
     * notification of 32 arrives; while true, a decoded press only stops the ring.
     */
    boolean isRinging = false;
    private Device dev;
    /**
     * Text of the last connection failure, sent as the ERROR extra by broadcastDisconnection; null
     * until a failure is seen.
     */
    private String ErrorMsg = null;
    /**
     * cameraMode routes decoded presses to a camera broadcast with a fixed one-second gap;
     * isForceConnect makes the next connect direct and is cleared on success; killed makes the
     * separation-off write disconnect once it ends.
     */
    private boolean cameraMode = false, isForceConnect = false, killed = false;
    /**
     * Counts disconnects, deliberate ones included, and goes back to 0 on a successful connection
     * or through resetUnsuccessfulConnectionTries.
     */
    private int unsuccessfulTries = 0;
    /**
     * Replaced by the first byte read in getFirmwareVersion; until then the older-hardware paths
     * are chosen.
     */
    private int hardwareVersion = Constants.HARDWARE_TORDALIO_BLE4;
    /**
     * Start of the current RSSI sampling window in milliseconds; 0 means no window is open, so the
     * next readRssi opens one.
     */
    long timeToCheckRssi = 0;
    /**
     * Holds at most times recent samples for the low-signal check.
     */
    ArrayList<Integer> rssiList = new ArrayList<>();
    /**
     * Collects samples while waiting for the device to come back in range.
     */
    ArrayList<Integer> rssiListBack = new ArrayList<>();
    /**
     * RSSI values are in dBm. A sampling window lasts times × period = 600 ms; recovery needs a
     * seven-sample average above rssiLimit + backIndb = -52, sampled every intervalCheckRssi ms,
     * with a new batch after intervalCheckRssi + interval4NewChecking = 1700 ms.
     */
    int rssiLimit = -59, backIndb = 7, times = 6, // number of RSSI 
            period = 100, // time into milliseconds
            intervalCheckRssi = 200,
            times4Backin = 7,
            interval4NewChecking = 1500;
    /**
     * True after each connection, so the first low-signal verdict marks the device out of range
     * without ringing it or broadcasting an alert.
     */
    boolean initialCheck = true;
    private int separationDelay = 30;
    /**
     * False from a low-signal verdict until waitTillBackInRange sees recovery; while false,
     * low-RSSI notifications do not open a new sampling window.
     */
    boolean isInRange = true;
    /**
     * Appended by the notification callback, then read and cleared by the runnable on the handler
     * thread.
     */
    private String clickString = "";
    /**
     * Disposed by disconnect and replaced by init and reconnect, since a disposed composite
     * disposes anything added to it later.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Holds the sampling reads of readRssi, kept apart from compositeDisposable.
     */
    CompositeDisposable rssiDisposables = new CompositeDisposable();
    /**
     * Holds the recovery reads of waitTillBackInRange.
     */
    CompositeDisposable awayRSSIDisposables = new CompositeDisposable();
    final Observable<Boolean> firstNotificationStateObservable = Observable.just(false);

    /**
     * Expects a non-null address and a settings list that later button handling iterates.
     * Separation and separationDelay are only stored here; they reach the device once the
     * connection chain gets to separationTypeInitialization.
     */
    public void init(Context context, String macAddress, ArrayList<Setting> Settings, int Separation, Device dev, int separationDelay) {
        {
            // A CompositeDisposable that has been disposed immediately disposes anything added to
            // it later. A fresh one is therefore needed after a previous disconnect. The old one is
            // disposed first, so that an attempt still pending from an earlier init ends.
            compositeDisposable.dispose();
            compositeDisposable = new CompositeDisposable();
            // Android's address validation accepts only upper-case hex digits, so the lookup below
            // needs this form.
            macAddress = macAddress.toUpperCase();
            RxBleClient rxBleClient = RxBleClient.create(context);
            this.bleMacAddress = macAddress;
            // Seeds the time that isDoubleClick compares against and that low-RSSI log lines
            // print.
            date = dateFormat.format(new Date());
            this.settings = Settings;
            device = rxBleClient.getBleDevice(bleMacAddress);
            this.context = context;
            this.Separation = Separation;
            this.dev = dev;
            this.separationDelay = separationDelay;

            // Must precede connect so the handler and runnable exist before the first button
            // notification arrives.
            initCheck();

            connect();

            // The RxJava error handler is process-wide, so each init replaces it for every
            // instance. Undeliverable BLE errors, which arrive after their subscription is gone,
            // are dropped; anything else only has its stack trace printed instead of reaching
            // RxJava's default path, which passes it to the thread's uncaught-exception handler.
            RxJavaPlugins.setErrorHandler(throwable -> {
                if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                    return;
                }

                try {
                    throw throwable;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Takes effect on the next connect or reconnect, which then connects directly instead of with
     * autoConnect; cleared after a successful connection.
     */
    public void setIsForceConnected(boolean isForceConnected) {
        isForceConnect = isForceConnected;
    }

    /**
     * Connects directly when forced or when the process is in the foreground, and with autoConnect
     * otherwise, in which case the platform waits for the device to come in range.
     */
    private void connect() {
        if(isForceConnect) {
            autoConnect = false;
        } else {
            autoConnect = isApplicationInTheBackground();
        }
        Logger.i(TAG, "Connecting with device " + getMacAddress() + " autoConnect -> " + autoConnect);
        // Each step starts the next from its callback, so the order is fixed: the connection is
        // stored before anything uses it, and the hardware version is known before writePassword
        // builds its bytes and before the separation and threshold steps pick a command format. If
        // a read or write in the chain fails, onWriteFailure only logs it and the later steps
        // never run.
        Disposable disposable = connection = device.establishConnection(autoConnect)
                .subscribe(rxBleConnection -> {
                    connected = true;
                    initialCheck = true;
                    isForceConnect = false;
                    unsuccessfulTries = 0;
                    updateBleConnection(rxBleConnection, connectionStored -> {
                        getFirmwareVersion(firmwareRead -> {
                            writePassword(passwordWritten -> {
                                refreshDeviceCache();
                                readBatteryLife();
                                updateTheConnectionState();
                                separationTypeInitialization();

                                // The threshold is written only to newer hardware, and only when
                                // the feature constant is on.
                                if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5) {
                                    if(Constants.lowRSSIAlertFunctionality) {
                                        writeRssiThreshold(thresholdWritten -> {
                                            Logger.i(TAG, "Rssi alert set");
                                        });
                                    }
                                }

                                subscribe2ButtonClick();
                            });

                        });
                        Logger.i(TAG, "Connected with device: " + device.getMacAddress());
                    });
                }, this::onConnectionFailure);
        compositeDisposable.add(disposable);
    }

    /**
     * Writes the value from createRSSIAlertValue to the same characteristic as the password; cbd
     * is called only on success.
     */
    private void writeRssiThreshold(DummyCallback cbd) {
        Disposable disposable = rssiThre = rxBleConnection
                .writeCharacteristic(convertFromInteger(65524), createRSSIAlertValue()) //create command
                .doOnError(this::onWriteFailure)
                .subscribe(
                        characteristicValue -> {
                            Logger.i(TAG, "RSSI alert added");
                            cbd.then("OK");
                        },
                        this::onWriteFailure
                );
        compositeDisposable.add(disposable);
    }

    private byte[] createRSSIAlertValue(){
        // byteValue keeps the low 8 bits, so the default rssiLimit of -59 makes the array {0x70,
        // 0xC5, 0x00, 0x01}.
        byte b1 = Integer.valueOf(rssiLimit).byteValue();
        byte[] byteValue = new byte[] { 0x70, b1, 0x00, 0x01 };
        return byteValue;
    }
    
    /**
     * Same layout as createRSSIAlertValue with 0 in place of the threshold byte.
     */
    private byte[] resetRSSIAlertValue(){
        byte b1 = 0x00;
        byte[] byteValue = new byte[] { 0x70, b1, 0x00, 0x01 };
        return byteValue;
    }

    /**
     * Does nothing, and never calls cb, when no connection is stored.
     */
    private void getFirmwareVersion(final DummyCallback cb) {
        Logger.i(TAG, "Getting firmware version of device " + device.getMacAddress());
        if(rxBleConnection != null) {
            Disposable disposable = rxBleConnection.readCharacteristic(convertFromInteger(65522))
                    .doOnError(this::onWriteFailure)
                    .subscribe(value -> {
                        // Only the first byte is used, as a signed value, and compared later with
                        // the hardware constants.
                        hardwareVersion = value[0];
                        cb.then("OK");
                    }, this::onWriteFailure);
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Runs synchronously, so the connect chain continues at once with the connection stored.
     */
    private void updateBleConnection(RxBleConnection rxBleConnection, DummyCallback cb) {
        this.rxBleConnection = rxBleConnection;
        cb.then("OK");
    }

    /**
     * Watches for the DISCONNECTED state so a lost link also runs disconnect, without a broadcast.
     */
    private void updateTheConnectionState() {
        this.connected = true;
        Disposable disposable = ConnectionState = device.observeConnectionStateChanges()
                .doOnError(this::onWriteFailure)
                .subscribe(this::onConnectionStateChange, this::onWriteFailure);
        compositeDisposable.add(disposable);
    }

    /**
     * The connected broadcast is sent only after a successful read, so getBatteryLife already
     * holds the new value when listeners receive it.
     */
    private void readBatteryLife() {
        Logger.i(TAG, "Getting battery levels for device " + device.getMacAddress());
        if(rxBleConnection != null) {
            Disposable disposable = rxBleConnection.readCharacteristic(convertFromInteger(10777))
                    .doOnError(this::onWriteFailure)
                    .subscribe(value -> {
                        // A single byte of 90 stays 90 through convertByteToInt and becomes 45
                        // after batteryFix.
                        batteryLevel = batteryFix(convertByteToInt(value));
                        broadcastConnection();
                    }, this::onWriteFailure);
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Relies on the hardware version read just before, since convertString2Byte picks the byte
     * layout from it.
     */
    private void writePassword(final DummyCallback cb) {
        Disposable disposable = addPassword = rxBleConnection
                .writeCharacteristic(convertFromInteger(65524), convertString2Byte())//logical PW
                .doOnError(this::onWriteFailure)
                .subscribe(
                        characteristicValue -> {
                            Logger.i(TAG, "Password added");
                            cb.then("OK");
                        },
                        this::onWriteFailure
                );
        compositeDisposable.add(disposable);
    }

    private void separationTypeInitialization(){
        // The separation command is sent only when getSeparationAlertDeactivated returns 0; for
        // any other value nothing is written.
        if(dev.getSeparationAlertDeactivated() == 0){
            Logger.i(TAG, "Will not activate separation alert");
            setSeparationType();
        } else {
            Logger.i(TAG, "Will activate separation alert");
        }
    }

    private void subscribe2ButtonClick() {
        // Subscribes only while the device reports CONNECTED; otherwise no button handling is set
        // up for this connection.
        if (device.getConnectionState() == RxBleConnection.RxBleConnectionState.CONNECTED) {

            Log.e(TAG, "Subscribed to button click for device " + device.getMacAddress());
            // setupNotification emits an inner observable once notifications are on; flatMap
            // flattens it so each notification's bytes reach the subscriber.
            Disposable disposable = clickNotification = rxBleConnection.setupNotification(convertFromInteger(65505))
                    .doOnError(this::onWriteFailure)
                    .doOnNext(notificationObservable -> {
                    })
                    .flatMap(notificationObservable -> notificationObservable)
                    .subscribe(
                            bytes -> {

                                int delay;

                                // The configured delay applies when fast click recognition is set
                                // to 1 or webhooks are off; otherwise a fixed 3600 ms window is
                                // used.
                                if (getFastButtonClickSetting().equalsIgnoreCase("1") || !Constants.webHookFunctionality) {
                                    delay = getButtonPressDelay();
                                }else{
                                    delay = 3600;
                                }

                                Log.e(TAG, "delay: " + delay);

                                // Cancelling the pending decode before reposting it makes presses
                                // within the delay join one sequence, decoded only after a quiet
                                // gap of the full delay. With 1500 ms, a notification of 8
                                // followed 800 ms later by one of 2 gives ".-", decoded 1500 ms
                                // after the second.
                                handler.removeCallbacks(runnable);

                                // Camera mode uses a fixed one-second gap and ignores the hardware
                                // version.
                                if (cameraMode) {
                                    if (convertByteToInt(bytes) == 8) {
                                        clickString = clickString + ".";
                                    } else if (convertByteToInt(bytes) == 2) {
                                        clickString = clickString + "-";
                                    }
                                    handler.postDelayed(runnable, 1000);
                                } else {
                                    if (hardwareVersion == Constants.HARDWARE_TORDALIO_BLE4) {
                                        if (convertByteToInt(bytes) == 8) {
                                            clickString = clickString + ".";
                                        } else if (convertByteToInt(bytes) == 2) {
                                            clickString = clickString + "-";
                                        }

                                        handler.postDelayed(runnable, delay);
                                    } else if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5){
                                        // On newer hardware only button values set checkWithDelay;
                                        // 7 adds two dots at once, 32 clears isRinging, and any
                                        // other value is taken as a low-RSSI report.
                                        boolean checkWithDelay = false;
                                        switch (convertByteToInt(bytes)) {
                                            case 8:
                                                clickString = clickString + ".";
                                                checkWithDelay = true;
                                                break;
                                            case 7:
                                                clickString = clickString + "..";
                                                checkWithDelay = true;
                                                break;
                                            case 2:
                                                clickString = clickString + "-";
                                                checkWithDelay = true;
                                                break;
                                            case 32:
                                                isRinging = false;
                                                break;
                                            // convertByteToInt sign-extends each byte, so a
                                            // one-byte notification of 0xC5 arrives here as -59.
                                            default:
                                                Logger.i(TAG, "Rssi");
                                                Logger.i(TAG, date + " => Low rssi: " + convertByteToInt(bytes));
                                                // A new window opens only while in range; earlier
                                                // sampling reads are disposed and the list cleared
                                                // so stale samples stay out of the new average.
                                                if(isInRange) {
                                                    rssiDisposables.dispose();
                                                    rssiDisposables = new CompositeDisposable();
                                                    rssiList.clear();
                                                    readRssi();
                                                }
                                                break;
                                        }
                                        if(checkWithDelay) {
                                            handler.postDelayed(runnable, delay);
                                        }
                                    }
                                }

                            },
                            this::onWriteFailure
                    );
            compositeDisposable.add(disposable);
        }

    }

    /**
     * Reads one RSSI value per call and, after period ms, either reads again or evaluates once
     * times × period ms have passed since the window opened. Example: six readings of -65, -64,
     * -66, -63, -65 and -67 sum to -390, an average of -65, which is below -59, so the device
     * rings, an alert carrying "-65" is broadcast and waitTillBackInRange starts.
     */
    final void readRssi() {
        if(rxBleConnection != null) {

            // Only the first read of a window sets the start time; each evaluation resets it to 0.
            if (timeToCheckRssi == 0) {
                timeToCheckRssi = System.currentTimeMillis();
            }

            Disposable disposable = rxBleConnection.readRssi()
                    .subscribe(
                            value -> {
                                Logger.i(TAG, "RSSI " + value + "    " + rssiList.size());

                                rssiList.add(value);
                                Logger.i(TAG, "LIST LENGTH :  " + rssiList.size());

                                // Keeps only the newest times values by dropping the oldest.
                                if (rssiList.size() > times) {
                                    rssiList.remove(0);
                                }

                                // Each reading schedules its own one-shot Timer, so the loop
                                // continues on timer threads rather than in the read callback.
                                new java.util.Timer().schedule(
                                        new java.util.TimerTask() {
                                            // Initialised when the task is created, so it records
                                            // when the reading arrived, not when the timer fires.
                                            final long now = System.currentTimeMillis();
                                            @Override
                                            public void run() {
                                                if (now > (timeToCheckRssi + (times * period))) {
                                                    // Evaluation ends the loop; if the average is at or
                                                    // above rssiLimit, or the list is short, nothing
                                                    // more is read until the next low-RSSI notification.
                                                    timeToCheckRssi = 0;
                                                    int sum = 0;
                                                    double average = 0.0;
                                                    for (Integer rssi : rssiList) {
                                                        sum += rssi;
                                                    }
                                                    average = (double) sum / rssiList.size();

                                                    if(!initialCheck) {
                                                        if (rssiLimit > average && rssiList.size() >= times) {
                                                            // The ring starts only if not already ringing, but
                                                            // the alert is broadcast on every low verdict.
                                                            if(!isRinging){
                                                                toggleBLEDeviceRing(true);
                                                            }
                                                            broadcastRSSIAlert(String.valueOf((int) average));
                                                            isInRange = false;

                                                            // A fresh composite is needed because the previous
                                                            // one was disposed when the device last came back in
                                                            // range.
                                                            awayRSSIDisposables = new CompositeDisposable();
                                                            rssiList.clear();
                                                            waitTillBackInRange();
                                                        }
                                                    } else {
                                                        // The first verdict after a connection only records
                                                        // the out-of-range state, with no ring and no
                                                        // broadcast.
                                                        initialCheck = false;
                                                        if (rssiLimit > average && rssiList.size() >= times) {
                                                            isInRange = false;
                                                            awayRSSIDisposables = new CompositeDisposable();
                                                            rssiList.clear();
                                                            waitTillBackInRange();
                                                        }
                                                    }
                                                } else {
                                                    readRssi();
                                                }
                                            }

                                        },
                                        period
                                );
                            },
                            this::onWriteFailure
                    );
            rssiDisposables.add(disposable);
        }
    }

    /**
     * Polls the signal while out of range; disposing rssiDisposables stops any sampling still
     * pending. Samples accumulate in rssiListBack 200 ms apart until there are times4Backin of
     * them; an average above rssiLimit + backIndb ends polling, otherwise a new batch starts after
     * 1700 ms. Seven readings averaging -50 exceed -52, so isInRange becomes true.
     */
    final void waitTillBackInRange(){
        if(rxBleConnection != null) {
            rssiDisposables.dispose();
            Disposable disposable = rxBleConnection.readRssi()
                    .subscribe(
                            value -> {
                                rssiListBack.add(value);
                                double average = 0;
                                // The average is computed only for a full batch; for a partial one
                                // it stays 0, which the check below excludes.
                                if (rssiListBack.size() == times4Backin) {
                                    double sum = 0;
                                    for (Integer rssi : rssiListBack) {
                                        sum += rssi;
                                    }
                                    average = sum / rssiListBack.size();
                                }

                                if (rssiListBack.size() == times4Backin) {
                                    if (average != 0 && average > (rssiLimit + backIndb)) {
                                        Logger.i(TAG, "Back in range");
                                        isInRange = true;
                                        awayRSSIDisposables.dispose();
                                        rssiListBack.clear();
                                    }else{
                                        new Timer().schedule(
                                                new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        waitTillBackInRange();
                                                        rssiListBack.clear();
                                                    }
                                                },
                                                intervalCheckRssi + interval4NewChecking
                                        );
                                    }
                                } else {
                                    new Timer().schedule(
                                            new TimerTask() {
                                                @Override
                                                public void run() {
                                                    waitTillBackInRange();

                                                }
                                            },
                                            intervalCheckRssi
                                    );
                                }
                            },
                            this::onWriteFailure
                    );
            awayRSSIDisposables.add(disposable);
        }
    }

    /**
     * Returns the first matching setting parsed as milliseconds, or 1500 when none matches; a
     * non-numeric value throws NumberFormatException.
     */
    private int getButtonPressDelay() {
        for (Setting setting : settings) {
            if (setting.getName().equalsIgnoreCase("button_press_delay")) {
                return Integer.parseInt(setting.getValue());
            }
        }
        return 1500;
    }

    /**
     * Returns the first fast_btn_click_rec value, or "0" when absent.
     */
    private String getFastButtonClickSetting() {
        for (Setting setting : settings) {
            if (setting.getName().equalsIgnoreCase("fast_btn_click_rec")) {
                return setting.getValue();
            }
        }
        return "0";
    }

    /**
     * Maps a decoded click type to one character of the button-click setting: e reads position 0,
     * i position 1 and t position 2. With a value of "231" and type "i" the result is "3". If
     * several settings share the name, the last wins; any other type returns an empty string.
     */
    private String findClickChoice(String Choice) {
        String returnString = "", clicks = "";
        for (Setting setting : settings) {
            switch (setting.getName()) {
                case "button-click":
                    clicks = setting.getValue();
                    break;
            }
        }

        switch (Choice) {
            case "e":
                returnString = clicks.substring(0, 1);
                break;
            case "i":
                returnString = clicks.substring(1, 2);
                break;
            case "t":
                returnString = clicks.substring(2, 3);
                break;
        }
        return returnString;

    }


    /**
     * Disposing compositeDisposable ends the established connection and every chained read and
     * write; the RSSI composites are left alone. The counter rises even for deliberate
     * disconnects, and only a true argument broadcasts, carrying ErrorMsg from the last failure.
     */
    public void disconnect(boolean notify) {

        Logger.i(TAG, "Disconnecting from device " + device.getMacAddress());
        connected = false;
        compositeDisposable.dispose();
        clickNotification = null;

        unsuccessfulTries += 1;
        if(notify) {
            broadcastDisconnection();
        }
    }

    /**
     * True only when a button-click setting equals "111" ignoring case, that is, all three click
     * types map to choice 1.
     */
    private boolean userDidNotSetupAnyButtonClickFunctionality() {
        for (Setting setting : settings) {
            switch (setting.getName()) {
                case "button-click":
                    if (setting.getValue().equalsIgnoreCase("111")) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    //ring option
    void toggleBLEDeviceRing(boolean ring) {
        // Writes 2 to start and 0 to stop; isRinging changes at once, before the write completes
        // and even when no connection is stored.
        int val = 0;
        if (ring) { //start ring
            isRinging = true;
            val = 2;
        } else { //stop ring
            isRinging = false;
        }

        if (rxBleConnection != null) {
            int finalVal = val;
            // Looks up the characteristic under its service after discovery, then writes one byte;
            // the subscription sits in compositeDisposable, so a disconnect cancels a pending ring
            // write.
            Disposable disposable = rxBleConnection.discoverServices()
                    .flatMap(rxBleDeviceServices -> rxBleDeviceServices.getCharacteristic(convertFromInteger(6146), convertFromInteger(10758)))
                    .flatMap(characteristic -> rxBleConnection.writeCharacteristic(characteristic, convertIntToByte(finalVal)))
                    .subscribe(bytes -> Logger.i(TAG, "Ringing"), this::onWriteFailure);
            compositeDisposable.add(disposable);
        }
    }

    /**
     * Reports one reading to cb, or an error text. A failed read first runs onConnectionFailure,
     * which disconnects and broadcasts, and only then cb.error.
     */
    void getRSSI(RSSICallBack cb) {
        if (rxBleConnection != null) {
            Disposable disposable = rxBleConnection.readRssi()
                    .doOnError(throwable -> onConnectionFailure(throwable))
                    .subscribe(cb::then, throwable -> cb.error(throwable.getMessage()));
            compositeDisposable.add(disposable);
        } else {
            cb.error("Connection is not active");
        }
    }

    public void resetUnsuccessfulConnectionTries() {
        unsuccessfulTries = 0;
    }

    public int getUnsuccessfulConnectionTries() {
        return unsuccessfulTries;
    }

    private void onConnectionFinish() {
        Logger.i(TAG, "Connection finished");
    }

    private void onConnectionStateChange(RxBleConnection.RxBleConnectionState newState) {
        // Compares by enum name; only DISCONNECTED acts, and it disconnects without a broadcast.
        if(newState.name().equals("DISCONNECTED")){
            Logger.e(TAG, "Disconnected from connected device");
            disconnect(false);
        }
        Logger.i(TAG, "New State: " + newState.name());
    }

    private void startRinging(){
        Intent ringIntent = new Intent("ACTION.START.RINGING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(ringIntent);
        Logger.e(TAG, "Start Ringing (If already started it will stop)");
    }

    private void stopRinging(){
        Intent stopIntent = new Intent("ACTION.STOP.RINGING");
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
        Logger.e(TAG, "Stop Ringing");
    }

    /**
     * Carries the MAC and the last error text, which is null if no failure has been recorded.
     */
    private void broadcastDisconnection() {
        Intent disconnectedIntent = new Intent("ACTION.DISCONNECTED");
        disconnectedIntent.putExtra("MAC", getMacAddress());
        disconnectedIntent.putExtra("ERROR", ErrorMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(disconnectedIntent);
        Logger.e(TAG, "Broadcasting disconnection");
    }

    private void broadcastConnection() {
        Intent connectedIntent = new Intent("ACTION.CONNECTED");
        connectedIntent.putExtra("MAC", getMacAddress());
        LocalBroadcastManager.getInstance(context).sendBroadcast(connectedIntent);
        Logger.e(TAG, "Broadcasting connection for " + bleMacAddress);
    }

    /**
     * The RSSI extra is the average truncated to an integer and sent as text, for example "-65".
     */
    final void broadcastRSSIAlert(String rssi) {
        Intent rssiIntent = new Intent("ACTION.TORDALIO.RSSI.REPORT");
        rssiIntent.putExtra("MAC", getMacAddress());
        rssiIntent.putExtra("RSSI", rssi);
        LocalBroadcastManager.getInstance(context).sendBroadcast(rssiIntent);
        Logger.e(TAG, "Broadcasting RSSI alert");
    }

    /**
     * Keeps the message from the word status onward when it appears exactly once: "Disconnected
     * with status 8" splits into two segments, giving "status 8". With no occurrence, or with
     * status at the very end, where split drops the trailing empty segment, the whole message is
     * kept.
     */
    private void onConnectionFailure(Throwable throwable) {
        String msg = throwable.getMessage();
        if (msg != null) {
            Logger.e(TAG, "Connection could not be established: " + msg + " -> ");
            String[] segments = msg.split("status");
            if (segments.length == 2) {
                ErrorMsg = "status" + segments[1];
            } else {
                ErrorMsg = msg;
            }
        } else {
            Logger.e(TAG, "Connection could not be established");
            ErrorMsg = "status null";
        }
        disconnect(true);
    }


    /**
     * Same message handling as onConnectionFailure, followed by a broadcast disconnect.
     */
    private void onCouldNotEstablishConnection(Throwable throwable) {
        if (throwable.getMessage() != null) {
            Logger.e(TAG, "Connection could not be established: " + throwable.getMessage() + " -> ");
            String[] segments = throwable.getMessage().split("status");
            if (segments.length == 2) {
                ErrorMsg = "status" + segments[1];
            } else {
                ErrorMsg = throwable.getMessage();
            }
        } else {
            Logger.e(TAG, "Connection could not be established");
            ErrorMsg = "status null";
        }
        disconnect(true);
    }

    /**
     * Only logs and does not disconnect, so a failed step leaves the link up while the callbacks
     * that followed it never run.
     */
    private void onWriteFailure(Throwable throwable) {
        Logger.e(TAG, "Error writing characteristic: " + throwable.getMessage());
    }

    double getBatteryLife() {
        return batteryLevel;
    }

    /**
     * On success the connected broadcast is sent again as well.
     */
    public void refreshBatteryPercentage() {
        readBatteryLife();
    }

    /**
     * Replaces only the stored handle; the given subscription is not added to compositeDisposable.
     */
    public void setSeparation(Disposable sep) {
        separation = sep;
    }

    /**
     * Read by later button handling; nothing is written to the device.
     */
    public void setSettings(ArrayList<Setting> settings) {
        this.settings = settings;
    }

    /**
     * Stored only; the device receives it at the next separation write.
     */
    public void setSeparationDelay(int separationDelay) {
        this.separationDelay = separationDelay;
    }

    /**
     * Writes the new type at once if a connection is stored.
     */
    public void setSeparation(int separationType) {
        this.Separation = separationType;
        setSeparationType();
    }

    private void setSeparationType() {
        // Delays below 10 raise the field itself to 10. The value is sent as one byte, so values
        // above 127 wrap to negative bytes.
        if(separationDelay < 10){
            separationDelay = 10;
        }

        // Newer hardware gets this eight-byte command, second byte 1 for active and 0 for off;
        // older hardware gets one byte on another characteristic, 2 for active and 1 for off.
        // Delay 30 with type 2 sends {0x20, 0x01, 0, 0, 0, 0, 0x1E, 0x01}.
        byte[] rssiCommandArray = {0x20, 0x01, 0x00, 0x00, 0x00, 0x00, (byte)separationDelay, 0x01};

        if (rxBleConnection != null) {
            if (Separation >= 2) {
                //active
                if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5){
                    separation = rxBleConnection
                            .writeCharacteristic(convertFromInteger(65524), rssiCommandArray)
                            .doOnError(this::onWriteFailure)
                            .subscribe(
                                    characteristicValue -> {
                                        Logger.i(TAG, "Separation type set");
                                    },
                                    this::onWriteFailure
                            );
                }else{
                    separation = rxBleConnection
                            .writeCharacteristic(convertFromInteger(10758), convertIntToByte(2))
                            .doOnError(this::onWriteFailure)
                            .subscribe(
                                    characteristicValue -> {
                                        Logger.i(TAG, "Separation type set");
                                    },
                                    this::onWriteFailure
                            );
                }
            } else {
                if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5){
                    rssiCommandArray = new byte[] {0x20, 0x00, 0x00,0x00,0x00,0x00,(byte)separationDelay,0x01};
                    separation = rxBleConnection
                            .writeCharacteristic(convertFromInteger(65524), rssiCommandArray)
                            .doOnError(this::onWriteFailure)
                            .subscribe(
                                    characteristicValue -> {
                                        Logger.i(TAG, "Separation type set");
                                    },
                                    this::onWriteFailure
                            );
                }else {
                    separation = rxBleConnection
                            .writeCharacteristic(convertFromInteger(10758), convertIntToByte(1))
                            .doOnError(this::onWriteFailure)
                            .subscribe(
                                    characteristicValue -> {
                                        Logger.i(TAG, "Separation type set");
                                    },
                                    this::onWriteFailure
                            );
                }
            }
            compositeDisposable.add(separation);
        }
    }

    /**
     * Stores the type but always sends the off command, whatever the type is.
     */
    void setSeparationOff(int separationType){
        this.Separation = separationType;

        forceCloseSeparationAlertOnDevice();
    }

    /**
     * Sends the same off command as setSeparationType. doAfterTerminate runs after success or
     * error, so a killed instance disconnects either way.
     */
    private void forceCloseSeparationAlertOnDevice() {
        if (rxBleConnection != null) {
            byte[] rssiCommandArray = {0x20, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)separationDelay, 0x01};

            if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5){
                separation = rxBleConnection
                        .writeCharacteristic(convertFromInteger(65524), rssiCommandArray)
                        .doOnError(this::onWriteFailure)
                        .doAfterTerminate(() -> { if (killed) disconnect(false); })
                        .subscribe(
                                characteristicValue -> {
                                    Logger.i(TAG, "Separation type set");
                                },
                                this::onWriteFailure
                        );
            }else{
                separation = rxBleConnection
                        .writeCharacteristic(convertFromInteger(10758), convertIntToByte(1))
                        .doOnError(this::onWriteFailure)
                        .doAfterTerminate(() -> { if (killed) disconnect(false); })
                        .subscribe(
                                characteristicValue -> {
                                    Logger.i(TAG, "Separation type set");
                                },
                                this::onWriteFailure
                        );
            }
            compositeDisposable.add(separation);
        }
    }

    /**
     * Writes 3 to put the device to sleep. Older hardware writes straight to the characteristic;
     * newer hardware looks it up under service 6147 after discovery. Any other version sends
     * nothing.
     */
    void putDeviceSleepMode() {
        Logger.i(TAG, "About to put device to sleep");
        if (rxBleConnection != null) {
            Disposable disposable;
            if(hardwareVersion == Constants.HARDWARE_TORDALIO_BLE4) {
                disposable = rxBleConnection
                        .writeCharacteristic(convertFromInteger(10758), convertIntToByte(3))
                        .doOnError(this::onWriteFailure)
                        .subscribe(
                                characteristicValue -> {
                                    Logger.i(TAG, "Separation type set");
                                },
                                this::onWriteFailure
                        );
                compositeDisposable.add(disposable);
            } else if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5){
                disposable = rxBleConnection.discoverServices()
                        .flatMap(rxBleDeviceServices -> rxBleDeviceServices.getCharacteristic(convertFromInteger(6147),
                                convertFromInteger(10758)
                        ))
                        .flatMap((rxBleDeviceServices) -> rxBleConnection.writeCharacteristic(rxBleDeviceServices,
                                convertIntToByte(3)))
                        .subscribe(
                                bytes -> Logger.i(TAG, "Putting to sleep"),
                                this::onWriteFailure
                        );
                compositeDisposable.add(disposable);
            }
        }
    }

    //not in use right now
    private void changeAdvertisementPeriod(int period) {
        // Sends the period as two bytes, low byte first: 2000 is "7d0", padded to "07d0", split
        // into characters and reordered to "d007", which hexToBytes turns into {0xD0, 0x07}.
        // Padding covers two- and three-digit hex, so periods from 16 to 65535 fit.
        String hex = Integer.toHexString(period);
        if(hex.length() == 3){
            hex = "0"+hex;
        }
        if(hex.length() == 2){
            hex = "00"+hex;
        }
        String[] myarray = hex.split("");
        String toBeSent = myarray[2]+myarray[3]+myarray[0]+myarray[1];

        Disposable disposable = rxBleConnection.writeCharacteristic(convertFromInteger(65529), hexToBytes(toBeSent))
                .doOnError(this::onWriteFailure)
                .subscribe(
                        characteristicValue -> {
                            Logger.i(TAG, "Advertisement period sent");
                        },
                        this::onWriteFailure
                );
        compositeDisposable.add(disposable);
    }

    /**
     * Reverses that order on the first two bytes read: {0xD0, 0x07} gives "d007", reordered to
     * "07d0", which parses as 2000. Any other value is rewritten to 2000.
     */
    private void readAdvertisementPeriod() {
        if(rxBleConnection != null) {
            Disposable disposable = rxBleConnection.readCharacteristic(convertFromInteger(65529))
                    .doOnError(this::onWriteFailure)
                    .subscribe(value -> {
                        String hex = bytesToHex(value);
                        String[] myarray = hex.split("");
                        String toBeSent = myarray[2]+myarray[3]+myarray[0]+myarray[1];
                        int advertisementPeriod = Integer.parseInt(toBeSent, 16);
                        if(advertisementPeriod != 2000){
                            changeAdvertisementPeriod(2000);
                        }
                    }, this::onWriteFailure);
            compositeDisposable.add(disposable);
        }
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    private boolean bluetoothIsOn() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;

    }

    void kill() {
        // Stopping the handler thread first means no pending button decode can run during
        // shutdown. The separation alert is switched off while rxBleConnection is still set, and
        // the link is closed once that write has ended.
        handlerThread.quitSafely();
        Logger.i(TAG, "Disabling separation alert before killing connection");
        killed = true;
        forceCloseSeparationAlertOnDevice();
        // With no stored connection there is no off write to wait for, so the link is closed here.
        if (rxBleConnection == null) {
            disconnect(false);
        }
    }

    String getMacAddress() {
        return bleMacAddress;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Decoding runs on its own looper thread, so postDelayed timing is independent of the BLE
     * callback threads. The runnable passes the click string to MorseDecryptor and maps its result
     * through findClickChoice; an empty choice falls back to "4". The string is cleared after each
     * decode so the next presses start fresh.
     */
    private void initCheck() {
        handlerThread = new HandlerThread("Button-Check");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        runnable = () -> {
            Log.i(TAG, device.getMacAddress() + "-> button press");
            Log.e(TAG, "Morse code: " + clickString);

            MorseDecryptor deCoder = new MorseDecryptor(clickString);
            String clickType = deCoder.decrypt();
            String choice = findClickChoice(clickType);
            Log.e(TAG, "option: " + choice);
            if (choice.length() > 0) {
                makeDecision(choice, clickType);
            }else{
                makeDecision("4", clickType);
            }
            clickString = "";
        };
    }

    public void reconnect() {
        // A disconnect has disposed compositeDisposable, which would cancel the new attempt.
        compositeDisposable.dispose();
        compositeDisposable = new CompositeDisposable();
        connect();
    }

    /*
    choice 1 => no action
    choice 2 => start ringing
    choice 3 => send SOS alert
    choice 4 => initiate webhook
    * */
    private void makeDecision(String choice, String clickType) {
        // In camera mode the click type is broadcast and nothing else happens. Otherwise any press
        // stops a ring started by this class, and presses do nothing when getDisableButton returns
        // 222.
        if (cameraMode) {
            Logger.e(TAG, "clickType -> " + clickType);
            broadcastCameraButtonClick(clickType);

        } else {
            if (isRinging) {
                toggleBLEDeviceRing(false);//stop ring
            } else if (dev.getDisableButton() != 222){
                // When every choice is set to no action, the user is prompted instead.
                if(!userDidNotSetupAnyButtonClickFunctionality()) {
                    Log.e(TAG, "choice: " + choice);
                    switch (choice) {
                        case "1":
                            Logger.e(TAG, "No action");
                            stopRinging();
                            break;
                        case "2":
                            Logger.e(TAG, "Click event for calling (if is calling it will stop)");
                            startRinging();
                            break;
                        case "3":
                            Logger.e(TAG, "Send SOS alert");
                            stopRinging();
                            sendSOSEvent();
                            break;
                        case "4":
                            Logger.e(TAG, "Initiate webhook");
                            initiateWebHook(clickType);
                            break;
                    }
                } else {
                    sendNotification2UserToEnableButtonClickFunctionality();
                }
            }
        }

    }

    private void broadcastCameraButtonClick(String choice) {
        Intent sign = new Intent("CAMERA.BUTTON.CLICKED");
        sign.putExtra("CHOICE", choice);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sign);
    }

    private void sendSOSEvent() {
        Intent sign = new Intent("ACTION.SEND.SOS.EVENT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(sign);
    }

    private void initiateWebHook(String clickType) {
        Intent sign = new Intent("INIT.WEB.HOOK");
        sign.putExtra("CLICK_TYPE", clickType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sign);
    }

    private void sendNotification2UserToEnableButtonClickFunctionality() {
        // Sent only when the feature constant is on.
        if (Constants.showButtonClickNotSetNotification) {
            Intent intent = new Intent("ACTION.NOTIFY.USER.TO.ENABLE.BUTTON.CLICK.FUNCTIONALITY");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Compares the minute and second fields of the stored time with now, ignoring the hour, then
     * stores now for the next call. 10:15:30 against 10:15:31 gives true; 10:15:59 against
     * 10:16:00 gives false because the minutes differ.
     */
    private boolean isDoubleClick() {
        String[] sDate1 = date.split(":");
        String[] sDate2 = getTime().split(":");

        int minute1 = Integer.parseInt(sDate1[1]);
        int minute2 = Integer.parseInt(sDate2[1]);

        int secDiff = Math.abs(Integer.parseInt(sDate1[2]) - Integer.parseInt(sDate2[2]));

        date = dateFormat.format(new Date());

        return minute1 == minute2 && secDiff <= 1;
    }

    private String getTime() {
        Date date = new Date();
        return dateFormat.format(date);
    }

    private void refreshDeviceCache() {
        // Queues ClearBleConnectionCacheCustomOperation and only after it emits discovers services
        // again; that discovery is added to compositeDisposable inside the callback, so a
        // disconnect ends it too.
        Disposable disposable = rxBleConnection.queue(
                new ClearBleConnectionCacheCustomOperation())
                .doOnError(this::onWriteFailure)
                .subscribe(
                        (ignored) -> compositeDisposable.add(rxBleConnection.discoverServices().subscribe(services -> Logger.i(TAG, "Services discovered"), this::onWriteFailure))
                        ,
                        (e) -> Logger.e(TAG, e.getMessage())
                );
        compositeDisposable.add(disposable);
    }

    // Builds a 16-bit UUID on top of the Bluetooth base UUID
    private UUID convertFromInteger(int i) {
        // For 0x1234, shifting left 32 bits and ORing with MSB gives 0x0000123400001000, so the
        // UUID is 00001234-0000-1000-8000-00805f9b34fb.
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805F9B34FBL;
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    private byte[] convertIntToByte(final int number) {
        // Gives the shortest two's-complement form: 0 to 127 take one byte, so 2 is {0x02}, while
        // 128 needs {0x00, 0x80}.
        return BigInteger.valueOf(number).toByteArray();
    }

    private byte[] convertString2Byte() {
        // Newer hardware gets this prefix followed by the UTF-8 bytes of DEVICE_PASSWORD; older
        // hardware gets those bytes alone.
        byte[] passwordFix = {0x10, 0x00, 0x00, 0x00, 0x00};

        if(hardwareVersion >= Constants.HARDWARE_TORDALIO_BLE5) {
            byte[] bytes = convertString2Byte(DEVICE_PASSWORD);
            byte[] ret = new byte[bytes.length + 5];
            System.arraycopy(passwordFix, 0, ret, 0, 5);
            System.arraycopy(bytes, 0, ret, 5, bytes.length);
            return ret;
        }else{
            return convertString2Byte(DEVICE_PASSWORD);
        }
    }

    private byte[] convertString2Byte(String pass) {
        return pass.getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Joins bytes big-endian: {0x01, 0x02} gives 258. Each byte is sign-extended before the OR, so
     * a single 0xC5 gives -59 while 0 to 127 pass through unchanged.
     */
    private int convertByteToInt(byte[] v) {
        int ret = 0;
        for (byte b : v) {
            ret = (ret << 8) | b;
        }
        return ret;
    }

    /**
     * Only IMPORTANCE_FOREGROUND counts as foreground; visible, service and all lower levels count
     * as background.
     */
    private boolean isApplicationInTheBackground() {
        boolean isInBackground = true;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        if (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isInBackground = false;
        }
        return isInBackground;
    }

    /**
     * Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned, so -48
     * becomes "d0".
     */
    private static String bytesToHex(byte[] hashInBytes) {

        StringBuilder sb = new StringBuilder();

        for (byte b : hashInBytes) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * Two hex digits per byte, an odd last digit being ignored; "d007" gives {0xD0, 0x07} after
     * the narrowing cast.
     */
    private static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public void toggleCameraMode(boolean enabled) {
        cameraMode = enabled;
    }

    /**
     * Stretches the raw reading: 90 becomes 100 - 10 × 5.5 = 45 and 82 becomes 1. Results at or
     * below 0 become 5, and readings above 100 are capped, so 101 gives 105.5, stored as 100.
     */
    private double batteryFix(double bat) {
        double battery = 100 - (100 - bat) * 5.5;
        if (battery <= 0) {
            battery = 5;
        }
        if (battery > 100) {
            battery = 100;
        }
        return battery;
    }

    /**
     * Single-step continuation for the connect chain; every caller in this class passes "OK".
     */
    public interface DummyCallback {
        void then(String result);
    }

    /**
     * Receives either one RSSI value or an error text from getRSSI.
     */
    public interface RSSICallBack {
        void then(int rssi);

        void error(String errorMsg);
    }
}
