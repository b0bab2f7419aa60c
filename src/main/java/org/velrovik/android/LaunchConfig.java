/*
 * Builds the argument list for the emulator process from stored player options, the detected GPU
 * and files under the app's storage. Settings are read from and written to the "options"
 * SharedPreferences, with defaults applied at read time. The GPU name is probed through
 * VulkanProbe once and cached in the "device" preferences. That name drives the Adreno generation,
 * which in turn picks the default render scale and the Automatic driver. buildArguments puts
 * paths, driver, performance and display flags together, then removes duplicates by option name,
 * and lines from args.txt can override any of them.
 */
package org.velrovik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LaunchConfig {

    /**
     * Falls back to internal app storage when getExternalFilesDir returns null. The driver files
     * below always use getFilesDir() instead, so they stay internal either way.
     */
    static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }

    /**
     * The mkdirs result is ignored, so the File is returned whether or not the folder could be
     * created.
     */
    static File dir(Context context, String name) {
        File f = new File(root(context), name);
        f.mkdirs();
        return f;
    }

    // Folder holding the game files (default.xex).
    static File gameDataRoot(Context context) {
        return new File(root(context), "game");
    }

    /**
     * Requires a regular file, so a folder named default.xex does not count as installed.
     */
    static boolean gameInstalled(Context context) {
        return new File(gameDataRoot(context), "default.xex").isFile();
    }

    // Render scale as a % of the internal 1280x720 framebuffer.
    static final int[] RENDER_SCALES = {100, 85, 75, 60, 50};
    // Index 0 = 60 displayed via 30->60 frame generation, 1 = cap 30, 2 = cap 60,
    // 3 = 120 displayed via 60->120 frame generation.
    static final String[] FPS_MODES = {
            "30 + frame generation (60 shown)", "Locked 30", "60",
            "60 + frame generation (120 shown)"
    };
    // Adreno 7xx = "Adreno (TM) 7xx"
    private static final Pattern ADRENO = Pattern.compile("Adreno \\(TM\\) (\\d)\\d\\d");

    // Handheld brands default to 100%; otherwise 85% on Adreno 7xx and newer, 75% below.
    static int defaultRenderScale(Context context) {
        // Both fields are joined and lowercased so that a brand such as "Retroid" matches by
        // substring in either field.
        String id = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.US);
        for (String weak : new String[]{"ayn", "retroid", "ayaneo", "anbernic", "odin"}) {
            if (id.contains(weak)) return 100;
        }
        // The GPU name is probed on first use. An unknown or non-Adreno GPU gives generation 0 and
        // therefore 75.
        return adrenoGeneration(context) >= 7 ? 85 : 75;
    }

    /**
     * The default argument is evaluated before the lookup, so every call runs defaultRenderScale
     * and may trigger the GPU probe even when a value is already stored.
     */
    static int renderScale(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getInt("render_scale", defaultRenderScale(context));
    }

    /**
     * The default is 2. Because only modes 2 and 3 pass sixty(), a stored 0, 1 or any out-of-range
     * number is returned as 2.
     */
    static int fpsMode(Context context) {
        int m = context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getInt("fps_mode", 2);
        return sixty(m) ? m : 2;  // modes below 60 fall back to plain 60
    }

    static void setRenderScale(Context context, int pct) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putInt("render_scale", pct).apply();
    }

    // Present-time FSR upscale instead of bilinear. Default on.
    static boolean fsr(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getBoolean("fsr", true);
    }

    static void setFsr(Context context, boolean on) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putBoolean("fsr", on).apply();
    }

    // MSAA toggle. Off by default.
    static boolean msaa(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getBoolean("msaa", false);
    }

    static void setMsaa(Context context, boolean on) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putBoolean("msaa", on).apply();
    }

    // Debug overlay. Off by default.
    static boolean showFps(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getBoolean("show_fps", false);
    }

    static void setShowFps(Context context, boolean on) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putBoolean("show_fps", on).apply();
    }

    static void setFpsMode(Context context, int mode) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putInt("fps_mode", mode).apply();
    }

    // Scaled 1280x720 size, rounded to the nearest multiple of 16, no smaller than 640x360.
    static String renderSize(int scalePct) {
        return renderSize(scalePct, true);
    }

    /**
     * p is capped at 100 but has no lower bound here. Adding 8 and then clearing the low four bits
     * rounds to the nearest 16, for example 85% gives 1088 and 612+8=620, which becomes 608, so
     * "1088x608". At 50% the height is 360+8=368, giving "640x368".
     */
    static String renderSize(int scalePct, boolean msaa) {
        int p = Math.min(100, scalePct);
        int w = Math.max(640, ((1280 * p / 100) + 8) & ~15);
        int h = Math.max(360, ((720 * p / 100) + 8) & ~15);
        return w + "x" + h;
    }

    // Driver choices.
    static final int DRIVER_AUTO      = 0;
    /**
     * These values index DRIVER_NAMES, DRIVER_FOLDERS, DRIVER_LIBS and DRIVER_ENV, which must stay
     * in the same order and length.
     */
    static final int DRIVER_SYSTEM    = 1;  // stock loader: no override
    static final int DRIVER_TURNIP    = 2;  // vulkan.ad07xx.so
    static final int DRIVER_TURNIP8   = 3;  // libvulkan_freedreno.so + TU_DEBUG=sysmem
    static final int DRIVER_CUSTOM    = 4;  // user-installed driver (drivers/custom/)
    static final int AUTO_8XX = 3;
    static final String[] DRIVER_NAMES =
            {"Automatic", "Phone's own", "Turnip (Adreno 6xx/7xx)",
             "Turnip 8xx (experimental)", "Custom"};
    // [choice] -> driver folder(s); null = no override (stock path).
    private static final String[] DRIVER_FOLDERS =
            {null, null, "turnip,turnip8", "turnip8", "custom"};
    // [choice] -> driver library and env. DRIVER_CUSTOM's lib comes from preferences instead.
    private static final String[] DRIVER_LIBS =
            {null, null, "vulkan.ad07xx.so", "libvulkan_freedreno.so", null};
    private static final String[] DRIVER_ENV =
            {null, null, null, "TU_DEBUG=sysmem", null};

    /**
     * Takes the first device name from the probe's text output.
     */
    private static final Pattern VK_DEVICE =
            Pattern.compile("== Device 0: (.+) ==");

    // GPU model e.g. "Adreno (TM) 830": probed once via VulkanProbe, then cached.
    static String gpuName(Context context) {
        // A cached empty string also counts as cached, so once a probe has failed or found no
        // device, later calls return "" without probing again.
        SharedPreferences dev = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String cached = dev.getString("gpu_name", null);
        if (cached != null) return cached;
        String name = "";
        try {
            Matcher m = VK_DEVICE.matcher(VulkanProbe.run());
            // For "== Device 0: Adreno (TM) 830 ==" this stores "Adreno (TM) 830".
            if (m.find()) name = m.group(1).trim();
        } catch (Throwable ignored) {
        }
        dev.edit().putString("gpu_name", name).apply();
        return name;
    }

    // 6, 7, 8... or 0 if not an Adreno.
    static int adrenoGeneration(Context context) {
        // Only the first digit of a three-digit model is captured, so "Adreno (TM) 830" gives 8
        // and "Adreno (TM) 740" gives 7.
        Matcher m = ADRENO.matcher(gpuName(context));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static int driverChoice(Context context) {
        int c = context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getInt("gpu_driver", DRIVER_AUTO);
        // Any stored value outside 0..4 reads back as Automatic.
        return (c >= 0 && c < DRIVER_NAMES.length) ? c : DRIVER_AUTO;
    }

    /**
     * choice is used as an array index, so it must lie in 0..4 or the lookup throws.
     */
    static void setDriverChoice(Context context, int choice) {
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .edit().putInt("gpu_driver", choice).apply();
        // Choosing a driver clears the failure flags of its folders.
        int effective = choice == DRIVER_AUTO ? autoDriver(context) : choice;
        // Automatic is resolved first so that its concrete folders are cleared. Turnip clears both
        // .failed_turnip and .failed_turnip8, while Phone's own has no folders and clears nothing.
        String folders = DRIVER_FOLDERS[effective];
        if (folders != null) {
            for (String folder : folders.split(",")) {
                new File(context.getFilesDir(), "drivers/.failed_" + folder).delete();
            }
        }
    }

    // Gen 6/7: Turnip. Gen 8: Turnip 8xx. Anything else: phone's own driver.
    static int autoDriver(Context context) {
        int gen = adrenoGeneration(context);
        if (gen == 6 || gen == 7) return DRIVER_TURNIP;
        if (gen == 8) return DRIVER_TURNIP8;
        return DRIVER_SYSTEM;
    }

    static int effectiveDriver(Context context) {
        int choice = driverChoice(context);
        return choice == DRIVER_AUTO ? autoDriver(context) : choice;
    }

    /**
     * On a generation 7 GPU, Automatic is shown as "Automatic (Turnip (Adreno 6xx/7xx))".
     */
    static String driverLabel(Context context) {
        int choice = driverChoice(context);
        if (choice == DRIVER_CUSTOM) {
            return "Custom: " + customDriverName(context)
                    + (hasCustomDriver(context) ? "" : " (missing)");
        }
        return choice == DRIVER_AUTO
                ? "Automatic (" + DRIVER_NAMES[autoDriver(context)] + ")"
                : DRIVER_NAMES[choice];
    }

    // Next choice for the driver toggle; skips Custom when no custom driver is installed.
    static int nextDriverChoice(Context context) {
        // Cycles 0, 1, 2, 3, 4 and back to 0. From 3 with no custom library installed, 4 is
        // replaced by 0.
        int next = (driverChoice(context) + 1) % DRIVER_NAMES.length;
        if (next == DRIVER_CUSTOM && !hasCustomDriver(context)) next = DRIVER_AUTO;
        return next;
    }

    static String customDriverName(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getString("custom_driver_name", "none");
    }

    private static String customDriverLib(Context context) {
        return context.getSharedPreferences("options", Context.MODE_PRIVATE)
                .getString("custom_driver_lib", "");
    }

    /**
     * An empty stored library name returns false without touching the disk.
     */
    static boolean hasCustomDriver(Context context) {
        String lib = customDriverLib(context);
        return !lib.isEmpty() && new File(context.getFilesDir(),
                "drivers/custom/" + lib).isFile();
    }

    // First line of drivers/last_driver.txt, or "" if it can't be read.
    static String lastDriver(Context context) {
        File f = new File(context.getFilesDir(), "drivers/last_driver.txt");
        // A missing file, a read error or an empty file all yield "".
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String line = r.readLine();
            return line != null ? line.trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Automatic is resolved through effectiveDriver, so the flags always name a concrete driver.
     * For Turnip this adds "--android_vulkan_driver=turnip,turnip8" and
     * "--android_vulkan_driver_lib=vulkan.ad07xx.so" with no env flag, and only Turnip 8xx adds
     * "TU_DEBUG=sysmem".
     */
    private static void addDriverArguments(Context context, List<String> args) {
        int choice = effectiveDriver(context);
        if (DRIVER_FOLDERS[choice] == null) return;  // stock GPU
        args.add("--android_vulkan_driver=" + DRIVER_FOLDERS[choice]);
        args.add("--android_vulkan_driver_lib="
                + (choice == DRIVER_CUSTOM ? customDriverLib(context) : DRIVER_LIBS[choice]));
        if (DRIVER_ENV[choice] != null) {
            args.add("--android_vulkan_driver_env=" + DRIVER_ENV[choice]);
        }
    }

    /**
     * "--android_affinity_mode=5" is replaced by "=2" whenever sixty() holds, because
     * buildArguments keeps only the last value per option name.
     */
    private static final String[] PERFORMANCE = {
            "--gpu_cp_fastpath=true",
            "--primitive_processor_cache_min_indices=4096",
            "--gpu_sampler_set_reuse=true",
            "--gpu_texture_request_reuse=true",
            "--gpu_texture_last_view_cache=true",
            "--gpu_texture_descriptor_set_adjacent_reuse=true",
            "--timer_queue_blocking_wait=true",
            "--gpu_hoist_shared_memory_uploads=true",
            "--gpu_hoist_texture_loads=true",
            "--gpu_implicit_texture_lod=true",
            "--gpu_static_texture_signs=true",
            "--gpu_fused_resolve=true",
            "--audio_force_stereo=true",
            "--kernel_wait_poll_backoff_us=100",
            "--android_thread_affinity=true",
            "--android_affinity_mode=5",
            "--vulkan_allow_present_mode_mailbox=false",
            "--vulkan_allow_present_mode_immediate=false",
            "--vulkan_allow_present_mode_fifo_relaxed=false",
    };

    /**
     * Modes 0 and 3 turn frame generation on, but fpsMode() only ever returns 2 or 3.
     */
    static boolean frameGeneration(int fpsMode) {
        return fpsMode == 0 || fpsMode == 3;
    }

    static boolean sixty(int fpsMode) {
        return fpsMode == 2 || fpsMode == 3;  // 120 mode = 60 steady + generation
    }

    /**
     * dir() creates the saves, cache, logs and perf folders as a side effect of building the
     * paths.
     */
    static String[] buildArguments(Context context) {
        File base = root(context);
        // Option name -> full argument; later entries replace earlier ones.
        Map<String, String> effective = new LinkedHashMap<>();
        List<String> args = new ArrayList<>();

        args.add("--game_data_root=" + gameDataRoot(context));
        args.add("--user_data_root=" + dir(context, "saves"));
        args.add("--cache_root=" + dir(context, "cache"));
        args.add("--log_file=" + new File(dir(context, "logs"), "rb2.log"));
        args.add("--log_level=info");
        args.add("--log_flush_interval=2");
        args.add("--perf_log_csv=" + new File(dir(context, "perf"), "frames.csv"));

        args.add("--gpu_plugin=xenos");
        args.add("--mnk_mode=true");
        args.add("--fullscreen=true");
        args.add("--vulkan_sparse_shared_memory=false");
        args.add("--render_target_path_vulkan=fbo");
        args.add("--vulkan_require_geometry_shader=false");
        args.add("--vulkan_require_fill_mode_non_solid=false");
        addDriverArguments(context, args);
        for (String arg : PERFORMANCE) args.add(arg);

        args.add("--vblank_spin_us=0");
        args.add("--gpu_swap_cap_spin_us=0");
        args.add("--gpu_regmem_yield_window_us=300");
        args.add("--gpu_regmem_max_sleep_us=1000");
        args.add("--gpu_vblank_display_lock=true");
        args.add("--present_effect=" + (fsr(context) ? "fsr" : "bilinear"));
        args.add("--rb2_render_scale=" + renderScale(context));

        if (showFps(context)) args.add("--show_debug_overlay=true");

        args.add("--gpu_frame_generation_available=true");
        // Mode 2 produces a cap of 60, generation off and a 15000 µs vblank hold. Mode 3 produces
        // a cap of 60 with generation on and no hold.
        int fpsMode = fpsMode(context);
        args.add("--gpu_frame_generation=" + frameGeneration(fpsMode));
        if (sixty(fpsMode)) {
            args.add("--gpu_swap_fps_cap=60");
            args.add("--android_affinity_mode=2");
            // plain 60 (no frame generation) holds each present
            if (!frameGeneration(fpsMode)) args.add("--gpu_vblank_hold_us=15000");
        } else {
            args.add("--gpu_swap_fps_cap=30");
            args.add("--rb2_vsync_hz=30");
        }

        // LinkedHashMap keeps a key at the position where it was first inserted while its value is
        // replaced. A later duplicate therefore changes the value but not the order, so affinity
        // mode 2 sits where mode 5 was.
        for (String arg : args) effective.put(optionName(arg), arg);

        // extra options from args.txt, one per line; '#' lines are skipped
        File extra = new File(base, "args.txt");
        // A missing args.txt is skipped silently.
        if (extra.isFile()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(extra))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        // A line such as "--log_level=debug" replaces the built-in
                        // "--log_level=info". A line without '=' is keyed by the whole line, so it
                        // only removes an exact duplicate.
                        effective.put(optionName(line), line);
                    }
                }
            } catch (Exception e) {
                // Lines read before the failure stay applied, and the rest of the file is ignored.
                Log.w("rb2", "could not read args.txt", e);
            }
        }
        return effective.values().toArray(new String[0]);
    }

    /**
     * Everything before the first '=' is the key, so "--log_level=info" maps to "--log_level". An
     * argument with no '=' is its own key.
     */
    private static String optionName(String arg) {
        int equals = arg.indexOf('=');
        return equals >= 0 ? arg.substring(0, equals) : arg;
    }

    private LaunchConfig() {}
}
