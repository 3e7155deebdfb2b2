/*
 * Streams live accelerometer, gyroscope, linear-acceleration, magnetometer and rotation-vector
 * readings to a StatusListener, about one SensorBatch per second of sensor time. run prepares a
 * Looper and calls startReplay, which registers this object as a sensor listener. Each
 * onSensorChanged updates a running SensorSample through handleEvent, queues a sample at most once
 * every 15 ms and hands off the batch about once a second. mode goes from 1 (ready) to 2 (running)
 * and back, and is -1 when there is no context. A screen-off broadcast restarts the sensors, and
 * releaseScreenReceiver unregisters that receiver.
 */
package com.Quasalix.Indooroopilly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public final class MemsSensor extends ReplayerBase implements SensorEventListener {

    /**
     * Static, so across all instances only one registers a ScreenOffReceiver: the first
     * constructed while the flag is false. releaseScreenReceiver clears the flag again.
     */
    private static boolean receiverRegistered = false;
    private boolean firstEvent;
    private boolean warnedNoBatch = false;
    private long lastSampleTime;
    private long lastBatchTime;
    /**
     * Running sample holding the latest value from every sensor type, so each queued sample mixes
     * readings from different events.
     */
    private SensorSample sample;
    private List sensors;
    private SensorManager sensorManager;
    private PowerManager.WakeLock wakeLock;
    private ScreenOffReceiver screenReceiver = null;
    private StatusListener listener;
    /**
     * Batch being filled; it is replaced with a fresh one each time it is handed to the listener.
     */
    private SensorBatch batch;
    private ContextWrapper context;
    /**
     * Display rotation, read on every event; it selects how gravity and magnetic axes are
     * remapped.
     */
    private int displayRotation;
    private IntentFilter screenFilter = null;

    public MemsSensor(ContextWrapper ctxt) {
        if (ctxt == null) {
            mode = -1;
        } else {
            context = ctxt;
            mode = 1;
            screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            // context and screenFilter are already non-null here, so only the static flag decides
            // whether a receiver is registered.
            if (context != null && screenFilter != null && !receiverRegistered) {
                receiverRegistered = true;
                screenReceiver = new ScreenOffReceiver();
                context.registerReceiver(screenReceiver, screenFilter);
            }
        }
    }

    /**
     * Acts only while mode is 2, so events are dropped while sample and batch may be null after
     * stopSensors.
     */
    private synchronized void handleEvent(SensorEvent event) {
        if (mode == 2) {
            //Get Display Rotation
            Display defaultDisplay = ((WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            displayRotation = defaultDisplay.getOrientation();

            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:

                    // Converted to units of g with the sign flipped; for example, a Z reading of
                    // 9.80665 becomes accelZ -1.0.
                    sample.accelX = -event.values[0] / SensorManager.GRAVITY_EARTH;
                    sample.accelY = -event.values[1] / SensorManager.GRAVITY_EARTH;
                    sample.accelZ = -event.values[2] / SensorManager.GRAVITY_EARTH;

                    // An all-zero gravity vector counts as uninitialized, so the first reading
                    // seeds it directly.
                    if (sample.gravityX == 0 && sample.gravityY == 0 && sample.gravityZ == 0) {
                        //we initialize the normal gravity vector
                        if (displayRotation == Surface.ROTATION_0) {
                            sample.gravityX = sample.accelX;
                            sample.gravityY = sample.accelY;
                            sample.gravityZ = sample.accelZ;
                        } else if (displayRotation == Surface.ROTATION_270) {
                            sample.gravityX = sample.accelY;
                            sample.gravityY = -sample.accelX;
                            sample.gravityZ = sample.accelZ;
                        } else if (displayRotation == Surface.ROTATION_90) {
                            // Under ROTATION_90, gravity X takes -accelY and Y takes accelX. The
                            // raw accel fields stay in device axes, and only gravity and magnetic
                            // values are remapped.
                            sample.gravityX = -sample.accelY;
                            sample.gravityY = sample.accelX;
                            sample.gravityZ = sample.accelZ;
                        } else if (displayRotation == Surface.ROTATION_180) {
                            sample.gravityX = -sample.accelX;
                            sample.gravityY = -sample.accelY;
                            sample.gravityZ = sample.accelZ;
                        } else {
                            sample.gravityX = sample.accelX;
                            sample.gravityY = sample.accelY;
                            sample.gravityZ = sample.accelZ;
                        }

                    } else {
                        //now we update the normal gravity vector
                        if (displayRotation == Surface.ROTATION_0) {
                            // Low-pass filter that keeps 80% of the old value; for example,
                            // gravityZ -1.0 and accelZ -0.5 give -0.9.
                            sample.gravityX = sample.gravityX * 0.8 + sample.accelX * 0.2;
                            sample.gravityY = sample.gravityY * 0.8 + sample.accelY * 0.2;
                            sample.gravityZ = sample.gravityZ * 0.8 + sample.accelZ * 0.2;
                        } else if (displayRotation == Surface.ROTATION_270) {
                            sample.gravityX = sample.gravityX * 0.8 + sample.accelY * 0.2;
                            sample.gravityY = sample.gravityY * 0.8 - sample.accelX * 0.2;
                            sample.gravityZ = sample.gravityZ * 0.8 + sample.accelZ * 0.2;
                        } else if (displayRotation == Surface.ROTATION_90) {
                            sample.gravityX = sample.gravityX * 0.8 - sample.accelY * 0.2;
                            sample.gravityY = sample.gravityY * 0.8 + sample.accelX * 0.2;
                            sample.gravityZ = sample.gravityZ * 0.8 + sample.accelZ * 0.2;
                        } else if (displayRotation == Surface.ROTATION_180) {
                            sample.gravityX = sample.gravityX * 0.8 - sample.accelX * 0.2;
                            sample.gravityY = sample.gravityY * 0.8 - sample.accelY * 0.2;
                            sample.gravityZ = sample.gravityZ * 0.8 + sample.accelZ * 0.2;
                        } else {
                            sample.gravityX = sample.gravityX * 0.8 + sample.accelX * 0.2;
                            sample.gravityY = sample.gravityY * 0.8 + sample.accelY * 0.2;
                            sample.gravityZ = sample.gravityZ * 0.8 + sample.accelZ * 0.2;
                        }
                    }

                    // Accelerometer events mark both the accel and the orientation flags valid for
                    // the current batch.
                    batch.setAccelValid(true);
                    batch.setOrientationValid(true);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sample.gyroX = event.values[0];
                    sample.gyroY = event.values[1];
                    sample.gyroZ = event.values[2];
                    // Gyroscope events set both the gyro and the rotation flags;
                    // linear-acceleration and rotation-vector events set no flag.
                    batch.setGyroValid(true);
                    batch.setRotationValid(true);
                    break;

                case Sensor.TYPE_LINEAR_ACCELERATION:
                    sample.linAccX = -event.values[0] / SensorManager.GRAVITY_EARTH;
                    sample.linAccY = -event.values[1] / SensorManager.GRAVITY_EARTH;
                    sample.linAccZ = -event.values[2] / SensorManager.GRAVITY_EARTH;
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    // The magnetic reading's accuracy status is stored with it, and its axes are
                    // remapped by display rotation in the same way as gravity.
                    sample.magAccuracy = event.accuracy;
                    batch.setMagneticValid(true);

                    if (displayRotation == Surface.ROTATION_0) {
                        sample.magX = event.values[0];
                        sample.magY = event.values[1];
                        sample.magZ = event.values[2];
                    } else if (displayRotation == Surface.ROTATION_270) {
                        sample.magX = event.values[1];
                        sample.magY = -event.values[0];
                        sample.magZ = event.values[2];
                    } else if (displayRotation == Surface.ROTATION_90) {
                        sample.magX = -event.values[1];
                        sample.magY = event.values[0];
                        sample.magZ = event.values[2];
                    } else if (displayRotation == Surface.ROTATION_180) {
                        sample.magX = -event.values[0];
                        sample.magY = -event.values[1];
                        sample.magZ = event.values[2];
                    } else {
                        sample.magX = event.values[0];
                        sample.magY = event.values[1];
                        sample.magZ = event.values[2];
                    }
                    break;

                case Sensor.TYPE_ROTATION_VECTOR:
                    sample.rotX = event.values[0];
                    sample.rotY = event.values[1];
                    sample.rotZ = event.values[2];
                    sample.rotScalar = event.values[3];
                    break;
                default:
                    break;
            }

            // force to 66.67 Hz (1/66.67 = 0.015 seconds)
            if (event.timestamp - lastSampleTime > 0.015 * Math.pow(10, 9)) {
                // event.timestamp is in nanoseconds, so a sample is queued only after more than
                // 15,000,000 ns; events in between still update the running sample. The stored
                // time is wall-clock milliseconds, not the event time.
                lastSampleTime = event.timestamp;
                sample.timeMillis = System.currentTimeMillis();
                batch.addSample(new SensorSample(sample));
            }
        }
    }

    private boolean startSensors() {
        // New sample and batch, with lastSampleTime at 0 so the first event is queued.
        sample = new SensorSample();
        batch = new SensorBatch();
        lastSampleTime = 0;
        lastBatchTime = 0;
        // firstEvent makes onSensorChanged take the next event's time as the start of the batch
        // clock.
        firstEvent = true;

        context.getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Every sensor of the five handled types gets a listener, so two sensors of the same type
        // both write into the same fields.
        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for (Object value : sensors) {
            Sensor sensor = (Sensor) value;

            boolean registerListener = false;
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    registerListener = true;
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    registerListener = true;
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    registerListener = true;
                    break;
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    registerListener = true;
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    registerListener = true;
                    break;
            }

            if (registerListener) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // Returns true even when no matching sensor exists; in that case no events arrive.
        return true;
    }

    /**
     * Keeps the screen-off receiver; releaseScreenReceiver unregisters it.
     */
    private synchronized void stopSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorManager = null;
        sample = null;
        batch = null;
        sensors = null;
        wakeLock = null;
    }

    public final void releaseScreenReceiver() {
        if (screenReceiver != null) {
            // Only the instance that registered the receiver holds a non-null screenReceiver;
            // other instances just clear their fields.
            if (receiverRegistered && context != null) {
                context.unregisterReceiver(screenReceiver);
                receiverRegistered = false;
            }
        }
        screenReceiver = null;
        screenFilter = null;
    }

    @Override
    public final void setSink(final StatusListener sl) {
        // Receives each completed batch through onPacket; while it is null, batches are not handed
        // off.
        listener = sl;
    }

    @Override
    public final boolean startReplay() {
        boolean res = true;

        // Starting is allowed only from mode 1, so a second start while running, or a start
        // without a context, returns false.
        if (mode != 1) {
            LogFile.getInstance().getClass();
            res = false;

        } else {
            res = startSensors();
            mode = 2;
        }
        return res;
    }

    @Override
    public final synchronized void stopReplay() {
        // Stopping outside mode 2 does nothing.
        if (mode != 2) {
            LogFile.getInstance().getClass();

        } else {
            stopSensors();
            // Back to 1 so that startReplay can run again.
            mode = 1;
        }
    }

    @Override
    public final boolean isReplaying() {
        return mode == 2;
    }

    @Override
    public final boolean hasSamples() {
        // Always false, because samples leave only through the listener.
        return false;
    }

    @Override
    public final void onEnd() {
        // Used on screen off. If running, it unregisters and re-registers the sensors, which drops
        // the pending batch and starts a fresh sample.
        if (mode == 2) {
            stopReplay();
            startReplay();
        }
    }

    @Override
    public final boolean canReplay() {
        // Only checks that a sensor service exists, not that any handled sensor is present.
        return context != null && context.getSystemService(Context.SENSOR_SERVICE) != null;
    }

    @Override
    protected final void finalize() {
        stopReplay();
    }

    @Override
    public final void run() {
        // The Looper is prepared for this thread, and loop blocks the thread only if startReplay
        // succeeds; otherwise run returns at once.
        Looper.prepare();
        setName("MS_Thread");
        if (startReplay()) {
            Looper.loop();
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
    }

    @Override
    public final synchronized void onSensorChanged(final SensorEvent event) {
        if (event == null) {
            return;
        }

        handleEvent(event);

        // The first event after a start only sets the batch clock and never triggers a hand-off.
        if (firstEvent) {
            lastBatchTime = event.timestamp;
            firstEvent = false;
        }

        // force batch interval to 1 seconds
        if (event.timestamp - lastBatchTime > 1 * Math.pow(10, 9)) {
            // For example, a first event at 5.0 s sets the clock, and the first event past 6.0 s
            // sends the batch and becomes the new start, so each interval runs just over one
            // second.
            lastBatchTime = event.timestamp;
            if (mode == 2) {
                // Without a listener the current batch is kept and keeps filling.
                if (listener != null && batch != null) {
                    listener.onPacket(batch);
                    batch = new SensorBatch();
                } else {
                    // we'll warn the user just once
                    if (!warnedNoBatch) {
                        LogFile.getInstance().getClass();
                        warnedNoBatch = true;
                    }
                }
            }
        }
    }

    /**
     * Inner class so that onReceive can call onEnd on the outer instance.
     */
    final class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only screen-off broadcasts trigger the restart, matching the filter the receiver is
            // registered with.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF and reset");
                onEnd();
            }
        }
    }


}
