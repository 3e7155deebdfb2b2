package quasalix.android.integration.polestar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.Quasalix.Indooroopilly.NaoLocationService;
import com.Quasalix.Indooroopilly.StoragePaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import quasalix.android.integration.polestar.QuasalixPolestarIntegrator.NAO_MODE;

/**
 * Starts the location service with Robolectric as its Android host, binds QuasalixPolestarIntegrator
 * to it and prints what the client gets. Arguments: EMULATOR file.kml, or PRODUCTION file.pdb.
 */
public class NaoClientExample {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: NaoClientExample EMULATOR|PRODUCTION <kml file | pdb file>");
            System.exit(2);
        }
        // Robolectric loads Host in its own class loader: the arguments go over as properties.
        System.setProperty("nao.example.mode", args[0]);
        System.setProperty("nao.example.file", new File(args[1]).getAbsolutePath());
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            NAO_MODE mode = NAO_MODE.valueOf(System.getProperty("nao.example.mode"));
            String file = System.getProperty("nao.example.file");
            Application app = RuntimeEnvironment.getApplication();

            ServiceController<NaoLocationService> service = Robolectric.buildService(NaoLocationService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, NaoLocationService.class), service.get().onBind(new Intent()));
            String pdb = null;
            if (mode == NAO_MODE.EMULATOR) {
                File kml = new StoragePaths().getNaoKmlFile();
                kml.getParentFile().mkdirs();
                Files.copy(Paths.get(file), kml.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                pdb = file;
            }

            QuasalixPolestarIntegrator client = new QuasalixPolestarIntegrator(app, mode, pdb, pdb);
            shadowOf(Looper.getMainLooper()).idle();
            // Prints each new location until none has come for three seconds.
            Location last = null;
            for (long quietSince = System.currentTimeMillis(); System.currentTimeMillis() - quietSince < 3000; Thread.sleep(20)) {
                Location location = client.getLocation();
                if (location != null && location != last) {
                    last = location;
                    quietSince = System.currentTimeMillis();
                    System.out.println("location: lat=" + location.getLatitude() + " lon=" + location.getLongitude()
                            + " alt=" + location.getAltitude() + (location.hasAccuracy() ? " acc=" + location.getAccuracy() : ""));
                }
            }
            System.out.println("status: " + client.getStatus());
            System.out.println("status string: " + client.getStatusString());
            client.release();
            service.destroy();
        }
    }
}
