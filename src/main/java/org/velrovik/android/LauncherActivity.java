/*
 * Builds the launcher screen in code as a scrolling column of buttons over a monospace status
 * report, and routes each button to a handler. Option buttons change a saved LaunchConfig setting
 * and then relabel the buttons. Slow work runs on its own named thread: disc-image install, driver
 * import, update check and download, art extraction and the Vulkan probe. Each thread posts its
 * result back with runOnUiThread, where the labels and the report are rebuilt. The installing and
 * updating flags keep a second install, pick or update from starting while one is running. Results
 * from the document picker come back through onActivityResult and are told apart by request code.
 */
package org.velrovik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Launcher: install the game from a disc image picked with the document picker,
 * then launch it. Also offers graphics options, driver import, update checks and
 * a Vulkan capability probe.
 */
public class LauncherActivity extends Activity {
    /**
     * Request codes for the two document pickers; onActivityResult tells the results apart only by
     * these values, so the two must differ.
     */
    private static final int PICK_ISO = 1;
    private static final int PICK_DRIVER = 7302;

    /** Accepted SHA-256 hashes of the game executable (default.xex). */
    static final String[] ACCEPTED_XEX_SHA256 = {
            "d0291e647c33a5837a5d3521198ecb67a4e8d9bee80bbf691254a234e3ee989c",
    };

    /**
     * Multi-line device and install report that refresh rewrites in full on each call.
     */
    private TextView status;
    /**
     * One-line messages for install, import and update progress; updateInstallLabels writes the
     * first-run hint only while this is empty.
     */
    private TextView installStatus;
    private Button   playButton;
    private Button   installButton;
    private Button   updateButton;
    private Button   resolutionButton;
    private Button   upscalerButton;
    private Button   frameGenButton;
    private Button   driverButton;
    private Button   showFpsButton;
    /**
     * Appended at the end of every refresh. It shows "(running...)" while the probe thread works
     * and the finished report afterwards.
     */
    private String probeReport = "(probe not run yet)";
    /**
     * True from the moment an ISO is picked until the install thread's result is posted.
     * startGame, pickIso, pickDriver and onUpdateButton return early while it is set.
     */
    private volatile boolean installing;
    /**
     * Set while an update check or download runs, so that onUpdateButton ignores further taps.
     */
    private volatile boolean updating;
    /**
     * Result of the last update check. When it is non-null, the update button downloads it instead
     * of checking again; a later check that finds nothing sets it back to null.
     */
    private UpdateChecker.Info pendingUpdate;

    /**
     * Moves to the entry after the saved scale, wrapping from the last entry to the first. With
     * three scales and the current one at index 2, (2 + 1) % 3 = 0 picks the first. A saved value
     * that is not in the list leaves next at scales[0].
     */
    private void nextRenderScale() {
        int current = LaunchConfig.renderScale(this);
        int[] scales = LaunchConfig.RENDER_SCALES;
        int next = scales[0];
        for (int i = 0; i < scales.length; i++) {
            if (scales[i] == current) next = scales[(i + 1) % scales.length];
        }
        LaunchConfig.setRenderScale(this, next);
        updateOptionLabels();
    }

    /**
     * Rereads every option from LaunchConfig, so each setter call followed by this keeps the
     * button text in step with the stored settings.
     */
    private void updateOptionLabels() {
        int scale = LaunchConfig.renderScale(this);
        resolutionButton.setText("Resolution: " + scale + "% (" + LaunchConfig.renderSize(scale)
                + ")" + (scale == 100 ? " native" : ""));
        upscalerButton.setText("Upscaler: " + (LaunchConfig.fsr(this) ? "FSR 1" : "bilinear"));
        int mode = LaunchConfig.fpsMode(this);
        // The clamp keeps the array index in range: a stored mode below 0 shows the first label,
        // and one past the end shows the last.
        frameGenButton.setText("Frame rate: "
                + LaunchConfig.FPS_MODES[Math.max(0, Math.min(mode, LaunchConfig.FPS_MODES.length - 1))]);
        driverButton.setText("Graphics driver: " + LaunchConfig.driverLabel(this));
        showFpsButton.setText("Show FPS: " + (LaunchConfig.showFps(this) ? "on" : "off"));
    }

    // Click handlers for the buttons set up in onCreate.
    private void onPlayClick(View view) { startGame(); }

    private void onProbeClick(View view) { runProbe(); }

