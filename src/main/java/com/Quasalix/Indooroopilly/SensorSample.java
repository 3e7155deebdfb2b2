package com.Quasalix.Indooroopilly;

/**
 * One motion sample: the latest reading of each sensor that MemsSensor listens to, stamped with
 * the time it was queued. SensorBatch encodes it.
 */
public class SensorSample {
    public long timeMillis;
    public double accelX, accelY, accelZ;
    public double rotX, rotY, rotZ, rotScalar;
    public double gravityX, gravityY, gravityZ;
    public double linAccX, linAccY, linAccZ;
    public double gyroX, gyroY, gyroZ;
    public double magX, magY, magZ, magAccuracy;
    public double extraT;

    public SensorSample() {
    }

    public SensorSample(SensorSample other) {
        timeMillis = other.timeMillis;
        accelX = other.accelX; accelY = other.accelY; accelZ = other.accelZ;
        rotX = other.rotX; rotY = other.rotY; rotZ = other.rotZ; rotScalar = other.rotScalar;
        gravityX = other.gravityX; gravityY = other.gravityY; gravityZ = other.gravityZ;
        linAccX = other.linAccX; linAccY = other.linAccY; linAccZ = other.linAccZ;
        gyroX = other.gyroX; gyroY = other.gyroY; gyroZ = other.gyroZ;
        magX = other.magX; magY = other.magY; magZ = other.magZ; magAccuracy = other.magAccuracy;
        extraT = other.extraT;
    }
}
