/*
 * Drives NaoNativeBridge end to end under Robolectric and watches what it hands back through the
 * recording Sink. Each test starts the bridge thread, then feeds it error codes, packets or real
 * sensor objects. Setup runs start, init and setDeviceInfo, then waits for the static handler to
 * exist so later calls have a thread to land on. Teardown shuts that handler down and joins the
 * thread. Recording tests parse the written log with frames. Replay tests build a log with frame
 * and reply, hand it to a FileReplayer and wait for the bridge to report the location unavailable
 * before checking the results.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The bridge and the sensors, created the way NaoLocationService creates them, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NaoEngineTest {
    /** Records what the bridge hands the client. */
    static class Sink implements LogSink {
        /**
         * Copy-on-write lists because the bridge thread appends while the test thread polls their
         * sizes inside await.
         */
        final List<Location> locations = new CopyOnWriteArrayList<>();
        final List<int[]> statuses = new CopyOnWriteArrayList<>();
        final List<Integer> modes = new CopyOnWriteArrayList<>();
        final List<String> logged = new CopyOnWriteArrayList<>();
        /**
         * Volatile so a flag set on the bridge thread is seen by the polling test thread.
         */
        volatile boolean stopped, locationUnavailable;
        public void setLocation(Location l) { locations.add(l); }
        /**
         * Each status report is kept as its four values, in call order, so tests can index the
         * first, second and later reports.
         */
        public void setSensorStatus(int w, int g, int m, int l) { statuses.add(new int[] {w, g, m, l}); }
        public void setMode(int mode) { modes.add(mode); }
        public void stop() { stopped = true; }
        public void displayHeadingCalibration() {}
        public void setLocationUnavailable() { locationUnavailable = true; }
        /**
         * Each log level gets its own prefix, so one list keeps both the order and the kind of
         * every message.
         */
        public void logMessage(String m) { logged.add("message " + m); }
        public void logDebug(String m) { logged.add("debug " + m); }
        public void logInfo(String m) { logged.add("info " + m); }
        public void logWarning(String m) { logged.add("warning " + m); }
        public void logError(String m) { logged.add("error " + m); }
        public void logKeyValue(String k, String v) { logged.add("pair " + k + " " + v); }
    }

    /**
     * A fresh directory for each test, removed after it, so log files never carry over between
     * tests.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    final Sink sink = new Sink();
    /**
     * One bridge per test, wired to this test's sink.
     */
    final NaoNativeBridge bridge = new NaoNativeBridge(sink);

    @Before
    public void startBridge() throws Exception {
        // start launches the bridge thread; the wait for the static handler keeps tests from
        // posting work before that thread is ready.
        bridge.start();
        bridge.init();
        bridge.setDeviceInfo("356938035643809", "model");
        await(() -> NaoNativeBridge.handler != null);
    }

    @After
    public void shutdown() throws Exception {
        // The handler is static and outlives this instance, so it is shut down explicitly; the
        // join then waits at most 5 s for the thread to end.
        NaoNativeBridge.shutdown();
        bridge.join(5000);
    }

    /** Waits for the sensor and bridge threads; the main looper and its clock (delayed messages) move on meanwhile. */
    static void await(Callable<Boolean> condition) throws Exception {
        // At most 400 rounds of 50 ms, about 20 s of wall time. Each round also moves the paused
        // main looper's clock by 50 ms, so delayed messages posted there fire.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that became true during the
        // last sleep still passes.
        assertTrue("timed out", condition.call());
    }

    /** The frames of a log: type byte then body, checksums checked; a frame still being written is left out. */
    static List<byte[]> frames(File log) throws IOException {
        // A log that does not exist reads as no frames.
        byte[] d = log.exists() ? Files.readAllBytes(log.toPath()) : new byte[0];
        List<byte[]> out = new ArrayList<>();
        // Each frame is laid out as 0xa0a2, a big-endian 16-bit length n, n body bytes, a 16-bit
        // checksum and two trailing bytes that are skipped, so the next frame starts n + 8 further
        // on. The loop stops when fewer than 4 header bytes remain or the whole frame does not
        // fit; this is how a half-written frame is dropped. Example: a type byte plus 98 body
        // bytes gives n = 99, and the next frame starts 107 bytes on.
        for (int i = 0, n; i + 4 <= d.length && i + (n = (d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff) + 8 <= d.length; i += n + 8) {
            assertEquals(0xa0a2, (d[i] & 0xff) << 8 | d[i + 1] & 0xff);
            byte[] f = Arrays.copyOfRange(d, i + 4, i + 4 + n);
            // The checksum covers the n body bytes, including their leading type byte, and sits
            // big-endian right after them.
            assertEquals(sum(f), (d[i + 4 + n] & 0xff) << 8 | d[i + 5 + n] & 0xff);
            out.add(f);
        }
        return out;
    }

    static int sum(byte[] b) {
        // Adds the unsigned byte values and keeps the low 16 bits. For example, 0xff and 0x02 give
        // 257, and any total past 65535 wraps.
        int s = 0;
        for (byte x : b) s += x & 0xff;
        return s & 0xffff;
    }

    /**
     * Reparses the whole file on every call, so await loops see frames written since the last
     * poll.
     */
    static boolean logged(File log, int type) throws IOException {
        for (byte[] f : frames(log)) if ((f[0] & 0xff) == type) return true;
        return false;
    }

    /**
     * Only the given fields are set, so the fix has no bearing; the replay test checks that none
     * appears on either side.
     */
    static Location fix(String provider, double lat, double lon, double alt, float acc, long time) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setAccuracy(acc);
        l.setTime(time);
        return l;
    }

    @Test
    public void engineAnswersReachTheClient() throws Exception {
        // The first status report comes together with the stop, with all four values at -2.
        NaoNativeBridge.NotifyError(0x10000000);
        await(() -> sink.stopped);
        assertArrayEquals(new int[] {-2, -2, -2, -2}, sink.statuses.get(0));

        // Starting the engine adds one status report, and each NotifyError after it adds one more;
        // hence the awaited counts of 2 and then 4.
        bridge.startEngine();
        await(() -> sink.statuses.size() == 2);
        assertArrayEquals(new int[] {-2, -2, 1, 0}, sink.statuses.get(1));
        NaoNativeBridge.NotifyError(0x800 | 0x4000);
        NaoNativeBridge.NotifyError(0x2000 | 0x200);
        await(() -> sink.statuses.size() == 4);
        assertArrayEquals(new int[] {-2, -2, 1, -4}, sink.statuses.get(2));
        assertArrayEquals(new int[] {-2, -2, -1, -2}, sink.statuses.get(3));

        PositionPacket gps = new PositionPacket();
        long time = 1700000000123L;
        // The same time serves as packet time and fix time, so the delivered fix's time can be
        // compared exactly.
        gps.setLocation(time, fix("gps", 48.5, 2.25, 31.25, 12.5f, time));
        bridge.onPacket(gps);
        await(() -> sink.locations.size() == 1);
        Location l = sink.locations.get(0);
        assertEquals(48.5, l.getLatitude(), 1e-9);
        assertEquals(2.25, l.getLongitude(), 1e-9);
        assertEquals(31.25, l.getAltitude(), 1e-9);
        assertEquals(12.5f, l.getAccuracy(), 0);
        assertEquals(time, l.getTime());
        // The log refresh rate is expected to follow the delivered fix's accuracy of 12.5.
        assertEquals(12.5, bridge.getLogRefreshRate(), 0);
    }

    /**
     * Builds a type byte followed by the body, the same form that frames returns, so expected and
     * logged frames compare directly.
     */
    static byte[] typed(int type, byte[] body) {
        byte[] f = new byte[body.length + 1];
        f[0] = (byte) type;
        System.arraycopy(body, 0, f, 1, body.length);
        return f;
    }

    @Test
    public void recordingLogsThePacketsAndTheMarkerAndReplays() throws Exception {
        // The file does not exist yet; startLogging is expected to create it.
        File log = new File(tmp.getRoot(), "rec.bin");
        WifiScanList scan = new WifiScanList();
        scan.addAccessPoint(6, "net", "00:11:22:33:44:55", -60, 0);
        ScanPacket ble = new ScanPacket();
        ScanEntry beacon = new ScanEntry();
        beacon.ssid = "beacon";
        beacon.level = -70;
        ble.addEntry(beacon);

        PositionPacket gps = new PositionPacket();
        gps.setLocation(1700000000123L, fix("gps", 48.5, 2.25, 31.25, 12.5f, 1700000000123L));
        LocationPacket os = new LocationPacket();
        os.setLocation(1700000001000L, fix("network", 48.75, -2.5, -12.5, 20f, 1700000001000L));

        bridge.startLogging(log.getPath());
        bridge.onPacket(scan);
        bridge.onPacket(gps);
        bridge.logMarker(1234L, 48.5, 2.25, 31.0, 3);
        bridge.onPacket(os);
        bridge.onPacket(ble);
        bridge.stopLogging();
        // This scan is sent after stopLogging, so it must not be logged; the count of 8 proves it
        // is absent.
        bridge.onPacket(scan);

        // Expected order: a 204 frame first, then each packet as its type byte plus its bytes
        // (Wi-Fi scan 1, GPS 2, OS location 3, BLE 5), the marker as 7, and a 205 frame after each
        // of the two position packets.
        List<byte[]> f = frames(log);
        assertEquals(8, f.size());
        // The marker body is an 8-byte time, three doubles and a 4-byte int, 36 bytes in all,
        // big-endian as ByteBuffer writes them.
        assertEquals(204, f.get(0)[0] & 0xff);
        assertArrayEquals(typed(1, scan.toBytes()), f.get(1));
        assertArrayEquals(typed(2, gps.toBytes()), f.get(2));
        assertEquals(205, f.get(3)[0] & 0xff); // the answered position
        // logMarker hands the engine the longitude before the latitude
        assertArrayEquals(typed(7, ByteBuffer.allocate(36).putLong(1234L).putDouble(2.25).putDouble(48.5)
                .putDouble(31.0).putInt(3).array()), f.get(4));
        assertArrayEquals(typed(3, os.toBytes()), f.get(5));
        assertEquals(205, f.get(6)[0] & 0xff);
        assertArrayEquals(typed(5, ble.toBytes()), f.get(7));

        // as NaoLocationService.startReplay does: the replayer runs before the engine switches the sensors on
        FileReplayer replayer = new FileReplayer(null);
        replayer.start();
        replayer.setFileName(log.getPath());
        // The one replayer is passed as all four sensors, so every frame type in the file can
        // reach the engine.
        bridge.setSensors(replayer, replayer, replayer, replayer);
        bridge.updateSensorCapabilities();
        assertTrue(replayer.startReplay());
        bridge.startEngine();
        await(() -> sink.locationUnavailable);
        // The two live fixes come first, then their two replayed copies in the same order, so
        // index i pairs with i + 2.
        assertEquals(4, sink.locations.size());
        for (int i = 0; i < 2; i++) {
            Location live = sink.locations.get(i), replayed = sink.locations.get(i + 2);
            assertArrayEquals(new double[] {live.getLatitude(), live.getLongitude(), live.getAltitude(), live.getAccuracy(),
                    live.getTime()}, new double[] {replayed.getLatitude(), replayed.getLongitude(), replayed.getAltitude(),
                    replayed.getAccuracy(), replayed.getTime()}, 1e-9);
            assertFalse(live.hasBearing() || replayed.hasBearing());
        }
        // The last fix is the network one, recognised by its negative longitude.
        assertEquals(-2.5, sink.locations.get(3).getLongitude(), 1e-9);
    }

    /** A LocationReply body: time, quality 0x80 (accuracy follows), position, no satellite, the access points. */
    static byte[] reply(int ms, double lat, double lon, double alt, float acc, String... ssids) {
        // 256 bytes leaves room for the fixed fields and a few short SSIDs; the result is trimmed
        // to what was actually written.
        ByteBuffer b = ByteBuffer.allocate(256);
        // Fields are big-endian: the short 19000, the ms time, the quality byte, the time again, a
        // zero, then longitude and latitude as integers of 1e-7 degrees (48.5 becomes 485000000).
        // Altitude is times four as a short (30 becomes 120), followed by a zero byte, the access
        // point count and a zero int.
        b.putShort((short) 19000).putInt(ms).put((byte) 0x80).putInt(ms).putInt(0)
                .putInt((int) Math.round(lon * 1e7)).putInt((int) Math.round(lat * 1e7)).putShort((short) (alt * 4))
                .put((byte) 0).putShort((short) ssids.length).putInt(0);
        // Each access point is written as 6, 0, the SSID length and bytes, 120, then a 6-byte
        // address whose last byte is the loop index, so the addresses differ.
        for (int i = 0; i < ssids.length; i++)
            b.put((byte) 6).put((byte) 0).put((byte) ssids[i].length()).put(ssids[i].getBytes()).put((byte) 120)
                    .put(new byte[] {0, 0x11, 0x22, 0x33, 0x44, (byte) i});
        // Accuracy closes the body, times four as a short; 7.5 becomes 30.
        b.putShort((short) (acc * 4));
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Writes one complete frame in the layout frames reads. A non-zero checksumError changes only
     * the checksum, so the frame keeps its length and the next frame still lines up.
     */
    static void frame(ByteArrayOutputStream out, int type, byte[] body, int checksumError) throws IOException {
        byte[] f = typed(type, body);
        int sum = sum(f) + checksumError;
        // The length counts the type byte; the shift and the byte casts write it big-endian.
        out.write(new byte[] {(byte) 0xa0, (byte) 0xa2, (byte) (f.length >> 8), (byte) f.length});
        out.write(f);
        out.write(new byte[] {(byte) (sum >> 8), (byte) sum, (byte) 0xb0, (byte) 0xb3});
    }

    @Test
    public void replayFeedsPositionsAndScansInOrderAndSkipsABadFrame() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file holds a 204 frame, a good reply, a reply whose checksum is off by one, a type
        // 200 frame, and a good reply with two access points.
        frame(out, 204, new byte[98], 0);
        frame(out, 205, reply(1000, 48.5, 2.25, 30, 5, "a"), 0);
        // The corrupted frame's 10, 10 position must never reach the client, which is why only two
        // locations are expected.
        frame(out, 205, reply(2000, 10, 10, 10, 5, "x"), 1);
        frame(out, 200, new byte[7], 0);
        frame(out, 205, reply(3000, 48.75, 2.5, 32, 7.5f, "b", "c"), 0);
        File log = tmp.newFile("replay.bin");
        Files.write(log.toPath(), out.toByteArray());

        // as NaoLocationService.startReplay does
        FileReplayer replayer = new FileReplayer(null);
        replayer.start();
        replayer.setFileName(log.getPath());
        bridge.setSensors(replayer, replayer, replayer, replayer);
        assertTrue(replayer.startReplay());
        bridge.startEngine();
        await(() -> sink.locationUnavailable);

        assertEquals(2, sink.locations.size());
        Location first = sink.locations.get(0), second = sink.locations.get(1);
        assertArrayEquals(new double[] {48.5, 2.25, 30, 5}, new double[] {first.getLatitude(), first.getLongitude(),
                first.getAltitude(), first.getAccuracy()}, 1e-6);
        assertArrayEquals(new double[] {48.75, 2.5, 32, 7.5}, new double[] {second.getLatitude(), second.getLongitude(),
                second.getAltitude(), second.getAccuracy()}, 1e-6);
        // The third reply's time: 19000 × 86400000 plus its 3000 ms, on top of a fixed offset.
        assertEquals(315986400L + 19000 * 86400000L + 3000, second.getTime());
        // Exactly two mode reports, 1 then 2, in the order they arrived.
        assertEquals(Arrays.asList(1, 2), sink.modes);
        // By the time the location is reported unavailable, the replayer has stopped replaying.
        assertFalse(replayer.isReplaying());
    }

    @Test
    public void liveSensorsReachTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        // Wi-Fi starts off; the wait below expects it to be on once the scanner thread has run.
        wifiManager.setWifiEnabled(false);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow so MemsSensor has a sensor to listen to.
        shadowOf(sensorManager).addSensor(accel);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);

        // as NaoLocationService.registerClient does
        WifiScanner wifi = new WifiScanner(app, false);
        wifi.start();
        LocationSensor os = new LocationSensor(app);
        os.start();
        MemsSensor mems = new MemsSensor(app);
        mems.start();
        LeScanSensor ble = new LeScanSensor(app);
        ble.start();
        // All four sensor threads must be ready before they are handed to the bridge.
        await(() -> wifiManager.isWifiEnabled() && os.isReplaying() && mems.isReplaying() && ble.bluetoothAdapter != null);
        bridge.setSensors(wifi, os, mems, ble);
        File log = new File(tmp.getRoot(), "live.bin");
        bridge.startLogging(log.getPath());
        bridge.updateSensorCapabilities();
        bridge.startEngine();
        await(wifi::isReplaying); // switched on by the engine

        ScanResult ap = new ScanResult();
        ap.SSID = "net";
        ap.BSSID = "00:11:22:33:44:55";
        ap.level = -60;
        // 2437 MHz is 2.4 GHz channel 6.
        ap.frequency = 2437;
        ap.capabilities = "[WPA2-PSK]";
        shadowOf(wifiManager).setScanResults(Arrays.asList(ap));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(
                fix(LocationManager.NETWORK_PROVIDER, 48.5, 2.25, 31.25, 12.5f, 1700000000000L));
        // Three accelerometer events 0.7 s apart (timestamps in nanoseconds), each reading 9.81 on
        // the z axis.
        for (long t = 1; t <= 3; t++)
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[] {0, 0, 9.81f}).setTimestamp(t * 700000000L).build());
        byte[] advert = "\2\1\6\15\11beacon-00001".getBytes();
        // The BLE advert is sent again on every poll until the log holds types 1, 3, 4 and 5.
        // Types 1, 3 and 5 are the ones the recording test shows for Wi-Fi scans, OS locations and
        // BLE scans.
        await(() -> {
            ble.onLeScan(bluetooth.getRemoteDevice("00:11:22:33:44:66"), -70, advert);
            return logged(log, 1) && logged(log, 3) && logged(log, 4) && logged(log, 5);
        });
        bridge.stopLogging();
        wifi.stopReplay(); // its scans go on, and the engine is one per process
        ble.stopReplay();

        // The first mode reported is 1, and the simulated network fix reaches the sink unchanged.
        assertEquals(1, (int) sink.modes.get(0));
        assertEquals(48.5, sink.locations.get(0).getLatitude(), 1e-9);
    }
}
