/*
 * Game activity built on SDLActivity that first copies driver files into internal storage, from
 * bundled assets and then from a folder under LaunchConfig.root, skipping any file whose size
 * already matches. It then creates the in-game menu and a touch-controls overlay, and routes menu
 * callbacks and overlay state to static native methods. Touch, key and generic-motion dispatch are
 * intercepted: an edge swipe opens the menu, the open menu takes the input, and joystick hat axes
 * become D-pad keys. Lifecycle callbacks pick a 60 or 120 Hz display mode, write the current
 * refresh rate to a file and release held touches.
 */
package org.velrovik.android;

import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

/**
 * SDL activity with an in-game settings menu, opened by swiping in from either
 * screen edge. While the menu is open, keys it doesn't handle are passed on to
 * the window so they still reach SDL. Keyboard events route to the menu via
 * dispatchKeyEvent.
 */
public class GameActivity extends SDLActivity {
    private InGameMenu menu;
    private TouchControls touchControls;
    private InputManager inputManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // driver launcher: copy bundled driver assets to internal storage and
        // clear the failure marker after a copy
        try {
            // Each name listed under "drivers" is treated as one driver folder, and only the files
            // directly inside it are copied; nothing is copied from deeper folders.
            android.content.res.AssetManager am = getAssets();
            String[] drivers = am.list("drivers");
            if (drivers != null) {
                for (String driver : drivers) {
                    String[] files = am.list("drivers/" + driver);
                    if (files == null) continue;
                    File base = new File(getFilesDir(), "drivers/" + driver);
                    base.mkdirs();
                    for (String file : files) {
                        File dest = new File(base, file);
                        long assetSize;
                        // openFd throws for assets stored compressed, so assetSize becomes -1 and
                        // the skip check below can never pass; such a file is copied again on
                        // every launch.
                        try (android.content.res.AssetFileDescriptor afd = am.openFd("drivers/" + driver + "/" + file)) {
                            assetSize = afd.getLength();
                        } catch (IOException ignored) { assetSize = -1; }
                        // Only sizes are compared, so a 4096-byte asset over an existing 4096-byte
                        // file is skipped whatever its content.
                        if (dest.isFile() && assetSize >= 0 && dest.length() == assetSize) continue;
                        // FileOutputStream truncates any existing destination, and the data is
                        // copied through a 64 KiB buffer until read returns no bytes.
                        try (InputStream in = am.open("drivers/" + driver + "/" + file);
                             OutputStream out = new FileOutputStream(dest)) {
                            byte[] buf = new byte[65536]; int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        }
                        android.util.Log.i("rb2", "bundled driver file copied: " + dest);
                        // The marker for this driver is deleted only after a file was actually
                        // written, so when every file was skipped an existing marker stays.
                        new File(getFilesDir(), "drivers/.failed_" + driver).delete();
                    }
                }
            }
        } catch (Throwable t) { android.util.Log.w("rb2", "bundled driver copy failed", t); }
        // copy rex driver bundles from <root>/drivers to internal
        try {
            // This pass runs after the asset pass with the same driver/file layout, so a file here
            // whose size differs from the asset copy overwrites it.
            File src = new File(LaunchConfig.root(this), "drivers");
            File[] dirs = src.listFiles();
            if (dirs != null) for (File d : dirs) {
                File[] files = d.listFiles(); if (files == null) continue;
                File dst = new File(getFilesDir(), "drivers/" + d.getName()); dst.mkdirs();
                for (File f : files) { File o = new File(dst, f.getName());
                    // Subfolders are skipped, and the same size-only check decides whether an
                    // existing copy is kept.
                    if (!f.isFile() || (o.isFile() && o.length() == f.length())) continue;
                    try (InputStream in = new FileInputStream(f); OutputStream out = new FileOutputStream(o)) {
                        byte[] b = new byte[65536]; int n; while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    } android.util.Log.i("rb2", "driver file copied: " + o);
                    // Clears the same per-driver marker as the asset pass, once for each file
                    // copied here.
                    new File(getFilesDir(), "drivers/.failed_" + d.getName()).delete();
                }
            }
        } catch (Throwable t) { android.util.Log.w("rb2", "driver copy failed", t); }
        // The copies run before super.onCreate, so the files already exist when SDLActivity's own
        // setup begins.
        super.onCreate(savedInstanceState);
        // If SDLActivity could not build its layout or load its libraries, menu stays null; every
        // input override below checks for that and falls back to the default SDL handling.
        if (mLayout == null || mBrokenLibraries) return;

