package com.Quasalix.Indooroopilly;

import android.util.Log;

public abstract class BinaryMessage {

    private static byte[] footer = {(byte) 0xb0, (byte) 0xb3};
    public static final byte[] syncHeader = {(byte) 0xa0, (byte) 0xa2};
    protected byte[] payload;
    protected boolean valid;

    public BinaryMessage() {
        valid = true;
    }

    public BinaryMessage(byte[] data, int offset, int length) {
        valid = false;
        if (length < 0 || offset < 0) {
            Log.e(this.getClass().getName(), "Error : cannot create binary message (incorrect length)");
            return;
        }
        payload = new byte[length];
        try {
            for (int i = 0; i < length; ++i) {
                payload[i] = data[i + offset];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(this.getClass().getName(), "Error : cannot create binary message (out of bounds)");
            return;
        }
        if (validate()) {
            valid = true;

        }
    }

    public abstract int getType();

    protected final String readString(int start, int length) {
        String s = new String(payload, start, length);
        int i = s.indexOf('\u0000');
        return i >= 0 ? s.substring(0, i) : s;
    }

    protected abstract boolean validate();

    public final boolean isValid() {
        return valid;
    }

    protected final int readStatus() {
        int result;
        if (payload.length < 8) {
            result = -1;
        } else if (payload[0] != syncHeader[0] || payload[1] != syncHeader[1]) {
            result = -1;
        } else {
            int sz = ByteUtils.readUnsignedShort(payload, 2);
            if (payload.length != sz + 8) {
                result = -1;

            } else if (payload[sz + 6] != footer[0] || payload[sz + 7] != footer[1]) {
                result = -1;

            } else {
                int checksum = ByteUtils.readUnsignedShort(payload, sz + 6 - 2);
                int compCS = 0;
                for (int i = 4; i < payload.length - 4; ++i) {
                    compCS += (payload[i] & 0xff);
                }
                compCS = compCS & 0xffff;
                if (checksum != compCS) {
                    result = -1;
                } else {
                    result = payload[4] & 0xff;
                }
            }
        }
        return result;
    }
}
