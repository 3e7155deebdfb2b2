/*
 * Connects sensor replayers to the native "naojni" engine in both directions. Sensors registered
 * through setSensors get this bridge as their sink, so their packets arrive in onPacket, are
 * serialized and handed to the matching native notify method under a lock. The native side reports
 * back through the static methods (NotifyError, NotifyLocationUpdate, updateSensorsActivation,
 * resetWifi, shutdown), which post numbered messages to the static handler. AppHandler, created by
 * run() on this thread's Looper, decodes those messages into sensor status codes, Location objects
 * and sensor start/stop calls for the LogSink callback. The thread must be running before any
 * static method is used, because handler stays null until run() assigns it.
 */
package com.Quasalix.Indooroopilly;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * The thread body only hosts a Looper, so every message posted by the static methods is handled
 * here, one at a time, on this thread.
 */
public class NaoNativeBridge extends Thread implements StatusListener {

    /**
     * The 'receiver' handler of native messages
     */
    static public Handler handler = null;

    /**
     * The registered measurement sensors
     */
    private ReplayerBase wifiSensor = null;
    /**
     * Each sensor reference is null until setSensors assigns it, and every handler case that
     * touches a sensor checks it for null first.
     */
    private ReplayerBase osLocSensor = null;
    private ReplayerBase memsSensor = null;
    private ReplayerBase bleSensor = null;

    /**
     * The callback for state notifications
     */
    private LogSink callback = null;
    /**
     * Assigned only by setListener, which also registers this bridge as the uploader's observer.
     */
    private LogUploader listener;

    /**
     * Shared by all instances because they are static. Codes run from -4 to 1, and setSensorStatus
     * always takes them in the order wifi, gps, motion, log.
     */
    private static int wifiStatus = 0, gpsStatus = 0, logStatus = 0, motionStatus = 0;

    /**
     * Static, so the 30-second heartbeat window is shared by all instances; it starts at 0, which
     * lets the first qualifying checkHeartbeat call notify at once.
     */
    private static long lastNotifyTime = 0;
    /**
     * Serializes the native notify calls in onPacket, so packets from sensors that call onPacket
     * on different threads reach the engine one at a time.
     */
    private Object lock = new Object();
    /**
     * Set by checkHeartbeat once 30 seconds have passed and cleared only when the callback has
     * been told; with no callback it stays set, so the notice goes out on the first later call
     * that has one.
     */
    private boolean notifyPending = false;

    /**
     * Constructor; loads the native library
     * @param state the callback listener for state changes
     */
    public NaoNativeBridge(LogSink state) {
        // Clearing the static handler means any static notify method called before run() creates
        // the new AppHandler throws a NullPointerException, because it sends through a null
        // handler.
        handler = null;
        callback = state;

        try {
            // Every native method below depends on this library; if it is missing, those calls
            // throw UnsatisfiedLinkError.
            System.loadLibrary("naojni");
        } catch (java.lang.UnsatisfiedLinkError e) {
            Log.e(this.getClass().getName(), "library not found! -- " + e.toString());
            // Without a callback, nothing can be stopped, so the failure is only logged.
            if (callback!=null) callback.stop();
            else Log.e(this.getClass().getName(), "and cannot recover.");
        }
    }

    /**
     * Stops everything
     */
    public final void cleanup() {
        // The sensor references are dropped first, so handler cases that run afterwards skip the
        // sensors through their null checks.
        wifiSensor = null;
        osLocSensor = null;
        memsSensor = null;
        bleSensor = null;
        // The engine is stopped before its native objects are destroyed.
        nativeStop();
        nativeDestroy();
    }

    /**
     * Initialize the C++ objects
     */
    public final void init() {
        // Must run before the engine is started or fed data, since it creates the native objects
        // those calls work on.
        nativeInit();
    }

    /**
     * Asks the handler thread to reset the wifi sensor
     */
    final static public void resetWifi() {
        // Code 1 makes AppHandler call wifiSensor.onEnd() on the handler thread.
        handler.sendMessage(Message.obtain(handler, 1, 0));
    }

