/*
 * Drives the integrator against a NaoLocationService built by Robolectric and bound through the
 * shadow application, in emulator and production modes. The first test writes a KML file of
 * placemarks to the service's storage path and polls the client for locations. It then calls the
 * service's private setStatus by reflection to check how raw codes map to NAO_STATUS. The second
 * test checks the status when binding is refused and when the pdb file given to the client does
 * not exist.
 */
package quasalix.android.integration.polestar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.Quasalix.Indooroopilly.INaoLocationService;
import com.Quasalix.Indooroopilly.NaoLocationService;
import com.Quasalix.Indooroopilly.StoragePaths;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quasalix.android.integration.polestar.QuasalixPolestarIntegrator.NAO_MODE;
import quasalix.android.integration.polestar.QuasalixPolestarIntegrator.NAO_STATUS;

@RunWith(RobolectricTestRunner.class)
public class QuasalixPolestarIntegratorTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the service from the last connect call, so a test can reach its private methods.
     */
    NaoLocationService service;

    /**
     * Binding is declared before the integrator is built and the main looper is idled afterwards,
     * so the service connection has been delivered by the time the client is returned.
     */
    QuasalixPolestarIntegrator connect(NAO_MODE mode, String pdb) {
        service = Robolectric.buildService(NaoLocationService.class).create().get();
        // Maps the service's component to the binder it returns, so a bindService from the
        // integrator connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NaoLocationService.class), service.onBind(new Intent()));
        QuasalixPolestarIntegrator client = new QuasalixPolestarIntegrator(app, mode, pdb, pdb);
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    @Test
    public void emulatorModeReceivesTheKmlPointsInOrder() throws Exception {
        File kml = new StoragePaths().getNaoKmlFile();
        kml.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(kml)) {
            // Three placemarks: the first has an accuracy of 4, the second a non-numeric
            // longitude, the third no accuracy element.
            w.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                    + "<Placemark><hAccuracy>4</hAccuracy><Point><coordinates>153.01,-27.51,5</coordinates></Point></Placemark>"
                    + "<Placemark><Point><coordinates>x,-27.52,5</coordinates></Point></Placemark>"
                    + "<Placemark><Point><coordinates>153.03,-27.53,7</coordinates></Point></Placemark>"
                    + "</Document></kml>");
        }
        // Emulator mode with a null pdb path, so the points come from the KML file.
        QuasalixPolestarIntegrator client = connect(NAO_MODE.EMULATOR, null);
        List<Location> seen = new ArrayList<>();
        // Polls up to 100 times at 30 ms, roughly 3 s, and records a location only when the client
        // returns a different object from the last one, so each point counts once however many
        // polls see it.
        for (int i = 0; i < 100 && seen.size() < 3; i++) {
            Location l = client.getLocation();
            if (l != null && (seen.isEmpty() || seen.get(seen.size() - 1) != l)) seen.add(l);
            Thread.sleep(30);
        }
        // Only two points arrive: the placemark with longitude x is not delivered, and the other
        // two keep file order.
        assertEquals(2, seen.size());
        assertEquals(-27.51, seen.get(0).getLatitude(), 1e-9);
        // An hAccuracy element becomes the Location accuracy; without one, hasAccuracy stays
        // false.
        assertEquals(4f, seen.get(0).getAccuracy(), 0f);
        assertEquals(153.03, seen.get(1).getLongitude(), 1e-9);
        assertFalse(seen.get(1).hasAccuracy());
        assertEquals(NAO_STATUS.AVAILABLE, client.getStatus());
        // the raw codes the service broadcasts become NAO_STATUS
        Method setStatus = NaoLocationService.class.getDeclaredMethod("setStatus", int.class, boolean.class);
        setStatus.setAccessible(true);
        NAO_STATUS[] expected = { NAO_STATUS.OUT_OF_SERVICE, NAO_STATUS.TEMPORARILY_UNAVAILABLE, NAO_STATUS.AVAILABLE, NAO_STATUS.UNKNOWN };
        // Codes 0 to 3 are sent in order, so 0 must give OUT_OF_SERVICE and 3 UNKNOWN; the second
        // argument stays false throughout.
        for (int code = 0; code < expected.length; code++) {
            setStatus.invoke(service, code, false);
            assertEquals(expected[code], client.getStatus());
        }
        client.release();
    }

    @Test
    public void statusFollowsConnectionAndPdbFile() throws Exception {
        // An existing temporary file serves as the pdb path and is deleted when the JVM exits.
        String pdb = File.createTempFile("pdb", ".jscx").getPath();
        new File(pdb).deleteOnExit();
        // Makes bindService fail for the service's action, so the first client is never connected.
        shadowOf(app).declareActionUnbindable(INaoLocationService.class.getName());
        QuasalixPolestarIntegrator unbound = new QuasalixPolestarIntegrator(app, NAO_MODE.PRODUCTION, pdb, pdb);
        // Without a connection the status is OUT_OF_SERVICE and the status string shows dashes for
        // both db and sw.
        assertEquals(NAO_STATUS.OUT_OF_SERVICE, unbound.getStatus());
        assertTrue(unbound.getStatusString().endsWith("db=- sw=-]"));

        // Bound this time, but given a path that does not exist, which must yield PDB_ERROR.
        QuasalixPolestarIntegrator missing = connect(NAO_MODE.PRODUCTION, pdb + ".missing");
        assertEquals(NAO_STATUS.PDB_ERROR, missing.getStatus());
    }
}
