/*
 * Message of type 205 that validate decodes into an Android Location, a PositionPacket of
 * per-satellite samples and a WifiScanList of access points. The payload is read in order: a fixed
 * header up to offset 37, the satellite records, the access point records, then an optional
 * accuracy field. Each block's position therefore depends on the counts and string lengths read
 * before it. Callers read the results through the two getters after validate returns true.
 */
package com.Quasalix.Indooroopilly;

import android.location.Location;

public final class LocationReply extends BinaryMessage {

	private WifiScanList wifiScan;
	private PositionPacket satelliteInfo;

	public LocationReply() {
		wifiScan = new WifiScanList();
		satelliteInfo = new PositionPacket();
	}

	/**
	 * Unlike the no-argument constructor, this one leaves both fields null, so the getters return
	 * null until validate runs.
	 */
	public LocationReply(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	@Override
	public final int getType() {
		return 205;
	}

	public final WifiScanList getWifiScan() {
		return wifiScan;
	}

	public final PositionPacket getSatelliteInfo() {
		return satelliteInfo;
	}

	@Override
	public final boolean validate() {
		// Fresh objects on each call mean that validating twice does not add samples or access
		// points onto the previous result.
		wifiScan = null;
		wifiScan = new WifiScanList();
		satelliteInfo = null;
		satelliteInfo = new PositionPacket();
		Location position = new Location("Replay");
		if (readStatus() != 205) {
			getClass().getName();
			LogFile.getInstance();
			valid = false;
			return false;
		} else {
			// Takes whole days from the unsigned 16-bit value at offset 5, converts them to
			// milliseconds, and adds the 32-bit count at offset 7 on top of a fixed base. Days 1
			// and count 500 add 86,400,500.
			long timestamp = 315986400L + ByteUtils.readUnsignedShort(payload, 5)
					* 86400L * 1000L + LogUploader.readUInt32(payload, 7);
			position.setTime(timestamp);
			satelliteInfo.setQuality(payload[11] & 0xFF);
			long interval = LogUploader.readUInt32(payload, 12);
			wifiScan.setTimestamp(interval);
			wifiScan.setSequence(interval);
			long duration = LogUploader.readUInt32(payload, 16);
			// Coordinates are signed 32-bit values in units of 1e-7 degrees, so 1,534,000,000
			// becomes 153.4. Altitude is a signed 16-bit count of quarter units, so 400 becomes
			// 100.0.
			position.setLongitude(IntReader.readInt32(payload, 20) * 1e-07D);
			position.setLatitude(IntReader.readInt32(payload, 24) * 1e-07D);
			position.setAltitude(0.25D * DeviceInfo.readShort(payload, 28));
			int satelliteCount = payload[30] & 0xFF;
			int accessPointCount = ByteUtils.readUnsignedShort(payload, 31);
			int pos = 37;
			// Each satellite record is 11 bytes: an elevation byte in quarter units, four skipped
			// bytes, a signed and an unsigned 16-bit value in hundredths, an id byte, and a flag
			// byte that becomes 3 when it is 1 and 0 otherwise.
			for (int i = 0; i < satelliteCount; i++) {
				float elevation = 0.25f * (payload[pos] & 0xFF);
				pos += 5;
				float snr = 0.01f * DeviceInfo.readShort(payload, pos);
				pos += 2;
				float usage = 0.01f * ByteUtils.readUnsignedShort(payload, pos);
				pos += 2;
				int aid = payload[pos++] & 0xFF;
				int flag = (payload[pos++] & 0xFF) == 1 ? 3 : 0;
				satelliteInfo.addSample(usage, snr, aid, elevation, flag);
			}
			for (int count = 0; count < accessPointCount; count++) {
				// The channel byte is followed by one skipped byte, then a one-byte name length
				// and the name itself.
				int channel = payload[pos] & 0xFF;
				pos += 2;
				String bssid = "";
				int len = payload[pos++] & 0xFF;
				String name = readString(pos, len);
				pos += len;
				// The signal byte is scaled by -0.5 and truncated toward zero, so 121 gives -60.5
				// and then -60.
				int signal = (int) (-0.5f * (payload[pos++] & 0xFF));
				// Builds the six bytes as lowercase hex with no separators, each padded to two
				// digits, so 0x0a gives "0a".
				for (int b = 0; b < 6; b++) {
					int v = 0xFF & payload[pos++];
					if (v < 0x10) {
						bssid = bssid + "0";
					}
					bssid = bssid + Integer.toHexString(v);
				}
				wifiScan.addAccessPoint(channel, name, bssid, signal, 0);
			}
			// Accuracy comes from the two bytes after the last access point, in quarter units, and
			// is read only when bit 0x80 of the quality byte is set. Otherwise it is 0.
			position.setAccuracy((satelliteInfo.getQuality() & 0x80) != 0 ? 0.25f * ByteUtils
					.readUnsignedShort(payload, pos) : 0.0f);
			satelliteInfo.setLocation(duration, position);
			valid = true;
			return true;
		}
	}

}
