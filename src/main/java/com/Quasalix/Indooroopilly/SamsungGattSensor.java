/*
 * Scans for BLE devices through the Samsung GATT profile proxy and feeds the results into the base
 * sensor's packet. doStart() builds the scan callback and service listener, requests the proxy
 * asynchronously and schedules a repeating timer task. The proxy arrives in onServiceConnected,
 * which registers the callback; after that, the timer task starts and restarts scans. The timer
 * task, doStart() and doStop() all synchronize on the sensor, so a tick never overlaps a start or
 * a stop. doStop() stops the scan, releases the proxy and cancels the timer.
 */
package com.Quasalix.Indooroopilly;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContextWrapper;
import android.util.Log;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Scans through the Samsung GATT proxy. gatt arrives later in onServiceConnected, and until then
 * the timer task does nothing.
 */
public final class SamsungGattSensor extends BaseBleSensor
{
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or doStop(). While it is
     * null, each timer tick does nothing.
     */
    private BluetoothGatt                  gatt = null;
    private BluetoothProfile.ServiceListener serviceListener;
    private BluetoothGattCallback          gattCallback;
    private boolean                        scanning = false;
    /**
     * Set by each scan result. It is cleared only when the timer starts an idle scan or when
     * doStop() stops a running one; the restarts in the timer task leave it as it was.
     */
    private boolean                        gotResult = false;

    private Timer timer = null;
    private TimerTask scanTask = null;
    
    //***************************************************************************
	public SamsungGattSensor(ContextWrapper context)
	{
		super(context);
	}
	
	//***************************************************************************
	@Override
	protected final synchronized void doStop()
	{
		records = null;
		if (gatt != null)
		{
			if (scanning)
			{
				Log.w(this.getClass().getName(), "mBluetoothGatt.stopScan()");
				gatt.stopScan();
				scanning = false;
				gotResult = false;
			}
		}
		else Log.w(this.getClass().getName(), "onDestroy() mBluetoothGatt is null !!!");
			                                
		if (gatt != null)
		{
		    Log.w(this.getClass().getName(), "closeProfileProxy()");
		    // The app is unregistered before the proxy is closed. gatt is then cleared, so a timer
		    // tick waiting on the monitor finds nothing to scan.
		    gatt.unregisterApp();
		    BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, gatt);
		    gatt = null;
	    } 
		
		if (timer != null)
		{
			// Cancelling stops further ticks. A tick already blocked on the monitor runs after
			// doStop returns, but it sees gatt null and does nothing.
			timer.cancel();
			timer = null;
			scanTask = null;
		}
		
		gattCallback = null;
		serviceListener = null;
	}

	//***************************************************************************
	@Override
	protected final synchronized boolean doStart()
	{
	    boolean result = false;

	    // A fresh packet, with lastScanTime 0, so the first scan result flushes immediately.
	    records = new ScanPacket();
 	    lastScanTime = 0;
	    Log.w(this.getClass().getName(), "BLE 4.2 Samsung: Init Bluetooth");
			
	    if (bluetoothAdapter == null)
	    {
	    	Log.w (this.getClass().getName(), "BluetoothAdapter.getDefaultAdapter() is null");
	    	result = false;
	    }
	    else
	    {
	    	final SamsungGattSensor	sensor = this;
    	    gattCallback = new BluetoothGattCallback()
            {
                @Override
                public final void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                	// Tells the timer task that the current scan is delivering results.
                	sensor.gotResult = true;
                	String  bdAddress = device.getAddress();
                    long ts = System.currentTimeMillis();
                    // parseName returns null for records of 5 bytes or fewer, and that null is
                    // stored as the name without a check.
                    String name = parseName(scanRecord);
                    recordDevice(bdAddress, name, rssi, ts);
        			// A flush is requested once more than 1000 ms have passed since the latest
        			// timestamp of the last flushed packet.
        			if (isIntervalElapsed(ts)) 
        			if (handler != null) 
        			    handler.sendEmptyMessage(1);	// flush records
                }
            };
                        
    		serviceListener = new BluetoothProfile.ServiceListener()
            {
                 @Override
                 public final void onServiceConnected(int profile, BluetoothProfile proxy)
                 {
                     if (profile == BluetoothProfile.GATT)
                     {
                         // The proxy reaches this point asynchronously after getProfileProxy.
                         // gattCallback is registered with it before any scan starts, because the
                         // timer starts scans only once gatt is set.
                         gatt = (BluetoothGatt) proxy;
                         gatt.registerApp(gattCallback);
                     }
                 }
                 @Override
                 public final void onServiceDisconnected(int profile)
                 {
                     if (profile == BluetoothProfile.GATT)
	                     if (gatt != null)
                         {
                         	Log.w(this.getClass().getName(), " onServiceDisconnected ()");
                     		gatt.unregisterApp();
                         	gatt = null;
                         }
                 }
            };
            
            
            // Returns before the proxy is connected. doStart() reports success regardless, and the
            // scan begins on a later tick.
            BluetoothGattAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.GATT);

            timer = new Timer("BLE Samsung 4.2 Timer");
            // Every tick: starts the scan if idle. Restarts it if no result has arrived yet. Also
            // restarts it if results arrive but none flushed for 3000 ms or more.
            scanTask = new TimerTask()
            {
            	@Override
            	public final void run()
            	{
            	  synchronized (sensor)
            	  {
            		  if (gatt != null)
            		  {
            			if (scanning)
            			{
            			   if (!gotResult)
            			   {
            				   // No result has come in since the scan started, so it is restarted
            				   // with gotResult left false. The scan is retried every 3000 ms
            				   // until a result arrives.
            				   gatt.stopScan();
            				   scanning = false;
            				   gatt.startScan();
            				   scanning = true;
            			   }
            			   else
            			   if (System.currentTimeMillis() - lastScanTime >= 3000)
            			   {
            				  // Results are arriving, but lastScanTime has not moved for 3000 ms
            				  // or more. For example, it stays put when no listener exists, so
            				  // flushRecords never swaps the packet. In that case the scan is
            				  // restarted.
            				  gatt.stopScan();
            	   			  scanning = false;
            				  gatt.startScan();
            				  scanning = true;
            			   }
            			}
            			else
            			{
            				// The scan is idle, for example on the first tick after gatt appears.
            				// It is started and gotResult is cleared, so only results from this
            				// scan count.
            				gatt.startScan();
            				scanning = true;
            				gotResult = false;
            			}
            		  }
            	  }
            	}
            };
            
            // First tick at once, then every 3000 ms on the timer's own thread.
            timer.schedule(scanTask, 0, 3000);
            result = true;
	    }
        return result;
	}
	
	//***************************************************************************************
	@Override
	protected final void finalize()
	{
		Log.e(this.getClass().getName(),"finalize: regist.....kkkkkkk");

		// The base finalize stops the sensor if it is running and clears the context.
		super.finalize();
	}
}
