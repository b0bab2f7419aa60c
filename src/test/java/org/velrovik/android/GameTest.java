/*
 * Exercises GameActivity under Robolectric: what it does at launch, its in-game menu, touch
 * controls, controller focus and display mode. game() runs Host.install before building the
 * activity, so the native library folder is set when setup runs. The small helpers find the
 * TouchControls view, send a full key press, and read the private menu field by reflection to
 * learn whether the menu is open. Preferences and files written in a test are read by the next
 * game() built in that same test.
 */
package org.velrovik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game screen: GameActivity on the SDL stand-in, its in-game menu and touch controls. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * A fresh activity each call, so the tests can see settings changed since the last one.
     */
    private static GameActivity game() {
        Host.install();
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * Gives the first TouchControls in the window's view tree; a null label matches any instance.
     */
    private static View touch(Activity a) { return Host.find(a.getWindow().getDecorView(), TouchControls.class, null); }

    /**
     * Sends down then up, a full press, so the handling is covered whichever of the two events it
     * runs on.
     */
    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * Reads the private "menu" field by name, so renaming that field breaks these tests.
     */
    private static boolean menuOpen(GameActivity a) throws Exception { return Host.<InGameMenu>field(a, "menu").isOpen(); }

    @Test
    public void launchCopiesDriversAndHandsSdlTheLibrariesAndArguments() throws Exception {
        File libs = Files.createTempDirectory("lib").toFile();
        // The activity's library list shows this file as "rexruntime-v2", so the name is taken
        // from the file in nativeLibraryDir.
        new File(libs, "librexruntime-v2.so").createNewFile();
        File bundle = new File(LaunchConfig.root(app()), "drivers/turnip");
        bundle.mkdirs();
        Files.write(new File(bundle, "vulkan.ad07xx.so").toPath(), "ELF".getBytes());
        // A failure marker beside the driver copy; the test expects the launch to remove it when
        // it copies the bundle again.
        File marker = new File(app().getFilesDir(), "drivers/.failed_turnip");
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        // The comment line and the blank line must be skipped. --log_level=debug must replace the
        // default info level, and --extra_option=1 must be appended.
        Files.write(new File(LaunchConfig.root(app()), "args.txt").toPath(),
                "# a comment\n--log_level=debug\n\n--extra_option=1\n".getBytes());
        LaunchConfig.setDriverChoice(app(), LaunchConfig.DRIVER_TURNIP);

        Host.install();
        // Set after Host.install, so the library lookup sees only the temp folder.
        app().getApplicationInfo().nativeLibraryDir = libs.getPath();
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertArrayEquals("ELF".getBytes(), Files.readAllBytes(new File(app().getFilesDir(), "drivers/turnip/vulkan.ad07xx.so").toPath()));
        assertFalse(marker.exists());
        assertArrayEquals(new String[]{"rexruntime-v2", "touchbridge", "main"}, a.getLibraries());
        List<String> args = Arrays.asList(a.getArguments());
        assertTrue(args.contains("--log_level=debug") && !args.contains("--log_level=info"));
        // The debug level sits right after --log_file, so the override takes the default level's
        // place rather than being added at the end.
        assertEquals(args.indexOf("--log_file=" + new File(LaunchConfig.dir(a, "logs"), "rb2.log")) + 1,
                args.indexOf("--log_level=debug"));
        assertEquals("--extra_option=1", args.get(args.size() - 1));
        assertTrue(args.contains("--android_vulkan_driver=turnip,turnip8"));
        assertTrue(args.contains("--android_vulkan_driver_lib=vulkan.ad07xx.so"));
        assertFalse(args.contains("# a comment"));
    }

    @Test
    public void menuOpensAndClosesByKeysSwipeTapAndHidesTouchControls() throws Exception {
        GameActivity a = game();
        // Touch controls show while the menu is closed. Opening the menu sets them to GONE, and
        // closing it shows them again.
        assertEquals(View.VISIBLE, touch(a).getVisibility());
        a.onBackPressed();
        assertTrue(menuOpen(a));
        assertEquals(View.GONE, touch(a).getVisibility());
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(menuOpen(a));
        assertEquals(View.VISIBLE, touch(a).getVisibility());

        // A swipe that starts 2 px from the right edge and moves 198 px left within 50 ms opens
        // the menu.
        int width = a.getWindow().getDecorView().getWidth();
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 2, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, width - 200, 210, 0));
        assertTrue(menuOpen(a));
        // Each of these keys closes the open menu; onBackPressed reopens it for the next key.
        for (int code : new int[]{KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_ESCAPE}) {
            key(a, code);
            assertFalse(menuOpen(a));
            a.onBackPressed();
        }
        // Tapping the menu's private overlay view closes it.
        View overlay = Host.field(Host.field(a, "menu"), "overlay");
        overlay.performClick();
        assertFalse(menuOpen(a));
        a.onBackPressed();
        Host.click(a, "Close");
        assertFalse(menuOpen(a));

        // With the touch_controls "enabled" preference off, a newly started game hides the
        // controls from the start.
        app().getSharedPreferences("touch_controls", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
        assertEquals(View.GONE, touch(game()).getVisibility());
    }

    @Test
    public void menuChoicesStoreOptionsAndReachTheNativeSide() throws Exception {
        // The menu is built directly on another activity, with a Native that records every call in
        // order.
        Activity a = Robolectric.setupActivity(TouchPreviewActivity.class);
        List<String> calls = new ArrayList<>();
        InGameMenu menu = new InGameMenu(a, (android.view.ViewGroup) a.getWindow().getDecorView(), 75, new InGameMenu.Native() {
            // Returns the list's add result, so every cvar call reports true.
            @Override public boolean setCvar(String name, String value) { return calls.add(name + "=" + value); }
            @Override public void fpsModeChanged(int fpsMode) { calls.add("fps mode " + fpsMode); }
            @Override public void touchControlsChanged(boolean enabled) { calls.add("touch " + enabled); }
            @Override public void shown(boolean shown) { calls.add("shown " + shown); }
        });
        menu.open(true);
        Host.choice(a, "Frame generation", "On").performClick();
        assertEquals(3, LaunchConfig.fpsMode(a));
        // Frame generation On stores fps mode 3. It sends its cvars in this exact order after the
        // "shown" call, then the fps-mode callback.
        assertEquals(Arrays.asList("shown true", "gpu_swap_fps_cap=60", "android_affinity_mode=2", "rb2_vsync_hz=60",
                "gpu_frame_generation=true", "gpu_vblank_hold_us=0", "fps mode 3"), calls);
        calls.clear();
        Host.choice(a, "Frame generation", "Off").performClick();
        // Off stores fps mode 2 and sets the vblank hold to 15000 instead of 0.
        assertEquals(2, LaunchConfig.fpsMode(a));
        assertTrue(calls.contains("gpu_frame_generation=false") && calls.contains("gpu_vblank_hold_us=15000"));
        calls.clear();
        Host.choice(a, "FSR upscaling", "Off").performClick();
        Host.choice(a, "Touch controls", "Off").performClick();
        Host.choice(a, "Touch opacity", "40%").performClick();
        // The touch-controls change and the opacity change each report the current state, "touch
        // false". The opacity is kept as 40.
        assertEquals(Arrays.asList("present_effect_live=1", "touch false", "touch false"), calls);
        assertFalse(LaunchConfig.fsr(a));
        assertEquals(40, a.getSharedPreferences("touch_controls", Context.MODE_PRIVATE).getInt("opacity", 0));

        // The test expects onKey to report a D-pad down press as not handled.
        assertFalse(menu.onKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
    }

    @Test
    public void restartAppearsAfterAResolutionChangeAndRelaunchesWithPlay() throws Exception {
        GameActivity a = game();
        a.onBackPressed();
        Button restart = Host.find(a.getWindow().getDecorView(), Button.class, "Restart now");
        // Restart stays hidden until a resolution change; picking 60% stores render scale 60 and
        // shows it.
        assertEquals(View.GONE, restart.getVisibility());
        Host.choice(a, "Resolution", "60%").performClick();
        assertEquals(60, LaunchConfig.renderScale(a));
        assertEquals(View.VISIBLE, restart.getVisibility());
        // Restart starts LauncherActivity with play=true, finishes this activity and kills its own
        // process, which ShadowProcess records.
        restart.performClick();
        Intent relaunch = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("play", false));
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Builds a joystick-source ACTION_MOVE with one pointer that carries only the hat axes. Each
     * axis takes -1, 0 or 1.
     */
    private static MotionEvent hat(float x, float y) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, x);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, y);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{
                new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void controllerHatMovesTheFocusAndAClicksIt() throws Exception {
        Host.install();
        // The window gets focus so a view in it can hold focus.
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
        // A controller key takes the window out of touch mode, as on a device.
        a.getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X));
        // Runs the injected key, which takes the window out of touch mode before the menu opens.
        ShadowLooper.idleMainLooper();
        a.onBackPressed();
        ShadowLooper.idleMainLooper();   // lays the menu out
        View decor = a.getWindow().getDecorView();
        // Focus starts on the "60" choice of the Frame rate row.
        assertEquals(Host.choice(a, "Frame rate", "60"), decor.findFocus());
        // Both hat events must be consumed. Moving y=1 and then x=-1 must end on Frame
        // generation's "On".
        assertTrue(a.dispatchGenericMotionEvent(hat(0, 1)));
        assertTrue(a.dispatchGenericMotionEvent(hat(-1, 0)));
        ShadowLooper.idleMainLooper();
        assertEquals(Host.choice(a, "Frame generation", "On"), decor.findFocus());
        // A clicks the focused choice, storing fps mode 3, and the menu stays open.
        key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(3, LaunchConfig.fpsMode(a));
        assertTrue(menuOpen(a));
    }

    @Test
    public void displayRateIsWrittenAndTheModeFollowsTheFpsMode() throws Exception {
        // Two display modes, id 0 at 60 Hz and id 1 at 120 Hz.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(0, 320, 470, 60f), new Display.Mode(1, 320, 470, 120f));
        GameActivity a = game();
        assertEquals("60", new String(Files.readAllBytes(new File(LaunchConfig.root(a), "display_hz.txt").toPath())));
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
        // Each check starts a new game, because the mode is chosen at setup. Fps mode 3 picks mode
        // 1 and fps mode 2 picks mode 0.
        LaunchConfig.setFpsMode(a, 3);
        assertEquals(1, game().getWindow().getAttributes().preferredDisplayModeId);
        LaunchConfig.setFpsMode(a, 2);
        assertEquals(0, game().getWindow().getAttributes().preferredDisplayModeId);
        // The highrefresh.txt file alone brings back mode 1 at fps mode 2.
        new File(LaunchConfig.root(a), "highrefresh.txt").createNewFile();
        assertEquals(1, game().getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void aDestroyedGameNoLongerWritesTheDisplayRate() throws Exception {
        Host.install();
        // The file is deleted after destroy and the display then changes. It must not come back,
        // so the destroyed game no longer reacts to display changes.
        GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy().get();
        File hz = new File(LaunchConfig.root(a), "display_hz.txt");
        assertTrue(hz.delete());
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w400dp-h700dp");
        ShadowLooper.idleMainLooper();
        assertFalse(hz.exists());
    }

    @Test
    public void openContentFdOpensUrisOrGivesNull() throws Exception {
        // A game is started before the static openContentFd is called.
        game();
        File f = File.createTempFile("content", ".bin");
        // A file URI opens to a descriptor; an unknown content authority gives null instead of
        // throwing.
        assertNotNull(GameActivity.openContentFd(Uri.fromFile(f).toString(), "r"));
        assertNull(GameActivity.openContentFd("content://org.velrovik.nowhere/file", "r"));
    }
}
