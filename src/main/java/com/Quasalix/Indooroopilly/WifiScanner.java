package com.Quasalix.Indooroopilly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***********************************************************
 * Represents a thread reading, managing and normalizing
 * Wifi scans and sending the requested entries to a recipient.
 */
public final class WifiScanner extends ReplayerBase 
{
	// scanner states
	private static final int STATE_ERROR   = -1;
	/**
	 * STATE_INIT becomes STATE_READY once initSensor has Wi-Fi on, and STATE_ERROR if that fails
	 * or there is no context.
	 */
	private static final int STATE_INIT    = 0;
	/**
	 * STATE_READY becomes STATE_READING once startScanning has triggered a scan, and stopScanning
	 * returns it to STATE_READY.
	 */
	private static final int STATE_READY   = 1;
	private static final int STATE_READING = 2;

	// messages handled by the scanner thread
	private static final int MSG_NEW_WIFI_SCAN = 1;
	/**
	 * Sent from other threads by startReplay, stopReplay and onEnd, so scanner state changes
	 * happen on the scanner thread.
	 */
	private static final int MSG_START         = 2;
	private static final int MSG_STOP          = 3;
	private static final int MSG_RESET         = 4;

	// minimum delay between the last scan request and a wifi reset (ms)
	private static final long MIN_WIFI_RESET_INTERVAL = 5000;

	// current scanner state: one of the STATE_ values
	private int state;

	// listener (sink) to which this sensor sends the scans
	private StatusListener listener       = null;

	// the application context for API access
	private ContextWrapper context        = null;
	
	// the message handler to communicate with the other thread
	private WifiHandler handler           = null;

	// filter applied to the Wifi scan receiver
	private IntentFilter scanFilter       = null;
	// filter applied to the Wifi supplicant states receiver
	private IntentFilter supplicantFilter = null;
	// filter applied to the network state receiver
	private IntentFilter networkFilter    = null;

	// wifi manager instance
	private WifiManager wifiManager       = null;
	// power manager instance
	private PowerManager powerManager     = null;
	
	// whether wifi was enabled before this scanner turned it on
	private boolean wifiWasEnabled        = false;
	
	// timestamp of the last scan delivered to the listener
	private long lastDeliveryTime         = 0;
	
	// timestamp of the last received scan results
	private long lastResultTime;
	
	// timestamp of the last wifi scan request
	private long lastScanStart;
	
	// scans being processed
	private WifiScanList currentScan      = null;
	// last scan that was received
	private WifiScanList lastScan         = null;
	
	// used to acquire a Wifi locK
	private WifiManager.WifiLock wifiLock = null;
	// whether the scan results receiver is registered
	private static boolean scanReceiverRegistered     = false;
	// whether the supplicant state receiver is registered
	private static boolean supplicantReceiverRegistered    = false;
	// whether the network state receiver is registered
	private static boolean netStateReceiverRegistered    = false;

	// used to acquire a partial Wake lock
	private PowerManager.WakeLock wakeLock = null;
	
	// whether a wifi scan is pending or not
	private boolean scanPending           = false;
	// whether a wifi reset is pending or not
	private boolean resetPending          = false;

	// whether the initial Wi-Fi state has been saved
	private boolean wifiStateSaved        = false;
	
	// broadcast receivers
	private ScanResultsReceiver scanReceiver  = null;
	private SupplicantStateReceiver supplicantReceiver  = null; 
	private NetworkStateReceiver netStateReceiver  = null;
	
	// optimization stuff
	private ArrayList savedNetworks    = null;
	private boolean optimizationEnabled = false;
	private boolean networksDisabled    = false;
	private PhoneStateListener phoneStateListener = null;
	
	private String lastBssid = null;
	private boolean reassociating = false;
	private long timeSinceStart = -1;
	private long startTime = 0;

	/***********************************************************
	 * Handles the messages posted to the scanner thread. It holds
	 * a weak reference to the scanner.
	 */
	static final class WifiHandler extends Handler 
	{
    	/**
    	 * A weak reference, so messages still queued do not keep a discarded scanner alive.
    	 */
    	private WeakReference owner;
    	
