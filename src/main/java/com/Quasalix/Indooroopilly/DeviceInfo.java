/*
 * Holds the device IMEI and a model name without spaces, both read once, when the first
 * getInstance call builds the shared instance from the telephony service and the build info. Later
 * calls return that instance and ignore their context. A first call with a null context gives an
 * instance whose fields stay null. readShort is a separate byte helper.
 */
package com.Quasalix.Indooroopilly;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

//this class is a singleton.
//most importantly loads the current device IMEI and Model strings
public class DeviceInfo
{
	private String  imei;
	private String  model;
	
	static DeviceInfo   instance = null;
	
	public DeviceInfo()
	{
		
	}
	
	private DeviceInfo(Context context)
	{	
		if (context != null)
		{
		    final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    imei = tm.getDeviceId();
		    // A null IMEI, or one shorter than 4 characters, is logged and replaced, so getImei
		    // does not return null once a context was given.
		    if (imei == null || imei.length() < 4)
		    {
		    	this.getClass().getName();
		    	LogFile.getInstance().logDebug("Device IMEI is invalid");	        	    
		    	imei = "0000";
		    }
	        imei.substring(imei.length()-4, imei.length());
	        
		    // Spaces become hyphens, so "A B" gives "A-B".
		    if (Build.MODEL.contains(" "))
	        	model = Build.MODEL.replace(' ', '-');
	        else 
	        	model = Build.MODEL;
		    Log.w(this.getClass().getName(), "Device model : \"" + this.model  + "\"");
		}
	}

	
	//***************************************************************************************
	//reads a big-endian 16-bit value at the given offset
	public static short readShort(byte[] buf, int offset)
	{
		short   high = buf[offset];
		// The high byte keeps its sign and the low byte is masked to 0..255, so {0x12, 0x34} gives
		// 0x1234 and {0xFF, 0xFE} gives -2.
		int asInt = high << 8 | buf[offset+1] & 0xff;
		return (short)asInt;
	}

	
	//*************************************************************************************	
	public static DeviceInfo getInstance(Context context)
	{
		if (instance == null)
			instance = new DeviceInfo(context);
		return instance;
	}

	//*************************************************************************************
	public final String getImei()
	{
		return imei;
	}
	
	//*************************************************************************************
	public final String getModel()
	{
		return model;
	}
}
