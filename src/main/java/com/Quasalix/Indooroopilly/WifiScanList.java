package com.Quasalix.Indooroopilly;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

// represents a measurement with the list of Access Points detected for this location, 
// with their ESSID, BSSID, RSSI and timestamp
public class WifiScanList extends BinaryEncodable implements Parcelable
{  
   /**
    * This value, without the file-descriptor bit, is returned by describeContents.
    */
   private static int classHash = WifiScanList.class.hashCode();

   public static final Parcelable.Creator CREATOR;
   static
   {
      CREATOR = new WifiScanListCreator();
   }
   
   // access point data
   public final class AccessPoint implements Comparable
   {
      public int channel;
      public String ssid;
      public String bssid;
      public int rssi;
      public int security;
      
      // constructor
      public AccessPoint()
      {
         reset();   
      }
      
      // constructor from explicit values
      public AccessPoint(int channel, String ssid, String bssid, int rssi, int security)
      {
         this.channel = channel;
         this.ssid = ssid;
         // Colons are stripped, so "aa:bb:cc:dd:ee:ff" is stored as "aabbccddeeff".
         this.bssid = bssid.replaceAll(":", "");
         this.rssi = rssi;
         this.security = security;
      }
      
      // constructor from results of a scan operation
      public AccessPoint(ScanResult scanResult)
      {
         reset();
         if (scanResult != null)
         {
            channel = WifiScanList.frequencyToChannel(scanResult.frequency); 
            ssid = scanResult.SSID;
            // Needs at least 12 characters after the colons are stripped. The result is the fixed
            // 12-character form that toBytes writes.
            bssid = scanResult.BSSID.replaceAll(":", "").substring(0, 12);
            rssi = scanResult.level; 
            // 0 means open, 1 means WEP/WPA/WPA2, and 2 means capabilities were null, which
            // matches the reset default.
            security = getSecurityType(scanResult) == null ? 2 :
               (getSecurityType(scanResult).contains("Open") ? 0 : 1);
         }
      }
      
      // reset data
      private void reset()
      {
         this.channel = 0;
         this.ssid = "";
         this.bssid = "";
         this.rssi = 0;
         this.security = 2;
      }
      
      // compares this object to the specified object, based on BSSID
      @Override
      public final int compareTo(Object aSpecifiedObject)
      {
         AccessPoint specified = (AccessPoint) aSpecifiedObject;
         // TreeSet ordering and duplicate checks use only the BSSID. Two entries with the same
         // BSSID count as one, whatever their other fields hold.
         return bssid.compareTo(specified.bssid); 
      }
      
      // indicates whether some other object is equal to this one, reusing the
      // method for MAC addresses
      @Override
      public final boolean equals(Object aSpecifiedObject)
      {
         return aSpecifiedObject instanceof AccessPoint && bssid.equals(((AccessPoint) aSpecifiedObject).bssid); 
      }
      
      // returns a hash code
      @Override
      public final int hashCode()
      {
         return bssid.hashCode();
      }
   }
   
   // utility method to get channel number from Wifi frequency
   public static int frequencyToChannel(int frequency)
   {
      int channel = 0;
      
      // channels from 1 to 13
      if (frequency <= 2412) channel = 1; // 13 channels from here
      else if (frequency <= 2474) channel = Math.round((frequency - 2407) * 0.2f);
      else if (frequency <= 2484) channel = 14; // channel 14 for Japan
      // channels above 36
	   else if (frequency <= 5180) channel = 36;
	   else if (frequency <= 5320) channel = 36 + (frequency - 5180)/20 * 4;
	   else if (frequency <= 5500) channel = 100;
	   else if (frequency <= 5805) channel = (frequency - 5000)/5;
	   
      return channel;
   }
   
   // utility method to get security type from scan result
   public static String getSecurityType(ScanResult scanResult)
   {
      String security = null;

      if (scanResult.capabilities != null)
      {
         String prefixes[] = { "WEP", "WPA", "WPA2" };
         String capabilities = scanResult.capabilities;
         security = "Open";
         // The scan runs backwards so "WPA2" is tried before "WPA", which it also contains. With
         // no match the result is "Open", and it is null only when capabilities are null.
         for (int i = prefixes.length - 1; i >= 0; --i)
         {
            if (capabilities.contains(prefixes[i]))
            {
               security = prefixes[i];
               break;
            }
         }
      }

      return security;
   }
   
   // tree with the Access Points list
   private TreeSet accessPoints = new TreeSet();

   // timestamp of measurement and sequence number
   private long timestamp = 0;
   private long sequence = 0;

   // default constructor
   public WifiScanList()
   {
      accessPoints.clear();
   }

