/*
 * Runs WifiScanner's thread against Robolectric's Wi-Fi and power shadows. The tests cover scan
 * delivery to a sink, restart on a weak connection, lock release, re-enabling saved networks and
 * the 5 GHz channel mapping. startReading wires a sink, starts the thread and waits until replay
 * is running. stop, after each test, halts replay and waits for it to end, so no scanner runs into
 * the next test.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.*;

import static com.Quasalix.Indooroopilly.NaoEngineTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi scanner on Robolectric's Wi-Fi manager, and its scan lists. */
@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifiManager = app.getSystemService(WifiManager.class);
    /** The scans the scanner delivers. */
    final List<WifiScanList> scans = new CopyOnWriteArrayList<>();
    /**
     * Built with false as its second argument, as the engine test also does.
     */
    final WifiScanner wifi = new WifiScanner(app, false);

    /** Starts the scanner's thread and its reading, its scans going to scans. */
    void startReading() throws Exception {
        // Only onPacket matters here; each packet the scanner hands over is taken to be a
        // WifiScanList.
        wifi.setSink(new StatusListener() {
            public void onStateChanged(boolean running) {}
            public void onPair(String name, String value) {}
            public void onMessage(String msg) {}
            public void onDebug(String msg) {}
            public void onInfo(String msg) {}
            public void onWarning(String msg) {}
            public void onError(String msg) {}
            public void onPacket(BinaryEncodable packet) { scans.add((WifiScanList) packet); }
        });
        wifi.start();
        // startReplay is retried on each poll until it returns true, and then the running state is
        // awaited.
        await(wifi::startReplay);
        await(wifi::isReplaying);
    }

    static ScanResult ap(String ssid, String bssid, int level) {
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = bssid;
        ap.level = level;
        ap.frequency = 2437;
        ap.capabilities = "[WPA2-PSK]";
        return ap;
    }

    @After
    public void stop() throws Exception {
        wifi.stopReplay();
        // Waits until replay has actually stopped.
        await(() -> !wifi.isReplaying());
    }

    @Test
    public void deliveredScanKeepsItsAccessPoints() throws Exception {
        shadowOf(wifiManager).setScanResults(Arrays.asList(ap("net", "00:11:22:33:44:55", -60)));
        startReading();
        await(() -> !scans.isEmpty());
        assertEquals(1, scans.get(0).getApCount());
        // getLastScan holds the same scan that was delivered to the sink.
        assertEquals(1, wifi.getLastScan().getApCount());
    }

    @Test
    public void restartOnWeakSignalLeavesTheMainThreadFree() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("net");
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        // The test relies on this connected network at -80 to trigger a restart.
        shadowOf(info).setRssi(-80);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiManager).setConnectionInfo(info);
        startReading();
        Thread.sleep(10000); // no restart is made in the first 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the first scan's window opens, empty
        Thread.sleep(200);
        // A stronger access point, at -50, with the same SSID as the connection.
        shadowOf(wifiManager).setScanResults(Arrays.asList(ap(info.getSSID(), "00:11:22:33:44:66", -50)));
        long start = System.nanoTime();
        // Handling the results broadcast on the main looper must take under 2 s.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        await(() -> scans.size() >= 2); // the restarted scanner delivers again
    }

    @Test
    public void failedStartReleasesItsLocks() throws Exception {
        // Scans fail to start, so the test covers only the cleanup path.
        shadowOf(wifiManager).setStartScanSucceeds(false);
        wifi.start();
        await(wifi::startReplay);
        wifi.stopReplay();
        // The scanner's wake lock, once created, must be released, and no Wi-Fi lock may stay
        // active.
        await(() -> ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifiManager).getActiveLockCount());
    }

    @Test
    public void endingOptimizationEnablesTheSavedNetworksAgain() throws Exception {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID in quotes.
        config.SSID = "\"net\"";
        int id = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(id, false);
        startReading();
        wifi.setOptimization(true);
        // Optimization disables saved networks; ending it enables them again without removing any.
        assertFalse(shadowOf(wifiManager).isNetworkEnabled(id));
        wifi.setOptimization(false);
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertTrue(shadowOf(wifiManager).isNetworkEnabled(id));
    }

    @Test
    public void resetWhilePassiveLeavesWifiOn() throws Exception {
        startReading();
        wifi.resetWifi();
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void upperFiveGigahertzChannels() {
        // All three fit channel = (frequency - 5000) / 5: 5500 gives 100, 5745 gives 149 and 5805
        // gives 161.
        assertEquals(100, WifiScanList.frequencyToChannel(5500));
        assertEquals(149, WifiScanList.frequencyToChannel(5745));
        assertEquals(161, WifiScanList.frequencyToChannel(5805));
    }
}
