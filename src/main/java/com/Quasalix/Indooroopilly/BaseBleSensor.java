/*
 * Runs a Bluetooth LE scanner on its own looper thread and batches the devices that subclasses
 * report into ScanPacket objects for a StatusListener. Calls from other threads are posted as
 * numbered messages to a static MessageHandler, so startSensor, stopSensor and releaseBluetooth
 * execute on the sensor thread; calls made on that thread act directly. mode goes from 1 to 2 on a
 * successful doStart and back to 1 on stop, and becomes -1 when the constructor gets no context or
 * doStart fails. A StateReceiver follows adapter on/off broadcasts and finishes a start that first
 * had to switch the adapter on. The handler, adapter and receiver exist only after run() has
 * executed.
 */
package com.Quasalix.Indooroopilly;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public abstract class BaseBleSensor extends ReplayerBase
{
	//***************************************************************************
	// SHARED DATA
	//***************************************************************************
	protected BluetoothAdapter   bluetoothAdapter;
	/**
	 * Current batch. recordDevice and flushRecords both lock on it, so it must be non-null before
	 * either is called; flushRecords swaps in a fresh packet after each delivery.
	 */
	protected ScanPacket         records;
	/**
	 * True only while this class has switched the adapter on itself. releaseBluetooth disables the
	 * adapter only in that case, and a STATE_OFF broadcast clears it.
	 */
	protected boolean            enabledByUs;
	/**
	 * Latest timestamp of the last delivered batch; isIntervalElapsed measures from it.
	 */
	protected long               lastScanTime;
	protected ContextWrapper     context;
	private StatusListener       listener;
	
	protected IntentFilter       receiverFilter = null;
	/**
	 * Static, so every instance shares the handler created by the most recent run(), and
	 * off-thread calls from any instance go to that thread.
	 */
	protected static MessageHandler handler = null;
	/**
	 * Static, so only one StateReceiver can be registered per process at a time.
	 */
	private static boolean receiverRegistered = false;
	
	//***************************************************************************
	// PRIVATE DATA
	//***************************************************************************
	private boolean         wasEnabledAtStart = false;
	private StateReceiver   stateReceiver = null;

	//***************************************************************************
	// PUBLIC METHODS
	//***************************************************************************
	public BaseBleSensor(ContextWrapper context)
	{	
		super();
		// isReplaying treats mode 2 as running. startSensor accepts only mode 1, so a null context
		// leaves the sensor unable ever to start.
		mode = 0;                          // new
		if (context == null) mode = -1;    // fatal
		else
		{
			this.context = context;
			mode = 1;                      // pending
		}
	}

	//***************************************************************************
	protected final String parseName(byte[] scanRecord)
	{
		String  name = null;
		
		// Returns the 12 bytes at offsets 5 to 16, decoded with the platform charset, or null for
		// a record of 5 or fewer bytes. copyOfRange pads a short record with zero bytes, so a
		// 10-byte record gives 5 real characters followed by 7 NUL characters.
		if (scanRecord.length > 5)
			try
			{
				name = new String (Arrays.copyOfRange(scanRecord, 5, 17));
			}
			catch (Exception e)
			{
				Log.e(this.getClass().getName(),e.toString());
				name = null;
			}
		return name;
	}

	//***************************************************************************
	protected abstract void doStop();
	
	//***************************************************************************
	@Override
	public final void setSink(StatusListener s)
	{
		listener = s;
	}
	
	//***************************************************************************
	protected final synchronized void recordDevice(String address, String name, int rssi, long time)
	{
		synchronized (records)
		{
			// Entries are kept only while scanning; reports that arrive before start or after stop
			// are dropped.
			if (mode == 2)
			{
				ScanEntry record = new ScanEntry();
				record.level = rssi;
				record.ssid = name;
				record.timestamp = time;
				records.addEntry(record);
			}
		}
	}
	
	//***************************************************************************
	protected abstract boolean doStart();

	//***************************************************************************
	protected final boolean isIntervalElapsed(long time)
	{
		// The gap must be strictly more than 1000 in the timestamps' own units: with lastScanTime
		// 5000, a time of 6000 gives false and 6001 gives true.
		return time - lastScanTime > 1000.0;
	}
	
	//***************************************************************************
	// hands the collected records to the listener and starts a new packet
	protected final void flushRecords()
	{
		synchronized (records)
		{
			if (mode == 2)
			{
				// Without a listener the packet is kept and goes on growing, so its entries are
				// delivered on a later flush once setSink has been called.
				if (listener != null)
				{
					listener.onPacket(records);
					// Read before the swap, so the interval check counts from the newest delivered
					// entry.
					lastScanTime = records.getLatestTimestamp();
					records = new ScanPacket();
				}
				else
				{
					LogFile.getInstance().logDebug("listener is null");
				}
			}
		}
	}

	//***************************************************************************
	@Override
	public final boolean startReplay()
	{
		boolean     ok = true;
		
		// There are three outcomes. With no adapter it returns false. A disabled adapter is only
		// switched on, and scanning starts later when StateReceiver sees STATE_ON while active is
		// set. Otherwise the start runs on the sensor thread, posted as message 2 from other
		// threads. True means only that the request was made, not that startSensor succeeded.
		if (bluetoothAdapter == null) ok = false;
		else if (!bluetoothAdapter.isEnabled())
		{
			bluetoothAdapter.enable();                        //the OS enabler
			enabledByUs = true;
		}
		else if (Thread.currentThread() != this)
		{
			if (handler != null)
				handler.sendEmptyMessage(2);                  // start sensor
			else ok = false;
		}
		else startSensor();
		
		return ok;
	}
	
	//***************************************************************************
	@Override
	public final void stopReplay()
	{
		int x = 0;
		
		if (Thread.currentThread() != this)
		{
			if (handler != null)
				handler.sendEmptyMessage(3);                  // stop sensor
		}
		else stopSensor();

		try
		{
			// Waits up to 10 x 20 ms = 200 ms for mode to leave 2, then returns even if the stop
			// has not run yet; an interrupt ends the wait early.
			while (x < 10 && mode == 2)
			{
				Thread.sleep(20);
				x++;
			}
		}
		catch (InterruptedException e) {}
	}
	
	//***************************************************************************
	public final boolean startSensor()
	{
		boolean result = false;
		// Only a pending sensor can start, so a repeated start while running is logged and
		// ignored.
		if (mode != 1)
		{
				LogFile.getInstance().logDebug("Cannot start BLE sensor: previous state = " + mode);
		}
		else
		{
			if (!doStart())
			{
				// A failed doStart is permanent: with mode -1, every later startSensor refuses.
				mode = -1;
				LogFile.getInstance().logDebug("Cannot start BLE sensor: not available = " + mode);
			}
			else 
			{
				mode = 2;
				result = true;
			}
		}
		
		return result;
	}

	//***************************************************************************
	public final void stopSensor()
	{
	    // Remove all handler messages
	    if (handler!= null)
	    {
	    	// Queued flush, start and stop messages are dropped first, so none of them runs
	    	// against a stopped sensor. Message 5 (release) stays queued.
	    	handler.removeMessages(1);
	    	handler.removeMessages(4);
	    	handler.removeMessages(2);
	    	handler.removeMessages(3);
	    }
	        
		if (mode != 2)
		{
			LogFile.getInstance().logDebug("Cannot stop BLE sensor: previous state = " + mode);
		}
		else
		{
			doStop();
			// The adapter is switched off only if it was off when run() began, which leaves an
			// adapter the user had turned on as it was.
			if (!wasEnabledAtStart)
			{
				if (bluetoothAdapter!=null)
				{
					Log.w(this.getClass().getName(), "bluetooth.disable()");
					bluetoothAdapter.disable();                       // the OS enabler
					enabledByUs = false;
				}
				else Log.w(this.getClass().getName(), "bluetooth is null");
			}
			// Back to pending, so startSensor can run again.
			mode = 1;
		}		
	}

	//***************************************************************************
	@Override
	public final boolean isReplaying()
	{
		return (mode == 2);
	}
	
	//***************************************************************************
	public final void releaseBluetooth()
	{
		// Off the sensor thread this only posts message 5. On the sensor thread it switches the
		// adapter off only when the sensor is inactive and this class turned the adapter on.
		if (Thread.currentThread() != this)
		{
			if (handler != null)
				handler.sendEmptyMessage(5);                  // release bluetooth
		}
		else if (!active && bluetoothAdapter != null && enabledByUs)
		{
			Log.w(this.getClass().getName(), "bluetooth.disable()");
			bluetoothAdapter.disable();   // the OS enabler
			enabledByUs = false;
		}
	}

	//***************************************************************************
	@Override
	public final boolean hasSamples()
	{
		return false;
	}
	
	//***************************************************************************
	// restarts the sensor when it ended while still active
	@Override
	public final void onEnd()
	{
		if (mode == 2 && active)
		{
			// Off the sensor thread, the stop and the restart are posted as messages 3 and 2 in
			// that order, with up to 200 ms of waiting between them.
			stopReplay();
			startReplay();  //BLE does not end
		}
	}

    //***************************************************************************
    @Override
    public final boolean canReplay()
    {
    	// Get a handle to the Bluetooth service
        Object bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Needs the non-null context passed to the constructor. It checks only that a Bluetooth
        // system service exists, not that the adapter is enabled.
        return (bluetoothManager != null);
    }
    
    //***************************************************************************
    @Override
    protected void finalize() // destructor
    {
    	if (mode == 2) stopReplay();
    	mode = 0;
    	context = null;
    }
    
    //***************************************************************************
    public final void releaseReceiver()
    {
    	if (stateReceiver != null)
    		stateReceiver.unregister();
    	stateReceiver = null;
		receiverFilter = null;
    }
    
    //***************************************************************************
    public final void restoreBluetooth()
    {
    	// Turns the adapter back on only if it was on when run() began and this class has not
    	// already enabled it.
    	if (wasEnabledAtStart)
		{
			if (bluetoothAdapter!=null && !enabledByUs)
			{
				Log.w(this.getClass().getName(), "bluetooth.enable()");
				bluetoothAdapter.enable();                        //the OS enabler
				enabledByUs = true;
			}
			else Log.w(this.getClass().getName(), "bluetooth is null");
		}
    }

  //***************************************************************************
    @Override
    public void run()
    {
      // The looper must be prepared before MessageHandler is created below, because a Handler
      // binds to the looper of the thread that creates it.
      Looper.prepare();
      this.setName("BL_Thread");
      
      stateReceiver = new StateReceiver();
      receiverFilter = new IntentFilter();
      receiverFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      stateReceiver.register();
      
      handler = new MessageHandler(this);
      active = false;
      
      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); 
      if (bluetoothAdapter != null)
      {
      	// Recorded once here; stopSensor and restoreBluetooth use it to leave the adapter as it
      	// was found.
      	wasEnabledAtStart = bluetoothAdapter.isEnabled();
      	// Bluetooth that is already on is the user's, so releaseBluetooth() leaves it on.
      	enabledByUs = false;
      }
      // Blocks here, dispatching MessageHandler messages on this thread until the looper quits.
      Looper.loop();
    }
    
    //***************************************************************************
    //*************************** NESTED CLASSES ********************************
    //***************************************************************************
    public static final class MessageHandler extends Handler
    {
      /**
       * Weak, so a queued message never keeps a discarded sensor alive; messages for a collected
       * sensor are ignored.
       */
      private WeakReference ref;
      
      public MessageHandler(BaseBleSensor object)
      {
        ref = new WeakReference(object);
      }
	
	  @Override  
      public final void handleMessage(Message msg)
      {
		 BaseBleSensor sensor = (BaseBleSensor)ref.get();
		 if (msg != null && sensor != null)
		 switch (msg.what)
		 {
		 case 1:             // flush records
			  // Only a non-empty batch is flushed, so the listener never receives an empty packet.
			  if (sensor.records!= null && sensor.records.getCount() > 0)
			      sensor.flushRecords();
			  break;
		 // Message 4 is accepted and ignored; stopSensor still removes it from the queue.
		 case 4:
			  break;
	     case 5:             // release bluetooth
			  sensor.releaseBluetooth();
			  break;
	     case 3:             // stop sensor
			  sensor.stopSensor();
			  break;
	     case 2:             // start sensor
			  sensor.startSensor();
			  break;
		 default:
			 Log.e (this.getClass().getName(), "Unexpected message!");
		 }
      }
    }

	//***************************************************************************
	final class StateReceiver extends BroadcastReceiver
	{
	    private BaseBleSensor owner;
		 
		//***************************************************************************
		public StateReceiver()
		{
			 super();
			 owner = BaseBleSensor.this;
		}
		 
		//***************************************************************************
		public final void register()
		{
			if (owner.context != null)
		 	if (owner.receiverFilter != null) 
			{
				 // Only the first receiver in the process is installed. A later one clears its
				 // owner's stateReceiver, so that owner's releaseReceiver has nothing to
				 // unregister.
				 if (!receiverRegistered)
				 {
					receiverRegistered = true;
					owner.context.registerReceiver(this, owner.receiverFilter);
				 }
				 else owner.stateReceiver = null;
			}
		}
	
		//***************************************************************************
		public final void unregister()
		{
			if (receiverRegistered)
			if (owner.context != null)
			{
				owner.context.unregisterReceiver(this);
				receiverRegistered = false;
			}
		}
		
		//***************************************************************************
	    @Override
	    public final void onReceive(Context context, Intent intent)
	    {
	        // A missing EXTRA_STATE reads as -1 and falls to the empty default, as do the other
	        // adapter states not listed here.
	        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
			switch(state)
			{
	        case BluetoothAdapter.STATE_ON:
	        	// Completes a start that startReplay deferred while it switched the adapter on.
	        	if (owner.active)                                  // is it running?
	        	   owner.startReplay();
	        	break;
	        case BluetoothAdapter.STATE_TURNING_ON:
				break;
	        case BluetoothAdapter.STATE_OFF:
				owner.stopReplay();
				// The adapter is already off, so the flag is cleared and releaseBluetooth will not
				// try to disable it again.
				owner.enabledByUs = false;
				break;
	        default:
			}
	    }
	}
}
