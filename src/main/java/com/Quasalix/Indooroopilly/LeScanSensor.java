/*
 * Collects BLE advertisements for the base sensor through the platform's scan callback. doStart()
 * opens a fresh packet and launches a scan. While Bluetooth is on, it then blocks in a retry loop
 * until onLeScan reports a first result. onLeScan passes named results to recordDevice and posts a
 * flush message to the shared handler once the interval has passed. doStop() stops the scan and
 * drops the packet, and scanning tracks whether a stop is needed before the next launch.
 */
package com.Quasalix.Indooroopilly;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;
import android.util.Log;

/**
 * The platform calls onLeScan with each advertisement.
 */
public final class LeScanSensor extends BaseBleSensor implements BluetoothAdapter.LeScanCallback
{
	//****************************************************************************************
	private     boolean      scanFound = false;
	private	    boolean      scanning = false;
	/**
	 * Wait between scan restarts while doStart() waits for a first result.
	 */
	private     int          scanIntervalMs = 5000;
	
	//***************************************************************************
	public LeScanSensor(ContextWrapper context)
	{
		super(context);
	}
	
	//***************************************************************************
	private void launchScan()
	{
	    if (bluetoothAdapter != null)
        {
            // A scan that is already running is stopped before the restart, so each launch begins
            // a new scan with the same callback.
            if (scanning) bluetoothAdapter.stopLeScan(this);
            bluetoothAdapter.startLeScan(this);
            scanning = true;
        }
	    else Log.w(this.getClass().getName(), "launchScan(): bluetooth is null !!");
	}
	
	//***************************************************************************
	@Override
	protected final synchronized void doStop()
	{
		if (bluetoothAdapter != null)
		{
	        bluetoothAdapter.stopLeScan(this);    
	        scanning = false;
		}
		scanFound = false;
		records = null;
	}

	//***************************************************************************
	@Override
	protected final boolean doStart()
	{
		boolean started = false;
		records = new ScanPacket();
 	    // lastScanTime 0 makes the first named result after a start pass isIntervalElapsed, so a
 	    // flush is requested at once.
 	    lastScanTime = 0;
	    if (bluetoothAdapter == null)
	    {
	    	Log.w (this.getClass().getName(), "BluetoothAdapter.getDefaultAdapter() is null");
	    	started = false;
	    }
	    else
	    {
	    	if (bluetoothAdapter.isEnabled())
	    	{
	    		launchScan();
	    		int x = 0;
	    		// Blocks for at most 8 x 5000 ms = 40 s and relaunches the scan after each sleep.
	    		// A result that arrives during a sleep still gets one more relaunch before the
	    		// loop ends. Results seen during this wait are not recorded, because mode becomes
	    		// 2 only after doStart returns.
	    		while (x < 8 && !scanFound)
	    		{
		            try
		            {
		            	Thread.sleep(scanIntervalMs);
		            }
		            catch (InterruptedException e) { Log.e(this.getClass().getName(),e.toString()); break;}
		            Log.w (this.getClass().getName(), "launchScan()");
		            launchScan();
		            x++;
	    		}
	    		Log.w (this.getClass().getName(), "BLE 4.3 : Started Discovery");
	    	}
	    	else Log.w (this.getClass().getName(), "BLE 4.3 : state: OFF : " + bluetoothAdapter.getState());
	    	// Reports success even when Bluetooth is off, so startSensor still moves mode to 2
	    	// with no scan running.
	    	started = true;
	    }
	    return started;
	}
	
	//***************************************************************************
	@Override
	public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
	{
		// Ends the waiting loop in doStart().
		scanFound = true;
		
		String  bdAddress = device.getAddress();
		long ts = System.currentTimeMillis();		
		String name = parseName(scanRecord);
		// Only records with a parsed name are kept. Null comes only from records of 5 bytes or
		// fewer.
		if (name != null)
		{
          recordDevice(bdAddress, name, rssi, ts);
		  if (isIntervalElapsed(ts)) 
			if (handler != null) 
			    handler.sendEmptyMessage(1);	// flush records
		}
		else Log.e(this.getClass().getName(),"Impossible to get the name of the scanrecord from the binary format");
	}
}
