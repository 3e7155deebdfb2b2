/*
 * Collects one location fix, a quality value and a list of per-satellite samples (heading, speed,
 * PRN, signal, fix type), and toBytes encodes them big-endian into a byte array. setLocation
 * copies the given fix into the packet's own Location. addSample appends samples, and toBytes
 * writes them in that same order.
 */
package com.Quasalix.Indooroopilly;

import android.location.Location;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PositionPacket extends BinaryEncodable
{
	private int                  quality = 0;
	private long                 timeMillis = 0;
	private   List<Sample>       samples = new ArrayList<Sample>();
	private   Location           location = new Location(LocationManager.GPS_PROVIDER);  //default
	
	public class Sample
	{
		private int  fixType;
		
		public    float      heading;
		public    float      speed;
		public    int        prn;
		public    float      signal;
		
		public Sample()
		{
		}
		
		public Sample(float heading, float speed, int PRN, float SNR, int fixType)
		{
			this.heading = heading;
			this.speed = speed;
			this.prn = PRN;
			this.signal = SNR;
			this.fixType = fixType;
		}
		
		public final int getFixType()
		{
			return fixType;
		}
	}

	//****************
	public final int getCount()
	{
		return this.samples.size();
	}

	//****************
	public final int getQuality()
	{
		return this.quality;
	}
	
	//****************************************************************************************************
	public final void addSample(float heading, float speed, int PRN, float SNR, int fixType)
	{
		this.samples.add(new Sample(heading, speed, PRN, SNR, fixType));
	}
	
	//****************************************************************************************************
	public final void setQuality(int quality)
	{
		this.quality = quality;
	}

	//****************
	public final void setLocation(long time, Location loc)
	{
		// Resets the packet's own Location, which then takes a copy of loc. A null loc leaves a
		// reset location and time 0.
		location.reset();
		timeMillis = 0;
		if (loc != null)
		{
			location.set(loc);
			timeMillis = time;
		}
	}
	

	//****************************************************************************************************
	@Override
	public final byte[] toBytes()
	{
	  int    bytes = 0;

	  // Only a capacity hint. Time and location take 31 bytes and the sample count 2, which makes
	  // 33, and each sample adds 9, so 3 samples give 60.
	  if (samples != null) 
		  bytes = samples.size()*9;
	  bytes += 33;
	  
	  ByteArrayOutputStream stream = new ByteArrayOutputStream(bytes);
	  DataOutputStream output = new DataOutputStream(stream);
	  
	  try
	  {
		output.writeLong(timeMillis);
		
		if (location != null) 
		{
			// The fix time minus a fixed offset is split into whole days of 86400000 ms and the ms
			// left within that day, so a difference of 90000000 gives day 1 and 3600000.
			output.writeShort((int)((location.getTime() - 315986400L)/86400000));
			output.writeInt((int)((location.getTime()- 315986400L) % 86400000)); 
			// Latitude and longitude go out in rounded millionths of a degree, so 12.3456789
			// becomes 12345679.
			output.writeInt((int)java.lang.Math.round(location.getLatitude()*1000000));
			output.writeInt((int)java.lang.Math.round(location.getLongitude()*1000000));
			output.writeInt((int)java.lang.Math.round(1000*location.getAltitude()));   // altitude in mm
			// writeByte keeps only the low 8 bits of quality.
			output.writeByte(this.quality);
			// The cast truncates, so 2.6 m gives 10.
			output.writeShort((int)(location.getAccuracy()*4));         //accuracy in quarter metres
			output.writeShort(0);   //reserved
		}
		else
		{
			output.writeShort(0);
			output.writeInt(0); 
			output.writeInt(0);
			output.writeInt(0);
			output.writeInt(0);   // altitude in mm
			output.writeByte(0);
			output.writeShort(0);         //accuracy in quarter metres
			output.writeShort(0);   //reserved
		}
		
		if (samples != null)
		if (samples != null)
		{
		  int x = 0;
		  output.writeShort(samples.size());
		  while (x < samples.size())
		  {
			  output.writeShort(samples.get(x).prn);
			  // Speed, heading and signal are written in rounded tenths, so a speed of 1.25 gives
			  // 13.
			  output.writeShort(Math.round(10*samples.get(x).speed));

			  // normalize the heading to [0, 360)
			  float  h = samples.get(x).heading;
			  // For example, -30 becomes 330 and 725 becomes 5.
			  if (h < 0) h += 360.0*Math.ceil(-h*0.002777777778);
			  else if (h >= 360) h -= 360.0*Math.floor(h*0.002777777778);
			  output.writeShort(Math.round(10*h)); 
			  
			  output.writeShort(Math.round(10*samples.get(x).signal));
			  // 1 for fix type 3, otherwise 0.
			  output.writeByte(samples.get(x).getFixType() == 3?1:0);
			  x++;
		  }
		}
		else output.writeShort(0);
		else output.writeInt(0);
		
		output.flush();
		output.close();
	  }
	  catch (IOException e)
	  {
	    // On an IOException callers get null rather than a partial array.
	    return null;
	  }
      return stream.toByteArray();
	}
	//****************
}
