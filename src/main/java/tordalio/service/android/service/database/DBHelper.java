/*
 * Keeps the app's local SQLite data and maps it to and from model objects: positions, settings,
 * SOS entries, devices with their status and partner link, users, alarms, named locations, nearby
 * alerts, third-party BLE devices, log lines and alert-list items. One process-wide helper comes
 * from getInstance, and every public method opens the database through the overridden getters,
 * which take an extra reference, then closes it with try-with-resources. Read methods turn cursor
 * rows into models by column index in SELECT order, and write methods use ContentValues or bound
 * SQL; writes that touch several tables run in one transaction. A device is spread over SP_DEVICE,
 * SP_DEVICE_INFO and the partner table, and the device listings need a row in all three. Most
 * failures are caught and printed or logged, so callers see an empty list, null, -1, an empty
 * string or 0 instead of an exception.
 */
package tordalio.service.android.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import tordalio.service.android.constants.Constants;
import tordalio.service.android.drivers.DateUtils;
import tordalio.service.android.drivers.Logger;
import tordalio.service.android.models.Alarm;
import tordalio.service.android.models.Device;
import tordalio.service.android.models.NamedLocation;
import tordalio.service.android.models.NearByDevice;
import tordalio.service.android.models.SOSEvent;
import tordalio.service.android.models.Setting;
import tordalio.service.android.models.ThirdPartyDevice;
import tordalio.service.android.models.TrafficData;