    final static public void resetGps() {
        // Posts code 2; AppHandler has no case for it, so it reaches the default branch.
        handler.sendMessage(Message.obtain(handler, 2, 0));
    }

    final static public void shutdown() {
        // Code 7 runs cleanup() on the handler thread and then quits its Looper, which ends run().
        handler.sendMessage(Message.obtain(handler, 7, 0));
    }

    /**
     * Called both from cleanup() and from finalize().
     */
    private native void nativeDestroy();

    /**
     * Starts native logging to the given file
     */
    private native void nativeStartLogging(String file, String version);

    /**
     * Stops the native engine
     */
    private native void nativeStop();

    /**
     * Stops native logging
     */
    private native void nativeStopLogging();

    /**
     * Starts the engine
     */
    private native void nativeStartEngine();

    /**
     * Reset the native engine object. If the engine must be stopped (but not
     * cleared), call nativeStop()
     */
    private native void nativeReset();

    /**
     * Reached through init().
     */
    private native void nativeInit();

    /**
     * Called by setSensors right after nativeStop(), once at least a wifi or motion sensor is
     * registered.
     */
    private native void nativePreload();

    /**
     * Informs the engine that a new WIFI CELL ID reading is available
     * @param mt the measurement data
     */
    private native void nativeNotifyOfNewWifiCellIdData(byte[] mt);

    /**
     * Informs the engine that a new WIFI measurement list is available
     *
     * @param mt list of measurements
     */
    private native void nativeNotifyOfNewWifiData(byte[] mt);

    /**
     * Fed by onPacket for PositionPacket instances.
     */
    private native void nativeNotifyOfNewGpsData(byte[] mt);

    /**
     * Fed by onPacket for LocationPacket instances.
     */
    private native void nativeNotifyOfNewOSLocationData(byte[] mt);

    /**
     * Fed by onPacket for SensorBatch instances.
     */
    private native void nativeNotifyOfNewMemsData(byte[] array);

    /**
     * Fed by onPacket for ScanPacket instances.
     */
    private native void nativeNotifyOfNewBleData(byte[] array);

    /**
     * Takes the bitmask built in updateSensorCapabilities and setSensorsForLogging: 0x1 wifi, 0x2
     * OS location, 0x8 motion, 0x10 BLE.
     */
    public native void nativeSetSensorsCapabilities(int capabilities);

    /**
     * Takes longitude before latitude; logMarker reorders its arguments to match.
     */
    private native void nativeLogMarker(long time, double longitude, double latitude, double altitude, int reason);

    /**
     * setDeviceInfo passes both strings upper-cased.
     */
    private native void nativeSetDeviceInfo(String Imei, String model);

    /**
     * setOptions passes its four arguments through in the same order.
     */
    private native void nativeSetNaoOptions(boolean safeLog, String logDir, String continuousLog, String calibFile);

    /**
     * Retrieves the PDB description string
     */
    private native String nativeGetPDBString();

    /**
     * Read through getLogRefreshRate.
     */
    private native double nativeGetLogRefreshRate();


    /**
     * Returns the native value directly, with no caching.
     */
    public final double getLogRefreshRate() {
        return nativeGetLogRefreshRate();
    }

    /**
     * Informs the sampler that an error (maybe fatal) occurred
     * @param value the error flags
     */
    static final public void NotifyError(int value) {
        // The error flags travel in arg1 of a code 3 message and are decoded by AppHandler on its
        // own thread.
        handler.sendMessage(Message.obtain(handler, 3, value, 0));
    }

    /**
     * Informs the sampler that a new location is available
     * @param time new location time
     * @param latitude in degrees
     * @param longitude in degrees
     * @param altitude in meters
     * @param hasAltitude true if altitude is set
     * @param hAccuracy horizontal error
     * @param bearing NAO internal bearing angle
     */
    static public void NotifyLocationUpdate(long time, double latitude, double longitude, double altitude, boolean hasAltitude, float hAccuracy, float bearing) {
        // Runs on the caller's thread; the values are packed into a Bundle under keys k1 to k5 so
        // that case 4 can rebuild the Location on the handler thread.
        double[] doubles;
        doubles = new double[3];

        doubles[0] = latitude;
        doubles[1] = longitude;
        doubles[2] = altitude;
        Bundle b = new Bundle();
        b.putLong("k1", time);
        b.putDoubleArray("k2", doubles);
        b.putBoolean("k3", hasAltitude);
        b.putFloat("k4", hAccuracy);
        b.putFloat("k5", bearing);

        // sendToTarget uses the handler captured by obtain, so a null handler makes this call
        // throw.
        Message m = Message.obtain(handler, 4);
        m.setData(b);
        m.sendToTarget();
    }

