package org.velrovik.android;

/**
 * Vulkan capability probe. Android has no Java Vulkan API, so the work is done by the app's
 * small JNI library (src/main/cpp/vulkan_probe.c): the instance's Vulkan version, then for each
 * physical device a line "== Device N: NAME ==" with its type, versions, ids and the features the
 * launch arguments care about. When no instance or device can be had, the report says so.
 */
final class VulkanProbe {
    static {
        System.loadLibrary("vulkanprobe");
    }

    static native String run();

    private VulkanProbe() {}
}
