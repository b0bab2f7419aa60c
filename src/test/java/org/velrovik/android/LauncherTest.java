/*
 * Robolectric tests that drive LauncherActivity through its views and check its text, buttons,
 * started activities and stored preferences. Host launches the activity, runs pending background
 * work through settle(), reads TextViews by field name and clicks buttons by label. Each test
 * builds its own activity, and files it creates under the app's data folders persist only within
 * that test. Results are read from what the activity shows, from preferences and files it writes,
 * and from the next Intent it started.
 */
package org.velrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Reads the text of the activity's "status" view.
     */
    private static String status(LauncherActivity a) throws Exception { return Host.text(a, "status"); }

    @Test
    public void startScreenShowsStatusGuidanceAndArt() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        // Without extracted art, the root content view has no background.
        assertNull(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0).getBackground());
        // Runs the background work started at launch, such as the GPU probe and the update check,
        // before the status is read.
        Host.settle();
        String s = status(a);
        // Robolectric's renderer reports llvmpipe at 60 Hz, and nothing is installed yet, so the
        // status shows these defaults.
        for (String part : new String[]{"Device: ", "GPU: llvmpipe", "Graphics driver: Automatic (Phone's own)",
                "Display: 60 Hz", "App version: 1.0\n", "Data folder: ", "NOT INSTALLED", "libmain MISSING",
                "rb2.log", "--- Vulkan probe ---\n(probe not run yet)"}) {
            assertTrue(part, s.contains(part));
        }
        // The silent update check finds no server and says nothing.
        assertTrue(Host.text(a, "installStatus").startsWith("First time: tap \"Select my Raging Blast 2 ISO\""));
        assertEquals("Check for updates", Host.<Button>field(a, "updateButton").getText().toString());

        // Copies a PNG from the app's resources to the path NxeArt reads, so a fresh launch picks
        // it up as the background.
        File art = NxeArt.backgroundFile(a);
        art.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(art)) {
            out.write(Files.readAllBytes(new File("src/main/res/drawable/ic_port_full.png").toPath()));
        }
        LauncherActivity withArt = Host.launch(null).get();
        assertNotNull(((ViewGroup) withArt.findViewById(android.R.id.content)).getChildAt(0).getBackground());
    }

    @Test
    public void playIsRefusedUntilInstalledAndPlayExtraStartsTheGame() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        // Play before default.xex exists starts nothing and shows the install hint instead.
        Host.<Button>field(a, "playButton").performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(Host.text(a, "installStatus").startsWith("Install the game first"));
        // The "play" extra is refused in the same way while the game is missing.
        assertNull(shadowOf(Host.launch(new Intent().putExtra("play", true)).get()).getNextStartedActivity());

        // An empty default.xex under the game data root is enough to count as installed.
        File xex = new File(LaunchConfig.gameDataRoot(a), "default.xex");
        xex.getParentFile().mkdirs();
        xex.createNewFile();
        Host.<Button>field(a, "playButton").performClick();
        assertEquals(GameActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A fresh launch carrying "play" goes straight to GameActivity.
        ActivityController<LauncherActivity> relaunched = Host.launch(new Intent().putExtra("play", true));
        assertEquals(GameActivity.class.getName(),
                shadowOf(relaunched.get()).getNextStartedActivity().getComponent().getClassName());
        // A re-creation (rotation, or the recreate() after art extraction) keeps the Intent and starts nothing.
        assertNull(shadowOf(relaunched.recreate().get()).getNextStartedActivity());
    }

    @Test
    public void graphicsOptionsCycleAndFeedTheLaunchArguments() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        // Records the label before each of six clicks, so the last entry shows where the cycle
        // returns.
        String[] labels = new String[6];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = Host.<Button>field(a, "resolutionButton").getText().toString();
            Host.<Button>field(a, "resolutionButton").performClick();
        }
        // The cycle runs 75 → 60 → 50 → 100 → 85 → 75, each with the pixel size it gives.
        assertEquals(Arrays.asList("Resolution: 75% (960x544)", "Resolution: 60% (768x432)",
                "Resolution: 50% (640x368)", "Resolution: 100% (1280x720) native",
                "Resolution: 85% (1088x608)", "Resolution: 75% (960x544)"), Arrays.asList(labels));
        // A stored scale outside the cycle, such as 33, moves to 100% on the next click.
        a.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putInt("render_scale", 33).apply();
        Host.<Button>field(a, "resolutionButton").performClick();
        assertEquals("Resolution: 100% (1280x720) native", Host.<Button>field(a, "resolutionButton").getText().toString());

        Host.<Button>field(a, "frameGenButton").performClick();
        assertEquals("Frame rate: 60 + frame generation (120 shown)", Host.<Button>field(a, "frameGenButton").getText().toString());
        Host.<Button>field(a, "upscalerButton").performClick();
        assertEquals("Upscaler: bilinear", Host.<Button>field(a, "upscalerButton").getText().toString());
        Host.<Button>field(a, "showFpsButton").performClick();
        assertEquals("Show FPS: on", Host.<Button>field(a, "showFpsButton").getText().toString());
        // On llvmpipe, automatic means the phone's driver. Custom is skipped because no library is
        // installed, so five clicks go system, Turnip, Turnip 8xx, automatic, system.
        StringBuilder drivers = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            Host.<Button>field(a, "driverButton").performClick();
            drivers.append(Host.<Button>field(a, "driverButton").getText()).append('|');
        }
        assertEquals("Graphics driver: Phone's own|Graphics driver: Turnip (Adreno 6xx/7xx)|"
                + "Graphics driver: Turnip 8xx (experimental)|Graphics driver: Automatic (Phone's own)|"
                + "Graphics driver: Phone's own|", drivers.toString());
        assertTrue(status(a).contains("Graphics driver: Phone's own\n"));
        // The button changes are stored as preferences, so the arguments built from the activity
        // reflect all of them.
        List<String> args = Arrays.asList(LaunchConfig.buildArguments(a));
        for (String arg : new String[]{"--rb2_render_scale=100", "--gpu_frame_generation=true",
                "--present_effect=bilinear", "--show_debug_overlay=true"}) {
            assertTrue(arg, args.contains(arg));
        }
        // A second click turns frame generation off again.
        Host.<Button>field(a, "frameGenButton").performClick();
        assertEquals("Frame rate: 60", Host.<Button>field(a, "frameGenButton").getText().toString());
    }

    @Test
    public void vulkanProbeReportIsShownAndSaved() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        // The probe shows a running marker at once and fills in the report after settle().
        Host.click(a, "Vulkan probe");
        assertTrue(status(a).endsWith("--- Vulkan probe ---\n(running...)"));
        Host.settle();
        // The report is also written to logs/vulkan_probe.txt, and its text is what the status
        // ends with.
        String report = new String(Files.readAllBytes(
                new File(LaunchConfig.dir(a, "logs"), "vulkan_probe.txt").toPath()), "UTF-8");
        assertTrue(report, report.startsWith("Vulkan instance version 1.")
                && report.contains("== Device 0: llvmpipe") && report.contains("geometryShader: "));
        assertTrue(status(a).endsWith("--- Vulkan probe ---\n" + report));
        // The GPU name that the status shows was probed once and cached.
        String cached = a.getSharedPreferences("device", Context.MODE_PRIVATE).getString("gpu_name", "");
        assertTrue(cached, report.contains("== Device 0: " + cached + " ==\n") && cached.startsWith("llvmpipe"));
    }

    @Test
    public void refreshRebuildsTheStatus() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        File xex = new File(LaunchConfig.gameDataRoot(a), "default.xex");
        xex.getParentFile().mkdirs();
        // The 1234-byte file is written after launch, so the status still reads NOT INSTALLED
        // until Refresh rebuilds it.
        Files.write(xex.toPath(), new byte[1234]);
        assertTrue(status(a).contains("NOT INSTALLED"));
        Host.click(a, "Refresh");
        assertTrue(status(a).contains("Game data:   found (default.xex 1234 bytes)"));
    }

    @Test
    public void licencesDialogShowsTheNotice() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        Host.click(a, "Third-party licences");
        // The dialog's custom view is a ScrollView whose first child holds the notice text.
        ScrollView view = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((TextView) view.getChildAt(0)).getText().toString().contains("Simple DirectMedia Layer"));
    }

    @Test
    public void touchPreviewShowsInputAndCyclesStyle() throws Exception {
        LauncherActivity a = Host.launch(null).get();
        Host.click(a, "Touch controls preview");
        Intent started = shadowOf(a).getNextStartedActivity();
        // Builds the preview from the Intent the launcher started, so it receives the same extras.
        TouchPreviewActivity p = Robolectric.buildActivity(TouchPreviewActivity.class, started).setup().get();
        TouchControls touch = Host.find(p.getWindow().getDecorView(), TouchControls.class, null);
        // Laying out at 1700x1000 places the A button at (1487, 840), as TouchControlsTest spells
        // out.
        touch.layout(0, 0, 1700, 1000);
        touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1487, 840, 0));
        TextView readout = Host.field(p, "readout");
        // The readout lists the pressed buttons followed by the left stick at rest.
        assertTrue(readout.getText().toString(), readout.getText().toString().startsWith("Buttons: A\nL (0.00, 0.00)"));
        // Each button's label shows the current value, and a click advances it. Size goes 100 →
        // 125 → 75, and opacity goes 75 → 100; these are the values stored.
        Host.click(p, "Size 100%");
        Host.click(p, "Size 125%");
        Host.click(p, "Opacity 75%");
        assertEquals(75, p.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getInt("size", 0));
        assertEquals(100, p.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getInt("opacity", 0));
        Host.click(p, "Close");
        assertTrue(p.isFinishing());
    }

}