    /**
     * The bitmask travels in arg1 of a code 5 message; case 4 of the bit layout matches
     * nativeSetSensorsCapabilities.
     */
    static public void updateSensorsActivation(int active) {
        handler.sendMessage(Message.obtain(handler, 5, active, 0));
    }

    /**
     * Releases the native objects when the bridge is garbage collected.
     */
    @Override
    public void finalize() {
        nativeDestroy();
    }

    /**
     * Passed to nativeStartLogging by startLogging.
     */
    static public String getVersion() {
        return "V03.01.01\tR.7385";
    }

    /**
     * Built in run() with the no-argument Handler constructor, so it is bound to this thread's
     * Looper.
     */
    private class AppHandler extends Handler {
        /**
         * Guards case 1 against re-entry while wifiSensor.onEnd() is still running on this thread.
         */
        private boolean handling = false;

        public final void handleMessage(Message msg) {
            switch (msg.what) {
                // Only acts when a wifi sensor is registered and no reset is already in progress.
                case 1:
                    if ((!handling) && (wifiSensor != null)) {
                        handling = true;
                        wifiSensor.onEnd();
                        handling = false;
                    }
                    break;

                // error flags reported by the native layer in arg1
                case 3:
                    // Three tiers by value: above 0x0FFFFFFF is fatal, above 0x000FFFFF resets the
                    // engine, and anything else is decoded bit by bit. An int with its top bit set
                    // is negative, so it fails both comparisons and is decoded bit by bit.
                    int status = msg.arg1;
                    boolean statusChanged = false;

                    // For example, 0x10000000 sets all four codes to -2, pushes them even if they
                    // are unchanged, and then stops the callback.
                    if (status > 0x0FFFFFFF) {
                        Log.e(NaoNativeBridge.this.getClass().getName(), "Fatal error reported from native library!");
                        wifiStatus = -2;
                        gpsStatus = -2;
                        logStatus = -2;
                        motionStatus = -2;

                        if (callback != null) {
                            callback.setSensorStatus(wifiStatus, gpsStatus, motionStatus, logStatus);
                            callback.stop();
                        }
                    } else if (status > 0x000FFFFF) {
                        Log.e(NaoNativeBridge.this.getClass().getName(), "Very bad native failure reported!");
                        nativeReset();
                        wifiStatus = -2;
                        gpsStatus = -2;
                        logStatus = -2;
                        motionStatus = -1;

                        if (callback != null) {
                            callback.setSensorStatus(wifiStatus, gpsStatus, motionStatus, logStatus);
                        }
                    } else {
                        // Every path below assigns gStat, wStat and pStat. lStat starts at -1
                        // because the 0x1000 log-gap branch leaves it unassigned.
                        int gStat;
                        int wStat;
                        int pStat;
                        int lStat = -1;

                        // OS location status flags
                        if (((status & 0x00000001) == 0) && (osLocSensor != null) && osLocSensor.isReplaying()) {
                            if (!osLocSensor.hasSamples())
                                gStat = -1;
                            else
                                gStat = 0;
                        } else {
                            gStat = -2;
                        }

                        // wifi sampler flags
                        if (((status & 0x00000100) == 0) && (wifiSensor != null) && wifiSensor.isReplaying()) {
                            wStat = 0;
                        } else {
                            wStat = -2;
                        }

                        // main processor chain flags
                        if ((status & 0x00000800) != 0) {
                            pStat = 1;
                        } else if ((status & 0x10000000) != 0) {
                            pStat = -2;
                        } else if ((status & 0x00002000) != 0) {
                            pStat = -1;
                        } else {
                            pStat = -1;
                        }

                        // log status flags
                        if (((status & 0x00000200) == 0) && ((status & 0x00000400) == 0)) {
                            if ((status & 0x00001000) != 0) {
                                if (callback != null) {
                                    try {
                                        callback.setMode(0);
                                    } catch (Exception ex) {
                                        Log.e(NaoNativeBridge.this.getClass().getName(), "Exception : " + ex.toString());
                                    }
                                }
                                Log.w(NaoNativeBridge.this.getClass().getName(), "Log Gap wifi");
                            } else if ((status & 0x00004000) != 0) {
                                Log.w(NaoNativeBridge.this.getClass().getName(), "Log Gap ble");
                                lStat = -4;
                            } else {
                                lStat = 0;
                            }
                        } else {
                            lStat = -2;
                        }

                        // setSensorStatus is called only when at least one of the four codes differs
                        // from the stored one, so repeated identical reports are not pushed.
                        if (gStat != gpsStatus) {
                            Log.w(NaoNativeBridge.this.getClass().getName(), "status changed (g) from "
                                    + gpsStatus + " to " + gStat);
                            statusChanged = true;
                        }

                        if (wStat != wifiStatus) {
                            Log.w(NaoNativeBridge.this.getClass().getName(), "status changed (w) from "
                                    + wifiStatus + " to " + wStat);
                            statusChanged = true;
                        }

                        if (pStat != motionStatus) {
                            Log.w(NaoNativeBridge.this.getClass().getName(), "status changed (a) from "
                                    + motionStatus + " to " + pStat);
                            statusChanged = true;
                        }

                        if (lStat != logStatus) {
                            Log.w(NaoNativeBridge.this.getClass().getName(), "status changed (l) from "
                                    + logStatus + " to " + lStat);
                            statusChanged = true;
                        }

                        // The codes are stored even when nothing changed, so the next report is
                        // compared against the latest values.
                        wifiStatus = wStat;
                        gpsStatus = gStat;
                        logStatus = lStat;
                        motionStatus = pStat;

                        if ((callback != null) && statusChanged)
                            callback.setSensorStatus(wifiStatus, gpsStatus, motionStatus, logStatus);
                    }
                    break;

                // location obtained by native nav
                case 4:
                    // Keys k1 to k5 mirror the Bundle built in NotifyLocationUpdate.
                    Bundle b = msg.getData();
                    Location loc = new Location("NAO Campus");
                    loc.setTime(b.getLong("k1"));

                    double latLonAlt[] = b.getDoubleArray("k2");

                    // Without the array, latitude, longitude and altitude keep the defaults of a
                    // new Location.
                    if (latLonAlt != null) {
                        loc.setLatitude(latLonAlt[0]);
                        loc.setLongitude(latLonAlt[1]);
                        loc.setAltitude(latLonAlt[2]);
                    } else {
                        Log.e(this.getClass().getName(), "could not read location info!");
                    }

                    // Clears altitude when hasAltitude was false, so a zero altitude is not
                    // reported as real.
                    if (!b.getBoolean("k3")) loc.removeAltitude();

                    float acc = b.getFloat("k4");

                    // An accuracy of zero or less leaves the Location without accuracy.
                    if (acc > 0)
                        loc.setAccuracy(acc);

                    float brg = b.getFloat("k5");

                    // The bearing is folded into [0, 360): for example, -90 becomes 270, -450
                    // becomes 270 and 400 becomes 40. Values outside [-720, 720) leave no bearing
                    // set. Only the [-360, 0) range also triggers the heading-calibration
                    // heartbeat.
                    if ((brg >= 0) && (brg < 360)) {
                        loc.setBearing(brg);
                    } else if ((brg < 0) && (brg >= -360)) {
                        loc.setBearing(360 + brg);
                        checkHeartbeat();
                    } else if ((brg < -360) && (brg >= -720)) {
                        loc.setBearing(720 + brg);
                    } else if ((brg < 720) && (brg >= 360)) {
                        loc.setBearing(brg - 360);
                    }


                    Bundle extra = new Bundle();
                    // The extra holds the raw, unfolded bearing value.
                    extra.putFloat("heading_accuracy", brg);
                    loc.setExtras(extra);

                    // Without a callback, the Location is built and then dropped.
                    if (callback != null)
                        callback.setLocation(loc);
                    break; // handle new location

                case 5:
                    // Uses the same bit layout as the capability mask: 0x1 wifi, 0x2 OS location,
                    // 0x8 motion, 0x10 BLE.
                    int sensors = msg.arg1;
                    int doit = 1, dontdo = 0;
                    //activate sensors
                    int active = ((sensors & 0x00000001) != 0) ? doit :
                            ((sensors & 0x10000000) != 0) ? dontdo : dontdo;
                    // A sensor is started only if it is not replaying and stopped only if it is,
                    // so repeated identical requests cause no calls.
                    if ((active == doit) && (wifiSensor != null) && !wifiSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Starting wifi sensors from native .....");
                        wifiSensor.setActive(true);
                    } else if ((active == dontdo) && (wifiSensor != null) && wifiSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping wifi sensors from native .....");
                        wifiSensor.setActive(false);
                    }

                    active = ((sensors & 0x00000002) != 0) ? doit :
                            ((sensors & 0x10000000) != 0) ? dontdo : dontdo;
                    if ((active == doit) && (osLocSensor != null) && !osLocSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Starting osloc sensors from native .....");
                        osLocSensor.setActive(true);
                    } else if ((active == dontdo) && (osLocSensor != null) && osLocSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping osloc sensors from native .....");
                        osLocSensor.setActive(false);
                    }

                    active = ((sensors & 0x00000008) != 0) ? doit : dontdo;

                    // The motion sensor is driven with startReplay and stopReplay, while the other
                    // sensors use setActive.
                    if ((active == doit) && (memsSensor != null) && !memsSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Starting mems sensors from native .....");
                        memsSensor.startReplay();
                    } else if ((active == dontdo) && (memsSensor != null) && memsSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping mems sensors from native .....");
                        memsSensor.stopReplay();
                    }

                    active = ((sensors & 0x00000010) != 0) ? doit : dontdo;
                    if ((active == doit) && (bleSensor != null) && !bleSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Starting ble sensors from native .....");
                        bleSensor.setActive(true);
                    } else if ((active == dontdo) && (bleSensor != null) && bleSensor.isReplaying()) {
                        Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping ble sensors from native .....");
                        bleSensor.setActive(false);
                    }
                    break;

                // Code 6 tells the callback that no location is available.
                case 6:
                    callback.setLocationUnavailable();
                    break;

                // Quitting the Looper makes Looper.loop() return in run(), so the thread ends
                // after cleanup.
                case 7:
                    cleanup();
                    Looper.myLooper().quit();
                    break;

                // Codes without a case, such as 2, go to the base Handler.
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void run() {

        // Looper.prepare() must come before the AppHandler is created, because the handler binds
        // to this thread's Looper when it is constructed.
        Looper.prepare();

        handler = new AppHandler();

        // Blocks and dispatches messages until case 7 quits the Looper.
        Looper.loop();
    }

    /**
     * Sets the uploader listener and registers this bridge as its observer
     * @param uploader the listener object
     */
    public final void setListener(LogUploader uploader) {
        // A null uploader is ignored, and any earlier listener is kept.
        if (uploader != null) {
            listener = uploader;
            listener.setObserver(this);
        }
    }

    /**
     * Registers the different sensor objects to be logged
     * @param wifi wifi sensor
     * @param osLocation OS location sensor
     * @param motion motion sensor
     * @param ble BLE sensor
     */
    public final void setSensors(ReplayerBase wifi, ReplayerBase osLocation, ReplayerBase motion, ReplayerBase ble) {
        // A null argument keeps the sensor already registered; each new sensor gets this bridge as
        // its sink, so its packets reach onPacket.
        if (ble != null) {
            bleSensor = ble;
            bleSensor.setSink(this);
        }
        if (motion != null) {
            memsSensor = motion;
            memsSensor.setSink(this);
        }
        if (wifi != null) {
            wifiSensor = wifi;
            wifiSensor.setSink(this);
        }
        // The checks run after assignment. For example, setSensors(null, gps, null, ble) on a new
        // bridge registers ble, logs this error, leaves gps unregistered and skips the native
        // preload.
        if ((wifiSensor == null) && (memsSensor == null)) {
            Log.e(this.getClass().getName(), "Wifi sensor is null!");
        } else {
            if (osLocation != null) {
                osLocSensor = osLocation;
                osLocSensor.setSink(this);
            }
            // The engine is stopped before the preload.
            nativeStop();
            nativePreload();
        }
    }

    @Override
    public final void onPacket(BinaryEncodable packet) {
        // Serialization happens outside the lock; a packet that serializes to null is dropped
        // before anything reaches the engine.
        byte[] data = packet.toBytes();

        if (data == null) {
            Log.e(this.getClass().getName(), "Error : measurement data could not been serialized!");
            return;
        }

        synchronized (lock) {
            // Exact class comparison, so subclasses of these packet types match no branch and are
            // ignored.
            if (packet.getClass() == WifiScanList.class) {
                nativeNotifyOfNewWifiData(data);

                // The access-point count becomes the callback mode, and any exception from setMode
                // is logged rather than passed back to the sensor.
                int i = ((WifiScanList) packet).getApCount();

                try {
                    callback.setMode(i);
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "Exception : " + ex.toString());
                }
            } else if (packet.getClass() == PositionPacket.class) {

                nativeNotifyOfNewGpsData(data);
            } else if (packet.getClass() == LocationPacket.class) {

                nativeNotifyOfNewOSLocationData(data);
            } else if (packet.getClass() == SensorBatch.class) {

                nativeNotifyOfNewMemsData(data);
            } else if (packet.getClass() == ScanPacket.class) {

                nativeNotifyOfNewBleData(data);
            }
        }
    }

    @Override
    public String toString() {
        return "NaoNativeBridge [handler=" + handler + "]";
    }

    @Override
    public final void onMessage(String msg) {
        // This and the other StatusListener forwarders below pass text to the LogSink only when a
        // callback is set; otherwise it is dropped.
        if (callback != null) callback.logMessage(msg);
    }

    @Override
    public final void onPair(String subject, String msg) {
        if (callback != null) callback.logKeyValue(subject, msg);
    }

    @Override
    public final void onDebug(String msg) {
        if (callback != null) callback.logDebug(msg);
    }

    @Override
    public final void onError(String msg) {
        if (callback != null) callback.logError(msg);
    }

    @Override
    public final void onInfo(String msg) {
        if (callback != null) callback.logInfo(msg);
    }

    @Override
    public final void onStateChanged(boolean val) {
        if (callback != null) {
            // Only the gps code changes, and it is written to the shared static field, so the next
            // error report in case 3 compares against this value; all four stored codes are then
            // pushed.
            if (val) gpsStatus = 0;
            else gpsStatus = -1;

            callback.setSensorStatus(wifiStatus, gpsStatus, motionStatus, logStatus);
        }
    }

    @Override
    public final void onWarning(String msg) {
        if (callback != null) callback.logWarning(msg);
    }

    public final void setDeviceInfo(String Imei, String model) {
        // Both strings are upper-cased, so a null argument throws NullPointerException before the
        // native call.
        nativeSetDeviceInfo(Imei.toUpperCase(), model.toUpperCase());
    }

    /**
     * Starts logging from C++.
     * @param file the log file
     */
    public final void startLogging(String file) {
        // The version string from getVersion() travels with every log started.
        nativeStartLogging(file, getVersion());
    }

    /**
     * Stops the log, if any.
     */
    public final void stopLogging() {
        nativeStopLogging();
    }

    /**
     * Starts the engine
     */
    public final void startEngine() {
        nativeStartEngine();
    }

    /**
     * The result comes straight from the native library.
     */
    public native int nativeIsDeviceCompatible();

    /**
     * Reports the capabilities of the registered sensors to the engine
     */
    public final void updateSensorCapabilities() {
        // Example: wifi and BLE sensors that can replay, with the others missing, give 0x01 | 0x10
        // = 0x11.
        int capab = 0;
        if (wifiSensor != null && wifiSensor.canReplay()) capab |= 0x00000001;
        if (osLocSensor != null && osLocSensor.canReplay()) capab |= 0x00000002;
        if (memsSensor != null && memsSensor.canReplay()) capab |= 0x00000008;
        if (bleSensor != null && bleSensor.canReplay()) capab |= 0x00000010;
        nativeSetSensorsCapabilities(capab);
    }

    final public void setOptions(boolean safeMode, String cnfDir, String pdbDir, String file) {
        // Pure pass-through to nativeSetNaoOptions.
        nativeSetNaoOptions(safeMode, cnfDir, pdbDir, file);
    }

    public final void logMarker(long time, double latitude, double longitude, double altitude, int reason) {
        // The argument order is swapped because the native method takes longitude before latitude.
        nativeLogMarker(time, longitude, latitude, altitude, reason);
    }

    /**
     * Enables or disables the sensors used during a log and reports the
     * resulting capabilities to the engine
     * @param useWifi use the wifi sensor
     * @param useBle use the BLE sensor
     * @param useMotion use the motion sensor
     * @param useOsLocation use the OS location sensor
     */
    public final void setSensorsForLogging(boolean useWifi, boolean useBle, boolean useMotion, boolean useOsLocation) {
        // The motion sensor is not switched here; useMotion only affects its capability bit.
        if ((wifiSensor != null) && useWifi) {
            // The wifi sensor is started or stopped according to useWifi; each request also logs
            // the direction.
            wifiSensor.setActive(useWifi);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Starting wifi sensors from logger .....");
        } else if ((wifiSensor != null) && !useWifi) {
            wifiSensor.setActive(useWifi);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping wifi sensors from logger .....");
        }

        if ((bleSensor != null) && useBle) {
            bleSensor.setActive(useBle);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Starting ble sensors from logger .....");
        } else if ((bleSensor != null) && !useBle) {
            // Stopping BLE also calls releaseBluetooth, which needs the registered sensor to be a
            // BaseBleSensor; any other type makes the cast throw ClassCastException.
            bleSensor.setActive(useBle);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping ble sensors from logger .....");
            ((BaseBleSensor) bleSensor).releaseBluetooth();
        }

        if ((osLocSensor != null) && useOsLocation) {
            // The OS location sensor follows useOsLocation in the same way as wifi.
            osLocSensor.setActive(useOsLocation);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Starting locos sensors from logger .....");
        } else if ((osLocSensor != null) && !useOsLocation) {
            osLocSensor.setActive(useOsLocation);
            Log.w(NaoNativeBridge.this.getClass().getName(), "Stoping locos sensors from logger .....");
        }

        // A bit is set only if the sensor was requested, exists and can replay. For example,
        // useWifi=true with a wifi sensor that cannot replay gives 0.
        int capab = 0;
        if (useWifi && (wifiSensor != null) && wifiSensor.canReplay()) capab |= 0x00000001;
        if (useOsLocation && (osLocSensor != null) && osLocSensor.canReplay()) capab |= 0x00000002;
        if (useMotion && (memsSensor != null) && memsSensor.canReplay()) capab |= 0x00000008;
        if (useBle && (bleSensor != null) && bleSensor.canReplay()) capab |= 0x00000010;

        nativeSetSensorsCapabilities(capab);
    }

    /**
     * Retrieves the PDB description string
     * @return the description string
     */
    public final String getPdbString() {
        // A null native result becomes an empty string, so callers never receive null.
        String ret = nativeGetPDBString();
        return ret != null ? ret : "";
    }

    /**
     * Notifies the callback at most once every 30 seconds
     */
    final void checkHeartbeat() {
        // Called from case 4 on the handler thread. Example: lastNotifyTime 0, a call at 20000 ms
        // does nothing, and a call at 31000 ms notifies and sets lastNotifyTime to 31000.
        long time = System.currentTimeMillis();
        if (!notifyPending && ((time - lastNotifyTime) > 30000))
            notifyPending = true;

        if ((callback != null) && notifyPending) {
            // The time is taken again here, so the 30-second window starts from the notification
            // itself.
            lastNotifyTime = System.currentTimeMillis();
            callback.displayHeadingCalibration();
            notifyPending = false;
        }
    }
}
