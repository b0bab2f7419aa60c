/*
 * Copies the .so libraries and an optional meta.json out of a zip the user picked into a fresh
 * staging directory. It then swaps that directory in place of files/drivers/custom and records the
 * chosen driver in the "options" preferences. importZip runs the whole flow, and deleteTree clears
 * staging on every failure path. Failure carries a message meant for the user, while IOException
 * covers file system errors. The caller receives the display name, which is also stored as
 * custom_driver_name.
 */
package org.velrovik.android;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Imports a custom driver: unzips a driver package picked by the user (any zip holding
 * the driver .so) into files/drivers/custom/.
 */
final class DriverImport {
  /**
   * Caps the summed bytes of all extracted .so files, not the zip size: 200 << 20 is 209,715,200
   * bytes, and crossing it mid-copy aborts the import.
   */
  private static final long MAX_TOTAL = 200L << 20; // 200 MB safety cap

  /**
   * Its message is shown to the user as is.
   */
  static final class Failure extends Exception {
    Failure(String message) {
      super(message);
    }
  }

  /**
   * Unzips a driver package into files/drivers/custom/. Only .so files and meta.json are
   * taken; meta.json's "libraryName" may pick the main library, otherwise the first .so
   * wins.
   * Everything happens in a staging directory that only then replaces custom/ (a broken
   * zip leaves the old driver intact).
   * @return the detected driver name for display.
   */
  static String importZip(Context context, Uri uri) throws Failure, IOException {
    File drivers = new File(context.getFilesDir(), "drivers");
    File staging = new File(drivers, "custom.tmp");
    // Clears leftovers of an interrupted import so that staging starts empty.
    deleteTree(staging);
    if (!staging.mkdirs()) {
      throw new IOException("cannot create " + staging);
    }
    int entries = 0;
    String libraryName = null;
    String meta = null;
    // A provider that cannot open the document gives a null stream; the zip stream then gets an
    // empty one, so that the check below reports it.
    try (InputStream in = context.getContentResolver().openInputStream(uri);
        ZipInputStream zip = new ZipInputStream(in != null ? in : new ByteArrayInputStream(new byte[0]))) {
      if (in == null) {
        throw new Failure("Could not open the file.");
      }
      long total = 0;
      byte[] buffer = new byte[64 * 1024];
      // entries also counts directories, so it stays 0 only when no entry is read at all, which is
      // later reported as not being a zip.
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries++;
        if (entry.isDirectory()) {
          continue;
        }
        // Flatten to the basename - guards against "../" zip-slip paths.
        String name = entry.getName();
        // For example, "lib/arm64-v8a/../libfoo.so" becomes "libfoo.so"; every file lands directly
        // in staging, and a repeated basename overwrites the earlier file.
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.substring(name.lastIndexOf('\\') + 1);
        boolean isLib = name.endsWith(".so");
        boolean isMeta = name.equalsIgnoreCase("meta.json");
        if ((!isLib && !isMeta) || name.startsWith(".") || name.isEmpty()) {
          continue; // docs, headers, hidden files
        }
        if (isMeta) { // small; truncate to MAX_META to bound memory.
          ByteArrayOutputStream sink = new ByteArrayOutputStream();
          int n;
          // The cap is checked after each read, so the text can reach MAX_META plus one buffer; a
          // later meta.json replaces an earlier one.
          while ((n = zip.read(buffer)) > 0 && sink.size() < MAX_META) {
            sink.write(buffer, 0, n);
          }
          meta = sink.toString("UTF-8");
          continue;
        }
        try (OutputStream out = new FileOutputStream(new File(staging, name))) {
          for (int n; (n = zip.read(buffer)) > 0; ) {
            total += n;
            if (total > MAX_TOTAL) {
              throw new Failure("The zip is too large to be a driver package.");
            }
            out.write(buffer, 0, n);
          }
        }
        if (libraryName == null) {
          libraryName = name; // first .so -> the main driver if there are several
        }
      }
    } catch (ZipException e) {
      deleteTree(staging);
      throw new Failure("This is not a zip file (pick the driver .zip, e.g. a Turnip release).");
    } catch (Failure | IOException e) {
      deleteTree(staging);
      throw e;
    }
    if (libraryName == null) {
      deleteTree(staging);
      throw new Failure(entries == 0 ? "This is not a zip file (pick the driver .zip, e.g. a Turnip release)."
                                : "No driver library (.so) in this zip.");
    }

    // meta.json "libraryName" decides which .so is the main driver.
    String driverName = null;
    if (meta != null) {
      try {
        JSONObject json = new JSONObject(meta);
        driverName = json.optString("name", null);
        try { // secondary metadata - a malformed field must not abort a valid import
          String declared = json.optString("libraryName", null);
          // A declared library wins only if that file was actually extracted; otherwise the first
          // .so stays the main one.
          if (declared != null && new File(staging, declared).isFile()) {
            libraryName = declared;
          }
          String driverVersion = json.optString("driverVersion", null);
          // For example, name "MyDriver" with driverVersion "2.1" is shown as "MyDriver (2.1)"; a
          // version without a name is ignored.
          if (driverName != null && driverVersion != null && !driverVersion.isEmpty()) {
            driverName = driverName + " (" + driverVersion + ")";
          }
        } catch (Exception ignored) {
        }
      } catch (Exception ignored) { // unparsable meta.json -> fall back to the library name
      }
    }
    if (driverName == null || driverName.isEmpty()) {
      driverName = libraryName;
    }

    // The package is complete - put it in place atomically-ish (rename), then the name.
    File custom = new File(drivers, "custom");
    // The old driver is removed only once staging holds a complete package.
    deleteTree(custom);
    if (!staging.renameTo(custom)) {
      deleteTree(staging);
      throw new IOException("cannot move the driver into place");
    }
    new File(drivers, ".failed_custom").delete(); // new package -> old marker obsolete
    context.getSharedPreferences("options", Context.MODE_PRIVATE)
        .edit()
        .putString("custom_driver_name", driverName)
        .putString("custom_driver_lib", libraryName)
        .apply();
    return driverName;
  }

  /**
   * 64 << 10 is 65,536 bytes.
   */
  private static final long MAX_META = 64 << 10;

  /**
   * Works depth-first, since File.delete removes only empty directories; failures are ignored, and
   * a missing path does nothing.
   */
  private static void deleteTree(File dir) {
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    dir.delete();
  }

  private DriverImport() {}
}
