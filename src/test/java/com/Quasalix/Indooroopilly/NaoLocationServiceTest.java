/*
 * Exercises NaoLocationService through the binder interface returned by onBind, the way a client
 * uses it. Tests register with a key, receive locations played from a KML file in the service's
 * file store, and unregister, checking which assets survive. The listener only collects locations
 * and ignores every other callback. The KmlHandler and WifiScanList tests check those helpers
 * directly, without the service.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.*;

import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NaoLocationServiceTest {
    // The keys QuasalixPolestarIntegrator registers with: its emulator key and its production placeholder.
    static final String EMULATOR_KEY = "emulator", PRODUCTION_PLACEHOLDER = "<NAO_PRODUCTION_KEY>";

    /**
     * A fresh service for each test, taken through Robolectric's create lifecycle and bound with
     * an empty intent.
     */
    final NaoLocationService service = Robolectric.buildService(NaoLocationService.class).create().get();
    final INaoLocationService api = INaoLocationService.Stub.asInterface(service.onBind(new Intent()));
    /**
     * Copy-on-write because locations arrive on another thread while waitFor polls the size.
     */
    final List<Location> received = new CopyOnWriteArrayList<>();
    final INaoLocationListener listener = new INaoLocationListener.Stub() {
        public void onLocationChanged(Location l) { received.add(l); }
        public void onLocationUnavailable() {}
        public void onStatusChanged(int s) {}
        public void onStateChanged(int s) {}
        public void onRawDataReceived(byte[] d) {}
        public void onRegionUpdated(int a, int b, int c, int d) {}
        public void onMessage(String m) {}
        public void onPairReceived(String k, String v) {}
        public void onInfo(String m) {}
        public void onWarningMessage(String m) {}
        public void onErrorMessage(String m) {}
        public void onDebugMessage(String m) {}
        public void onDisplayHeadingCalibration() {}
        public void onGpsOff() {}
        public void onLocOsOff() {}
    };

    /**
     * Creates missing parent directories, so files can be written to store paths before the
     * service has made them.
     */
    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) { w.write(text); }
        return file;
    }

    /**
     * Wraps the placemarks in a minimal KML 2.2 document.
     */
    static String kml(String placemarks) {
        return "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + placemarks + "</Document></kml>";
    }

    static void waitFor(List<?> list, int size) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, and returns quietly on timeout; the caller's
        // assertions then report the failure.
        for (int i = 0; i < 100 && list.size() < size; i++) Thread.sleep(50);
    }

    @Test
    public void boundServiceAnswersCompatibilityAndVersion() throws Exception {
        assertTrue(api.isDeviceCompatible());
        assertEquals(NaoNativeBridge.getVersion(), api.getSoftwareVersion());
    }

    @Test
    public void unknownKeyRegistersNothing() throws Exception {
        // A valid KML is in place, so receiving nothing can only come from the key being refused.
        write(service.fileStore.getNaoKmlFile(), kml("<Placemark><Point><coordinates>1,2,3</coordinates></Point></Placemark>"));
        api.registerClientWithPdb(listener, PRODUCTION_PLACEHOLDER, service.fileStore.getPdbDir().getPath());
        // A fixed 1.5 s gives any playback that wrongly started time to deliver a location.
        Thread.sleep(1500);
        assertEquals(0, service.clientCount);
        assertEquals(0, service.listeners.getRegisteredCallbackCount());
        assertTrue(received.isEmpty());
    }

    @Test
    public void unregisterStopsThePlayerAndDeletesAssetsUnlessKept() throws Exception {
        // The KML has three points, but only the first is expected before unregistering stops
        // playback.
        write(service.fileStore.getNaoKmlFile(), kml("<Placemark><Point><coordinates>1,2,3 4,5,6 7,8,9</coordinates></Point></Placemark>"));
        File pdb = write(new File(service.fileStore.getPdbDir(), "a.jscx"), "pdb");
        api.registerClient(listener, EMULATOR_KEY);
        waitFor(received, 1);
        api.unregisterClient(listener);
        // 2.2 s without a second location shows the player has stopped; the PDB directory used by
        // registerClient has been deleted.
        Thread.sleep(2200);
        assertEquals(1, received.size());
        assertFalse(pdb.getParentFile().exists());

        // A second service where the client names its own PDB file through registerClientWithPdb;
        // that file must survive unregistering.
        NaoLocationService kept = Robolectric.buildService(NaoLocationService.class).create().get();
        INaoLocationService keptApi = INaoLocationService.Stub.asInterface(kept.onBind(new Intent()));
        pdb = write(pdb, "pdb");
        keptApi.registerClientWithPdb(listener, EMULATOR_KEY, pdb.getPath());
        keptApi.unregisterClient(listener);
        assertTrue(pdb.exists());
    }

    @Test
    public void aClientRegistersAgainAfterUnregistering() throws Exception {
        api.registerClient(listener, EMULATOR_KEY);
        // Unregistering right after registering, before any KML exists, must not block a second
        // registration by the same listener.
        api.unregisterClient(listener);
        write(service.fileStore.getNaoKmlFile(), kml("<Placemark><Point><coordinates>1,2,3</coordinates></Point></Placemark>"));
        api.registerClient(listener, EMULATOR_KEY);
        waitFor(received, 1);
        assertEquals(1, service.listeners.getRegisteredCallbackCount());
        assertEquals(1, received.size());
    }

    @Test
    public void kmlHandlerReadsEveryTupleAndCommaDecimals() throws Exception {
        KmlHandler handler = new KmlHandler();
        File file = write(new File(service.fileStore.getAppDir(), "t.kml"), kml(
                "<Placemark><LineString><coordinates>1.5,2.5,3\n4.5,5.5,6</coordinates></LineString></Placemark>"
                + "<Placemark><Point><coordinates>153,25,-27,75,10,5</coordinates></Point></Placemark>"));
        assertTrue(handler.parseFile(file.getPath()));
        // Three tuples: two from the LineString, separated by a newline, and one from a Point
        // written with comma decimals, where the six comma fields pair up into 153.25, -27.75 and
        // 10.5.
        double[][] expected = {{1.5, 2.5, 3}, {4.5, 5.5, 6}, {153.25, -27.75, 10.5}};
        assertEquals(expected.length, handler.locations.size());
        for (int i = 0; i < expected.length; i++) {
            Location l = (Location) handler.locations.get(i);
            // Tuples are read as longitude, latitude, altitude, so the expected values are
            // compared in that order.
            assertArrayEquals(expected[i], new double[] {l.getLongitude(), l.getLatitude(), l.getAltitude()}, 1e-9);
        }
    }

    @Test
    public void kmlHandlerJoinsATupleSplitAcrossCallbacks() throws Exception {
        KmlHandler handler = new KmlHandler();
        char[] text = "1.5,2.5,3 4.5,5.5,6".toCharArray();
        // The handler is driven by hand the way a SAX parser would call it, with null attributes.
        handler.startElement("", "Placemark", "Placemark", null);
        handler.startElement("", "coordinates", "coordinates", null);
        // The first chunk is 11 characters long and ends in the middle of 4.5, so the second tuple
        // parses only if the handler joins the two chunks.
        handler.characters(text, 0, 11);
        handler.characters(text, 11, text.length - 11);
        handler.endElement("", "coordinates", "coordinates");
        assertEquals(2, handler.locations.size());
        assertEquals(4.5, ((Location) handler.locations.get(1)).getLongitude(), 1e-9);
    }

    @Test
    public void wifiScanListComesBackFromItsParcel() {
        WifiScanList scan = new WifiScanList();
        scan.addAccessPoint(6, "net", "aa:bb:cc:dd:ee:ff", -60, 0);
        Parcel parcel = Parcel.obtain();
        // The parcel must be rewound to position 0 before reading back what was written.
        scan.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(1, ((WifiScanList) WifiScanList.CREATOR.createFromParcel(parcel)).getApCount());
    }
}
