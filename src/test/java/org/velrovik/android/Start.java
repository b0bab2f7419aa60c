/*
 * Launches LauncherActivity under Robolectric, lets its background work finish, and prints the
 * status text, the install message and every button label. It asserts nothing.
 */
package org.velrovik.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: `mvn -q test -Dtest=Start` starts the launcher and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        LauncherActivity launcher = Host.launch(null).get();
        // Without settle() the probe and update check would not have filled in the status yet.
        Host.settle();
        StringBuilder out = new StringBuilder("=== Launcher status ===\n")
                .append(Host.text(launcher, "status"))
                .append("\n\n=== Install status ===\n").append(Host.text(launcher, "installStatus"))
                .append("\n\n=== Buttons ===\n");
        buttons(launcher.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    /**
     * Depth-first walk of the view tree that prints buttons in layout order, nested groups
     * included.
     */
    private static void buttons(View view, StringBuilder out) {
        if (view instanceof Button) out.append("[ ").append(((Button) view).getText()).append(" ]\n");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
