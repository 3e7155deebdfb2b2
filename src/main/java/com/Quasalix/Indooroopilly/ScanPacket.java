package com.Quasalix.Indooroopilly;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**********************************************************
 * Represents a scan packet encoded to a binary form
 */

public class ScanPacket extends BinaryEncodable
{
	// full byte length of the packet.
	// It includes the 4 preamble bytes,
	// and 17 bytes plus the SSID length for every entry
	private short length       = 0;
	
	// time of the latest added entry
	private long latestTimestamp = 0;

	// the access point entries
	private Vector entries;


	/**********************************************************
	 * Creates a new scan packet
	 */

	public ScanPacket()
	{
		entries = new Vector();
	}

	/**********************************************************
	 * Returns the number of known entries
	 */

	public final int getCount()
	{
		return (entries == null)?0:entries.size();
	}

	/**********************************************************
	 * Returns the most recent timestamp
	 */

	public final long getLatestTimestamp()
	{
		return latestTimestamp;
	}

	/**********************************************************
	 * Adds an entry to the scan packet
	 */

	public final void addEntry(ScanEntry sample)
	{
		entries.add(sample);
		length = (short)(length + 1);
		// Holds the timestamp of the entry added last, not the largest one.
		latestTimestamp = sample.timestamp;
	}

	/**********************************************************
	 * Converts the sample to a binary representation
	 */

	@Override
	public final byte[] toBytes()
	{
		// determine the packet length
		short data_length = 4;
		for (Iterator it = entries.iterator(); it.hasNext(); )
		{
			ScanEntry entry = (ScanEntry)it.next();
			// Each entry takes 17 fixed bytes plus its SSID, after a 4-byte header. One entry with
			// a 4-character SSID gives 4 + 17 + 4 = 25 bytes.
			data_length = (short)(data_length + 8);

			// Int: 2 bytes
			// Char: 1 byte
			data_length = (short)(data_length +
				1  +   // field code: 2
				1  +   // byte:       1
				2  +   // bytes:      2
				2  +   // signal (unsigned short)
				1  +   // field code: 2
				2  +   // bytes:      X = item.length
				entry.ssid.length());
		}

		// create the outgoing stream
		ByteArrayOutputStream bytesStream = new ByteArrayOutputStream(data_length);
		DataOutputStream packetStream     = new DataOutputStream(bytesStream);
		try
		{
			// append the length and number of entries
			packetStream.writeShort(data_length);
			// Header: total byte length, then entry count, each as a 2-byte short.
			packetStream.writeShort(getCount());

			// append all events
			for (Iterator it = entries.iterator(); it.hasNext(); )
			{
				ScanEntry entry = (ScanEntry)it.next();

				// The data format is:
				//
				// timestamp: 8 bytes (long)
				// fieldcode: 1 byte  (byte)
				// value:     1 byte  (byte)
				// length: 2 bytes    (short)
				// signal: 2 bytes    (short)
				// fieldcode: 1 byte  (byte)
				// length: 2 bytes    (short)
				// chars: x bytes     (string)

				packetStream.writeLong(entry.timestamp);       // 8
				packetStream.writeByte(2);                  // 1
				packetStream.writeByte(1);                  // 1
				packetStream.writeShort(2);                 // 2
				// Levels are negative dBm and are written as magnitudes, so -67 is sent as 67.
				packetStream.writeShort(Math.abs(entry.level));    // 2
				packetStream.writeByte(2);                  // 1
				packetStream.writeShort(entry.ssid.length());  // 2
				// writeBytes keeps only the low byte of each char, one byte per character, which
				// matches the length written above.
				packetStream.writeBytes(entry.ssid);
			}

			// this shouldn't happen
			if (packetStream.size() != data_length)
			{
				// A size mismatch is only logged; the bytes are still returned.
				Log.w(getClass().getName(), " We only send "+packetStream.size()+"/"+data_length+" bytes, something's wrong!");
			}
			packetStream.flush();
			packetStream.close();
		}
		catch (IOException e)
		{
			return null;
		};

		// create the binary array!
		length = data_length;
		return bytesStream.toByteArray();
	}
}
