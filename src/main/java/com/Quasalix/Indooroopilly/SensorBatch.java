/*
 * Collects SensorSample snapshots and validity flags for one batch and serializes them big-endian.
 * The layout is a flag byte, a 16-bit sample count, then 76 bytes per sample made of sixteen
 * scaled ints and six scaled shorts.
 */
package com.Quasalix.Indooroopilly;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SensorBatch extends BinaryEncodable {

    private boolean magneticValid;
    private boolean accelValid;
    private boolean orientationValid;
    private boolean gyroValid;
    private boolean rotationValid;

    /**
     * Raw Vector of SensorSample objects; toBytes casts it when iterating.
     */
    private Vector samples;

    public SensorBatch() {
        magneticValid = false;
        accelValid = false;
        orientationValid = false;
        gyroValid = false;
        rotationValid = false;
        samples = new Vector();
    }

    public final void addSample(SensorSample sample) {
        samples.add(sample);
    }

    public final void setAccelValid(boolean valid) {
        accelValid = valid;
    }

    public final void setGyroValid(boolean valid) {
        gyroValid = valid;
    }

    public final void setMagneticValid(boolean valid) {
        magneticValid = valid;
    }

    public final void setRotationValid(boolean valid) {
        rotationValid = valid;
    }

    public final void setOrientationValid(boolean valid) {
        orientationValid = valid;
    }

    @Override
    public final byte[] toBytes() {
        // 3 header bytes plus 76 per sample, so 10 samples give 763; this sizes the buffer and is
        // the expected total for the check below.
        int length = 3;
        if (samples != null) {
            length += (samples.size() * 76);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        DataOutputStream out = new DataOutputStream(bytes);

        // A bit is set for each invalid sensor: with only accel and orientation valid the byte is
        // 1 + 8 + 16 = 25, and a fresh batch gives 31.
        byte result = (byte) (((magneticValid ? 0 : 1) << 0) +
                ((orientationValid ? 0 : 1) << 1) +
                ((accelValid ? 0 : 1) << 2) +
                ((rotationValid ? 0 : 1) << 3) +
                ((gyroValid ? 0 : 1) << 4));

        boolean failed = false;
        try {
            out.writeByte(result);
            // writeShort keeps only the low 16 bits, so counts above 65535 wrap.
            out.writeShort(samples != null ? samples.size() : 0);

            for (SensorSample s : (Vector<SensorSample>) samples) {
                // Wall-clock milliseconds cut to their low 32 bits.
                out.writeInt((int) s.timeMillis); // 4 bytes
                // Fixed point with 7 decimals, so 1.0 g becomes 10000000; values beyond about
                // ±214.7 saturate at the int limits when cast.
                out.writeInt((int) (s.accelX * 1E7)); // 4 bytes
                out.writeInt((int) (s.accelY * 1E7)); // 4 bytes
                out.writeInt((int) (s.accelZ * 1E7)); // 4 bytes
                out.writeInt((int) (s.rotX * 1E7)); // 4 bytes
                out.writeInt((int) (s.rotY * 1E7)); // 4 bytes
                out.writeInt((int) (s.rotZ * 1E7)); // 4 bytes
                out.writeInt((int) (s.gravityX * 1E7)); // 4 bytes
                out.writeInt((int) (s.gravityY * 1E7)); // 4 bytes
                out.writeInt((int) (s.gravityZ * 1E7)); // 4 bytes
                out.writeInt((int) (s.linAccX * 1E7)); // 4 bytes
                out.writeInt((int) (s.linAccY * 1E7)); // 4 bytes
                out.writeInt((int) (s.linAccZ * 1E7)); // 4 bytes
                out.writeInt((int) (s.gyroX * 1E7)); // 4 bytes
                out.writeInt((int) (s.gyroY * 1E7)); // 4 bytes
                out.writeInt((int) (s.gyroZ * 1E7)); // 4 bytes
                // Two decimals, then cut to 16 bits: 45.67 becomes 4567, and values past ±327.67
                // wrap.
                out.writeShort((short) (int) (s.magX * 100.0)); // 2 bytes
                out.writeShort((short) (int) (s.magY * 100.0)); // 2 bytes
                out.writeShort((short) (int) (s.magZ * 100.0)); // 2 bytes
                out.writeShort((short) (int) (s.rotScalar * 100.0)); // 2 bytes
                out.writeShort((short) (int) (s.extraT * 100.0)); // 2 bytes
                out.writeShort((short) (int) (s.magAccuracy * 100.0)); // 2 bytes
            }

            // A mismatch means the size formula and the per-sample writes disagree; the bytes are
            // still returned.
            if (out.size() != length) {
                Log.w(this.getClass().getName(), " We only send " + out.size() + "/" + length + " bytes, something's wrong!");
            }

            out.flush();
            out.close();

        } catch (IOException e) {
            failed = true;
        }

        // null only when writing threw IOException.
        return !failed ? bytes.toByteArray() : null;
    }
}
