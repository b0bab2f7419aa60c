/*
 * Tests the launcher's update check and download against a local HttpServer serving files from
 * stubs/update. Before each test, the server on localhost:8765 starts with the stub manifest and
 * APK, and it stops after the test. Tests replace or remove map entries to change what the next
 * request sees. Results are read from the install message, the update button, the cached APK and
 * the PackageInstaller sessions, including the bytes RecordingSession captured.
 */
package org.velrovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The update check and download against a server on the port that update_manifest_url names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The handler reads this map on each request, so changes made during a test affect later
     * requests.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        for (String name : new String[]{"update.json", "rb2-1.1.apk"}) {
            served.put("/" + name, Files.readAllBytes(new File("stubs/update", name).toPath()));
        }
        // Fixed port, matching the address in the manifest URL that the app requests.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which goes with the 404 for a path that is not served.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
    }

    @After
    public void stop() { server.stop(0); }

    /**
     * Clicks the update button, waits for the background check or download, and returns the
     * message it leaves.
     */
    private String tapUpdate(LauncherActivity a) throws Exception {
        Host.<Button>field(a, "updateButton").performClick();
        Host.settle();
        return Host.text(a, "installStatus");
    }

    /**
     * Replaces the manifest that the next request receives.
     */
    private void manifest(String json) { served.put("/update.json", json.getBytes()); }

    @Test
    public void newerVersionIsOfferedDownloadedVerifiedAndHandedToTheInstaller() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        Host.settle();   // the silent check at start finds the update
        assertEquals("Update to v1.1", Host.text(a, "updateButton"));
        assertEquals("Update available: v1.1 - Placeholder update served from stubs/update."
                + "  (tap \"Update to v1.1\")", Host.text(a, "installStatus"));
        // The start-up check has already found v1.1, so this click downloads and verifies it.
        assertEquals("Download verified. Confirm the update in the Android dialog; your game and saves are kept.",
                tapUpdate(a));
        // The verified APK is kept as update.apk in the cache directory, byte for byte as served.
        assertArrayEquals(served.get("/rb2-1.1.apk"),
                Files.readAllBytes(new File(a.getCacheDir(), "update.apk").toPath()));
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        // One installer session is opened, and it receives exactly the downloaded bytes.
        assertArrayEquals(served.get("/rb2-1.1.apk"), RecordingSession.written.toByteArray());
    }

    @Test
    public void checkFailuresAndCurrentVersion() throws Exception {
        // versionCode 1 is treated as the installed version, so no update is offered.
        manifest("{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"x.apk\", \"sha256\": \"00\"}");
        LauncherActivity a = Host.launch(null).get();
        Host.settle();   // the silent check at start says nothing
        assertTrue(Host.text(a, "installStatus").startsWith("First time: "));
        assertEquals("You have the latest version (v1.0).", tapUpdate(a));
        assertEquals("Check for updates", Host.text(a, "updateButton"));
        // An unreadable manifest gives a check failure, not an update.
        manifest("not json");
        assertTrue(tapUpdate(a).startsWith("Could not check for updates: "));
        served.remove("/update.json");
        // The error names the HTTP status and the full manifest URL.
        assertEquals("Could not check for updates: HTTP 404 from http://localhost:8765/update.json", tapUpdate(a));
    }

    @Test
    public void damagedDownloadIsNotInstalled() throws Exception {
        // Rewrites the stub manifest's sha256 to a different 64-digit value, so the downloaded
        // bytes no longer match it.
        manifest(new String(served.get("/update.json")).replaceAll("\"sha256\": \"\\w+\"", "\"sha256\": \"" + "0".repeat(64) + "\""));
        LauncherActivity a = Host.launch(null).get();
        Host.settle();
        String message = tapUpdate(a);
        assertTrue(message, message.startsWith("Update failed: the download is damaged (SHA-256 "));
        // On a digest mismatch the download is deleted and no installer session is opened.
        assertFalse(new File(a.getCacheDir(), "update.apk").exists());
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
