/*
 * Message of type 204. validate fails unless readStatus returns 204. It then walks the payload in
 * order: a 32-byte string at offset 5, a length-prefixed string, and two more 32-byte strings.
 */
package com.Quasalix.Indooroopilly;

public final class HeaderRecord extends BinaryMessage {

	public HeaderRecord() {
	}

	public HeaderRecord(byte[] data, int offset, int length) {
		super(data, offset, length);
	}

	@Override
	public final int getType() {
		return 204;
	}

	@Override
	public final boolean validate() {
		if (readStatus() != 204) {
			getClass().getName();
			LogFile.getInstance();
			valid = false;
			return false;

		}

		else {
			String modelName = readString(5, 32);
			int pos = 37;
			// The unsigned 16-bit length sits at offset 37. With length 10 the string spans
			// offsets 39 to 48 and the next field starts at 49.
			int addressLength = ByteUtils.readUnsignedShort(payload, pos);
			pos += 2;
			String address = readString(pos, addressLength);
			pos += addressLength;
			String assets = readString(pos, 32);
			pos += 32;
			String cells = readString(pos, 32);
			valid = true;
			return true;
		}

	}

}
