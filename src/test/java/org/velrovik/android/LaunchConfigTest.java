/*
 * Robolectric tests that check how LaunchConfig turns preferences into launch settings. Each test
 * writes a GPU name into the "device" preferences and then reads back the derived render scale,
 * driver label and engine arguments. The fps-mode and driver-choice setters are checked through
 * the same readers. All state lives in the application context's SharedPreferences, so each test
 * sets the GPU name it depends on before reading anything.
 */
package org.velrovik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Stores the probed GPU name where LaunchConfig reads it; apply() updates the in-memory
     * preferences at once, so the next read sees it.
     */
    private void gpu(String name) {
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("gpu_name", name).apply();
    }

    private List<String> args() { return Arrays.asList(LaunchConfig.buildArguments(context)); }

    @Test
    public void gpuGenerationPicksTheDefaultScaleAndTheAutomaticDriver() {
        // Parallel tables, one row per GPU: Adreno 650 gets 75% with Turnip, 740 gets 85% with
        // Turnip, 830 gets 85% with Turnip 8xx, and Mali or an empty name gets 75% with the
        // phone's driver.
        String[] names = {"Adreno (TM) 650", "Adreno (TM) 740", "Adreno (TM) 830", "Mali-G715", ""};
        int[] scales = {75, 85, 85, 75, 75};
        String[] drivers = {"Turnip (Adreno 6xx/7xx)", "Turnip (Adreno 6xx/7xx)", "Turnip 8xx (experimental)",
                "Phone's own", "Phone's own"};
        for (int i = 0; i < names.length; i++) {
            gpu(names[i]);
            assertEquals(names[i], scales[i], LaunchConfig.renderScale(context));
            assertEquals(names[i], "Automatic (" + drivers[i] + ")", LaunchConfig.driverLabel(context));
        }
        // The loop ends on the empty name, so the arguments carry that row's 75% scale.
        assertTrue(args().contains("--rb2_render_scale=75"));
    }

    @Test
    public void fpsModesSetTheCapFrameGenerationAndVblankHold() {
        // With no GPU name and the default fps mode, frame generation is off and a 15000 µs vblank
        // hold is passed.
        gpu("");
        List<String> args = args();
        assertTrue(args.contains("--gpu_frame_generation=false") && args.contains("--gpu_vblank_hold_us=15000"));
        // The later affinity mode replaces the performance default where it stood.
        assertFalse(args.contains("--android_affinity_mode=5"));
        // The affinity mode argument must come directly after the thread-affinity switch, in the
        // slot the performance default held.
        assertEquals(args.indexOf("--android_thread_affinity=true") + 1, args.indexOf("--android_affinity_mode=2"));
        // Mode 3 turns frame generation on, caps swaps at 60 and drops the vblank hold.
        LaunchConfig.setFpsMode(context, 3);
        args = args();
        assertTrue(args.contains("--gpu_frame_generation=true") && args.contains("--gpu_swap_fps_cap=60"));
        assertFalse(args.contains("--gpu_vblank_hold_us=15000"));
        LaunchConfig.setFpsMode(context, 1);
        // Setting mode 1 reads back as mode 2.
        assertEquals(2, LaunchConfig.fpsMode(context));
    }

    @Test
    public void driverChoicesGiveTheirArguments() throws Exception {
        // On an Adreno 830 the automatic choice expands to the Turnip 8xx driver: its name, the
        // freedreno library and a TU_DEBUG environment setting.
        gpu("Adreno (TM) 830");
        assertTrue(args().containsAll(Arrays.asList("--android_vulkan_driver=turnip8",
                "--android_vulkan_driver_lib=libvulkan_freedreno.so", "--android_vulkan_driver_env=TU_DEBUG=sysmem")));
        LaunchConfig.setDriverChoice(context, LaunchConfig.DRIVER_SYSTEM);
        // The system driver adds no driver argument at all.
        assertTrue(args().stream().noneMatch(a -> a.startsWith("--android_vulkan_driver")));
        context.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putString("custom_driver_lib", "libmine.so").putInt("gpu_driver", LaunchConfig.DRIVER_CUSTOM).apply();
        // A custom library name whose file is absent is labelled as missing.
        assertEquals("Custom: none (missing)", LaunchConfig.driverLabel(context));
        // Custom libraries are looked up by name under files/drivers/custom.
        File lib = new File(context.getFilesDir(), "drivers/custom/libmine.so");
        lib.getParentFile().mkdirs();
        lib.createNewFile();
        // With the file present and custom selected, the next choice wraps round to automatic.
        assertEquals(LaunchConfig.DRIVER_AUTO, LaunchConfig.nextDriverChoice(context));
        LaunchConfig.setDriverChoice(context, LaunchConfig.DRIVER_TURNIP8);
        // Now that the library exists, custom follows Turnip 8xx in the cycle.
        assertEquals(LaunchConfig.DRIVER_CUSTOM, LaunchConfig.nextDriverChoice(context));
        LaunchConfig.setDriverChoice(context, LaunchConfig.DRIVER_CUSTOM);
        assertTrue(args().containsAll(Arrays.asList("--android_vulkan_driver=custom", "--android_vulkan_driver_lib=libmine.so")));
    }
}