    private void onRefreshClick(View view) { refresh(); }

    private void onLicensesClick(View view) { showLicenses(); }

    private void onInstallClick(View view) { pickIso(); }

    private void onTouchPreviewClick(View view) {
        startActivity(new Intent(this, TouchPreviewActivity.class));
    }

    private void onUpdateClick(View view) { onUpdateButton(); }

    private void onResolutionClick(View view) { nextRenderScale(); }

    private void onFrameRateClick(View view) {
        // Switches only between modes 2 and 3. A stored 2 becomes 3, and any other value, 3
        // included, becomes 2.
        LaunchConfig.setFpsMode(this, LaunchConfig.fpsMode(this) == 2 ? 3 : 2);
        updateOptionLabels();
    }

    private void onUpscalerClick(View view) {
        LaunchConfig.setFsr(this, !LaunchConfig.fsr(this));
        updateOptionLabels();
    }

    private void onShowFpsClick(View view) {
        LaunchConfig.setShowFps(this, !LaunchConfig.showFps(this));
        updateOptionLabels();
    }

    private void onDriverClick(View view) {
        LaunchConfig.setDriverChoice(this, LaunchConfig.nextDriverChoice(this));
        updateOptionLabels();
        // refresh is also needed because the report's graphics driver line reads the same setting.
        refresh();
    }

    private void onImportDriverClick(View view) { pickDriver(); }

