package org.velrovik.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/** The host's part of a start (what a device's installer and launcher do) and small test helpers. */
final class Host {
    /** Sets nativeLibraryDir, which a device's installer always sets, to the built native library's folder. */
    static void install() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path");
    }

    /** Starts LauncherActivity from the app's launch Intent, as the home screen does. */
    static ActivityController<LauncherActivity> launch(Intent extras) {
        install();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("org.velrovik.android");
        if (extras != null) launch.putExtras(extras);
        return Robolectric.buildActivity(LauncherActivity.class, launch).setup();
    }

    /** Waits for the app's worker threads and runs what they posted back to the UI thread. */
    static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            ShadowLooper.idleMainLooper();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().matches("update-check|update-download|nxeart|vulkan-probe|iso-install|driver-import")) {
                    t.join(120_000);
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    static String text(Object owner, String name) throws Exception {
        return Host.<TextView>field(owner, name).getText().toString();
    }

    /** The first view of the given type (and label, for a TextView) in the tree. */
    static <T extends View> T find(View v, Class<T> type, String label) {
        if (type.isInstance(v) && (label == null || ((TextView) v).getText().toString().equals(label))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, label);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void click(Activity a, String label) {
        Button b = find(a.getWindow().getDecorView(), Button.class, label);
        if (b == null) throw new AssertionError("no button " + label);
        b.performClick();
    }

    /** The choice button with the given label in the in-game menu row with the given label. */
    static Button choice(Activity a, String row, String label) {
        View title = find(a.getWindow().getDecorView(), TextView.class, row);
        Button b = find((View) title.getParent(), Button.class, label);
        if (b == null) throw new AssertionError("no choice " + label + " in " + row);
        return b;
    }

    private Host() {}
}
