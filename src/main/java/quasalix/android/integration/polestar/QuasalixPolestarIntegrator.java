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
 * Serves as the integrator class to Polestar. Class implements methods used
 * to initiate/interact with the NAO Location Service; including registration and
 * handling of service lifecycle.
 */
public class QuasalixPolestarIntegrator {
    
    private static final QuasalixLogWrapper LOG = QuasalixLogWrapper.getLogger(QuasalixPolestarIntegrator.class);
    
    // Minimum SDK level for Bluetooth LE, and the raw status codes reported by the NAO service.
    private static final int ANDROID_4_3_JELLYBEAN = 18;
    private static final int OUT_OF_SERVICE = 0;
    private static final int TEMPORARILY_UNAVAILABLE = 1;
    private static final int AVAILABLE = 2;
    
    public static String FILENAME_DB_BLE = "db.ble.jscx";
    public static String FILENAME_DB_WIFI = "db.wifi.jscx";
    
    private static final String NAO_KEY_EMULATOR = "emulator";
    private static final String NAO_KEY_PRODUCTION = "<NAO_PRODUCTION_KEY>";
    
    // Externally-understood state of Polestar/NAO service.
    public static enum NAO_STATUS {
        OUT_OF_SERVICE,
        TEMPORARILY_UNAVAILABLE,
        AVAILABLE,
        DEVICE_INCOMPATIBLE,
        PDB_ERROR,
        UNKNOWN
    }
    
    // Choose NAO service by type (EMULATOR, PRODUCTION)
    public static enum NAO_MODE {
        EMULATOR,
        PRODUCTION
    }
    
    // Application context
    private Context mParentContext;
    
    // Used to interact with Polestar core services
    private INaoLocationService mNaoService;
    
    // Connection intent
    private Intent mServiceIntent;
    
    // Have we been released? Initialized to true in constructor
    private boolean mIsReleased;
    
    // Broker object used for service interaction
    private ServiceConnection mSvcConn;
    
    // Last location received from service
    private Location mLastLocation;
    
    // Used to contain last state of the NAO/Polestar service
    // Defaults to OUT_OF_SERVICE.
    private int mNAOStatus;
    
    // The Polestar model + WiFi DB file path (path value required to satisfy constructor requirements)
    private String mWifiDBPath;
    
    // The Polestar model + Bluetooth DB file path (path value required to satisfy constructor requirements)
    private String mBluetoothDBPath;
    
    // Valid PDB file?
    private boolean mPDBFileOK;
    
    // Is this type of device compatible with running indoor positioning algorithms?
    private boolean mDeviceIsNAOCompatible;
    
    // Is this type of devie Bluetooth compatible? Used to determine which DB to load, BLE vs. WiFi
    private boolean mDeviceIsBTLECompatible;
    
    // GPS is off on the device. Location elements may not be functional.
    private boolean mGPSOff;
    
    // Network positioning is off on the device. Location elements may not be functional.
    private boolean mNetworklocationOff;
    
    // Defined initial production/emulator mode
    private NAO_MODE mNAOMode;