/**
 * SQLiteOpenHelper opens the file lazily on the first get...Database call and runs onCreate only
 * when the file has no stored schema version yet.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Built once by getInstance and then kept for the life of the process, so every caller shares
     * one helper and one underlying database connection.
     */
    private static DBHelper sInstance;
    /**
     * Shared tag for both Log and Logger output from this class.
     */
    private static final String TAG = "TAG_SPT";

    // Database Version
    private static final int DB_VERSION = 31;
    /**
     * SQLiteOpenHelper stores DB_VERSION in the file; an existing file with a lower stored version
     * gets onUpgrade instead of onCreate.
     */
    private static final String DB_NAME = Constants.DB_NAME;

    /**
     * synchronized so that two threads calling this before the instance exists still end up with a
     * single helper. The application context is kept rather than the caller's, so the long-lived
     * singleton holds no Activity.
     */
    public static synchronized DBHelper getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * IF NOT EXISTS, because the web part of the app may create the same file first.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // SP_POSITIONS has no key, so each insertTrafficData call adds a new row, and
        // getTrafficData reads at most 500 of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_POSITIONS (DEVICE_ID TEXT, ICON TEXT, CREATED_AT INTEGER, ACTIVITY TEXT,"
                + " ACCURACY REAL, ALTITUDE REAL, BEARING REAL, SPEED REAL, ODOMETER REAL, LATITUDE REAL, LONGITUDE REAL)");
        // No unique constraint on SETTING_NAME, so one name can appear several times; this class
        // only reads the table.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_SETTINGS (SETTING_NAME TEXT, SETTING_VALUE TEXT)");
        // Only read here, by getSOSEvents.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_SOS (NOTIFY_ENTITY TEXT, NOTIFY_TYPE TEXT, SOS_TEXT TEXT)");
        // DUUID UNIQUE is what makes addNewDevice's INSERT OR REPLACE swap out an existing device
        // row instead of adding a second one.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_DEVICE (DUUID TEXT UNIQUE, NAME TEXT, MACADDRESS TEXT, ICON TEXT,"
                + " PROXIMITY_UUID TEXT, MAJOR INTEGER, MINOR INTEGER, PASSWORD TEXT, VISIBILITY INTEGER,"
                + " SEP_ALERT_DEACTIVATED INTEGER, ASSIGNED INTEGER, ACTIVATION_DATE INTEGER, IS_MINE INTEGER)");
        // REPORTED_LOST has a default because addNewDevice does not write it. INSERT OR REPLACE
        // deletes the conflicting row and inserts a new one, so re-adding a device resets
        // REPORTED_LOST to 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_DEVICE_INFO (DUUID TEXT UNIQUE, BATTERY REAL, SEPARATION_TYPE INTEGER,"
                + " MODE INTEGER, LAST_SEEN INTEGER, LATITUDE REAL, LONGITUDE REAL, DISABLE_BUTTON INTEGER,"
                + " SEPARATION_DELAY_TIME INTEGER, REPORTED_LOST INTEGER DEFAULT 0)");
        // DUUID UNIQUE gives each device at most one partner row, the condition addPartnerInfo
        // relies on.
        db.execSQL("CREATE TABLE IF NOT EXISTS TORDALIO_PARTNERS (DUUID TEXT UNIQUE, PARTNER_ID INTEGER)");
        // The pair is unique, so one device may link to several users, and re-adding the same user
        // and device replaces the link rather than duplicating it.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_USER_DEVICES (USER_ID INTEGER, DUUID TEXT, UNIQUE (USER_ID, DUUID))");
        // No key; getUserID and getUsername each keep the value of the last row the cursor
        // returns.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_USERS (USER_ID INTEGER, USERNAME TEXT)");
        // ALARM_ID INTEGER PRIMARY KEY is the rowid alias, and updateAlarm finds rows by it.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_ALARM_CLOCK (ALARM_ID INTEGER PRIMARY KEY, USER_ID INTEGER,"
                + " ALARM_TIME TEXT, REPEAT INTEGER, ENABLED INTEGER, DUUID TEXT)");
        // No key; only read here, by getNamedLocations.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_NAMED_LOCATIONS (LATITUDE REAL, LONGITUDE REAL, NAME TEXT, RADIUS INTEGER, WIFI_MAC TEXT)");
        // DUUID UNIQUE lets updateNearByAlert keep a single enabled flag per device.
        db.execSQL("CREATE TABLE IF NOT EXISTS NEARBY_ALERTS (DUUID TEXT UNIQUE, ENABLED INTEGER)");
        // mac UNIQUE keys updateThirdPartyDevices' upsert; these column names are lower case,
        // unlike the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_BLE_TPARTY (mac TEXT UNIQUE, icon TEXT, name TEXT, latitude REAL,"
                + " longitude REAL, lastSeen INTEGER, separationAlert INTEGER, reconnectionAlert INTEGER)");
        // LOGS has no unique or NOT NULL constraint, so the INSERT OR REPLACE in addLogEntry never
        // conflicts and always appends a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS LOGS (date INTEGER, LEVEL TEXT, INSTANCE TEXT, MESSAGE TEXT)");
        // No key, so the same list and DUUID pair can be stored twice and getAlertListsWithValue
        // then returns that list id twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS SP_ALERT_LIST_ITEMS (LIST_ID INTEGER, DUUID TEXT)");
    }

    /**
     * Runs when an existing file's stored version is below DB_VERSION and changes nothing; the
     * helper then records the new version. onCreate does not run for an existing file, so a table
     * or column added to onCreate only reaches newly created files.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    /**
     * Private, so getInstance is the only way to build the helper; the null factory means plain
     * default cursors.
     */
    private DBHelper(final Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The helper hands every caller the same database, and each caller closes it. Each call
     * therefore takes a reference of its own, so a close leaves the database open for other threads.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Returns the helper's cached database, opening or creating the file on first use.
        final SQLiteDatabase database = super.getWritableDatabase();
        // Each acquire is paired with exactly one close by the caller; a caller that never closes
        // its handle keeps that reference held.
        database.acquireReference();
        return database;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // SQLiteOpenHelper normally hands back the same writable database here and only opens it
        // read-only when it cannot be opened for writing; the extra reference works as in
        // getWritableDatabase.
        final SQLiteDatabase database = super.getReadableDatabase();
        database.acquireReference();
        return database;
    }

    /**
     * Appends one position row. Nothing is returned and failures are only printed, so a caller
     * cannot tell whether the row was stored.
     */
    public void insertTrafficData(final TrafficData trafficData) {
        // try-with-resources closes the database handle when the block ends, which gives back the
        // reference getWritableDatabase() took.
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            final ContentValues values = new ContentValues();
            values.put("DEVICE_ID", trafficData.getDEVICE_ID());
            values.put("ICON", trafficData.getICON());
            values.put("CREATED_AT", trafficData.getCREATED_AT());
            values.put("ACTIVITY", trafficData.getACTIVITY());
            values.put("ACCURACY", trafficData.getACCURACY());
            values.put("ALTITUDE", trafficData.getALTITUDE());
            values.put("BEARING", trafficData.getBEARING());
            values.put("SPEED", trafficData.getSPEED());
            values.put("ODOMETER", trafficData.getODOMETER());
            values.put("LATITUDE", trafficData.getLATITUDE());
            values.put("LONGITUDE", trafficData.getLONGITUDE());
            // insert() reports a failed row by returning -1 rather than throwing, and that result
            // is not checked.
            database.insert("SP_POSITIONS", null, values);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties SP_POSITIONS entirely; a null where clause matches every row.
     */
    public void deleteTrafficData() {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            Log.i("AutoConnect", "Delete traffic data");
            // No transaction needed for a single statement.
            database.delete("SP_POSITIONS", null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * No ORDER BY accompanies the LIMIT, so the query itself does not fix which 500 rows come back
     * once the table holds more.
     */
    public ArrayList<TrafficData> getTrafficData() {
        ArrayList<TrafficData> trafficDataResultsList = new ArrayList<>();
        String query = "select DEVICE_ID, ICON, CREATED_AT, ACTIVITY, ACCURACY, ALTITUDE, BEARING, SPEED, ODOMETER, LATITUDE, LONGITUDE"
                + " from SP_POSITIONS limit 500";
        // Inner catch covers cursor failures and outer catch covers opening or closing the
        // database; either way the list holds whatever rows were added before the failure.
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, null)) {
                if (cursor != null) {
                    // An empty table is only logged, and the caller gets an empty list.
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table TRAFFIC_DATA is empty");
                    } else {
                        if (!cursor.isClosed()) {
                            while (cursor.moveToNext()) {
                                // Cursor indexes 0 to 10 follow the SELECT list order, so adding
                                // or reordering a selected column means shifting every later index
                                // here.
                                TrafficData trafficData = new TrafficData(cursor.getString(0),
                                        cursor.getString(1), cursor.getLong(2), cursor.getString(3),
                                        cursor.getDouble(4), cursor.getDouble(5), cursor.getDouble(6),
                                        cursor.getDouble(7), cursor.getDouble(8), cursor.getDouble(9),
                                        cursor.getDouble(10)
                                );
                                trafficDataResultsList.add(trafficData);
                            }
                        }
                        Log.i(TAG, "Successfully got Traffic data");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return trafficDataResultsList;
    }

    /**
     * Returns every SP_SETTINGS row, duplicates included, or an empty list when the table is empty
     * or a read fails.
     */
    public ArrayList<Setting> getSettingsValues() {
        ArrayList<Setting> settingResultsList = new ArrayList<>();
        String selectQuery = "select SETTING_NAME,SETTING_VALUE from SP_SETTINGS";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table SETTINGS is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            Setting setting = new Setting(cursor.getString(0), cursor.getString(1));
                            settingResultsList.add(setting);
                        }
                        Log.i(TAG, "Successfully got Settings");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return settingResultsList;
    }

    // Get Power Saving Mode
    public Setting getPowerSavingMode() {
        // Stays null when no 'power-saving-mode' row exists, or on error. If several rows match,
        // the last one wins.
        Setting powerSavingMode = null;
        // The setting name is a literal in the query, so no bind argument is needed.
        String selectQuery = "select SETTING_NAME,SETTING_VALUE from SP_SETTINGS WHERE SETTING_NAME = 'power-saving-mode'";
        try (final SQLiteDatabase database = this.getReadableDatabase();) {
            // If the database is not open, no query runs and null is returned.
            if (database.isOpen()) {
                try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                    if (cursor != null) {
                        if (cursor.getCount() == 0) {
                            Log.e(TAG, "Error! Power saving mode setting not found");
                        } else {
                            while (cursor.moveToNext()) {
                                powerSavingMode = new Setting(cursor.getString(0), cursor.getString(1));
                            }
                            Log.i(TAG, "Successfully got Settings");
                        }
                        // The cursor is also closed by try-with-resources after this.
                        cursor.close();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return powerSavingMode;
    }

    /**
     * Returns every SP_SOS row in cursor order, or an empty list when there are none or a read
     * fails.
     */
    public ArrayList<SOSEvent> getSOSEvents() {
        ArrayList<SOSEvent> sosEventResultsList = new ArrayList<>();
        String selectQuery = "select NOTIFY_ENTITY, NOTIFY_TYPE, SOS_TEXT from SP_SOS";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table SOS EVENTS is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            SOSEvent sosEvent = new SOSEvent(cursor.getString(0), cursor.getString(1), cursor.getString(2));
                            sosEventResultsList.add(sosEvent);
                        }
                        Log.i(TAG, "Successfully got SOS Events");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return sosEventResultsList;
    }

    /**
     * Returns only devices whose MODE equals the argument. Opening the database can fail with
     * SQLiteException or IllegalStateException, and then the result is null; a failure while
     * reading rows instead yields the rows gathered so far.
     */
    public ArrayList<Device> getDevicesValues(int mode) {
        ArrayList<Device> deviceResultsList = new ArrayList<>();
        // Both inner joins drop a device with no SP_DEVICE_INFO row or no TORDALIO_PARTNERS row.
        // addNewDevice writes no partner row, so a new device stays out of this list until
        // addPartnerInfo has run for its DUUID. mode is an int, so concatenating it cannot break
        // the SQL.
        String selectQuery = "select SP_DEVICE.DUUID, SP_DEVICE.NAME, SP_DEVICE.ICON, SP_DEVICE.MACADDRESS, SP_DEVICE_INFO.LAST_SEEN, SP_DEVICE.MAJOR, SP_DEVICE.MINOR, SP_DEVICE_INFO.MODE, SP_DEVICE_INFO.SEPARATION_TYPE, SP_DEVICE_INFO.LONGITUDE, SP_DEVICE_INFO.LATITUDE, SP_DEVICE_INFO.SEPARATION_DELAY_TIME, SP_DEVICE_INFO.DISABLE_BUTTON, SP_DEVICE.PROXIMITY_UUID, SP_DEVICE.PASSWORD, SP_DEVICE.VISIBILITY, SP_DEVICE.SEP_ALERT_DEACTIVATED, SP_DEVICE.ASSIGNED, SP_DEVICE.ACTIVATION_DATE, SP_DEVICE.IS_MINE,SP_DEVICE_INFO.BATTERY, SP_DEVICE_INFO.REPORTED_LOST, TORDALIO_PARTNERS.PARTNER_ID"
                + " from SP_DEVICE inner join SP_DEVICE_INFO on SP_DEVICE_INFO.DUUID = SP_DEVICE.DUUID inner join TORDALIO_PARTNERS ON SP_DEVICE_INFO.DUUID = TORDALIO_PARTNERS.DUUID"
                + " where SP_DEVICE_INFO.MODE= " + mode;
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                // No null check here; rawQuery returns a cursor or throws.
                if (cursor.getCount() == 0) {
                    Log.e(TAG, "Error! Table DEVICES is empty");
                } else {
                    // Reports whether getReadableDatabase fell back to a read-only open.
                    Log.e("DB", "DB readonly: " + database.isReadOnly());
                    Log.e(TAG, "Devices " + cursor.getCount());
                    while (cursor.moveToNext()) {
                        // The selected LONGITUDE comes before LATITUDE at indexes 9 and 10, and
                        // PARTNER_ID is last at 22. The connection state is not stored in the
                        // database, so every device read here starts as
                        // Constants.DEVICE_DISCONNECTED.
                        Device device = new Device(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6),
                                cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getDouble(10),
                                cursor.getInt(11), cursor.getInt(12), cursor.getString(13), cursor.getString(14),
                                cursor.getInt(15), cursor.getInt(16), cursor.getInt(17), cursor.getLong(18),
                                cursor.getInt(19), cursor.getDouble(20), cursor.getInt(21), Constants.DEVICE_DISCONNECTED, cursor.getInt(22));
                        deviceResultsList.add(device);
                    }
                    Log.i(TAG, "Successfully got Devices");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
            Logger.e(TAG, e.getMessage());
            // Callers of this overload must handle null, unlike the no-argument overload.
            return null;
        }

        return deviceResultsList;
    }

    /**
     * Same joins and column mapping as getDevicesValues(int) but with no MODE filter, so devices
     * of every mode that have info and partner rows are returned.
     */
    public ArrayList<Device> getDevicesValues() {
        ArrayList<Device> deviceResultsList = new ArrayList<>();
        String selectQuery = "select SP_DEVICE.DUUID, SP_DEVICE.NAME, SP_DEVICE.ICON, SP_DEVICE.MACADDRESS, SP_DEVICE_INFO.LAST_SEEN, SP_DEVICE.MAJOR, SP_DEVICE.MINOR, SP_DEVICE_INFO.MODE, SP_DEVICE_INFO.SEPARATION_TYPE, SP_DEVICE_INFO.LONGITUDE, SP_DEVICE_INFO.LATITUDE, SP_DEVICE_INFO.SEPARATION_DELAY_TIME, SP_DEVICE_INFO.DISABLE_BUTTON, SP_DEVICE.PROXIMITY_UUID, SP_DEVICE.PASSWORD, SP_DEVICE.VISIBILITY, SP_DEVICE.SEP_ALERT_DEACTIVATED, SP_DEVICE.ASSIGNED, SP_DEVICE.ACTIVATION_DATE, SP_DEVICE.IS_MINE,SP_DEVICE_INFO.BATTERY, SP_DEVICE_INFO.REPORTED_LOST, TORDALIO_PARTNERS.PARTNER_ID"
                + " from SP_DEVICE inner join SP_DEVICE_INFO on SP_DEVICE_INFO.DUUID = SP_DEVICE.DUUID inner join TORDALIO_PARTNERS ON SP_DEVICE_INFO.DUUID = TORDALIO_PARTNERS.DUUID";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                if (cursor.getCount() == 0) {
                    Log.e(TAG, "Error! Table DEVICES is empty");
                } else {
                    Log.e(TAG, "Devices " + cursor.getCount());
                    while (cursor.moveToNext()) {
                        Device device = new Device(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getLong(4), cursor.getInt(5), cursor.getInt(6),
                                cursor.getInt(7), cursor.getInt(8), cursor.getDouble(9), cursor.getDouble(10),
                                cursor.getInt(11), cursor.getInt(12), cursor.getString(13), cursor.getString(14),
                                cursor.getInt(15), cursor.getInt(16), cursor.getInt(17), cursor.getLong(18),
                                cursor.getInt(19), cursor.getDouble(20), cursor.getInt(21), Constants.DEVICE_DISCONNECTED, cursor.getInt(22));
                        deviceResultsList.add(device);
                    }
                    Log.i(TAG, "Successfully got Devices");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException | IllegalStateException e) {
            Logger.e(TAG,  "" + e.getMessage());
            // On failure this overload returns the (possibly empty) list, never null.
            return deviceResultsList;
        }
        return deviceResultsList;
    }

    /**
     * Reads SEP_ALERT_DEACTIVATED for one device and returns 0 when the device is missing or the
     * read fails, so "no device" and "flag is 0" look the same to a caller.
     */
    public int getSeparationAlertDeactivated(final String duuid) {
        int separationAlertsResult = 0;
        String selectQuery = "select SP_DEVICE.SEP_ALERT_DEACTIVATED from SP_DEVICE where DUUID = ?";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, new String[] {duuid})) {
                // A newly returned cursor is open, so this branch runs for any successful query.
                if (!cursor.isClosed()) {
                    Log.e(TAG, "Devices " + cursor.getCount());
                    separationAlertsResult = 0;
                    while (cursor.moveToNext()) {
                        // DUUID is unique in SP_DEVICE, so at most one row matches and this loop
                        // runs zero or one time.
                        separationAlertsResult = cursor.getInt(0);
                    }
                    Log.i(TAG, "Successfully got Devices");
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            Logger.e(TAG,  "" + e.getMessage());
        }
        return separationAlertsResult;
    }

    /**
     * Returns a JSON object with LAST_SEEN, LONGITUDE and LATITUDE for one device, or null when no
     * SP_DEVICE_INFO row matches or a database error occurs. JSONException escapes from put when a
     * coordinate is NaN or infinite.
     */
    public JSONObject getDeviceUpdatedData(final String DUUID) throws JSONException {
        JSONObject deviceUpdatedJson = null;
        String selectQuery = "select LAST_SEEN, LONGITUDE, LATITUDE from SP_DEVICE_INFO where DUUID = ?";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, new String[] {DUUID})) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Logger.e(TAG, "Error! Cannot find specific DUUID");
                    } else {
                        // Created only after a row is known to exist, so null always means not
                        // found or failed.
                        deviceUpdatedJson = new JSONObject();
                        while (cursor.moveToNext()) {
                            Logger.i(TAG, "Got last seen for device " + DUUID);
                            deviceUpdatedJson.put("LAST_SEEN", cursor.getLong(0));
                            deviceUpdatedJson.put("LONGITUDE", cursor.getDouble(1));
                            deviceUpdatedJson.put("LATITUDE", cursor.getDouble(2));
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, e.getMessage());
        }
        return deviceUpdatedJson;
    }

    /**
     * Only updates an existing SP_DEVICE_INFO row; a device without one gets no row inserted and
     * only a log line.
     */
    public void updateBattery(Device device, double battery) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("BATTERY", battery);
            if (database.isOpen()) {
                database.beginTransaction();
                try {
                    int rows = database.update("SP_DEVICE_INFO", values,
                            "DUUID = ?",
                            new String[] {device.getDUUID()});
                    // update() returns the number of changed rows, so 0 means no SP_DEVICE_INFO
                    // row has this DUUID.
                    if (rows > 0) {
                        Log.i(TAG, "Successfully updated battery level locally");
                    } else {
                        Log.e(TAG, "Could not update battery level locally");
                    }
                    // Marked successful even when no row changed, because a zero-row update is not
                    // an error to roll back.
                    database.setTransactionSuccessful();
                } finally {
                    // endTransaction commits only if setTransactionSuccessful ran; an exception
                    // thrown by update skips that call and rolls back.
                    database.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the REPORTED_LOST flag for an existing info row in a single statement, without a
     * transaction.
     */
    public void updateReportedLost(Device device, int value) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("REPORTED_LOST", value);
            int rows = database.update("SP_DEVICE_INFO", values,
                    "DUUID = ?",
                    new String[] {device.getDUUID()});
            if (rows > 0) {
                Log.i(TAG, "Successfully updated lost device locally");
            } else {
                Log.e(TAG, "Could not update lost device locally");
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The last-seen value arrives as text. LAST_SEEN has INTEGER affinity, so SQLite stores a
     * purely numeric string such as "12345" as the integer 12345, while any other text stays a
     * string.
     */
    public void updateDevices(String duuid, String LastSeen, double longitude,
                              double latitude) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("LAST_SEEN", LastSeen);
            values.put("LONGITUDE", longitude);
            values.put("LATITUDE", latitude);
            int rows = database.update("SP_DEVICE_INFO", values,
                    "DUUID = ?",
                    new String[] {duuid});
            if (rows > 0) {
                Log.i(TAG, "Successfully updated devices locally");
            } else {
                Log.e(TAG, "Could not update devices locally");
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the device, its status row and its user link in one transaction, so an exception in
     * any statement rolls back all three. No partner row is written here.
     */
    public void addNewDevice(Device device, int userID) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.beginTransaction();
            try {
                // Major and minor are bound as Double; INTEGER affinity stores a whole value like
                // 7.0 as the integer 7.
                database.execSQL("INSERT OR REPLACE INTO SP_DEVICE"
                                + "(DUUID, NAME, MACADDRESS, ICON, PROXIMITY_UUID, MAJOR, MINOR, PASSWORD, VISIBILITY, SEP_ALERT_DEACTIVATED, ASSIGNED, ACTIVATION_DATE, IS_MINE)"
                                + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {
                                device.getDUUID(), device.getName(), device.getMac(), device.getIcon(),
                                device.getProximityUUID(), Double.valueOf(device.getMajor()), Double.valueOf(device.getMinor()),
                                device.getPassword(), device.getVisibility(),
                                device.getSeparationAlertDeactivated(), device.getAssigned(),
                                device.getActivationDate(), device.getIsMine() });
                // REPORTED_LOST is not listed, so a replaced info row falls back to its default 0.
                database.execSQL("INSERT OR REPLACE INTO SP_DEVICE_INFO"
                                + "(DUUID, BATTERY, SEPARATION_TYPE, MODE, LAST_SEEN, LATITUDE, LONGITUDE, DISABLE_BUTTON, SEPARATION_DELAY_TIME)"
                                + " VALUES(?,?,?,?,?,?,?,?,?)",
                        new Object[] { device.getDUUID(), device.getBattery(), device.getSeparationType(),
                                device.getMode(), device.getLastSeen(), device.getLatitude(),
                                device.getLongitude(), device.getDisableButton(),
                                device.getSeparationDelayTime() });
                // Links the device to the given user; the unique pair keeps a repeat call from
                // adding a second link.
                database.execSQL("INSERT OR REPLACE INTO SP_USER_DEVICES"
                                + "(USER_ID, DUUID)"
                                + " VALUES(?,?)",
                        new Object[] {userID, device.getDUUID()});
                database.setTransactionSuccessful();
            } finally {
                // Rolls back all three inserts unless setTransactionSuccessful was reached.
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * INSERT OR REPLACE keeps one partner row per DUUID only if DUUID is a unique key of
     * TORDALIO_PARTNERS. This row is what lets the device pass the joins in getDevicesValues.
     */
    public void addPartnerInfo(String duuid, int partnerId) {
        try (final SQLiteDatabase database = this.getWritableDatabase())  {
            database.beginTransaction();
            try {
                // Replacing an existing DUUID changes that device's partner id in place.
                database.execSQL("INSERT OR REPLACE INTO TORDALIO_PARTNERS"
                                + "(DUUID, PARTNER_ID)"
                                + " VALUES(?,?)",
                        new Object[] { duuid, partnerId });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing the partner row makes the device drop out of both getDevicesValues overloads while
     * its SP_DEVICE and SP_DEVICE_INFO rows stay.
     */
    public void deletePartnerInfo(final String duuid) {
        try (final SQLiteDatabase database = this.getWritableDatabase())  {
            database.beginTransaction();
            try {
                database.delete("TORDALIO_PARTNERS", "DUUID = ?",
                        new String[] {duuid});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the USER_ID of the last SP_USERS row read, or -1 when the table is empty or the read
     * fails.
     */
    public int getUserID() {
        int userId = -1;
        String selectQuery = "select USER_ID from SP_USERS";

        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table SP_USERS is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            userId = cursor.getInt(0);
                        }
                        Log.i(TAG, "Successfully got Traffic data");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return userId;
    }

    /**
     * Removes the device from SP_DEVICE, SP_DEVICE_INFO and SP_USER_DEVICES in one transaction,
     * for every user. Its partner, nearby-alert and alert-list rows are left; deletePartnerInfo
     * and removeDeviceFromNTFList clear two of those.
     */
    public void deleteDevice(final Device device) {
        try (final SQLiteDatabase database = this.getWritableDatabase())  {
            database.beginTransaction();
            try {
                database.delete("SP_DEVICE", "DUUID = ?",
                        new String[] {device.getDUUID()});
                database.delete("SP_DEVICE_INFO", "DUUID = ?",
                        new String[] {device.getDUUID()});
                database.delete("SP_USER_DEVICES", "DUUID = ?",
                        new String[] {device.getDUUID()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Numeric overload of updateDevices: LAST_SEEN is stored as a long, and the update runs in a
     * transaction only when the database is open.
     */
    public void updateDevices(String duuid, long LastSeen, double longitude,
            double latitude) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            if (database.isOpen()) {
                ContentValues values = new ContentValues();
                values.put("LAST_SEEN", LastSeen);
                values.put("LONGITUDE", longitude);
                values.put("LATITUDE", latitude);
                database.beginTransaction();
                try {
                    // Zero changed rows still commits, as in updateBattery.
                    int rows = database.update("SP_DEVICE_INFO", values,
                            "DUUID = ?",
                            new String[] {duuid});
                    if (rows > 0) {
                        Log.i(TAG, "Successfully updated devices locally");
                    } else {
                        Log.e(TAG, "Could not update devices locally");
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the USERNAME of the last SP_USERS row read, or an empty string when there is none or
     * the read fails.
     */
    public String getUsername() {
        String username = "";
        String selectQuery = "select USERNAME" +
                " from SP_USERS";

        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(selectQuery, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table USER is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            username = cursor.getString(0);
                        }
                        Log.i(TAG, "Successfully got UserName");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return username;
    }

    /**
     * Returns every alarm; ALARM_ID is read as a long to match the key updateAlarm sends back.
     */
    public ArrayList<Alarm> getAlarms() {
        ArrayList<Alarm> alarmsResultsList = new ArrayList<>();
        String query = "select ALARM_ID, USER_ID, ALARM_TIME, REPEAT, ENABLED, DUUID"
                + " from SP_ALARM_CLOCK";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table USER is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            // Index order follows the SELECT: id, user, time text, repeat,
                            // enabled, DUUID.
                            Alarm alarm = new Alarm(cursor.getLong(0), cursor.getInt(1),
                                    cursor.getString(2), cursor.getInt(3),
                                    cursor.getInt(4), cursor.getString(5));
                            alarmsResultsList.add(alarm);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return alarmsResultsList;
    }

    /**
     * Returns every named location in cursor order, or an empty list.
     */
    public ArrayList<NamedLocation> getNamedLocations() {
        ArrayList<NamedLocation> locationsList = new ArrayList<>();
        String query = "select LATITUDE, LONGITUDE, NAME, RADIUS, WIFI_MAC"
                + " from SP_NAMED_LOCATIONS";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, null)) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table SP_NAMED_LOCATIONS is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            // LATITUDE comes before LONGITUDE here, the reverse of the device
                            // queries.
                            NamedLocation namedLocation = new NamedLocation(cursor.getDouble(0),
                                    cursor.getDouble(1), cursor.getString(2), cursor.getInt(3),
                                    cursor.getString(4));
                            locationsList.add(namedLocation);
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return locationsList;
    }

    /**
     * Changes only the ENABLED column of the alarm with the same ALARM_ID; no row is added when
     * that id is missing.
     */
    public void updateAlarm(Alarm alarm) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("ENABLED", alarm.getEnabled());
                // The id is bound as text, but comparing it with the INTEGER PRIMARY KEY applies
                // numeric affinity, so "42" matches the row whose ALARM_ID is 42.
                database.update("SP_ALARM_CLOCK", values, "ALARM_ID = ?",
                        new String[] { Long.toString(alarm.getAlarmId()) });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every row of SP_DEVICE and SP_DEVICE_INFO outside a transaction. SP_USER_DEVICES and
     * TORDALIO_PARTNERS keep their rows.
     */
    public void deleteDevices() {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.delete("SP_DEVICE", null, null);
            database.delete("SP_DEVICE_INFO", null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one entry per NEARBY_ALERTS row; only an ENABLED value of exactly 1 counts as
     * enabled.
     */
    public ArrayList<NearByDevice> getNearByAlerts() {
        ArrayList<NearByDevice> nearByDevices = new ArrayList<>();
        String query = "select DUUID, ENABLED"
                + " from NEARBY_ALERTS";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, null)) {
                if (cursor.getCount() == 0) {
                    Log.e(TAG, "Error! Table Near by Alerts is empty");
                } else {
                    while (cursor.moveToNext()) {
                        NearByDevice nearByDevice = new NearByDevice(cursor.getString(0),
                                cursor.getInt(1) == 1);
                        nearByDevices.add(nearByDevice);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return nearByDevices;
    }

    /**
     * Returns every stored third-party device, or an empty list when there are none or the read
     * fails.
     */
    public ArrayList<ThirdPartyDevice> getThirdPartyDevices() {
        ArrayList<ThirdPartyDevice> thirdPartyDevices = new ArrayList<>();
        String query = "select mac, icon, name, latitude, longitude, lastSeen, separationAlert, reconnectionAlert"
                + " from SP_BLE_TPARTY";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, null)) {
                if (cursor.getCount() == 0) {
                    Log.e(TAG, "Error! Table Near by Alerts is empty");
                } else {
                    while (cursor.moveToNext()) {
                        // Column order follows the SELECT: mac, icon, name, latitude, longitude,
                        // lastSeen and the two alert flags.
                        ThirdPartyDevice thirdPartyDevice = new ThirdPartyDevice(cursor.getString(0),
                                cursor.getString(1), cursor.getString(2),
                                cursor.getDouble(3), cursor.getDouble(4),
                                cursor.getLong(5), cursor.getInt(6), cursor.getInt(7));
                        thirdPartyDevices.add(thirdPartyDevice);
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return thirdPartyDevices;
    }

    /**
     * Adds the device or, for a known mac, replaces its whole row with the given values.
     */
    public void updateThirdPartyDevices(ThirdPartyDevice thirdPartyDevice) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.beginTransaction();
            try {
                database.execSQL("INSERT OR REPLACE INTO SP_BLE_TPARTY"
                                + "(mac, icon, name, latitude, longitude, lastSeen, separationAlert, reconnectionAlert)"
                                + " VALUES(?,?,?,?,?,?,?,?)",
                        new Object[] {thirdPartyDevice.getMac(), thirdPartyDevice.getIcon(), thirdPartyDevice.getName(),
                                thirdPartyDevice.getLatitude(), thirdPartyDevice.getLongitude(), thirdPartyDevice.getLastSeen(),
                                thirdPartyDevice.getSeparationAlert(), thirdPartyDevice.getReconnectionAlert()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or replaces the nearby-alert flag for one DUUID.
     */
    public void updateNearByAlert(String duuid, boolean enabled) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.beginTransaction();
            try {
                // Android binds a Boolean argument as 1 or 0, which getNearByAlerts reads back
                // with == 1.
                database.execSQL("INSERT OR REPLACE INTO NEARBY_ALERTS"
                                + "(DUUID,ENABLED)"
                                + " VALUES(?,?)",
                        new Object[] {duuid, enabled});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one log line stamped with the current time in epoch milliseconds.
     */
    public void addLogEntry(String level, String instance, String message) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            long millis = new Date().getTime();

            database.beginTransaction();
            try {
                database.execSQL("INSERT OR REPLACE INTO LOGS"
                                + "(date,LEVEL,INSTANCE,MESSAGE)"
                                + " VALUES(?,?,?,?)",
                        new Object[] {millis, level, instance, message});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private long convertISODate(String sdate) {
        long millis = 0;

        try {
            // A numeric string is taken as epoch milliseconds as is, so "12345" gives 12345.
            millis = Long.parseLong(sdate);
        } catch (NumberFormatException e) {
            // Only reached when the text is not a plain number. The pattern expects three fraction
            // digits and a literal Z, read as UTC.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.getDefault());
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                Date date = isoFormat.parse(sdate);
                // parse either returns a date or throws ParseException, so this guard only turns
                // an unexpected null into an exception.
                Objects.requireNonNull(date);
                millis = date.getTime();
            } catch (ParseException e1) {
                // Falls back to DateUtils pattern detection, which itself yields 0 when that parse
                // also fails.
                millis = convertISODateWithPatternDetection(sdate);
                e1.printStackTrace();
            }
        }
        return millis;
    }

    /**
     * Returns the epoch milliseconds DateUtils.parse finds, or 0 when it throws ParseException.
     */
    private long convertISODateWithPatternDetection(String sdate) {
        long millis = 0;
        try {
            Date parsedDate = DateUtils.parse(sdate);
            millis = parsedDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Removes the device from every alert list at once, since the delete matches DUUID alone.
     */
    public void removeDeviceFromNTFList(final Device device) {
        try (final SQLiteDatabase database = this.getWritableDatabase()) {
            database.beginTransaction();
            try {
                database.delete("SP_ALERT_LIST_ITEMS", "DUUID = ?",
                        new String[] {device.getDUUID()});
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ids of all alert lists holding the DUUID, in cursor order and with any repeats,
     * or an empty list when there are none.
     */
    public ArrayList<Integer> getAlertListsWithValue(final String duuid) {
        ArrayList<Integer> list = new ArrayList<>();
        String query = "select LIST_ID from SP_ALERT_LIST_ITEMS"
                + " where DUUID = ?";
        try (final SQLiteDatabase database = this.getReadableDatabase()) {
            try (final Cursor cursor = database.rawQuery(query, new String[]{duuid})) {
                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        Log.e(TAG, "Error! Table SP_ALERT_LIST_ITEMS is empty");
                    } else {
                        while (cursor.moveToNext()) {
                            list.add(cursor.getInt(0));
                        }
                        Log.i(TAG, "Successfully got SP_ALERT_LIST_ITEMS");
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return list;
    }
}
