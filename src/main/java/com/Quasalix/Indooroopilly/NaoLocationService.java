/*
 * An Android bound service that turns a client's licence key into an access level, then builds the
 * sensors, the native positioning bridge or a KML player for that level, and forwards engine
 * events to remote listeners. A client arrives through the binder and registerClient; an admitted
 * registration creates the sensors, wires them into the bridge and may start the engine.
 * unregisterClient or onDestroy tears everything down through stopAll. Callbacks from the bridge
 * or the player arrive through the LogSink methods, and the broadcasting ones walk the
 * RemoteCallbackList while holding its lock. The status value (0, 1 or 2) is shared by setStatus,
 * the startup timer and isDeviceCompatible, and replay swaps the real sensors for the file
 * replayer and back.
 */
package com.Quasalix.Indooroopilly;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NaoLocationService extends Service implements LogSink {
    /**
     * Last status sent to listeners: 1 from onCreate, 2 once sensors are wired or a location
     * arrives, 0 on failure or teardown; setStatus stores it only when at least one listener
     * received it.
     */
    private int status;
    /**
     * Non-null only while a delayed status-1 broadcast is pending; setStatus, StartupTimeout and
     * stopAll cancel it and clear it.
     */
    private Timer statusTimer;
    /**
     * registerClient admits a listener only while this is 0, so at most one client is registered
     * at a time; unregisterClient resets it to 0 whichever listener leaves.
     */
    int clientCount;

    /**
     * Built at level 2 and above and cleared by stopAll, so every method that dereferences it
     * needs such a registration first.
     */
    NaoNativeBridge nativeBridge = null;
    private KmlPlayer kmlPlayer = null;

    // Sensors - Actual and Replayed

    WifiScanner wifiSensor = null;
    /**
     * Provides the network and GPS provider checks that decide the onLocOsOff and onGpsOff
     * warnings at registration.
     */
    LocationSensor gpsSensor = null;
    MemsSensor motionSensor = null;
    BaseBleSensor bleSensor = null;
    /**
     * Only created at level 4 or higher; the replay, pause, resume and source methods call it
     * directly, so they need such a registration first.
     */
    private FileReplayer rSensor = null;

    // Listeners - Clients
    final RemoteCallbackList<INaoLocationListener> listeners = new RemoteCallbackList<INaoLocationListener>();

    // Options
    int licenseKey = 0;
    /**
     * Read whenever a WifiScanner is built, so it must be set before registering to reach a new
     * scanner; setWifiEnabled also pushes it to an existing one.
     */
    boolean wifiEnabled = false;

    // Storage utils
    StoragePaths fileStore = null;

    // Logging
    boolean recording;
    /**
     * Created only at level 3 or higher and not cleared by stopAll; the upload, map, PDB and
     * feedback methods do nothing while it is null.
     */
    LogUploader logUploader = null;

    /**
     * Whether the assets copied to storage are kept when the service stops.
     */
    boolean keepAssets = false;

    // Inter-process method calls

    private final INaoLocationService.Stub binder = new LocationServiceBinder(this);

    /**
     * Maps a key's String.hashCode to an access level by exact match against a fixed list,
     * returning 0 for anything not listed. Level 1 plays positions from a KML file, 2 runs the
     * engine with PDB copying, 3 adds log uploads and optional WiFi optimisation, and 4 adds file
     * replay. Example: a key whose hash is absent yields 0, and registerClient then registers
     * nothing.
     */
    static int keyLevel(int value) {
        int mKey = 0;
        switch(value) {
            case -1387721802:
                mKey = 2;
                break;
            case -951145952:
                mKey = 2;
                break;
            case 462972401:
                mKey = 2;
                break;
            case 509235819:
                mKey = 2;
                break;
            case 517948267:
                mKey = 2;
                break;
            case 588689377:
                mKey = 2;
                break;
            case 932096835:
                mKey = 2;
                break;
            case 97406:
                mKey = 3;
                break;
            case 1259448210:
                mKey = 4;
                break;
            case 1336193813:
                mKey = 1;
                break;
            // unknown keys grant no access
        }
        return mKey;
    }

    /**
     * Recomputes the level from the stored hash on each call; the stored hash is only ever
     * replaced by a higher-level one, so this value never drops while the service lives.
     */
    int getKeyLevel() {
        return keyLevel(this.licenseKey);
    }

    /**
     * Needs the native bridge, so it works only after a level 2 or higher registration and before
     * stopAll.
     */
    String getNativeDescription() {
        return nativeBridge.getPdbString();
    }

    /**
     * Update the internal state for the service if the current state has changed;
     * if so, broadcast the state.
     *
     * @param newStatus the service's new state
     */

    private void setStatus(int newStatus, boolean andWhenPossible) {
        // A status of 1 with andWhenPossible is deferred: the first such call starts a 10-second
        // timer and later ones do not restart it. Any other call cancels the pending timer, so a 2
        // arriving within those 10 seconds suppresses the interim 1. Example: the engine reports
        // -1, giving setStatus(1, true) and a timer; 3 seconds later a location calls setStatus(2,
        // true), the timer is cancelled and only 2 is broadcast.
        if (newStatus == 1 && andWhenPossible) {
            if (statusTimer == null) {
                statusTimer = new Timer();
                statusTimer.schedule(new StartupTimeout(), 10 * 1000);
            }
        }
        else {
            if (statusTimer != null) {
                statusTimer.cancel();
                statusTimer = null;
            }
            // The lock keeps two threads from overlapping beginBroadcast calls, which
            // RemoteCallbackList rejects with an IllegalStateException.
            synchronized (listeners) {
                // Broadcasts only when the value changed, unless the caller forces it with
                // andWhenPossible false, as the timeout and stopAll do.
                if (newStatus != status || !andWhenPossible) {
                    int listenerCount = listeners.beginBroadcast();
                    // The status is stored only if someone is listening, so with no listeners the
                    // same value is broadcast again next time.
                    if (listenerCount > 0) {
                        status = newStatus;
                    }
                    Log.w(getClass().getName(), "Sending new status [" + newStatus + "] to " + listenerCount + " registered client(s) via onStatusChanged()");
                    for (int i = 0; i < listenerCount; i++) {
                        try {
                            INaoLocationListener listener = listeners.getBroadcastItem(i);
                            listener.onStatusChanged(newStatus);
                        } catch (RemoteException e) {
                            Log.e(getClass().getName(), "RemoteException-Cannot broadcast status");
                        }
                    }
                    listeners.finishBroadcast();
                }
            }
        }
    }

    /**
     * Registers the first client and, depending on the licence level of the key,
     * starts the sensors, the native bridge or the KML player and the log uploader.
     *
     * @param listener
     * @throws RemoteException
     */

    void registerClient(INaoLocationListener listener, String licenseKey) throws RemoteException {
        // Returns quietly while a client is registered; a second client is neither registered nor
        // told.
        if (listeners == null) return;
        if (clientCount > 0) return;

        // Only the hash is kept, so any string with the same hash gets the same level.
        int keyCode = licenseKey.hashCode();

        int newLevel = keyLevel(keyCode);
        // The stored key is only raised, never lowered, while admission below uses newLevel.
        // Example: stored level 3 and a new level-1 key; newLevel 1 admits the listener, but the
        // sensors are chosen by the stored level 3.
        if (newLevel > keyLevel(this.licenseKey)) {this.licenseKey = keyCode;}

        // Only logs; neither branch changes state.
        if ((keyLevel(this.licenseKey) == 3) && getApplicationContext().getPackageName().equals("com.Quasalix.Indooroopilly.naologger")) {
            boolean isSuccess = true;
            Log.w(getClass().getName(), "checkPackageNameIfTrialMode : " + " " + isSuccess);
        }
        else {
            Log.w(getClass().getName(), "PackageName : " + getApplicationContext().getPackageName());
            Log.w(getClass().getName(), "checkKey : " + keyLevel(this.licenseKey));
        }

        // Licence and package combination is checked but not enforced
        if (keyLevel(this.licenseKey) != 2
                && (keyLevel(this.licenseKey) != 3 || !getApplicationContext().getPackageName().equals("com.Quasalix.Indooroopilly.naologger"))
                && keyLevel(this.licenseKey) == 4 && getApplicationContext().getPackageName().equals("com.Quasalix.Indooroopilly.logger")) {
        }

        // With newLevel 0 the listener is not registered, clientCount stays 0 and nothing is
        // started.
        if (newLevel > 0) {
            listeners.register(listener);

            clientCount++;
            // Always true here, since the earlier check returned while a client was registered, so
            // this setup runs for each admitted registration.
            if (clientCount == 1) {
                // Here we get the first client.
                // Construct all requested sensors

                // Copy PDBs if needed
                AssetCopier assetLoader = new AssetCopier(this);
                // PDB assets are copied only at level exactly 2, before the bridge is later
                // pointed at the PDB directory.
                if (keyLevel(this.licenseKey) == 2)
                    assetLoader.copyAssetDirectory("pdbs", fileStore.getAppDir().getAbsolutePath(), true);

                if (wifiSensor == null) {
                    if (keyLevel(this.licenseKey) >= 2) {
                        // WiFi optimisation is requested only at level 3 or higher and only when
                        // wifiEnabled was set beforehand.
                        wifiSensor = new WifiScanner(this, (keyLevel(this.licenseKey) >= 3) && this.wifiEnabled);
                        wifiSensor.start();
                    }
                }

                if (gpsSensor == null) {
                    if (keyLevel(this.licenseKey) >= 2) {
                        gpsSensor = new LocationSensor(this);
                        gpsSensor.start();
                    }
                }

                if (motionSensor == null) {
                    if (keyLevel(this.licenseKey) > 1) {
                        motionSensor = new MemsSensor(this);
                        motionSensor.start();
                    }
                }

                // Creates a Samsung or a standard BLE sensor, depending on the device
                if (bleSensor == null) {
                    // bleSensor can remain null here when startBleSensor finds no supported BLE
                    // path, and it is passed to the bridge as null.
                    if (keyLevel(this.licenseKey) > 1) {
                        startBleSensor();
                    }
                }

                if (rSensor == null) {
                    if (keyLevel(this.licenseKey) >= 4) {
                        rSensor = new FileReplayer(this);
                        rSensor.start();
                    }
                }

                // Order matters: the sensors above must exist before setSensors, and start, init
                // and setDeviceInfo come before options and the engine. The listener is already
                // registered, so setStatus here reaches it at once.
                if (keyLevel(this.licenseKey) >= 2) {
                    nativeBridge = new NaoNativeBridge(this);
                    nativeBridge.start();
                    nativeBridge.init();
                    nativeBridge.setDeviceInfo(DeviceInfo.instance.getImei(), DeviceInfo.instance.getModel());

                    // Only the WiFi sensor decides success here; without it the status becomes 0.
                    if (wifiSensor != null) {
                        nativeBridge.setSensors(wifiSensor, gpsSensor, motionSensor, bleSensor);
                        setStatus(2, true);
                    }
                    // FatalCheck, Nao gets disabled
                    else {
                        Log.e(getClass().getName(), "Unable to use the WiFi Sensor!");
                        setStatus(0, true);
                    }
                    // Only level 2 sets options and starts the engine during registration;
                    // startReplay is the other place in this service that calls startEngine.
                    if (keyLevel(this.licenseKey) == 2) {
                        nativeBridge.setOptions(true, fileStore.getCnfDir().getAbsolutePath(), fileStore.getPdbDir().getAbsolutePath(), fileStore.getCurrentFileName());
                        nativeBridge.updateSensorCapabilities();
                        nativeBridge.startEngine();
                    }

                    // Warnings when providers are disabled
                    if (gpsSensor == null || !gpsSensor.isNetworkProviderEnabled()) broadcastLocOsOff();
                    // Each warning is sent when its provider is off or there is no location sensor
                    // at all, and it reaches the listener just registered.
                    if (gpsSensor == null || !gpsSensor.isGpsProviderEnabled()) broadcastGpsOff();
                }
                // Lowest licence level: positions come from a KML file
                else if (newLevel == 1) {
                    // At level 1 there is no native bridge; the KmlPlayer reports to this service
                    // as its LogSink, so its positions go out through setLocation and the other
                    // broadcast methods.
                    kmlPlayer = new KmlPlayer();
                    kmlPlayer.setOutputListener(this);
                    kmlPlayer.setKmlPath(fileStore.getNaoKmlFile().getAbsolutePath());
                    kmlPlayer.start();
                }
                // The uploader is attached to the bridge, which exists at this point because level
                // 3 or higher also built it above; it is created only when none exists yet.
                if (logUploader == null && keyLevel(this.licenseKey) >= 3) {
                    logUploader = new LogUploader(this);
                    AssetCopier.createDirectory(fileStore.getLogDir().getAbsolutePath());
                    nativeBridge.setListener(logUploader);
                }
                Log.w(getClass().getName(), "Nao Version: " + NaoNativeBridge.getVersion());
            }
        }
    }

    /**
     * Needs the native bridge; also closes the shared log file.
     */
    void stopLogging() {
        nativeBridge.stopLogging();
        LogFile.getInstance().closeLog();
    }

    void logMarker(long time, double latitude, double longitude, double altitude, int reason) {
        nativeBridge.logMarker(time, latitude, longitude, altitude, reason);
    }

    /**
     * Resets clientCount whichever listener is passed, and runs stopAll only if a client was
     * counted, so a repeated call does not tear down twice.
     */
    void unregisterClient(INaoLocationListener listener) {
        boolean hadClients = clientCount != 0;
        clientCount = 0;
        if (listeners != null) {
            listeners.unregister(listener);
        }
        if (hadClients) {
            stopAll();
        }
    }

    /**
     * The data path is applied only when a registration could be admitted, and before
     * registerClient, so PDB copying and bridge options use the new path.
     */
    void registerClient(INaoLocationListener listener, String licenseKey, String dataPath) throws RemoteException {
        if (listeners != null && clientCount <= 0 && fileStore != null) {
            fileStore.setPath(dataPath);
        }
        registerClient(listener, licenseKey);
    }

    void logon(String url) {
        if (logUploader != null) {
            logUploader.logon(url);
        }
    }

    /**
     * Builds any missing WiFi, GPS and motion sensor without checking the licence level, then
     * pushes the recording flag and paths to the bridge. sensorsReady is the result of
     * startBleSensor when BLE is absent. Otherwise it is true if the motion sensor was just
     * created, or if WiFi or GPS was. Example: all four sensors already exist, so sensorsReady is
     * false and the bridge keeps its current sensors; only GPS missing gives true and setSensors
     * runs.
     */
    void startLogging(String fileName, int mode) {
        boolean sensorsCreated = false;
        boolean updateSensors = true;
        if (nativeBridge == null) {
            Log.w(getClass().getName(), "Can't start Logging - native bridge is empty !!");
            return;
        }
        nativeBridge.setOptions(this.recording, fileStore.getCnfDir().getAbsolutePath(), fileStore.getPdbDir().getAbsolutePath(), fileStore.getCurrentFileName());
        if (wifiSensor == null) {
            wifiSensor = new WifiScanner(this, (keyLevel(this.licenseKey) >= 3) && this.wifiEnabled);
            wifiSensor.start();
            sensorsCreated = true;
        }
        if (gpsSensor == null) {
            gpsSensor = new LocationSensor(this);
            gpsSensor.start();
            sensorsCreated = true;
        }
        if (motionSensor == null) {
            motionSensor = new MemsSensor(this);
            motionSensor.start();
        }
        else {
            updateSensors = sensorsCreated;
        }
        boolean sensorsReady = bleSensor == null ? startBleSensor() : updateSensors;
        if (sensorsReady && wifiSensor != null) {
            nativeBridge.setSensors(wifiSensor, gpsSensor, motionSensor, bleSensor);
        }
        nativeBridge.startLogging(fileName);
    }

    void uploadLog(String url, String form, String file) {
        if (logUploader != null) {
            logUploader.uploadLog(url, form, file);
        }
    }

    /**
     * Only the database name and URL are forwarded.
     */
    void updateMaps(String dbName, String url, String unused1, String unused2) {
        if (logUploader != null) {
            logUploader.updateMaps(dbName, url);
        }
    }

    void setSensorOptions(boolean wifi, boolean ble, boolean motion, boolean osLocation) {
        nativeBridge.setSensorsForLogging(wifi, ble, motion, osLocation);
    }

    /**
     * Picks the BLE implementation from the device: a Samsung device on API 17 gets
     * SamsungGattSensor, API 18 and later gets LeScanSensor, and anything else gets none. Example:
     * a non-Samsung device on API 17 returns false and bleSensor stays null.
     */
    final boolean startBleSensor(){
        boolean isBleDevicePresent;
        if (Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.w(getClass().getName(), "Samsung on 4.2 Create -> BleSensor42Samsung");
            bleSensor = new SamsungGattSensor(this);
            bleSensor.start();
            isBleDevicePresent = true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.w(getClass().getName(), "Device on version >= 4.3  -> Create BleSensor43");
            bleSensor = new LeScanSensor(this);
            bleSensor.start();
            isBleDevicePresent = true;
        }
        else {
            isBleDevicePresent = false;
        }
        return isBleDevicePresent;
    }

    /**
     * True for any non-zero status; the native check runs only when the status is 0, and it needs
     * the bridge to exist then.
     */
    boolean isDeviceCompatible() {
        return status != 0 || nativeBridge.nativeIsDeviceCompatible() != -1;
    }

    String getNaoVersion() {
        return NaoNativeBridge.getVersion();
    }

    void generatePdb(String url, String unused1, String unused2) {
        if (logUploader != null) {
            logUploader.generatePdb(url, unused1, unused2);
        }
    }

    void uploadFeedback(String url, String notes, String comment) {
        if (logUploader != null) {
            logUploader.uploadFeedback(url, notes, comment);
        }
    }

    void updatePdbs(String name, String url, String unused) {
        if (logUploader != null) {
            logUploader.updatePdbs(name, url, unused);
        }
    }

    /**
     * - Terminate all Sensors
     */

    final void stopAll() {
        // Cancelling the timer first keeps a pending status 1 from firing after teardown. Native
        // shutdown happens only at level 2, and stopping WiFi and BLE restores the radio states
        // they changed.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (kmlPlayer != null) {
            kmlPlayer.stop();
            kmlPlayer = null;
        }
        if (nativeBridge != null) {
            if (keyLevel(this.licenseKey) == 2) NaoNativeBridge.shutdown();
            nativeBridge = null;
        }

        if (rSensor != null) {
            rSensor.stopReplay();
            rSensor = null;
        }
        if (wifiSensor != null) {
            wifiSensor.stopReplay();
            wifiSensor.restoreWifiState();
            wifiSensor = null;
        }
        if (motionSensor != null) {
            motionSensor.stopReplay();
            motionSensor.releaseScreenReceiver();
            motionSensor = null;
        }
        if (gpsSensor != null) {
            gpsSensor.stopReplay();
            gpsSensor = null;
        }
        if (bleSensor != null) {
            bleSensor.stopReplay();
            bleSensor.restoreBluetooth();
            bleSensor.releaseReceiver();
            bleSensor = null;
        }
        // Forced, so status 0 goes out even if unchanged; in onDestroy the listeners are already
        // killed, so nobody receives it and the stored status stays as it was.
        setStatus(0, false);
        // Copied assets are deleted unless keepAssets is set.
        if (!keepAssets && fileStore != null)
            AssetCopier.deleteAllAssetsFromSDCard(fileStore.getAppDir(), fileStore.getPdbDir());
        if (LogFile.getInstance() != null) {
            LogFile.getInstance().closeLog();
        }
    }

    /**
     * Sends onGpsOff to every registered listener; a failing listener is logged and skipped.
     */
    private void broadcastGpsOff() {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onGpsOff();
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event");
                }
            }
            listeners.finishBroadcast();
        }
    }

    /**
     * Sends onLocOsOff to every registered listener in the same way.
     */
    private void broadcastLocOsOff() {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onLocOsOff();
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event");
                }
            }
            listeners.finishBroadcast();
        }
    }

    public final double getEstimatedAccuracy() {
        return nativeBridge.getLogRefreshRate();
    }

    /**
     * LogSink implementation: the events are forwarded to all registered clients.
     */

    @Override
    public final void setLocationUnavailable() {
        // Tells listeners the location is unavailable without changing the stored status.
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onLocationUnavailable();
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void setMode(int aModus) {
        // The last WiFi scan is marshalled once, before locking, so every listener gets the same
        // bytes; this needs a WiFi sensor to exist.
        Parcel parcel = Parcel.obtain();
        wifiSensor.getLastScan().writeToParcel(parcel, 0);
        byte[] wifiBuffer = parcel.marshall();
        parcel.recycle();
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onStateChanged(aModus);
                    listener.onRawDataReceived(wifiBuffer);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast AP");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void setSensorStatus(int wifiStatus, int gpsStatus, int motionStatus, int logStatus) {
        synchronized (listeners) {
            // Region updates go only to level 3 or higher, but the status mapping below runs at
            // every level.
            if (keyLevel(this.licenseKey) >= 3) {
                int listenerCount = listeners.beginBroadcast();
                for (int i = 0; i < listenerCount; i++) {
                    try {
                        INaoLocationListener listener = listeners.getBroadcastItem(i);
                        listener.onRegionUpdated(wifiStatus, gpsStatus, motionStatus, logStatus);
                    } catch (RemoteException e) {
                        Log.e(getClass().getName(), "RemoteException-Cannot NNB status");
                    }
                }
                listeners.finishBroadcast();
            }
        }
        // Maps the motion status to a service status: -2 gives 0, -1 gives a deferred 1, 0 or 1
        // gives 2, and any other value leaves the status alone.
        if (motionStatus == -2) {
            setStatus(0, true);
        }
        else if (motionStatus == -1) {
            Log.w(getClass().getName(), "NAO location is not available for the moment");
            setStatus(1, true);
        }
        else if (motionStatus == 0) {
            setStatus(2, true);
        }
        else if (motionStatus == 1) {
            setStatus(2, true);
        }
    }

    /**
     * Marks the location as available, then broadcasts the new location to all listeners.
     *
     * @param aLocation
     */

    @Override
    public final void setLocation(Location aLocation) {
        // Setting status 2 first cancels any pending startup timer and tells listeners before the
        // location arrives.
        setStatus(2, true);
        synchronized (listeners) {
            int listenerCount = 0;
            // The only broadcast that catches IllegalStateException from beginBroadcast; it
            // returns without finishBroadcast, since none was started.
            try {
                listenerCount = listeners.beginBroadcast();
            } catch (IllegalStateException e) {
                Log.e(getClass().getName(), e.getMessage());
                return;
            }
            String aMessage = "onLocationChanged[" + listenerCount + "] at (" + aLocation.getLatitude() + "," + aLocation.getLongitude() + "," + aLocation.getAltitude() + ")";
            if (aLocation.hasAccuracy()) aMessage += " acc. " + aLocation.getAccuracy();
            Log.w(getClass().getName(), aMessage);
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onLocationChanged(aLocation);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast location");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void logMessage(String aMsg) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onMessage(aMsg);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot logon user");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void logKeyValue(String aKey, String aValue) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onPairReceived(aKey, aValue);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot update maps");
                }
            }
            listeners.finishBroadcast();
        }
    }

    /**
     * Stores the WiFi option and passes it on to the WiFi sensor, if there is one.
     *
     * @param wifiEnabled
     */

    public final void setWifiEnabled(boolean wifiEnabled) {
        // Stored for scanners built later and also applied at once to an existing scanner.
        this.wifiEnabled = wifiEnabled;
        if (wifiSensor != null) {
            wifiSensor.setOptimization(wifiEnabled);
        }
    }

    /**
     * The recording flag takes effect the next time the bridge options are set, in startLogging or
     * startReplay.
     */
    public final void setRecordingPaths(boolean recording, String projectName, String pdbName)
    {
        fileStore.setPdbPath(pdbName);
        fileStore.setProjectName(projectName);
        this.recording = recording;
    }

    @Override
    public final void stop() {
        // stopSelf ends the service, and onDestroy then runs the teardown.
        stopSelf();
    }

    @Override
    public final void logWarning(String aMsg) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onWarningMessage(aMsg);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event - onUploadComplete");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void displayHeadingCalibration() {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onDisplayHeadingCalibration();
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast heading");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void logError(String aMsg) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onErrorMessage(aMsg);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot update pdbs");
                }
            }
            listeners.finishBroadcast();
        }
    }

    @Override
    public final void logInfo(String aMsg) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onInfo(aMsg);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event - onGeneratePdbComplete");
                }
            }
            listeners.finishBroadcast();
        }
    }

    public final void startReplay()
    {
        // Needs level 4 or higher so that the replayer exists. The steps run in order: options,
        // deferred status 1, stop the real sensors and logging, then point all four sensor roles
        // at the replayer. The replayer starts before the engine; if it fails, the status is set
        // to 0 and the engine is not started.
        if (nativeBridge != null)
        {
            nativeBridge.setOptions(this.recording, fileStore.getCnfDir().getAbsolutePath(), fileStore.getPdbDir().getAbsolutePath(), fileStore.getCurrentFileName());
            this.setStatus(1, true);
            // Stop actual sensors
            if (wifiSensor != null) wifiSensor.stopReplay();
            if (gpsSensor != null) gpsSensor.stopReplay();
            if (motionSensor != null) motionSensor.stopReplay();
            if (bleSensor != null) bleSensor.stopReplay();
            nativeBridge.stopLogging();
            nativeBridge.setSensors(rSensor, rSensor, rSensor, rSensor);
            // The replayer runs before the engine starts, so the engine's switch-on finds it running.
            if (rSensor.startReplay() == false)
            {
                Log.e(getClass().getName(), "Fatal RSensor failure!");
                setStatus(0, true);
            }
            else nativeBridge.startEngine();
        }
        // FatalCheck1!
        else {
            Log.e(getClass().getName(), "Trying to use replay functions when initialization did not go ok!");
            setStatus(0, true);
        }
    }

    /**
     * Stops the replay and switches the native bridge back to the actual sensors.
     */
    public final void stopReplay()
    {
        if (nativeBridge != null)
        {
            LogFile.getInstance();
            setStatus(1, true);
            // Stops the replayer and cleans up the bridge before the real sensors are restarted or
            // rebuilt.
            rSensor.stopReplay();
            nativeBridge.cleanup();

            // Re-enable the actual sensors
            if (wifiSensor == null) {
                // When the WiFi scanner is rebuilt here, optimisation needs level 4 or higher
                // rather than the level 3 used elsewhere.
                wifiSensor = new WifiScanner(this, (keyLevel(this.licenseKey) >= 4) && this.wifiEnabled);
                wifiSensor.start();
            }
            else wifiSensor.startReplay();

            if (gpsSensor == null) {
                gpsSensor = new LocationSensor(this);
                gpsSensor.start();
            }
            else gpsSensor.startReplay();

            if (motionSensor == null) {
                motionSensor = new MemsSensor(this);
                motionSensor.start();
            }
            else motionSensor.startReplay();

            if (bleSensor == null) startBleSensor();
            else bleSensor.startReplay();
            // All four real sensors are handed back to the bridge; bleSensor may still be null if
            // the device has no supported BLE path.
            nativeBridge.setSensors(wifiSensor, gpsSensor, motionSensor, bleSensor);
            LogFile.getInstance();
            // This cancels the timer started by the earlier status 1 and broadcasts 2 if it
            // changed.
            setStatus(2, true);
        }
        // FatalCheck!
        else {
            Log.e(getClass().getName(), "Trying to use replay functions when initialization did not go ok!");
            setStatus(0, true);
        }
    }

    @Override
    public final void logDebug(String aMsg) {
        synchronized (listeners) {
            int listenerCount = listeners.beginBroadcast();
            for (int i = 0; i < listenerCount; i++) {
                try {
                    INaoLocationListener listener = listeners.getBroadcastItem(i);
                    listener.onDebugMessage(aMsg);
                } catch (RemoteException e) {
                    Log.e(getClass().getName(), "RemoteException-Cannot broadcast event - onUploadFeedbackComplete");
                }
            }
            listeners.finishBroadcast();
        }
    }

    public final void pauseReplayTimer()
    {
        // Needs the replayer, so level 4 or higher must be registered.
        rSensor.pauseTimer();
    }

    /**
     * Sets the replay file on the replayer, which must exist.
     */
    public final void setRSensorSource(String filename) throws RemoteException
    {
        rSensor.setFileName(filename);
    }

    public final void resumeReplayTimer()
    {
        rSensor.resumeTimer();
    }

    // Inherited from Service

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same binder instance, which routes calls back into this service.
        return binder;
    }

    @Override
    public void onCreate() {
        // DeviceInfo is set up here because registerClient later reads DeviceInfo.instance. Status
        // 1 is stored without a broadcast, since no listener can be registered yet.
        super.onCreate();
        DeviceInfo.getInstance(this);
        fileStore = new StoragePaths();
        status = 1;
        clientCount = 0;
        statusTimer = null;
    }

    @Override
    public void onDestroy() {
        // Killing the listener list before stopAll means the final status broadcast reaches
        // nobody.
        clientCount = 0;
        if (listeners != null) listeners.kill();
        this.stopAll();
        super.onDestroy();
    }

    /**
     * Sets the status to 1 without waiting any longer, once the delay set in setStatus has passed.
     */

    final class StartupTimeout extends TimerTask {
        /**
         * Runs on the Timer's own thread and calls back into the enclosing service.
         */
        private NaoLocationService service = NaoLocationService.this;

        @Override
        public final void run() {
            // Forcing the broadcast sends 1 even if unchanged; it also cancels and clears
            // statusTimer, so a later deferred 1 can start a new timer.
            service.setStatus(1, false);
        }
    }
}