    /**
     * Views are built before updateOptionLabels and updateInstallLabels run, because both write to
     * the button fields. The background art is read only here, so extractArt recreates the
     * activity once it has written the picture.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(16), dp(16), dp(16));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_port_full);
        column.addView(logo);
        installStatus = new TextView(this);
        installStatus.setPadding(0, dp(8), 0, dp(8));
        column.addView(installStatus);
        playButton = button("Play", this::onPlayClick);
        installButton = button("", this::onInstallClick);
        updateButton = button("Check for updates", this::onUpdateClick);
        resolutionButton = button("", this::onResolutionClick);
        frameGenButton = button("", this::onFrameRateClick);
        upscalerButton = button("", this::onUpscalerClick);
        showFpsButton = button("", this::onShowFpsClick);
        driverButton = button("", this::onDriverClick);
        // Sets the on-screen order. The import, touch preview, probe, refresh and licence buttons
        // are made inline and kept in no field.
        for (Button b : new Button[]{playButton, installButton, resolutionButton, upscalerButton,
                frameGenButton, showFpsButton, driverButton,
                button("Import graphics driver (.zip)", this::onImportDriverClick),
                button("Touch controls preview", this::onTouchPreviewClick), updateButton,
                button("Vulkan probe", this::onProbeClick), button("Refresh", this::onRefreshClick),
                button("Third-party licences", this::onLicensesClick)}) {
            column.addView(b);
        }
        status = new TextView(this);
        status.setTypeface(Typeface.MONOSPACE);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        status.setPadding(0, dp(12), 0, 0);
        column.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        // The game art from the installed nxeart package, dimmed so the text stays readable.
        File artFile = NxeArt.backgroundFile(this);
        // Drawable.createFromPath returns null when the file cannot be decoded, so the background
        // is set only for a usable picture.
        Drawable art = artFile.isFile() ? Drawable.createFromPath(artFile.getPath()) : null;
        if (art != null) {
            // Alpha 70 out of 255 dims the art.
            art.setAlpha(70);
            scroll.setBackground(art);
        }
        setContentView(scroll);
        extractArt(false);
        updateOptionLabels();
        updateInstallLabels();
        refresh();
        // An automatic check passes false, so it stays silent unless an update is found; errors
        // and "latest version" appear only for a tap.
        if (UpdateChecker.enabled(this)) checkForUpdates(false);
        // InGameMenu.restart relaunches the launcher with "play" to start the game at once; a
        // re-creation of the same launcher keeps that Intent and must not start it again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("play", false)) startGame();
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);   // keep the label as written, not uppercased
        b.setOnClickListener(click);
        return b;
    }

    /**
     * Converts density-independent pixels to whole pixels. At a display density of 2.0, dp(16)
     * gives 32.
     */
    private int dp(int v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private boolean gameInstalled() { return LaunchConfig.gameInstalled(this); }

    private void startGame() {
        // Blocked while an install runs. When the game is missing, the message quotes the install
        // button's current label and moves focus to that button.
        if (installing) return;
        if (!gameInstalled()) {
            installStatus.setText("Install the game first: tap \"" + installButton.getText()
                    + "\" and pick the disc image you made from your own copy.");
            installButton.requestFocus();
            return;
        }
        startActivity(new Intent(this, GameActivity.class));
    }

    /** Lets the player pick a graphics driver zip to import. */
    private void pickDriver() {
        if (installing) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(i, PICK_DRIVER);
    }

    /**
     * importZip runs off the UI thread. On success the driver choice switches to the custom one.
     * Both kinds of failure become a message, and the UI is updated on the UI thread on every
     * path.
     */
    private void importDriver(Uri uri) {
        installStatus.setText("Importing the driver...");
        new Thread(() -> {
            String result;
            try {
                String name = DriverImport.importZip(this, uri);
                LaunchConfig.setDriverChoice(this, LaunchConfig.DRIVER_CUSTOM);   // use it right away
                result = "Driver imported: " + name + ". Graphics driver set to it; if it cannot run on "
                        + "this GPU the game uses the phone's own driver instead.";
            } catch (DriverImport.Failure e) {
                result = "Driver not imported: " + e.getMessage();
            } catch (Throwable t) {                       // report anything else instead of crashing
                result = "Driver not imported: " + t;
            }
            final String message = result;
            runOnUiThread(() -> { installStatus.setText(message); updateOptionLabels(); refresh(); });
        }, "driver-import").start();
    }

    /**
     * clear=true deletes the stored picture first, so a fresh install gets new art. The thread
     * starts only when no picture exists and the game is installed, and recreate happens only
     * after ensureBackground reports the file is there. The next onCreate therefore finds the file
     * and starts no second thread, and its non-null saved state keeps a "play" Intent from
     * starting the game again.
     */
    private void extractArt(boolean clear) {
        if (clear) NxeArt.clear(this);
        if (!NxeArt.backgroundFile(this).isFile() && gameInstalled()) {
            new Thread(() -> {
                if (NxeArt.ensureBackground(this)) runOnUiThread(() -> recreate());
            }, "nxeart").start();
        }
    }

    private void pickIso() {
        if (installing) return;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");                                     // any file type
        startActivityForResult(i, PICK_ISO);
    }

    /**
     * Only a RESULT_OK with a non-null Uri is acted on, so cancelling either picker does nothing.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == PICK_DRIVER && res == RESULT_OK && data != null && data.getData() != null) {
            importDriver(data.getData());
        } else if (req == PICK_ISO && res == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            // The flag, the disabled buttons and the keep-screen-on flag are all set before the
            // thread starts, so taps during the long copy are ignored and the screen stays on.
            installing = true;
            playButton.setEnabled(false);
            installButton.setEnabled(false);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            installStatus.setText("Reading the disc image...");
            new Thread(() -> {
                String result;
                boolean ok = true;
                // A one-element array lets the progress lambda update the time of its last post.
                // Posts are at most one every 250 ms, and the calls between are dropped.
                long[] lastUi = {0};
                try {
                    result = IsoInstaller.install(this, uri, LaunchConfig.gameDataRoot(this), ACCEPTED_XEX_SHA256,
                            (done, total, text) -> {
                                long now = System.currentTimeMillis();      // throttle UI posts
                                if (now - lastUi[0] < 250) return;
                                lastUi[0] = now;
                                // With done = 3.5e9 and total = 7e9 this shows "Installing... 50%
                                // (3.5 / 7.0 GB)". A total of 0 shows 0% instead of dividing by
                                // zero.
                                String line = String.format(Locale.US,
                                        "Installing... %d%%  (%.1f / %.1f GB)  %s",
                                        total > 0 ? (int) (done * 100 / total) : 0,
                                        done / 1e9, total / 1e9, text);
                                runOnUiThread(() -> installStatus.setText(line));
                            });
                } catch (IsoInstaller.Failure e) {
                    result = e.getMessage();
                    ok = false;
                } catch (Throwable t) {                   // report anything else instead of crashing
                    result = "Install failed: " + t;
                    ok = false;
                }
                final boolean success = ok;
                final String message = result;
                // Every path ends here. Clearing the flag, enabling the buttons and dropping
                // keep-screen-on leaves the launcher usable after a failure too.
                runOnUiThread(() -> {
                    installing = false;
                    playButton.setEnabled(true);
                    installButton.setEnabled(true);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    installStatus.setText(success ? message + " Press Play." : "Not installed: " + message);
                    // After a successful install the old picture is deleted and new art is
                    // extracted from the new game data.
                    if (success) extractArt(true);        // fresh background for the new game
                    updateInstallLabels();
                    refresh();
                    (success ? playButton : installButton).requestFocus();
                });
            }, "iso-install").start();
        }
    }

    /**
     * The first tap checks for an update. If one is found the button is relabelled, and the next
     * tap downloads it. Taps are ignored during an install or other update work.
     */
    private void onUpdateButton() {
        if (updating || installing) return;
        if (pendingUpdate != null) downloadAndInstall(pendingUpdate);
        else checkForUpdates(true);
    }

    private void checkForUpdates(boolean userInitiated) {
        updating = true;
        updateButton.setText("Checking...");
        new Thread(() -> {
            UpdateChecker.Info info = null;
            String err = null;
            // Uses the exception's toString when it has no message, so the error text is never the
            // string "null".
            try { info = UpdateChecker.check(this); } catch (Throwable t) { err = t.getMessage() != null ? t.getMessage() : t.toString(); }
            final UpdateChecker.Info found = info;
            final String error = err;
            runOnUiThread(() -> {
                updating = false;
                pendingUpdate = found;
                if (found != null) {
                    updateButton.setText("Update to v" + found.versionName);
                    installStatus.setText("Update available: v" + found.versionName
                            + (found.notes.isEmpty() ? "" : " - " + found.notes)
                            + "  (tap \"Update to v" + found.versionName + "\")");
                } else {
                    updateButton.setText("Check for updates");
                    // With no update found, a tap-started check reports either the error or the
                    // installed version; an automatic check only resets the label.
                    if (userInitiated) installStatus.setText(error != null
                            ? "Could not check for updates: " + error
                            : "You have the latest version (v" + UpdateChecker.installedVersionName(this) + ").");
                }
            });
        }, "update-check").start();
    }

    /**
     * The button is disabled and the screen kept on until the result is posted. Progress uses the
     * same 250 ms throttle as the install.
     */
    private void downloadAndInstall(UpdateChecker.Info info) {
        updating = true;
        updateButton.setEnabled(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new Thread(() -> {
            String result;
            try {
                long[] lastUi = {0};
                // install() asks the user to confirm the update
                UpdateChecker.install(this, UpdateChecker.download(this, info, (done, total) -> {
                    long now = System.currentTimeMillis();      // throttle UI posts
                    if (now - lastUi[0] < 250) return;
                    lastUi[0] = now;
                    // Bytes are shown as MB of 1e6 bytes. With 12e6 of 50e6 the text reads
                    // "Downloading v... 24%  (12 / 50 MB)", and a total of 0 shows 0%.
                    runOnUiThread(() -> installStatus.setText(String.format(Locale.US,
                            "Downloading v%s... %d%%  (%.0f / %.0f MB)", info.versionName,
                            total > 0 ? (int) (done * 100 / total) : 0, done / 1e6, total / 1e6)));
                }));
                // Reached only when both download and install returned without throwing.
                result = "Download verified. Confirm the update in the Android dialog; your game and saves are kept.";
            } catch (Throwable t) {
                result = "Update failed: " + t.getMessage();
            }
            final String message = result;
            runOnUiThread(() -> {
                updating = false;
                updateButton.setEnabled(true);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                installStatus.setText(message);
            });
        }, "update-download").start();
    }

    /**
     * Reads the bundled NOTICE.txt asset in 16 KB chunks and decodes it as UTF-8; an IOException
     * shows a fixed message instead.
     */
    private void showLicenses() {
        String text;
        try (InputStream in = getAssets().open("NOTICE.txt")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            text = buf.toString("UTF-8");
        } catch (IOException e) {
            text = "NOTICE.txt is missing from this build.";
        }
        TextView body = new TextView(this);        // monospace keeps the notice layout
        body.setText(text);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        body.setPadding(dp(12), dp(12), dp(12), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        new AlertDialog.Builder(this)
                .setTitle("Third-party licences")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show();
    }

    private void updateInstallLabels() {
        // The label depends on whether game data is found. The hint is written only when nothing
        // is installed, no install is running and the status line is empty, so it never overwrites
        // another message.
        installButton.setText(gameInstalled() ? "Reinstall from ISO" : "Select my Raging Blast 2 ISO");
        // First-run guidance so it is obvious what to do before the game can start.
        if (!gameInstalled() && !installing && installStatus.getText().length() == 0) {
            installStatus.setText("First time: tap \"Select my Raging Blast 2 ISO\" and pick the disc image "
                    + "you made from your own copy of the game. It is extracted and checked on this device.");
        }
    }

    /** Run the Vulkan probe off the UI thread, then show the result. */
    private void runProbe() {
        // Shows "(running...)" at once, before the thread starts.
        probeReport = "(running...)";
        refresh();
        new Thread(() -> {
            String report;
            try { report = VulkanProbe.run(); }
            catch (Throwable t) { report = "Vulkan probe failed to run: " + t; }
            // Save the report in the logs folder.
            try (FileWriter w = new FileWriter(new File(LaunchConfig.dir(this, "logs"),
                    "vulkan_probe.txt"))) { w.write(report); } catch (IOException ignored) {}
            // The probe report is still shown when writing vulkan_probe.txt fails, because that
            // IOException is ignored.
            final String r = report;
            runOnUiThread(() -> { probeReport = r; refresh(); });
        }, "vulkan-probe").start();
    }

    /**
     * Rebuilds the whole report on every call: warnings, device, GPU, driver, display, versions,
     * data paths, native libraries, log path and probe result.
     */
    private void refresh() {
        StringBuilder sb = new StringBuilder();
        // Warn up front about state that slows the game down.
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The null check guards both power warnings.
        if (pm != null && pm.isPowerSaveMode())
            sb.append("WARNING: Battery saver / Power saving is ON - it caps the CPU and GPU and the game\n")
              .append("runs 2-3x slower. Turn it off in the quick settings before playing.\n\n");
        if (pm != null && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE)
            sb.append("WARNING: the phone is hot and slowing itself down; let it cool for best performance.\n\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL);
        // Build.SOC_MODEL exists only from API 31, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 31) sb.append("  (SoC ").append(Build.SOC_MODEL).append(')');
        sb.append("\nAndroid ").append(Build.VERSION.RELEASE)
          .append(" (API ").append(Build.VERSION.SDK_INT).append("), ABIs ")
          .append(String.join(",", Build.SUPPORTED_ABIS)).append("\n");
        sb.append("GPU: ").append(LaunchConfig.gpuName(this)).append("\n");
        sb.append("Graphics driver: ").append(LaunchConfig.driverLabel(this));
        String last = LaunchConfig.lastDriver(this);
        // The last launch's driver is added only when the stored value is non-empty.
        if (!last.isEmpty()) sb.append("; last launch used: ").append(last);
        sb.append('\n');
        Display disp = getWindowManager().getDefaultDisplay();
        sb.append(String.format(Locale.US, "Display: %.0f Hz\n", disp.getRefreshRate()));
        sb.append("App version: ").append(UpdateChecker.installedVersionName(this))
                .append(UpdateChecker.enabled(this) ? "" : " (development build, no update checks)")
                .append("\n\n");

        sb.append("Data folder: ").append(LaunchConfig.root(this)).append("\n");

        // In this report the game counts as installed when default.xex is a file under the game
        // data root.
        File xex = new File(LaunchConfig.gameDataRoot(this), "default.xex");
        sb.append("Game data:   ").append(xex.isFile()
                ? "found (default.xex " + xex.length() + " bytes)"
                : "NOT INSTALLED - use \"Select my ISO\"").append("\n");

        sb.append("Native libs: ");
        File nl = new File(getApplicationInfo().nativeLibraryDir);
        for (String stem : new String[]{"libmain", "librexruntime", "librexgpu-xenos"}) {
            // Takes the first file in nativeLibraryDir whose name starts with the stem and ends
            // with ".so". listFiles returns null when the folder cannot be listed, and that case
            // is reported as MISSING.
            File[] m = nl.listFiles((d, n) -> n.startsWith(stem) && n.endsWith(".so"));
            sb.append(m != null && m.length > 0 ? m[0].getName() + " ok  " : stem + " MISSING  ");
        }
        sb.append("\nLog file:    ").append(new File(LaunchConfig.dir(this, "logs"), "rb2.log"))
          .append("\n\n--- Vulkan probe ---\n").append(probeReport);
        status.setText(sb.toString());
    }

}