        menu = new InGameMenu(this, mLayout, LaunchConfig.renderScale(this),
            new InGameMenu.Native() {
                @Override public boolean setCvar(String name, String value) {
                    // Without a registered native method the call reports failure as false instead
                    // of crashing.
                    try { return nativeSetCvar(name, value); } catch (UnsatisfiedLinkError e) { return false; }
                }
                @Override public void shown(boolean shown) {
                    if (touchControls != null) {
                        // Held virtual buttons are released on both open and close; on close,
                        // visibility is recomputed rather than forced on, because the preference
                        // or a connected gamepad may keep the overlay hidden.
                        touchControls.releaseAll();
                        if (shown) touchControls.setVisibility(View.GONE);
                        else updateTouchAvailability();
                    }
                    try { nativeSystemUi(shown); } catch (UnsatisfiedLinkError e) {}
                    hideSystemBars();
                    // On close, focus goes back to the SDL surface so keys and pointers reach the
                    // game again.
                    if (!shown && mSurface != null) mSurface.requestFocus();
                }
                @Override public void fpsModeChanged(int mode) {
                    requestDisplayRate(mode == 3);   // mode 3 asks for 120 Hz
                    // re-assert immersive after the mode switch settles
                    getWindow().getDecorView().postDelayed(GameActivity.this::hideSystemBars, 800);
                }
                @Override public void touchControlsChanged(boolean enabled) {
                    updateTouchAvailability();
                }
            });

