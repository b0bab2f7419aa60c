package org.velrovik.android;

import android.content.Intent;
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

    static String text(Object activity, String field) throws Exception {
        Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((TextView) f.get(activity)).getText().toString();
    }

    static Button button(Object activity, String field) throws Exception {
        Field f = activity.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (Button) f.get(activity);
    }

    private Host() {}
}
