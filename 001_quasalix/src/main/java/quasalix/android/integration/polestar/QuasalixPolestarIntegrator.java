package quasalix.android.integration.polestar;

import quasalix.android.logging.QuasalixLogWrapper;
import quasalix.common.util.FileUtil;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.Quasalix.Indooroopilly.INaoLocationListener;
import com.Quasalix.Indooroopilly.INaoLocationService;
import com.Quasalix.Indooroopilly.NaoLocationService;

/**
 * Connects to the NAO location service, registers a listener for fixes, and turns the service
 * state into a single NAO_STATUS.
 */
public class QuasalixPolestarIntegrator {
    private static final QuasalixLogWrapper LOG = QuasalixLogWrapper.getLogger(QuasalixPolestarIntegrator.class);

    /**
     * Raw status codes from onStatusChanged. They must stay in step with the cases in
     * rawNAOStatusToString and the checks in getStatus.
     */
    private static final int OUT_OF_SERVICE = 0;
    private static final int TEMPORARILY_UNAVAILABLE = 1;
    private static final int AVAILABLE = 2;

    public static enum NAO_STATUS {
        OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE, DEVICE_INCOMPATIBLE, PDB_ERROR, UNKNOWN
    };

    public static String FILENAME_DB_BLE = "db.ble.jscx";
    public static String FILENAME_DB_WIFI = "db.wifi.jscx";

    public static enum NAO_MODE {
        EMULATOR, PRODUCTION
    };

    /**
     * API level 18 is Android 4.3, where Bluetooth LE support begins. It decides which positioning
     * database file is used.
     */
    private static final int ANDROID_4_3_JELLYBEAN = 18;

    private static final String NAO_KEY_EMULATOR = "emulator";
    private static final String NAO_KEY_PRODUCTION = "YOUR_NAO_API_KEY";

    private Context mParentContext;
    private INaoLocationService mNaoService;
    private Intent mServiceIntent;
    private boolean mDeviceIsNAOCompatible;
    private boolean mDeviceIsBTLECompatible;
    private boolean mIsReleased;
    private boolean mPDBFileOK;

    private Location mLastLocation;
    private boolean mGPSOff;
    private boolean mNetworklocationOff;
    
    private int mNAOStatus;
    
    private NAO_MODE mNAOMode;
    
    private String mWifiDBPath;
    private String mBluetoothDBPath;
    
    private ServiceConnection mSvcConn;
    
    public QuasalixPolestarIntegrator(Context aParentContext, NAO_MODE aMode, String aWifiDBPath, String aBluetoothDBPath) {
        mParentContext = aParentContext;
        // Starts as released so that the bind() call at the end of the constructor actually binds.
        mIsReleased = true;
        mNAOMode = aMode;
        mWifiDBPath = aWifiDBPath;
        mBluetoothDBPath = aBluetoothDBPath;
        mServiceIntent = new Intent(INaoLocationService.class.getName());
        mServiceIntent.setClass(aParentContext, NaoLocationService.class);
        // Assumed compatible until the service answers in onServiceConnected.
        mDeviceIsNAOCompatible = true;
        mDeviceIsBTLECompatible = Build.VERSION.SDK_INT >= ANDROID_4_3_JELLYBEAN;

        mSvcConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LOG.d("Service connected: " + className.flattenToString());
                mNaoService = INaoLocationService.Stub.asInterface(service);
                try {
                    // Both the service check and the model blacklist must pass. Otherwise register
                    // is skipped and no location ever arrives.
                    mDeviceIsNAOCompatible = mNaoService.isDeviceCompatible() && !deviceIsBlackListed();
                    if (mDeviceIsNAOCompatible) {
                        register(mNaoService, mNAOMode, mWifiDBPath, mBluetoothDBPath);
                    } else {
                        LOG.d("Device is not compatible with indoor positioning. Disabling");
                    }
                } catch (RemoteException ex) {
                    LOG.d("Error caught in querying device compatibility: " + ex.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                LOG.d("Service disconnected: " + className.flattenToString());
                try {
                    // Failures are only logged, so the reference below is always cleared.
                    mNaoService.unregisterClient(NAO_LOCATION_LISTENER);
                } catch (Exception ex) {
                    LOG.e("PANIC: ERROR " + ex.getMessage());
                }
                mNaoService = null;
            }
        };

        // Start service
        bind();
    }

