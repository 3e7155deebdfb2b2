/*
 * Tests the sensor classes without the bridge: packet encoding, MemsSensor's process-wide
 * screen-off receiver, LeScanSensor's Bluetooth handling and SamsungGattSensor's proxy lifecycle.
 * Private state is read or reset through reflection. BLE work is posted to the static
 * BaseBleSensor handler's looper, which the tests idle by hand to run it.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The motion and BLE sensors and the packets they hand the engine. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);

    /**
     * Looks the field up on the object's own runtime class only, not on its superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The screen-off receiver is one per process; an earlier test may have left the flag set. */
    static void noScreenReceiver() throws Exception {
        Field f = MemsSensor.class.getDeclaredField("receiverRegistered");
        f.setAccessible(true);
        // The field is static, hence the null target.
        f.set(null, false);
    }

    @Test
    public void batchValidityFlagsTakeFalse() {
        SensorBatch batch = new SensorBatch();
        batch.setMagneticValid(false);
        batch.setOrientationValid(false);
        batch.setAccelValid(false);
        batch.setRotationValid(false);
        batch.setGyroValid(false);
        // With all five flags set to false, the first byte is 0x1F, the low five bits set.
        assertEquals(0x1F, batch.toBytes()[0]);
    }

    @Test
    public void settingTheLocationAgainKeepsTheCallersFix() {
        Location fix = NaoEngineTest.fix("gps", 48.5, 2.25, 31.25, 12.5f, 1700000000123L);
        PositionPacket once = new PositionPacket(), twice = new PositionPacket();
        once.setLocation(1700000000123L, fix);
        twice.setLocation(1700000000123L, fix);
        // A second call with the same fix must change neither the caller's Location nor the
        // encoded bytes.
        twice.setLocation(1700000000123L, fix);
        assertEquals(48.5, fix.getLatitude(), 0);
        assertArrayEquals(once.toBytes(), twice.toBytes());
    }

    @Test
    public void motionSensorWithoutContextCannotReplay() {
        assertFalse(new MemsSensor(null).canReplay());
    }

    @Test
    public void screenOffRestartsTheMotionSensorAndKeepsListening() throws Exception {
        noScreenReceiver();
        MemsSensor mems = new MemsSensor(app);
        // startReplay succeeds here without start having been called first.
        assertTrue(mems.startReplay());
        app.sendBroadcast(screenOff);
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // After the restart, the sensor is still replaying and the receiver is still registered.
        assertTrue(mems.isReplaying());
        assertTrue(shadowOf(app).hasReceiverForIntent(screenOff));
        mems.stopReplay();
        // Released here so the registration does not leak into later tests.
        mems.releaseScreenReceiver();
    }

    @Test
    public void aSecondMotionSensorReleasesOnlyWhatItRegistered() throws Exception {
        noScreenReceiver();
        MemsSensor first = new MemsSensor(app), second = new MemsSensor(app);
        // The receiver belongs to the first sensor: the second one's release leaves it in place,
        // and the first one's release removes it.
        second.releaseScreenReceiver();
        assertTrue(shadowOf(app).hasReceiverForIntent(screenOff));
        first.releaseScreenReceiver();
        assertFalse(shadowOf(app).hasReceiverForIntent(screenOff));
    }

    @Test
    public void bleStartBeforeTheThreadRunsRefuses() {
        // Without start there is no thread, and startReplay returns false.
        assertFalse(new LeScanSensor(app).startReplay());
    }

    @Test
    public void releasingBluetoothLeavesTheUsersBluetoothOn() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        LeScanSensor ble = new LeScanSensor(app);
        ble.start();
        // bluetoothAdapter is set once the sensor thread has run.
        NaoEngineTest.await(() -> ble.bluetoothAdapter != null);
        // Release work is posted to this looper and runs only when it is idled.
        Looper looper = BaseBleSensor.handler.getLooper();

        // on when the thread began
        ble.releaseBluetooth();
        shadowOf(looper).idle();
        assertTrue(bluetooth.isEnabled());

        // switched off and on again by the user
        shadowOf(bluetooth).setEnabled(false);
        // The inner receiver is fed the state changes directly instead of through a broadcast.
        ble.new StateReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(bluetooth).setEnabled(true);
        ble.new StateReceiver().onReceive(app, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // Bluetooth that the user turned back on must also stay on after release.
        ble.releaseBluetooth();
        shadowOf(looper).idle();
        assertTrue(bluetooth.isEnabled());
        ble.releaseReceiver();
        // Ends the BLE thread's looper so it does not outlive the test.
        looper.quitSafely();
    }

    @Test
    public void restartedGattSensorLetsGoOfTheClosedProxy() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        BluetoothGatt proxy = (BluetoothGatt) Proxy.newProxyInstance(BluetoothGatt.class.getClassLoader(),
                new Class<?>[] {BluetoothGatt.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        SamsungGattSensor gatt = new SamsungGattSensor(app);
        gatt.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(gatt.doStart());
        ((BluetoothProfile.ServiceListener) field(gatt, "serviceListener")).onServiceConnected(BluetoothProfile.GATT, proxy);
        gatt.doStop();
        assertTrue(calls.contains("unregisterApp"));

        int before = calls.size();
        assertTrue(gatt.doStart());
        ((TimerTask) field(gatt, "scanTask")).run();
        assertEquals(before, calls.size());
        gatt.doStop();
    }
}