    /**
     * Initializes the core Polestar library
     * 
     * @param aParentContext
     */
    public QuasalixPolestarIntegrator(Context aParentContext, NAO_MODE aMode, String aWifiDBPath, String aBluetoothDBPath) {
        mParentContext = aParentContext;
        // Starting as released lets the bind() call at the end of this constructor take the
        // binding path instead of returning early as "already bound".
        mIsReleased = true;
        mNAOMode = aMode;
        mWifiDBPath = aWifiDBPath;
        mBluetoothDBPath = aBluetoothDBPath;
        
        // Create a new service interface intent. We'll bind to it later
        mServiceIntent = new Intent(INaoLocationService.class.getName());
        // setClass makes the intent explicit, so it resolves to NaoLocationService in this
        // application's package; the interface name stays as the intent's action.
        mServiceIntent.setClass(aParentContext, NaoLocationService.class);
        
        // Give it a fighting chance... presume the device is compatible initially...
        mDeviceIsNAOCompatible = true;
        
        // In order to properly identify whether we're a 'Bluetooth' device or not, our Android version
        // must be >= JellyBean. Android 4.2 doesn't quite cut it..
        mDeviceIsBTLECompatible = Build.VERSION.SDK_INT >= ANDROID_4_3_JELLYBEAN;
        
        // These callbacks arrive after bindService() returns, so mNaoService stays null, and
        // getStatus() reports OUT_OF_SERVICE once a PDB file has been accepted, until
        // onServiceConnected runs. NAO_LOCATION_LISTENER is a field initializer, so it is already
        // set when these callbacks use it.
        mSvcConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                LOG.d("Service connected: " + className.flattenToString());
                mNaoService = INaoLocationService.Stub.asInterface(binder);
                try {
                    // Both the service's own check and the local model blacklist must pass before
                    // registering. If the remote call throws, the flag keeps its previous value
                    // and no listener is registered.
                    mDeviceIsNAOCompatible = ((mNaoService.isDeviceCompatible()) && !(deviceIsBlackListed()));
                    
                    if (mDeviceIsNAOCompatible) {
                        register(mNaoService, mNAOMode, mWifiDBPath, mBluetoothDBPath);
                    } else {
                        LOG.d("Device is not compatible with indoor positioning. Disabling");
                    }
                    
                } catch (RemoteException e) {
                    LOG.d("Error caught in querying device compatibility: " + e.getMessage());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                LOG.d("Service disconnected: " + className.flattenToString());
                try {
                    // The service process may already be gone, so any exception here is only
                    // logged, and mNaoService is still cleared below.
                    mNaoService.unregisterClient(NAO_LOCATION_LISTENER);
                } catch (Exception e) {
                    LOG.e("PANIC: ERROR " + e.getMessage());
                }
                mNaoService = null;
            }
        };
        bind();
    }
    
    /**
     * Initializes/binds to the Polestar service. No Location callbacks occur 
     * until this method is first invoked.
     * All listeners are prepared during the construction process of this class
     * (no way to query service capabilities without it).
     * 
     */
    public boolean bind() {
        boolean result = false;
        
        // A call made while bound is a no-op that reports success, so a second connection is never
        // opened.
        if (!mIsReleased) {
            return true;
        }
      
        result = mParentContext.bindService(mServiceIntent, mSvcConn, Context.BIND_AUTO_CREATE);
        if (!result) {
            register(mNaoService, mNAOMode, mWifiDBPath, mBluetoothDBPath);
        }
        
        // interface is released if and only if bind service failed
        mIsReleased = !result; 
        return result;
    }  
    
    
    /**
     * Returns true if the device model is on the blacklist of devices
     * for which location services are disabled.
     */
    private boolean deviceIsBlackListed() {
        String aDeviceModel = Build.MODEL;
        LOG.d("DEVICE: manf=" + Build.MANUFACTURER + " model=" + aDeviceModel + " dev=" + Build.DEVICE + " prod=" +Build.PRODUCT);
        if (aDeviceModel != null) {
            // This is an exact, case-sensitive match on Build.MODEL; any other model string for
            // the same handset is not blacklisted.
            if (aDeviceModel.equals("HTC Sensation Z710a") || aDeviceModel.equals("HTC Sensation Z710e")) {
                LOG.d("Device model blacklisted: [" + aDeviceModel + "]. Disabling location services");
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Unbinds from the Polestar service. Call this method when there
     * is no more need for Location callbacks from the Polestar service
     */
    public void release() {
        // The listener is unregistered before unbinding, while the binder can still deliver the
        // call.
        if (mNaoService != null) {
            try {
                mNaoService.unregisterClient(NAO_LOCATION_LISTENER);
            } catch (Exception e) {
                // ignored exception thrown by service in unregister client, irrelevant to lifecycle
            }
        }
        if (mParentContext != null) {
            try {
                mParentContext.unbindService(mSvcConn);   
            } catch (Exception e) {
                // ignored exception thrown in unbind service, non-critical error 
            }
        }
        // Being marked released lets a later bind() open a new connection.
        mIsReleased = true;
        mNaoService = null;
    }
    
    /**
     * Returns the external NAO_STATUS used to describe lifecycle within the application.
     */
    public NAO_STATUS getStatus() {
        NAO_STATUS status = NAO_STATUS.UNKNOWN;
        
        // If we haven't successfully deployed the PDB file, everything is meaningless to begin with...
        // (an incompatible device never registers, so it deploys none)
        if (!mPDBFileOK && mDeviceIsNAOCompatible) {
            return NAO_STATUS.PDB_ERROR;
        }
        
        if (mNaoService == null) {
            status = NAO_STATUS.OUT_OF_SERVICE;
        } else if (!mDeviceIsNAOCompatible) {
            status = NAO_STATUS.DEVICE_INCOMPATIBLE;
        } else if (mNAOStatus == OUT_OF_SERVICE) {
            status = NAO_STATUS.OUT_OF_SERVICE;
        } else if (mNAOStatus == TEMPORARILY_UNAVAILABLE) {
            status = NAO_STATUS.TEMPORARILY_UNAVAILABLE;
        } else if (mNAOStatus == AVAILABLE) {
            status = NAO_STATUS.AVAILABLE;
        }
        return status;
    }
    
    /**
     * Return the last location received from the Polestar service.
     * @return
     */
    public Location getLocation() {
        return mLastLocation;
    }
    
    /**
     * Returns a string containing service status.
     * @return
     */
    public String getStatusString() {
        String dbstring = "";
        try {
            // Each remote query has its own try, so a failure in one still lets the other report.
            // "-" means no service is connected, and "<err>" means the call threw.
            dbstring = (mNaoService != null) ? mNaoService.getDatabaseVersions() : "-";
        } catch (Exception e) {
            dbstring = "<err>";
        }
        String versionstring = "";
        try {
            versionstring = (mNaoService != null) ? mNaoService.getSoftwareVersion() : "-";
        } catch (Exception e) {
            versionstring = "<err>";
        }
        
        // Example output: "[AVAILABLE gpsOff=false nwLocOff=true pdbOK=true db=... sw=...]".
        return "[" + getStatus().toString() + " gpsOff=" + mGPSOff + " nwLocOff=" + mNetworklocationOff + " pdbOK=" + mPDBFileOK + " db=" + dbstring + " sw=" + versionstring + "]";
    }
    
    /**
     * Emulator mode registers with the emulator key and no PDB file. Production mode registers
     * only if the chosen PDB file exists; otherwise it clears the last location and leaves the
     * listener unregistered. Every exception, including remote failures, is logged and swallowed,
     * so callers never see an error from here.
     */
    private void register(INaoLocationService naoService, NAO_MODE aMode, String aWifiDBPath, String aBluetoothDBPath) {
        
        try {
            LOG.d("Registering NAO Listener: [" + aMode.toString() + "]");
            if (aMode == NAO_MODE.EMULATOR) {
                mPDBFileOK = true; // positions come from a KML file: there is no PDB to deploy
                naoService.registerClient(NAO_LOCATION_LISTENER, NAO_KEY_EMULATOR);
            } else {
                LOG.d("OS Version: " + Build.VERSION.SDK_INT);
                
                // In older versions of Android, use the WIFI db, otherwise, use the BT db
                String PDBFilePath = (mDeviceIsBTLECompatible) ? aBluetoothDBPath : aWifiDBPath;
                LOG.d("PDB File: " + PDBFilePath + " \nFile exists: " + ((FileUtil.fileExists(PDBFilePath)) ? "true" : "false"));
                
                // Is the PDB file valid?
                if (FileUtil.fileExists(PDBFilePath)) {
                    mPDBFileOK = true;
                    naoService.registerClientWithPdb(NAO_LOCATION_LISTENER, NAO_KEY_PRODUCTION, PDBFilePath);
                } else {
                    mPDBFileOK = false;
                    mLastLocation = null;
                    LOG.d("Invalid PDB path: unable to register location listener: " + PDBFilePath);
                }
                
            }
        } catch (Exception e) {
            LOG.e("PANIC: Error during service registration: " + e.getMessage());
        }
        
    }
    
    /**
     * No-op implementation mechanism to handle key system callbacks that do not
     * have implementations
     */
    private final INaoLocationListener.Stub NAO_LOCATION_LISTENER = new INaoLocationListener.Stub() {

        @Override
        public void onLocationUnavailable() throws RemoteException {
        }

        @Override
        public void onStateChanged(int statusCode) throws RemoteException {
        }

        @Override
        public void onRawDataReceived(byte[] data) throws RemoteException {
        }
        
        @Override
        public void onRegionUpdated(int regionId, int beaconId, int txLevel, int txLevelMax)
                throws RemoteException {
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

        @Override
        public void onGpsOff() throws RemoteException {
            LOG.d("onGpsOff()");
            // This flag is only ever set to true; nothing in this class clears it again.
            mGPSOff = true;
        }

        @Override
        public void onLocOsOff() throws RemoteException {
            LOG.d("onLocOsOff()");
            mNetworklocationOff = true;
        }

        @Override
        public void onLocationChanged(Location location) throws RemoteException {
            mLastLocation = location;
        }

        /**
         * statusCode is expected to be one of the raw values
         * OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE or AVAILABLE.
         */
        @Override
        public void onStatusChanged(int statusCode) throws RemoteException {
            LOG.d("onStatusChanged(): " + rawNAOStatusToString(statusCode) + " [" + statusCode + "]");
            // The value is stored as received without a range check; getStatus() maps anything
            // other than 0, 1 or 2 to UNKNOWN.
            mNAOStatus = statusCode;            
        }      
    };
    
    /**
     * Any value other than 0, 1 or 2 gives "UNKNOWN", which is consistent with getStatus().
     */
    private static String rawNAOStatusToString(int rawNAOStatus) {
        String retVal = "UNKNOWN";
        switch (rawNAOStatus) {
            case OUT_OF_SERVICE:
                retVal = "OUT_OF_SERVICE";
                break;
            case TEMPORARILY_UNAVAILABLE:
                retVal = "TEMPORARILY_UNAVAILABLE";
                break;
            case AVAILABLE:
                retVal = "AVAILABLE";
                break;
        }
        return retVal;
    }
    
    public boolean getDeviceIsNAOCompatible() {
        return this.mDeviceIsNAOCompatible;
    }
    
    public boolean getDeviceIsBTLECompatible() {
        return this.mDeviceIsBTLECompatible;
    }
}