    	/*******************************************************
    	 * Creates a new sensor reference
    	 */
        public WifiHandler(WifiScanner wifiscanner)
        {
            owner = new WeakReference(wifiscanner);
        }

    	/*******************************************************
    	 * Dispatches the scanner messages
    	 */
        @Override
		public void handleMessage(Message msg)
        {
        	WifiScanner scanner = (WifiScanner)owner.get();
        	// Once the scanner is collected, messages are dropped silently.
        	if (msg != null && scanner != null)
        	{
        		switch(msg.what)
            	{
					// wifi scan message
	                case MSG_NEW_WIFI_SCAN:
	                {
	                	// Arrives 1 s after a scan request and opens the delivery window. If
	                	// results have already accumulated, they are delivered now without reading
	                	// new ones.
	                	scanner.scanPending = true;
	                	if (scanner.currentScan != null  &&  scanner.currentScan.getApCount() > 0) scanner.processScanResults(false);
	                	break;
	                }
	                
					// start our replay
	                case MSG_START:
	                {
	                	scanner.startScanning();
	                    break;
	                }
	    			
					// stop our replay
	                case MSG_STOP:
	                {
	                	scanner.stopScanning();
	                    break;
	                }
	                
					// reset the wifi device
	                case MSG_RESET:
					{
						LogFile.getInstance().log(scanner.getClass().getName(), "MSG_RESET received");
						
						int oldState = scanner.state;
						// A reset only acts while reading; in any other state the message only
						// clears the pending flag.
						if (oldState == STATE_READING)
						{
							// On the scanner thread this calls stopScanning directly, so receivers
							// and locks are released before the radio is toggled.
							scanner.stopReplay();
							// The radio is cycled only when the supplicant has not completed
							// association; an associated device is just restarted.
							if (scanner.wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED)
							{
								// disable and re-enable the Wifi
								LogFile.getInstance().log(scanner.getClass().getName(), "Need to reset WiFi (DISABLE & ENABLE)");
								scanner.disableWifi();
								scanner.ensureWifiEnabled();
							}
							
							// restart our scanner
							if (oldState == STATE_READING) scanner.startReplay();
						}
						scanner.resetPending = false;
						break;
					}
	    			
		    		default:
		    		{
		    			Log.e(getClass().getName(), "Unexpected message!");
		    		}
            	}
        	}
        }
    };
    
    /**
     * Handles the SCAN_RESULTS_AVAILABLE_ACTION action
     * sent by the Wifi Manager.
     */
    final class ScanResultsReceiver extends BroadcastReceiver
    {
        /**
         * Registered with the scanner thread's handler, so this runs on the scanner thread, like
         * stopScanning, and the restart after a weak signal does not block the main thread.
         */
        @Override
        public final void onReceive(Context c, Intent intent) 
        {
        	// parse results
        	processScanResults(true);
        }
    }

    /**
     * Handles the WifiManager.NETWORK_STATE_CHANGED_ACTION action
     */
    final class NetworkStateReceiver extends BroadcastReceiver
    {
        @Override
        public final void onReceive(Context c, Intent intent) 
        {
			NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			LogFile.getInstance().log(getClass().getName(), "Net state --> "+info.getState().name());
        }
    }

    /**
     * Handles the WifiManager.SUPPLICANT_STATE_CHANGED_ACTION action
     */
    final class SupplicantStateReceiver extends BroadcastReceiver
    {
    	/**
    	 * Remembers the previous state to detect a COMPLETED to DISCONNECTED drop. It is updated
    	 * only after the check.
    	 */
    	private SupplicantState previousState = null;
        @Override
        public final void onReceive(Context c, Intent intent) 
        {
        	// parse the new state
			SupplicantState newSupl = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			
			// did we lose a completed association?
			if (previousState != null  &&  previousState == SupplicantState.COMPLETED  &&  newSupl == SupplicantState.DISCONNECTED)
			{
				// reschedule a reset ASAP
				onEnd();
			}
			previousState = newSupl;
        }
    }