        // The overlay reports packed button bits plus two sticks and two triggers through this
        // callback, which forwards them unchanged to native code.
        touchControls = new TouchControls(this, (bits, lx, ly, rx, ry, lt, rt) -> {
            try { nativeTouchState(bits, lx, ly, rx, ry, lt, rt); }
            catch (UnsatisfiedLinkError ignored) {}
        });
        // Added after SDLActivity's own children, so the overlay is drawn above the game surface
        // and fills the layout.
        mLayout.addView(touchControls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        if (inputManager != null) {
            deviceListener = new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int id) { updateTouchAvailability(); }
                @Override public void onInputDeviceRemoved(int id) { updateTouchAvailability(); }
                @Override public void onInputDeviceChanged(int id) { updateTouchAvailability(); }
            };
            // A null handler delivers the callbacks on this thread's looper, and each add, remove
            // or change of a device recomputes overlay availability.
            inputManager.registerInputDeviceListener(deviceListener, null);
        }
        updateTouchAvailability();

        // Immersive fullscreen: when the navigation bar is revealed, re-hide the
        // system bars after a short delay.
        View decor = getWindow().getDecorView();
        // Only the hide-navigation bit is checked: once the bars are revealed, hiding is retried
        // 1.5 s later.
        decor.setOnSystemUiVisibilityChangeListener(vis -> {
            if ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
                decor.postDelayed(this::hideSystemBars, 1500);
        });

        // Exclude a band of each screen edge from the system edge-swipe gesture so
        // our swipe-from-edge menu open works.
        decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The exclusion band is 200 dp tall and centered vertically, with an EDGE_DP-wide
            // strip at each side. At density 2.0 on a 1080 px-tall window, eh=400 and ew=72, so
            // top=340 and the rects are (0,340,72,740) and (w-72,340,w,740).
            int w = r - l, eh = dp(200), ew = dp(EDGE_DP), top = Math.max(0, (b - t)/2 - eh/2);
            v.setSystemGestureExclusionRects(Arrays.asList(
                new Rect(0, top, ew, top + eh),
                new Rect(w - ew, top, w, top + eh)));
        });
    }

    /**
     * The overlay is enabled only when the stored preference allows it and no gamepad or joystick
     * is attached; it is visible only when it is enabled and the menu is closed.
     */
    private void updateTouchAvailability() {
        if (touchControls == null) return;
        touchControls.updateStyle();
        boolean hardwareGamepad = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) continue;
            int sources = device.getSources();
            // Full masks are compared because the gamepad and joystick source constants include
            // class bits; a keyboard shares only the button class bit with the gamepad constant,
            // so it does not match.
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                hardwareGamepad = true;
                break;
            }
        }
        // The preference defaults to true when it was never written.
        boolean enabled = getSharedPreferences("touch_controls", MODE_PRIVATE)
                .getBoolean("enabled", true) && !hardwareGamepad;
        boolean visible = enabled && (menu == null || !menu.isOpen());
        if (!visible) touchControls.releaseAll();
        touchControls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Native code receives the enabled state, not the visibility, so an open menu hides the
        // overlay without reporting touch as disabled.
        try { nativeTouchEnabled(enabled); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Sets the legacy visibility flags on every version and also the insets controller where it
     * exists.
     */
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // also use the WindowInsetsController API on Android 11+.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            WindowInsetsController wic = getWindow().getInsetsController();
            if (wic != null) {
                // With this behavior a swipe shows the bars only transiently before they hide
                // again.
                wic.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                wic.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    // swipe-from-edge detection
    private boolean edgeTracking, edgeFromRight, swallowGesture;
    /**
     * Down position of the gesture being tracked, used to measure inward travel.
     */
    private float edgeDownX, edgeDownY;

    private static final int EDGE_DP = 36;   // gutter width
    /**
     * Minimum inward travel in dp before an edge gesture opens the menu.
     */
    private static final int SWIPE_DP = 48;

    /**
     * Converts dp to pixels and rounds; at density 2.75, 36 dp becomes 99 px.
     */
    private int dp(int d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                getResources().getDisplayMetrics()));
    }

    private void openMenu(boolean fromRight) {
        if (menu != null && !menu.isOpen()) menu.open(fromRight);
    }

    private void closeMenuIfOpen() {
        if (menu != null && menu.isOpen()) menu.close();
        // Refocuses the surface even if the menu was already closed.
        if (mSurface != null) mSurface.requestFocus();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (menu == null) return super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && touchControls != null
                && touchControls.getVisibility() == View.VISIBLE) {
            // Each new gesture while the overlay is shown tells native code that touch is enabled
            // again.
            try { nativeTouchEnabled(true); } catch (UnsatisfiedLinkError ignored) {}
        }

        // Checked before the menu state, so the moves that follow the opening swipe reach neither
        // the menu widgets nor SDL.
        if (swallowGesture) {   // rest of an edge gesture we opened the menu from
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                swallowGesture = false;
            return true;
        }

        if (menu.isOpen()) {
            // while open: the menu's widgets get the pointer events; refocus the
            // SDL surface once the menu has closed.
            boolean handled = super.dispatchTouchEvent(ev);
            // A tap can close the menu, so focus is restored right after the event is delivered.
            if (!menu.isOpen() && mSurface != null) mSurface.requestFocus();
            return handled;
        }

        // menu closed: detect an edge swipe
        if (action == MotionEvent.ACTION_DOWN) {
            int w = getWindow().getDecorView().getWidth();
            float x = ev.getX();
            // Tracking starts only inside a gutter, and the side is picked by halves. With w=1080
            // and a 99 px gutter, x=20 tracks from the left, x=1000 from the right, and x=500 is
            // not tracked.
            edgeTracking = x < dp(EDGE_DP) || x > w - dp(EDGE_DP);
            edgeFromRight = x > w / 2f;
            edgeDownX = x; edgeDownY = ev.getY();
        } else if (action == MotionEvent.ACTION_MOVE && edgeTracking) {
            // dx is travel toward the center. From the right, down at 1000 and now at 850 gives
            // dx=150; with SWIPE_DP at 132 px and dy=40, the menu opens.
            float dx = edgeFromRight ? edgeDownX - ev.getX() : ev.getX() - edgeDownX;
            float dy = Math.abs(ev.getY() - edgeDownY);
            // Requiring dx > dy accepts only moves that are more horizontal than vertical.
            if (dx > dp(SWIPE_DP) && dx > dy) {
                edgeTracking = false;
                // cancel the partial gesture so the game doesn't keep acting on it
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                swallowGesture = true;   // swallow until this gesture ends
                openMenu(edgeFromRight);
                return true;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A gesture that ends before the threshold leaves the menu shut, and tracking restarts
            // on the next down.
            edgeTracking = false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (menu != null && menu.isOpen()) {
            // Keys the menu handles are consumed; one of them may close it, so focus returns to
            // the surface.
            if (menu.onKey(event)) {
                if (!menu.isOpen() && mSurface != null) mSurface.requestFocus();
                return true;
            }
            // not a menu navigation key (e.g. a gamepad button): let the Window
            // deliver it to SDL so input keeps working; a D-pad key it leaves
            // unhandled moves the focus through the menu.
            return getWindow().superDispatchKeyEvent(event);
        }
        // With the menu closed, SDLActivity's normal key routing applies.
        return super.dispatchKeyEvent(event);
    }

    // Gamepad D-pad can arrive as hat-axis MotionEvents rather than discrete key
    // events. Synthesize the matching D-pad key event so the menu navigates, and
    // consume the motion while the menu is open.
    private float hatX, hatY;
    /**
     * Stores the last hat values so a key is sent only when an axis crosses ±0.5. Going from 0 to
     * -1 sends one LEFT, holding at -1 sends nothing, and a return to 0 re-arms it; each event
     * yields at most one direction, with horizontal first.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        if (menu != null && menu.isOpen()) {
            if ((ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                float hx = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
                float hy = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
                int code = 0;
                if (hx < -0.5f && hatX >= -0.5f) code = KeyEvent.KEYCODE_DPAD_LEFT;
                else if (hx > 0.5f && hatX <= 0.5f) code = KeyEvent.KEYCODE_DPAD_RIGHT;
                else if (hy < -0.5f && hatY >= -0.5f) code = KeyEvent.KEYCODE_DPAD_UP;
                else if (hy > 0.5f && hatY <= 0.5f) code = KeyEvent.KEYCODE_DPAD_DOWN;
                hatX = hx; hatY = hy;
                if (code != 0) {
                    // The down/up pair is handed to this window as local input, so it goes through
                    // the key dispatch above like a real D-pad press.
                    getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    getWindow().injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
                return true;   // swallow so SDL doesn't also see it
            }
            // Joystick moves and all other generic motion are dropped while the menu is open, so
            // the game sees no stick or hat changes.
            return true;       // swallow all motion while the menu is open
        }
        return super.dispatchGenericMotionEvent(ev);
    }

    @Override
    public void onBackPressed() {
        if (menu == null) { super.onBackPressed(); return; }
        // Back toggles the menu, opening it from the left side when menu exists.
        if (menu.isOpen()) closeMenuIfOpen(); else openMenu(false);
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these in array order, so the runtime library comes before touchbridge
        // and main.
        return new String[] { runtimeLibraryName(this), "touchbridge", "main" };
    }

    // Finds the packaged librexruntime*.so and returns its name without the
    // "lib" prefix and ".so" suffix; falls back to "rexruntime".
    static String runtimeLibraryName(android.content.Context ctx) {
        File lib = new File(ctx.getApplicationInfo().nativeLibraryDir);
        // Only files starting with librexruntime and ending in .so match; with more than one, the
        // choice follows listFiles order, which is not defined.
        File[] found = lib.listFiles((dir, name) -> name.startsWith("librexruntime") && name.endsWith(".so"));
        if (found != null && found.length > 0) {
            String name = found[0].getName();
            // Strips three characters from each end, so librexruntime.so becomes rexruntime.
            return name.substring(3, name.length() - 3);
        }
        return "rexruntime";
    }

    @Override
    protected String[] getArguments() {
        return LaunchConfig.buildArguments(this);
    }

    // write the current display refresh rate to display_hz.txt for the game.
    private void writeDisplayHz() {
        try {
            // The rate is rounded and the file is overwritten each time, so 59.94 is written as
            // 60.
            float hz = getWindowManager().getDefaultDisplay().getRefreshRate();
            File f = new File(LaunchConfig.root(this), "display_hz.txt");
            try (java.io.FileWriter w = new java.io.FileWriter(f)) { w.write(Integer.toString(Math.round(hz))); }
        } catch (Throwable t) { android.util.Log.w("rb2", "display_hz failed", t); }
    }
    private InputManager.InputDeviceListener deviceListener;

    @Override protected void onResume() {
        super.onResume();
        updateTouchAvailability();
        writeDisplayHz();
        // re-write the rate whenever the display changes
        if (displayListener == null) {
            // Created once and kept until onDestroy, so repeated resumes never register a second
            // listener.
            displayListener = new android.hardware.display.DisplayManager.DisplayListener() {
                @Override public void onDisplayAdded(int id) {}
                @Override public void onDisplayRemoved(int id) {}
                @Override public void onDisplayChanged(int id) { writeDisplayHz(); }
            };
            ((android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE))
                    .registerDisplayListener(displayListener, null);
        }
        // Ask for 120 Hz for fps mode 3, or when the 'highrefresh.txt' flag file
        // exists in the root directory.
        boolean want120 = LaunchConfig.fpsMode(this) == 3
                || new File(LaunchConfig.root(this), "highrefresh.txt").exists();
        // Re-applied on every resume, since the window's preferred mode can be dropped while
        // paused.
        requestDisplayRate(want120);
        // re-assert immersive after the window/display is up
        getWindow().getDecorView().postDelayed(this::hideSystemBars, 800);
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus releases held virtual buttons so none stay pressed in the game.
        if (!hasFocus && touchControls != null) touchControls.releaseAll();
        // re-assert immersive whenever we regain focus
        if (hasFocus && menu != null) hideSystemBars();
    }
    @Override protected void onPause() {
        // Touches are released and native touch state reset before SDL pauses, so no input stays
        // latched across the pause.
        if (touchControls != null) touchControls.releaseAll();
        try { nativeTouchReset(); } catch (UnsatisfiedLinkError ignored) {}
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Listeners are unregistered here because they were registered on the system services and
        // would otherwise still reference this activity.
        if (inputManager != null && deviceListener != null)
            inputManager.unregisterInputDeviceListener(deviceListener);
        if (displayListener != null)
            ((android.hardware.display.DisplayManager) getSystemService(DISPLAY_SERVICE))
                    .unregisterDisplayListener(displayListener);
        if (touchControls != null) touchControls.releaseAll();
        super.onDestroy();
    }
    private android.hardware.display.DisplayManager.DisplayListener displayListener;

    /** Set a cvar by name in the game. */
    static native boolean nativeSetCvar(String name, String value);
    /**
     * Every caller in this class wraps these in a catch for UnsatisfiedLinkError, so input and UI
     * still work when native registration is missing.
     */
    static native void nativeTouchState(int buttons, float lx, float ly, float rx, float ry, float lt, float rt);
    static native void nativeTouchReset();
    static native void nativeTouchEnabled(boolean enabled);
    static native void nativeSystemUi(boolean hidden);

    /** Ask the display for a refresh rate close to 60 or 120 Hz and apply it. */
    private void requestDisplayRate(boolean want120) {
        try {
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode cur = d.getMode();
            float target = want120 ? 120f : 60f;
            // pick the supported mode at the current resolution closest to the target
            Display.Mode best = cur;
            float bestDiff = Float.MAX_VALUE;
            // Only modes at the current resolution are compared. With 60, 90 and 120 Hz offered
            // and a 120 target, the diffs are 60, 30 and 0, so 120 wins; with only 60 and 90
            // offered, 90 wins. Ties keep the earlier mode because the compare is strict.
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float diff = Math.abs(m.getRefreshRate() - target);
                if (diff < bestDiff) { bestDiff = diff; best = m; }
            }
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Attributes are reapplied and logged only when the chosen mode changes, so repeated
            // calls are quiet.
            if (lp.preferredDisplayModeId != best.getModeId()) {
                lp.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(lp);
                android.util.Log.i("rb2", "preferred display mode " + best.getModeId()
                        + " (" + target + " Hz wanted)");
            }
        } catch (Throwable t) {
            // Failures are only logged and the display keeps its mode.
            android.util.Log.w("rb2", "display rate request failed", t);
        }
    }

    /** open an Android content:// URI with the given mode.
     * returns null on failure. */
    public static android.os.ParcelFileDescriptor openContentFd(String uriString, String mode) {
        try {
            // Uses SDLActivity's static context, so it can be called without an activity instance;
            // the mode string goes straight to ContentResolver.openFileDescriptor, and the caller
            // owns and must close any descriptor returned.
            android.content.ContentResolver cr = getContext().getContentResolver();
            android.net.Uri uri = android.net.Uri.parse(uriString);
            return cr.openFileDescriptor(uri, mode);
        } catch (Exception e) {
            // A bad URI, missing permission or unknown provider all end here and yield null.
            android.util.Log.e("rb2", "openContentFd failed for " + uriString, e);
            return null;
        }
    }
}
