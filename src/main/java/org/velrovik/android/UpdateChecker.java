/*
 * Finds, fetches and installs a newer build of this app. check reads a JSON manifest and returns
 * an Info only when its versionCode is above the installed one. download streams Info.url into the
 * cache, hashing the bytes as it writes them, and returns the file only if the hash matches.
 * install feeds that file to a PackageInstaller session and shows the system's confirm screen
 * through a receiver registered for ACTION_STATUS. All network reads go through open, which sets
 * the timeouts and requires HTTP 200, and through copy, which moves 64 KiB chunks.
 */
package org.velrovik.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * App updates: reads the update manifest (JSON) at the string resource update_manifest_url,
 * downloads a newer package with its SHA-256 checked, and hands it to the system installer,
 * which asks the user to confirm. The manifest holds versionCode, versionName, notes, url (may be
 * relative to the manifest's address) and sha256. An empty update_manifest_url turns updates off.
 */
final class UpdateChecker {

    /** A newer version offered by the update manifest. */
    static final class Info {
        final String versionName;
        final String notes;
        /**
         * Already resolved against the manifest's own address, so a relative "app.apk" in the
         * manifest points into the manifest's folder, while an absolute URL is kept as it is.
         */
        final URL url;
        /**
         * Expected hex digest from the manifest; download compares it without regard to case.
         */
        final String sha256;

        Info(String versionName, String notes, URL url, String sha256) {
            this.versionName = versionName;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
        }
    }

    /**
     * Called by copy after every chunk with the running byte count; total is -1 when the server
     * sent no content length.
     */
    interface Progress {
        void progress(long done, long total);
    }

    /**
     * The receiver's filter and the PendingIntent given to the session both use this action, so
     * they must stay equal.
     */
    private static final String ACTION_STATUS = "org.velrovik.android.UPDATE_STATUS";

    static boolean enabled(Context context) {
        return !context.getString(R.string.update_manifest_url).isEmpty();
    }

    private static PackageInfo installed(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static String installedVersionName(Context context) {
        return installed(context).versionName;
    }

    /** Returns the newer version the manifest offers, or null when the installed one is current. */
    static Info check(Context context) throws Exception {
        // Throws rather than returning null, so a caller can tell "updates off" apart from
        // "already current".
        if (!enabled(context)) throw new IOException("update checks are off in this build");
        URL manifest = new URL(context.getString(R.string.update_manifest_url));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The whole manifest is buffered in memory, with no digest and no progress reporting.
        try (InputStream in = open((HttpURLConnection) manifest.openConnection())) {
            copy(in, buf, null, -1, null);
        }
        JSONObject json = new JSONObject(buf.toString("UTF-8"));
        // An equal version code counts as current. Installed 42 with manifest 42 gives null;
        // manifest 43 gives an Info. A missing versionCode, versionName, url or sha256 makes
        // org.json throw; a missing notes becomes "".
        if (json.getLong("versionCode") <= installed(context).getLongVersionCode()) return null;
        return new Info(json.getString("versionName"), json.optString("notes", ""),
                new URL(manifest, json.getString("url")), json.getString("sha256"));
    }

    /** Downloads the package into the cache and checks its SHA-256; a damaged file is deleted. */
    static File download(Context context, Info info, Progress listener) throws Exception {
        // Fixed name in the cache folder, so each download truncates and replaces the previous
        // file.
        File file = new File(context.getCacheDir(), "update.apk");
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = (HttpURLConnection) info.url.openConnection();
        try (InputStream in = open(connection); OutputStream out = new FileOutputStream(file)) {
            // The digest covers exactly the bytes written to the file, in the same pass. A missing
            // Content-Length reaches the listener as -1.
            copy(in, out, md, connection.getContentLengthLong(), listener);
        }
        // The digest comes out as hex text so it can be compared with the manifest string.
        String sha = IsoInstaller.hex(md.digest());
        if (!sha.equalsIgnoreCase(info.sha256)) {
            file.delete();
            throw new IOException("the download is damaged (SHA-256 " + sha + ", expected " + info.sha256 + ")");
        }
        return file;
    }

    /**
     * Writes the package into a PackageInstaller session and commits it; the system answers with
     * STATUS_PENDING_USER_ACTION, whose intent asks the user to confirm the update.
     */
    static void install(Context context, File apk) throws IOException {
        // Uses the application context for the receiver and for starting the confirm activity,
        // since the broadcast can arrive after the calling screen is gone.
        Context app = context.getApplicationContext();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // The package is written under the name "update.apk" with its declared length. fsync
            // runs before commit so the session's data is on disk first.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                copy(in, out, null, -1, null);
                session.fsync(out);
            }
            // On any status other than PENDING_USER_ACTION, the receiver unregisters itself; a
            // missing extra counts as STATUS_FAILURE. On the pending status it launches the
            // system's confirm intent and stays registered, so the final status still reaches it.
            app.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent intent) {
                    if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                            != PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        app.unregisterReceiver(this);
                        return;
                    }
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }, new IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
            // The session id is the request code, giving each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add the status and confirm-intent extras.
            PendingIntent status = PendingIntent.getBroadcast(app, id,
                    new Intent(ACTION_STATUS).setPackage(app.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit returns at once; the outcome arrives later as an ACTION_STATUS broadcast. The
            // session is closed as the try block ends.
            session.commit(status.getIntentSender());
        }
    }

    private static InputStream open(HttpURLConnection connection) throws IOException {
        // Timeouts are 10 s to connect and 30 s between reads. Any status other than 200 throws
        // with the code and URL.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out, MessageDigest md, long total, Progress listener)
            throws IOException {
        byte[] chunk = new byte[65536];
        long done = 0;
        // Loops until read reports no more bytes. A 150000-byte stream read in full chunks reports
        // 65536, 131072, then 150000.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
            if (md != null) md.update(chunk, 0, n);
            done += n;
            if (listener != null) listener.progress(done, total);
        }
    }

    private UpdateChecker() {}
}