   // Constructor for instantiating from a Parcel
   public WifiScanList(Parcel source)
   {
      this();
      accessPoints.clear();
      // The read order must match writeToParcel: timestamp, count, then ssid, bssid, rssi,
      // channel, security per access point. sequence is not parcelled and stays 0.
      this.timestamp = source.readLong();
      int apCount = source.readInt();
      AccessPoint ap;
      for (int i = 0; i < apCount; ++i)
      {
         ap = new AccessPoint();
         ap.ssid = source.readString();
         ap.bssid = source.readString();
         ap.rssi = source.readInt();
         ap.channel = source.readInt();
         ap.security = source.readInt();
         accessPoints.add(ap);
      }
   }

   @Override
   public int describeContents()
   {
      return classHash & ~CONTENTS_FILE_DESCRIPTOR;
   }
   
   @Override
   public void writeToParcel(Parcel dest, int flags)
   {
      dest.writeLong(this.timestamp);
      dest.writeInt(accessPoints.size());
      
      AccessPoint ap;
      for (Iterator it = accessPoints.iterator(); it.hasNext(); )
      {
         ap = (AccessPoint) it.next();
         dest.writeString(ap.ssid);
         dest.writeString(ap.bssid);
         dest.writeInt(ap.rssi);
         dest.writeInt(ap.channel);
         dest.writeInt(ap.security);
      }
   }

   // get number of APs
   public final int getApCount()
   {
      return accessPoints.size();
   }

   // erase all data
   public final void clear()
   {
      this.timestamp = 0;
      this.sequence = 0;
      accessPoints.clear();
   }
   
   // set timestamp of measurement
   public final void setTimestamp(long timestamp)
   {
      this.timestamp = timestamp;
   }
   
   // add the passed AccessPoints as scan results
   public final void addScanResults(List apList, long timestamp, long sequence)
   { 
      if (apList != null)
      {
         for (int i = 0; i < apList.size(); ++i)
         {
            // A BSSID already in the set is not added again, so the first entry wins. Timestamp
            // and sequence change only for a non-null list.
            accessPoints.add(new AccessPoint((ScanResult) apList.get(i)));
         }
         this.timestamp = timestamp;
         this.sequence = sequence;
      }
   }
   
   // add access point, replacing any entry with the same BSSID;
   // the security argument is not used (security is always 0)
   public final boolean addAccessPoint(int channel, String ssid, String bssid, int rssi, int security)
   { 
      boolean inserted = false;
      
      AccessPoint ap = new AccessPoint(channel, ssid, bssid, rssi, 0);
      // add keeps the existing element when the BSSID is already present. remove then add swaps in
      // the new values. The result is false on replacement and true only for a new BSSID.
      inserted = accessPoints.add(ap);
      if (!inserted)
      {
         accessPoints.remove(ap);
         accessPoints.add(ap);
      }      
      else
      {
         inserted = true;
      }
      
      return inserted;
   }
   
   @Override
   public final byte[] toBytes()
   {
      // initial buffer size: 51 bytes per access point plus a 12 byte header
      int bufferSize = accessPoints != null ? accessPoints.size() * 51 : 0;
      bufferSize += 12;
      byte[] buffer = null;
      ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
      DataOutputStream dos = new DataOutputStream(baos);
      AccessPoint ap;
      
      try
      {
         // write sequence number	
         dos.writeLong(sequence);

         if (accessPoints != null)
         {
            // write number of Aps
            dos.writeInt(accessPoints.size());
            
            // write AP data
            for (Iterator it = accessPoints.iterator(); it.hasNext(); )
            {
               Object object = it.next();
               if (object instanceof AccessPoint)
               {
                  ap = (AccessPoint) object;

                  // writeBytes writes the low byte of each char with no length prefix. Readers
                  // depend on the BSSID being 12 characters.
                  dos.writeBytes(ap.bssid);
                  
                  if (ap.ssid.length() > 32)
                  {
                     // Truncation to 32 characters also changes the SSID stored in the set, not
                     // only the output.
                     ap.ssid = ap.ssid.substring(0, 32);
                  }
                  dos.writeShort((short) ap.ssid.length());
                  dos.writeBytes(ap.ssid);
             
                  // Only the low 8 bits of the channel are written. RSSI is written as a
                  // magnitude, so -67 becomes 67.
                  dos.writeByte(ap.channel);
            	  dos.writeShort((short) (Math.abs(ap.rssi)));
            	  dos.writeByte((byte) ap.security);
               }
            }
         }
         else
         {
            dos.writeInt(0);
         }
         
         // flush stream and write data to buffer
         dos.flush();
         dos.close();
         buffer = baos.toByteArray();
      } 
      catch (IOException ex)
      {
         // null is returned on failure
      }

      // null when writing throws IOException.
      return buffer;
   }
   
   // set sequence number
   public final void setSequence(long sequence)
   {
      this.sequence = sequence;
   }
}