    private boolean deviceIsBlackListed() {
        boolean disableLocation = false;
        String model = Build.MODEL;
        LOG.d("DEVICE: manf=" + Build.MANUFACTURER + " model=" + model + " dev=" + Build.DEVICE + " prod=" + Build.PRODUCT);
        if (model != null) {
            // Exact, case-sensitive match on the full model string, so any other spelling of these
            // models is not blacklisted.
            if (model.equals("HTC Sensation Z710a") || model.equals("HTC Sensation Z710e")) {
                disableLocation = true;
                LOG.d("Device model blacklisted: [" + model + "]. Disabling location services");
            }
        }

        return disableLocation;
    }

    private void register(INaoLocationService naoService, NAO_MODE aMode, String aWifiDBPath, String aBluetoothDBPath) {
        try {
            LOG.d("Registering NAO Listener: [" + aMode.toString() + "]");
            if (aMode == NAO_MODE.EMULATOR) {
                naoService.registerClient(NAO_LOCATION_LISTENER, NAO_KEY_EMULATOR);
            } else {
                LOG.d("OS Version: " + Build.VERSION.SDK_INT);

                // API 18 or later uses the Bluetooth database; older devices use the Wi-Fi one.
                String pdbPath = mDeviceIsBTLECompatible ? aBluetoothDBPath : aWifiDBPath;

                String debugMsg = new StringBuilder().append("PDB File: ").append(pdbPath).append(" \nFile exists: ")
                        .append(FileUtil.fileExists(pdbPath) ? "true" : "false").toString();
                LOG.d(debugMsg);

                // Only register if PDB is OK
                if (FileUtil.fileExists(pdbPath)) {
                    mPDBFileOK = true;
                    naoService.registerClientWithPdb(NAO_LOCATION_LISTENER, NAO_KEY_PRODUCTION, pdbPath);
                } else {
                    mPDBFileOK = false;
                    // Drops the previous fix so getLocation returns null instead of a stale
                    // position.
                    mLastLocation = null;
                    LOG.d("Invalid PDB path: unable to register location listener: " + pdbPath);
                }
            }
        } catch (Exception ex) {
            // Every failure here, including a remote one, is logged and swallowed, so callers
            // never see it.
            LOG.e("PANIC: Error during service registration: " + ex.getMessage());
        }
    }

    /**
     * Returns true without binding again while already bound. mIsReleased is cleared only after a
     * successful bind.
     */
    public boolean bind() {
        // Already bound counts as success
        boolean successfulBind = true;
        if (mIsReleased) {
            successfulBind = mParentContext.bindService(mServiceIntent, mSvcConn, Context.BIND_AUTO_CREATE);
            if (!successfulBind) {
                register(mNaoService, mNAOMode, mWifiDBPath, mBluetoothDBPath);
            }
            mIsReleased = !successfulBind;
        }
        return successfulBind;
    }

    /**
     * Exceptions are ignored so release can run when not bound or after the service is gone.
     * unbindService throws when not bound.
     */
    public void release() {
        if (mNaoService != null) {
            try {
                mNaoService.unregisterClient(NAO_LOCATION_LISTENER);
            } catch (Exception e) {
            }
        }
        if (mParentContext != null) {
            try {
                mParentContext.unbindService(mSvcConn);
            } catch (Exception e) {
            }
        }

        mIsReleased = true;
    }