    /***********************************************************
     * Initializes the scanner sensor. 
     */
	public WifiScanner(ContextWrapper c, boolean enablePowerOptimization)
	{
		// init some vars
		state = STATE_INIT;
		// A null context flags an error, but the constructor continues.
		if (c == null) state = STATE_ERROR;
		context = c;

		// get the WiFi manager
		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		// is it enabled?
		optimizationEnabled = enablePowerOptimization;
		
		// get the start time
		startTime = System.currentTimeMillis();
	}
	
	/***********************************************************
	 * Make sure we have a Wifi connection before we continue. 
	 */
	private boolean ensureWifiEnabled()
	{
		// if we're in an error state, then quit
		if (context == null) return false;
		
		// ok continue
		synchronized(wifiManager)
		{
			// update to the latest version
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) return false;
			
			try
			{
				// enable the WiFi, save state
				if (!wifiStateSaved)
				{
					// The state before this scanner touched Wi-Fi is captured once. Later resets
					// disable Wi-Fi first and would otherwise record it as off.
					wifiWasEnabled = wifiManager.isWifiEnabled();
					wifiStateSaved = true;
				}
				wifiManager.setWifiEnabled(true);
				
				// wait 40 * 0.250s MAX . otherwise give up
				for (int i=0; i<40; i++)
				{
					if (wifiManager.isWifiEnabled()) break;
					Thread.sleep(250);
				}
			}
			catch (Exception e)
			{
				Log.e(getClass().getName(), "Exception: "+e.toString());
			}
			// The final check decides the result, so a timeout and an exception both end here.
			if (wifiManager.isWifiEnabled())
			{
				LogFile.getInstance().log(getClass().getName(), "Resetting Wifi - ok");
				return true;
			}
			Log.e(getClass().getName(), "Error : cannot enable Wifi!");
			return false;
		}
	}

	/***********************************************************
	 * Disables WiFi.
	 */
	private boolean disableWifi()
	{
		synchronized(wifiManager)
		{
			if (wifiManager == null) return false;
			wifiManager.setWifiEnabled(false);
			// At most 20 × 500 ms = 10 s.
			for (int i=0; i<20; i++)
			{
				if (!wifiManager.isWifiEnabled()) break;
				try {Thread.sleep(500);} catch (InterruptedException e) {}
			}
			return !wifiManager.isWifiEnabled();
		}
	}

	/***********************************************************
	 * Initializes the sensor whenever it is flagged in STATE_INIT. 
	 */
	private synchronized void initSensor()
	{
		// if we're in INIT state, then try to initiate the sensor
		if (state == STATE_INIT)
		{
			// phone state receiver
			if (optimizationEnabled)
			{
				// Resets Wi-Fi when mobile data has been reported disconnected for over 6 s. This
				// needs a later DISCONNECTED callback and only works once data has come back since
				// the previous drop.
				PhoneStateListener myPhoneStateListener = new PhoneStateListener()
				{
					private long disconnectedAt  = 0;
					// Starts as disconnected, so the first non-disconnected callback arms
					// disconnectPending.
					private int  lastDataState   = TelephonyManager.DATA_DISCONNECTED;
					private boolean disconnectPending = false;
					
					@Override public final void onDataConnectionStateChanged(final int state)
					{
						String stateName = "UNKNOWN";
						switch(state)
						{
							case TelephonyManager.DATA_CONNECTED:
								stateName = "DATA_CONNECTED";
								break;
							case TelephonyManager.DATA_CONNECTING:
								stateName = "DATA_CONNECTING";
								break;
							case TelephonyManager.DATA_DISCONNECTED:
								stateName = "DATA_DISCONNECTED";
								break;
							case TelephonyManager.DATA_SUSPENDED:
								stateName = "DATA_SUSPENDED";
								break;
						}
						LogFile.getInstance().log(getClass().getName(), "Telephony Data state --> "+stateName);
						if (state == TelephonyManager.DATA_DISCONNECTED)
						{
							// note the time at which Edge has disconnected
							if (lastDataState != TelephonyManager.DATA_DISCONNECTED) 
							{
								disconnectedAt = System.currentTimeMillis();
							}
							else if ((System.currentTimeMillis() - disconnectedAt) > 6000)
							{
								// if device was disconnected for more than 6000ms and we're in Edge then reset Wifi
								if (disconnectPending)
								{
									resetWifi();
									disconnectPending = false;
								}
							}
						}
						else
						{
							// if we got Edge again then don't disconnect yet
							if (lastDataState == TelephonyManager.DATA_DISCONNECTED) disconnectPending = true;
						}
						lastDataState = state;
					}
				};
				
			    ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(myPhoneStateListener, android.telephony.PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			    phoneStateListener = myPhoneStateListener;
			}

			// try to turn Wi-fi on
			if (ensureWifiEnabled()) state = STATE_READY;
			else
			{
				state = STATE_ERROR;
				Log.e(getClass().getName(), "Error : Cannot initialize WiFi Sensor");
			}
		}
	}
	
	/***********************************************************
	 * Starts scanning the air.
	 */
	private void startScanning()
	{
		// if we're ready, then start the sensor
		if (state == STATE_READY)
		{
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running with the screen off while scanning.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");

			if (null != wakeLock  &&  !wakeLock.isHeld()) 
			{
				wakeLock.acquire();
				if (!wakeLock.isHeld()) Log.w(getClass().getName(), "Unable to hold wakeLock.");
			}

			// create some instances
			wifiLock        = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.Quasalix.Indooroopilly.Nao");
			// Not reference counted, so one release frees it however many times it was acquired.
			wifiLock.setReferenceCounted(false);
			currentScan     = new WifiScanList();
	        // Runs while the state is still STATE_READY, one of the two states in which
	        // setOptimization acts.
	        setOptimization(optimizationEnabled);
			if (null != wifiLock  &&  !wifiLock.isHeld()) wifiLock.acquire();

			// create wifi filters
			scanFilter = new IntentFilter();
			scanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			supplicantFilter = new IntentFilter();
			supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			
			networkFilter = new IntentFilter();
			networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			scanReceiver = new ScanResultsReceiver();
			supplicantReceiver = new SupplicantStateReceiver();
			netStateReceiver = new NetworkStateReceiver();
			
			// register the new receivers
			if (scanReceiver != null  &&  context != null  &&  scanFilter != null &&  scanReceiverRegistered == false)
			{
				// register the receiver
				scanReceiverRegistered = true;
				context.registerReceiver(scanReceiver, scanFilter, null, handler);
			}
			
			if (supplicantReceiver != null  &&  context != null  &&  supplicantFilter != null  &&  supplicantReceiverRegistered == false)
			{
				supplicantReceiverRegistered = true;
				context.registerReceiver(supplicantReceiver, supplicantFilter);
			}
			
			if (netStateReceiver != null  &&  context != null  &&  networkFilter != null  &&  netStateReceiverRegistered == false)
			{
				netStateReceiverRegistered = true;
				context.registerReceiver(netStateReceiver, networkFilter);
			}

			// start your engines... and give them 9 seconds before quitting
			boolean ok = startWifiScan();
			// Up to 10 attempts with 1 s between them. If no scan was started, stopScanning releases
			// what was taken and the state goes back to STATE_READY.
			for (int i=0; i<9; i++)
			{
				if (ok) break;
				try {Thread.sleep(1000);} catch (InterruptedException e) {}
				ok = startWifiScan();
			}
			state = STATE_READING;
			if (!ok) stopScanning();
		}
		else if (state == STATE_READING)
		{
			// already reading, clear (possible) pending start message
			handler.removeMessages(MSG_START);
		}
		else Log.w(getClass().getName(), "cannot start Wifi scanner (not ready)");
	}
	
	/***********************************************************
	 * Stops scanning the air.
	 */
	private void stopScanning()
	{
		// cancel any pending messages
		if (handler != null)
		{
			// Clears queued scan, reset and start messages so none of them runs after the stop, and
			// a later onEnd can queue a reset again.
			handler.removeMessages(MSG_NEW_WIFI_SCAN);
			handler.removeMessages(MSG_RESET);
			handler.removeMessages(MSG_START);
			handler.removeMessages(MSG_STOP);
			scanPending = false;
			resetPending = false;
		}
		
		// unregister receivers
		if (scanReceiver != null  &&  scanReceiverRegistered  &&  context != null) 
		{
			context.unregisterReceiver(scanReceiver);
			scanReceiverRegistered = false;
		}
		if (supplicantReceiver != null  &&  supplicantReceiverRegistered  &&  context != null) 
		{
			context.unregisterReceiver(supplicantReceiver);
			supplicantReceiverRegistered = false;
		}
		if (netStateReceiver != null  &&  netStateReceiverRegistered) 
		{
			context.unregisterReceiver(netStateReceiver);
			netStateReceiverRegistered = false;
		}
		
		// Locks and optimization are released only when the scanner was reading.
		if (state == STATE_READING)
		{
			// relinquish locks
			if (null != wifiLock   &&  wifiLock.isHeld())  wifiLock.release();
			if (null != wakeLock   &&  wakeLock.isHeld())  wakeLock.release();
	        setOptimization(false);
			currentScan      = null;
			scanReceiver     = null;
			supplicantReceiver = null;
			netStateReceiver = null;
			scanFilter       = null;
			supplicantFilter = null;
			networkFilter    = null;
			wifiLock         = null;
			wakeLock         = null;
			state            = STATE_READY;
		}
		else Log.w(getClass().getName(), "cannot stop Wifi scanner (not running)");
	}

	/***********************************************************
	 * Starts a new Wifi scan.
	 */
	private synchronized boolean startWifiScan()
	{
		// cleanup old scan list
		boolean opStatus = false;
		// Empties the accumulated list, so each delivery covers only this request.
		if (currentScan != null) currentScan.clear();
		// Used by onEnd to space resets and passed as the scan start time with each batch of
		// results.
		lastScanStart = System.currentTimeMillis();

		// trigger a new wifi scan
		if (wifiManager != null) 
		{
			opStatus = wifiManager.startScan();
			if (!opStatus) LogFile.getInstance().log(getClass().getName(), "Wifi scan triggering failure !");
		}
		if (handler == null)
		{
			LogFile.getInstance().log(getClass().getName(), "Handler was destroyed, cannot start a new wifi scan!");
			opStatus = false;
		}
		if (opStatus)
		{
			// and prepare the next scan
			try {Thread.sleep(100);} catch (InterruptedException e) {}
			Message msg = Message.obtain(handler, MSG_NEW_WIFI_SCAN);
			// MSG_NEW_WIFI_SCAN follows 1 s later. Results received before it are only
			// accumulated, not delivered.
			if (msg != null) opStatus = handler.sendMessageDelayed(msg, 1000);
			else opStatus = false;
		}
		if (!opStatus) Log.e(getClass().getName(), "Error: cannot start a new wifi scan!");
		return opStatus;
	}

	/***********************************************************
	 * Restores previously disabled saved wifi network connections
	 */
	private void restoreSavedNetworks()
	{
		if (wifiManager != null  &&  networksDisabled)
		{
			// enable connections to all other APs
			if (savedNetworks != null)
			{
				for (Iterator it = savedNetworks.iterator(); it.hasNext();)
				{
					WifiConfiguration cfg = (WifiConfiguration)it.next();
					// The saved entry is enabled again under its own id, and enabling one does not
					// disable the others.
					int id = cfg.networkId;
					if (id >= 0) wifiManager.enableNetwork(id, false);
				}
			}
			wifiManager.saveConfiguration();
			savedNetworks = null;
			networksDisabled = false;
			// Once the networks are back, the device is asked to connect again.
			wifiManager.reassociate();
		}
	}
	

	/***********************************************************
	 * Returns the last scan.
	 */
	public final WifiScanList getLastScan()
	{
		return lastScan;
	}

	/***********************************************************
	 * Resets the Wifi module if more than 6 s have elapsed since
	 * the last delivered scan, while active with no reset pending.
	 */
	protected final void resetWifi()
	{
		// if more than N ms have elapsed, then reset the wifi
		if (active  &&  !resetPending  &&  System.currentTimeMillis() - lastDeliveryTime  > 6000)
		{
			try
			{
				if (wifiManager.isWifiEnabled())
				{
					// disable the wifi, then sleep
					wifiManager.setWifiEnabled(false);
					Thread.sleep(500);
				}
			}
			catch (SecurityException exc)
			{
				Log.e(getClass().getName(), "SecurityException : "+exc.toString());
			}
			catch (InterruptedException e)
			{
				// skip
			}
			catch (Exception e) 
			{
				Log.e(getClass().getName(), "Exception : "+e.toString());
			}
			LogFile.getInstance().log(getClass().getName(), "posting a new reset event");
			// The radio is re-enabled by the MSG_RESET scheduled here, not in this method.
			onEnd();
		}
	}

	/***********************************************************
	 * Sets the packet forwarding sink for this sensor
	 */
	@Override
	public final void setSink(StatusListener sink)
	{
		listener = sink;
	}

	/***********************************************************
	 * Turns Wi-Fi back off, if it was off before this scanner
	 * enabled it, and stops listening to the phone state.
	 */
	public final void restoreWifiState()
	{
		if (phoneStateListener != null) ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (!wifiWasEnabled  &&  wifiManager != null  &&  !wifiManager.setWifiEnabled(false))
		{
			Log.w(getClass().getName(), "Could not turn Wi-Fi back off");
		}
	}

	/***********************************************************
	 * Handles (possibly new) Wifi scan results. 
	 */
	public final synchronized void processScanResults(boolean resultsReceived)
	{
		// if we're not scanning any longer, ignore the results
		if (state != STATE_READING) return;

		// if called after 'received' then process the scan results
		if (resultsReceived)
		{
			// update the last scanning time
			lastResultTime = System.currentTimeMillis();
			
			// process results
			if (currentScan != null) currentScan.addScanResults(wifiManager.getScanResults(), lastScanStart, lastResultTime);
			
			// if a reset was pending then set it back to unpending (for speed purpose)
			if (resetPending == true  &&  currentScan != null  &&  currentScan.getApCount() > 0)
			{
				// Fresh results arrived, so the queued reset is no longer needed.
				if (handler != null) handler.removeMessages(MSG_RESET);
				resetPending = false;
				LogFile.getInstance().log(getClass().getName(), "Results found, removing pending RESET queued message");
			}
		}

		// if we are in 'scan triggering' state, then send the scan results
		if (scanPending == true)
		{
			// time elapsed since the scanner was (re)started
			timeSinceStart = System.currentTimeMillis() - startTime;

			// sink the scan results to the passed target
			lastScan = currentScan;
			// The listener and lastScan keep the delivered object, and later scans fill a new one.
			if (listener != null) listener.onPacket(currentScan);
			lastDeliveryTime = System.currentTimeMillis();

			// switch back to receiving state
			scanPending = false;
			currentScan = new WifiScanList();
			
		    // if the signal is weak, check for another AP of the same network
		    boolean actionCondition = false;

		    // if the wifi manager valid
		    if (wifiManager != null  &&  wifiManager.getConnectionInfo() != null)
		    {
			    // if supplicant state == assoc or == completed
			    SupplicantState state = wifiManager.getConnectionInfo().getSupplicantState();
			    if (state.equals(SupplicantState.ASSOCIATED)  ||  state.equals(SupplicantState.COMPLETED))
			    {
				    // if our rssi is -70 dBm or weaker
				    if (wifiManager.getConnectionInfo().getRssi() <= -70)
				    {
					    // if there is another AP (with same SSID) with a stronger signal
					    List<ScanResult> scanResults = wifiManager.getScanResults();
					    if (scanResults != null)
					    {
						    for (int i=0; i<scanResults.size()  &&  !actionCondition; i++)
						    {
							    ScanResult ap = scanResults.get(i);
							    if (ap.SSID.equals(wifiManager.getConnectionInfo().getSSID())  &&
									(!ap.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) &&
									(ap.level > wifiManager.getConnectionInfo().getRssi()))
							    {
								    // this another AP
								    actionCondition = true;
							    }
						    }
					    }
						
					    // don't act within 10 sec of the last (re)start
						if (timeSinceStart != -1  &&  timeSinceStart < 10000) actionCondition = false;
				    }
			    }
		    }
			
		    // if an action is needed the trigger the action 
		    if (actionCondition)
		    {
			    try
			    {
					// Suppresses the startWifiScan at the end, since restarting the replay already
					// triggers a scan.
					reassociating = true;
			    	stopReplay();
		        	Thread.sleep(2500);
			    	startReplay();
			    	// Restarts the 10 s window during which no further reassociation is attempted.
			    	startTime = System.currentTimeMillis();
			    }
			    catch (InterruptedException e2)
			    {
			        Log.e(getClass().getName(), e2.toString());
			    }
		    }
		    
		    // debug re-association
			if (lastBssid == null) lastBssid = new String();
		    // lastBssid starts empty, so the first associated BSSID is logged. Later, only changes
		    // are logged.
		    if (lastBssid != null  &&  
		    	wifiManager != null  &&  
		    	wifiManager.getConnectionInfo()  != null  &&
		    	(wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED) ||
		    	 wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED)) && 
		    	!lastBssid.equalsIgnoreCase(wifiManager.getConnectionInfo().getBSSID()))
		    {
				Log.w(getClass().getName(), lastBssid+" - [ "+wifiManager.getConnectionInfo().getBSSID()+" ]");
		    	lastBssid = wifiManager.getConnectionInfo().getBSSID();
		    }
			
			// if not re-associating, then start a new scan
		    if (!reassociating) startWifiScan();
			reassociating = false;
		}
	}

	/***********************************************************
	 * Begin or restart reading.
	 */
	@Override
	public final boolean startReplay()
	{
		// The scanner is its own thread. Other threads post MSG_START, and this returns false
		// while run has not yet created the handler.
		if (Thread.currentThread() != this)
		{
			if (handler != null) handler.sendEmptyMessage(MSG_START);
			else return false;
		}
		else startScanning();
		return true;
	}

	/***********************************************************
	 * Pause or stop reading.
	 */
	@Override
	public final void stopReplay()
	{
		if (Thread.currentThread() != this)
		{
			if (handler != null) handler.sendEmptyMessage(MSG_STOP);
		}
		else stopScanning();
		
		// wait for .2 sec max otherwise quit
		try
		{
			// Waits at most 10 × 20 ms = 200 ms for the state to leave STATE_READING, then returns
			// anyway.
			for (int k=0; k<10; k++)
			{
				if (state != STATE_READING) break;
				Thread.sleep(20);
			}
		}
		catch (InterruptedException e) {}
	}

	/***********************************************************
	 * Enables or disables the optimization: while enabled, the
	 * device is disconnected and the other configured networks
	 * are disabled.
	 */
	public final synchronized void setOptimization(boolean enable)
	{
		// cache the value for later use
		optimizationEnabled = enable;

		// Only optimize in these two states
		if (state == STATE_READY || state == STATE_READING)
		{
			// are we enabling our optimization?
			if (optimizationEnabled)
			{
				if (wifiManager != null  &&  !networksDisabled)
				{
					// Drops a connection that is established or still being negotiated.
					if (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED  ||
					    wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.ASSOCIATING  ||
					    wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.FOUR_WAY_HANDSHAKE  ||
					    wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.GROUP_HANDSHAKE)
					{
						wifiManager.disconnect();
					}

					// disable connections to all other APs
					savedNetworks = new ArrayList();
					List configured = wifiManager.getConfiguredNetworks();
					for (Iterator it = configured.iterator(); it.hasNext();)
					{
						WifiConfiguration cfg = (WifiConfiguration)it.next();
						// Only networks this method disables are remembered, so restoring them
						// does not enable networks that were already disabled.
						if (cfg.status != WifiConfiguration.Status.DISABLED)
						{
							savedNetworks.add(cfg);
							wifiManager.disableNetwork(cfg.networkId);
						}
					}
					// Persists the disabled set.
					wifiManager.saveConfiguration();

					// set flag
					networksDisabled = true;
				}
			}
			else
			{
				// Does nothing unless this scanner disabled networks earlier.
				restoreSavedNetworks();
			}
		}
		LogFile.getInstance().log(getClass().getName(), "ws_optim="+optimizationEnabled+" disabled="+networksDisabled);
	}
	
	/***********************************************************
	 * Is this receiver currently replaying? 
	 */
	@Override
	public final boolean isReplaying()
	{
		return (state == STATE_READING);
	}

	/***********************************************************
	 * Does this replayer have any packets left in the pipeline? 
	 */
	@Override
	public final boolean hasSamples()
	{
		// Scans are pushed to the listener as they complete; none are buffered here.
		return false;
	}

	/***********************************************************
	 * Schedules a Wifi reset, at least 5 s after the last scan
	 * request.
	 */
	@Override
	public final void onEnd()
	{
		// if the replayer is passive we don't care!
		if (!active) return;
	
		// Only one reset is queued at a time. The flag clears when MSG_RESET runs, when the scanner
		// stops, or when a scan with results arrives.
		if (!resetPending)
		{
			resetPending = true;
			
			// reset the Wifi
			long elapsed = System.currentTimeMillis() - lastScanStart;
			if (elapsed >= MIN_WIFI_RESET_INTERVAL)
			{
				LogFile.getInstance().log(getClass().getName(), "posting a new reset event");
				handler.sendEmptyMessage(MSG_RESET);
			}
			else
			{
				// For example, a scan requested 2000 ms ago gives a delay of 5000 - 2000 = 3000
				// ms.
				long delay = MIN_WIFI_RESET_INTERVAL - elapsed;
				LogFile.getInstance().log(getClass().getName(), "MSG_RESET message posted with a "+delay+"ms delay");
				handler.sendEmptyMessageDelayed(MSG_RESET, delay);
			}
		}
	}

	/***********************************************************
	 * Returns true if this device can do replays. 
	 */
	@Override
	public final boolean canReplay()
	{
		return (null != context.getSystemService(Context.WIFI_SERVICE));
	}

	/***********************************************************
	 * Disposes of data that shouldn't be needed any longer. 
	 */
	@Override
	protected final void finalize()
	{
		if (state == STATE_READING) stopReplay();
		state      = STATE_INIT;
		if (!wifiWasEnabled  &&  !wifiManager.setWifiEnabled(false))
		{
			Log.w(getClass().getName(), "Could not turn Wi-Fi back off");
		}
		
		listener = null;
		context  = null;
		wifiManager = null;
	}
	

	/***********************************************************
	 * Main loop of our scanner.
	 */
	@Override
	public final void run()
	{
		// prepare the looper of this thread
		Looper.prepare();
		// Looper.prepare runs before the handler is created so the handler binds to this thread's
		// looper.
		setName("WS_Thread");
		handler = new WifiHandler(this);
		// Init runs on the scanner thread, which can block for up to 10 s waiting for Wi-Fi.
		initSensor();

		// initialization done, mark the scanner as inactive
		active = false;

		// and loop indefinitely until the main thread says so
		Looper.loop();
	}

}
// end of class
