/*
 * Tests driver zip imports under Robolectric, both through DriverImport.importZip and through the
 * launcher's import button and its file picker. Each test builds its zips in temp files and checks
 * what lands in files/drivers/custom, in the "options" preferences and in the launch arguments.
 * The failure test imports a good driver first, then checks that three kinds of bad input leave
 * that driver, its preferences and the drivers folder untouched.
 */
package org.velrovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DriverImportTest {
    /** A zip of {name, text} entries. */
    private static Uri zip(String... entries) throws Exception {
        File f = File.createTempFile("driver", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            // Arguments come in pairs: an even index is an entry name and the next is its text.
            // zip("a.so", "1", "b.so", "2") writes two entries.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return Uri.fromFile(f);
    }

    /**
     * Returns the message of a DriverImport.Failure. Any other exception propagates, and a
     * successful import fails the test.
     */
    private static String failure(Uri uri) throws Exception {
        try {
            DriverImport.importZip(RuntimeEnvironment.getApplication(), uri);
        } catch (DriverImport.Failure e) {
            return e.getMessage();
        }
        throw new AssertionError("imported");
    }

    /** A document provider that opens no file: the content resolver hands back no stream. */
    public static class NoStreamProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) { return null; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void launcherImportsADriverZip() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        Host.click(a, "Import graphics driver (.zip)");
        // The import button starts a picker for a result; the test answers that same intent with a
        // zip.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The library sits inside a subfolder beside a README, and only the .so file's own name
        // ends up in drivers/custom.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(zip("turnip/lib/libvulkan_freedreno.so", "ELF", "README.md", "docs")));
        // Waits for the driver-import worker and runs what it posted to the UI thread.
        Host.settle();
        assertEquals("Driver imported: libvulkan_freedreno.so. Graphics driver set to it; if it cannot run on "
                + "this GPU the game uses the phone's own driver instead.", Host.text(a, "installStatus"));
        File custom = new File(a.getFilesDir(), "drivers/custom");
        assertArrayEquals(new String[]{"libvulkan_freedreno.so"}, custom.list());
        // The stored driver choice becomes 4, and the driver button shows it as Custom with the
        // library name.
        assertEquals(4, a.getSharedPreferences("options", Context.MODE_PRIVATE).getInt("gpu_driver", 0));
        assertEquals("Graphics driver: Custom: libvulkan_freedreno.so", Host.text(a, "driverButton"));
        assertTrue(java.util.Arrays.asList(LaunchConfig.buildArguments(a))
                .contains("--android_vulkan_driver_lib=libvulkan_freedreno.so"));
    }

    @Test
    public void metaJsonNamesTheDriverAndItsLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With a meta.json, name and driverVersion form the returned label "name (version)", and
        // libraryName picks b.so out of the two libraries.
        assertEquals("Turnip (24.3)", DriverImport.importZip(context, zip("a.so", "1", "b.so", "2",
                "meta.json", "{\"name\": \"Turnip\", \"driverVersion\": \"24.3\", \"libraryName\": \"b.so\"}")));
        SharedPreferences options = context.getSharedPreferences("options", Context.MODE_PRIVATE);
        assertEquals("b.so", options.getString("custom_driver_lib", null));
        // A libraryName absent from the zip is ignored: the only .so, a.so, is used, and with no
        // name in meta.json the label is the library name.
        assertEquals("a.so", DriverImport.importZip(context, zip("a.so", "1", "meta.json", "{\"libraryName\": \"c.so\"}")));
        assertEquals("a.so", options.getString("custom_driver_lib", null));
    }

    @Test
    public void failedImportsKeepTheOldDriver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The baseline driver that every failure below must leave in place.
        DriverImport.importZip(context, zip("old.so", "old"));
        File notZip = File.createTempFile("driver", ".zip");
        Files.write(notZip.toPath(), "just text".getBytes());
        // A text file with a .zip name is refused as not a zip.
        assertTrue(failure(Uri.fromFile(notZip)).startsWith("This is not a zip file"));
        assertEquals("No driver library (.so) in this zip.", failure(zip("readme.txt", "x", "meta.json", "{}")));
        // Registers the no-stream provider under the authority used by the next URI.
        Robolectric.setupContentProvider(NoStreamProvider.class, "org.velrovik.nostream");
        assertEquals("Could not open the file.", failure(Uri.parse("content://org.velrovik.nostream/driver.zip")));
        assertArrayEquals(new String[]{"old.so"}, new File(context.getFilesDir(), "drivers/custom").list());
        assertEquals("old.so", context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getString("custom_driver_name", null));
        // Only "custom" remains under drivers, so failed attempts left no extra folders behind.
        assertArrayEquals(new String[]{"custom"}, new File(context.getFilesDir(), "drivers").list());
    }
}
