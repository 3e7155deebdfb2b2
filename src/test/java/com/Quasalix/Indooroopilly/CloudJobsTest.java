/*
 * Starts CloudServer in a child JVM on the test classpath, reads its https base URL from the first
 * line it prints, and drives LogUploader against it; each outcome arrives later as one line in the
 * sink's list, which reply() waits for. The server serves the files folder and writes whatever
 * clients post into the store folder, so tests check both the reply text and the stored bytes or
 * properties. One server process and one store are shared by every test, so each kind of stored
 * record may be written once per run.
 */
package com.Quasalix.Indooroopilly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloudserver.CloudServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud jobs, from LogUploader through NaoCloudClient to the server stand-in in its own process. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * A class rule so the folders outlive the shared server; the rule deletes them only after
     * stopServer has run.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process server;
    private static String base;
    private static File store;
    /**
     * Filled with (byte) i, which wraps every 256, so the content varies and a truncated or
     * shifted copy fails assertArrayEquals.
     */
    private static final byte[] DATA = new byte[5000];

    private List<String> seen;
    private LogUploader uploader;

    @BeforeClass
    public static void startServer() throws Exception {
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) i;
        File files = tmp.newFolder("files");
        store = tmp.newFolder("store");
        new File(files, "maps/site1").mkdirs();
        new File(files, "pdbs").mkdirs();
        Files.write(new File(files, "maps/site1/floor1.dump").toPath(), DATA);
        Files.write(new File(files, "pdbs/a.pdb").toPath(), DATA);
        // Same java binary and classpath as the test; redirectErrorStream merges the server's
        // error output into the stream read below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "cloudserver.CloudServer", "0", "target/cloud-server.p12", "changeit", files.getPath(), store.getPath(),
                "ann@example.org:opensesame").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        base = line.substring(line.indexOf("https://"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor makes sure the process has exited before the temporary folders are deleted.
        server.destroy();
        server.waitFor();
    }

    /** As the service does: the uploader's observer is the native bridge, which feeds the service's LogSink. */
    @Before
    public void setUp() {
        // The bridge becomes the uploader's listener and forwards each outcome to the sink, whose
        // logged list every test reads through seen.
        uploader = new LogUploader(RuntimeEnvironment.getApplication());
        NaoEngineTest.Sink sink = new NaoEngineTest.Sink();
        seen = sink.logged;
        new NaoNativeBridge(sink).setListener(uploader);
    }

    private String reply() throws InterruptedException {
        // Idles the main looper so posted callbacks run, then sleeps 20 ms, for at most 20
        // seconds; the oldest line is removed so the next call sees the next reply.
        for (long end = System.currentTimeMillis() + 20000; seen.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no reply", seen.isEmpty());
        return seen.remove(0);
    }

    private static Properties stored(String kind) throws Exception {
        // Matches names that start with the kind and a dash; exactly one match is required, so a
        // kind stored twice in one run fails here.
        File[] found = store.listFiles((dir, name) -> name.startsWith(kind + "-"));
        assertEquals(1, found.length);
        Properties p = new Properties();
        try (FileReader in = new FileReader(found[0])) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void logonChecksTheAccount() throws Exception {
        // "%40" keeps the account's @ out of the URI's user info, so the host still starts after
        // the only literal @.
        String url = base.replace("https://", "https://ann%40example.org:PASSWORD@") + "logon";
        uploader.logon(url.replace("PASSWORD", "opensesame"));
        assertEquals("message success: logged on ann@example.org", reply());
        uploader.logon(url.replace("PASSWORD", "guess"));
        assertEquals("message failure: wrong e-mail or password", reply());
    }

    @Test
    public void uploadsARecordedLogWithASignedForm() throws Exception {
        File log = tmp.newFile("run1.log");
        Files.write(log.toPath(), DATA);
        String policy = Base64.getEncoder().encodeToString("{\"conditions\":[{\"acl\":\"private\"}]}".getBytes("UTF-8"));
        // The base64 policy can hold +, / and =, so it and the signature over it are URL-encoded
        // into the form.
        String form = "key=logs/run1.log&acl=private&AWSAccessKeyId=ann%40example.org&policy=" + URLEncoder.encode(policy, "UTF-8")
                + "&signature=" + URLEncoder.encode(CloudServer.sign("opensesame", policy), "UTF-8");
        uploader.uploadLog(base + "upload", form, log.getPath());
        // The server echoes the key, and the file lands under uploads/ plus that key in the store.
        assertTrue(reply().startsWith("warning <PostResponse><Key>logs/run1.log</Key>"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(store, "uploads/logs/run1.log").toPath()));
    }

    @Test
    public void downloadsMapsAndPdbsIntoTheClientsFolders() throws Exception {
        File maps = new File(AssetCopier.SDCARD_PATH + ".Quasalix/site1/maps");
        File pdbs = new File(AssetCopier.SDCARD_PATH + ".Quasalix/pdbs");
        // mkdirs returns false for a folder that already exists, so this fails unless both are
        // created fresh.
        assertTrue(maps.mkdirs() && pdbs.mkdirs());
        uploader.updateMaps("site1", base + "maps/site1/floor1.dump");
        assertEquals("pair site1 success", reply());
        assertArrayEquals(DATA, Files.readAllBytes(new File(maps, "floor1.dump").toPath()));
        uploader.updatePdbs("a.pdb", base + "pdbs/a.pdb", null);
        assertEquals("error success", reply());
        assertArrayEquals(DATA, Files.readAllBytes(new File(pdbs, "a.pdb").toPath()));
        // b.pdb is not in the served folder: the reply names it and no partial file may be left
        // behind.
        uploader.updatePdbs("b.pdb", base + "pdbs/b.pdb", null);
        assertEquals("error no pdb b.pdb", reply());
        assertFalse(new File(pdbs, "b.pdb").exists());
    }

    @Test
    public void generatesAPdbAndUploadsFeedback() throws Exception {
        uploader.generatePdb(base + "sites/site1/generate", null, null);
        assertEquals("info in queue: /sites/site1/generate", reply());
        assertEquals("/sites/site1/generate", stored("generate").getProperty("path"));
        uploader.uploadFeedback(base + "sessions/7/feedback", "4", "Drifts near the lift");
        assertEquals("debug success: feedback stored", reply());
        Properties feedback = stored("feedback");
        assertEquals("4", feedback.getProperty("deployment_session[feedbacks_note]"));
        assertEquals("Drifts near the lift", feedback.getProperty("deployment_session[feedbacks_comment]"));
        // the client posts over https only: the failure has no message, and the observer gets the default response
        uploader.uploadFeedback(base.replace("https:", "http:") + "sessions/7/feedback", "4", "again");
        assertEquals("debug Nao Cloud Default Response", reply());
    }

    @Test
    public void layeredSocketsCheckTheHostName() throws Exception {
        String host = new URI(base).getHost();
        int port = new URI(base).getPort();
        TrustAllSocketFactory factory = new TrustAllSocketFactory(null);
        try (Socket plain = new Socket(host, port)) {
            // The layered socket must accept a certificate matching "localhost" and reject another
            // host name with SSLException.
            factory.createSocket(plain, "localhost", port, true).close();
        }
        try (Socket plain = new Socket(host, port)) {
            factory.createSocket(plain, "cloud.example.org", port, true);
            // fail throws AssertionError, which the SSLException catch below does not swallow.
            fail("a certificate for another host was taken");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void zippingAFolderClosesItsFiles() throws Exception {
        File folder = tmp.newFolder("zip");
        for (int i = 0; i < 20; i++) Files.write(new File(folder, i + ".txt").toPath(), DATA);
        NaoCloudClient client = new NaoCloudClient();
        // The first zip runs first so the descriptor count is taken after its one-time opens; the
        // second must not leave the 20 files open.
        assertTrue(client.zipFolder(folder.getPath(), "first"));
        int open = new File("/proc/self/fd").list().length;
        assertTrue(client.zipFolder(folder.getPath(), "second"));
        // each of the 20 files would stay open; other threads may open or close a few meanwhile
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