    /**
     * PDB_ERROR outranks everything, even a missing service. mPDBFileOK starts false and is set
     * true only in register's production branch.
     */
    public NAO_STATUS getStatus() {
        // Order of precedence
        return 
            !mPDBFileOK 
                ? NAO_STATUS.PDB_ERROR : 
            mNaoService == null 
                ? NAO_STATUS.OUT_OF_SERVICE : 
            !mDeviceIsNAOCompatible 
                ? NAO_STATUS.DEVICE_INCOMPATIBLE : 
            mNAOStatus == OUT_OF_SERVICE 
                ? NAO_STATUS.OUT_OF_SERVICE : 
            mNAOStatus == TEMPORARILY_UNAVAILABLE 
                ? NAO_STATUS.TEMPORARILY_UNAVAILABLE : 
            mNAOStatus == AVAILABLE 
                ? NAO_STATUS.AVAILABLE : 
            // else
                NAO_STATUS.UNKNOWN;
    }
    
    public Location getLocation() {
        return mLastLocation;
    }
    
    /**
     * Each version falls back on its own: "-" when there is no service, "<err>" when the remote
     * call throws.
     */
    public String getStatusString() {
        String dbVer = "<err>";
        try {
            dbVer = (mNaoService != null) ? mNaoService.getDatabaseVersions() : "-";
        } catch (Exception e) {
            
        }
        String swVer = "<err>";
        try {
            swVer = (mNaoService != null) ? mNaoService.getSoftwareVersion() : "-";
        } catch (Exception e) {
            
        }
        
        return "[" + getStatus().toString() + " gpsOff=" + mGPSOff + " nwLocOff=" + mNetworklocationOff +
                " pdbOK=" + mPDBFileOK +
                " db=" +  dbVer + 
                " sw=" + swVer + "]";
    }
    
    /**
     * Any value other than 0, 1 or 2 is shown as UNKNOWN. This text is only used for logging.
     */
    private static String rawNAOStatusToString(int rawNAOStatus) {
        switch (rawNAOStatus) {
        case 0:
            return "OUT_OF_SERVICE";
        case 1:
            return "TEMPORARILY_UNAVAILABLE";
        case 2:
            return "AVAILABLE";
        default:
            return "UNKNOWN";
        }
    }
    
    public boolean getDeviceIsNAOCompatible() {
        return mDeviceIsNAOCompatible;
    }

    public boolean getDeviceIsBTLECompatible() {
        return mDeviceIsBTLECompatible;
    }

    // Only GPS, location service and status callbacks are acted upon; the rest are ignored
    private final INaoLocationListener.Stub NAO_LOCATION_LISTENER = new INaoLocationListener.Stub() {

        @Override
        public void onLocationUnavailable() throws RemoteException {
        }

        @Override
        public void onStateChanged(int status) throws RemoteException {
        }

        @Override
        public void onRawDataReceived(byte[] jsonMessage) throws RemoteException {
        }

        @Override
        public void onRegionUpdated(int buildingId, int floorId, int regionId, int exportId) throws RemoteException {
        }

        @Override
        public void onMessage(String message) throws RemoteException {
        }

        @Override
        public void onPairReceived(String key, String value) throws RemoteException {
        }

        @Override
        public void onInfo(String message) throws RemoteException {
        }

        @Override
        public void onWarningMessage(String message) throws RemoteException {
        }

        @Override
        public void onErrorMessage(String message) throws RemoteException {
        }

        @Override
        public void onDebugMessage(String message) throws RemoteException {
        }

        @Override
        public void onDisplayHeadingCalibration() throws RemoteException {
        }

        // Only ever set to true. Nothing shown resets it, so it stays true for the life of this
        // object.
        @Override
        public void onGpsOff() throws RemoteException {
            LOG.d("onGpsOff()");
            mGPSOff = true;
        }

        // Like mGPSOff, this is never cleared once set.
        @Override
        public void onLocOsOff() throws RemoteException {
            LOG.d("onLocOsOff()");
            mNetworklocationOff = true;
        }

        @Override
        public void onLocationChanged(Location location) throws RemoteException {
            // Stored as delivered, null included, and returned by getLocation.
            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(int status) throws RemoteException {
            LOG.d("onStatusChanged(): " + rawNAOStatusToString(status) + " [" + status + "]");
            // Kept raw. A value outside 0–2 makes getStatus report UNKNOWN.
            mNAOStatus = status;
        }

    };
}
