/*
 * Native part of VulkanProbe: creates a Vulkan instance, lists the physical devices and
 * returns a plain-text report. "== Device N: NAME ==" is the line LaunchConfig.gpuName parses.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <vulkan/vulkan.h>

#define MAX_DEVICES 8

static void add(char *buf, size_t cap, size_t *len, const char *fmt, ...) {
    if (*len >= cap) return;
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(buf + *len, cap - *len, fmt, ap);
    va_end(ap);
    if (n > 0) *len = *len + (size_t) n < cap ? *len + (size_t) n : cap;
}

static const char *type_name(VkPhysicalDeviceType type) {
    switch (type) {
        case VK_PHYSICAL_DEVICE_TYPE_INTEGRATED_GPU: return "integrated GPU";
        case VK_PHYSICAL_DEVICE_TYPE_DISCRETE_GPU: return "discrete GPU";
        case VK_PHYSICAL_DEVICE_TYPE_VIRTUAL_GPU: return "virtual GPU";
        case VK_PHYSICAL_DEVICE_TYPE_CPU: return "CPU";
        default: return "other";
    }
}

#define VERSION(v) VK_API_VERSION_MAJOR(v), VK_API_VERSION_MINOR(v), VK_API_VERSION_PATCH(v)
#define YES_NO(b) ((b) ? "yes" : "no")

JNIEXPORT jstring JNICALL
Java_org_velrovik_android_VulkanProbe_run(JNIEnv *env, jclass cls) {
    char buf[8192];
    size_t len = 0;
    buf[0] = 0;

    uint32_t version = VK_API_VERSION_1_0;
    vkEnumerateInstanceVersion(&version);
    add(buf, sizeof buf, &len, "Vulkan instance version %u.%u.%u\n", VERSION(version));

    VkApplicationInfo app = {VK_STRUCTURE_TYPE_APPLICATION_INFO};
    app.pApplicationName = "vulkan probe";
    app.apiVersion = version;
    VkInstanceCreateInfo info = {VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO};
    info.pApplicationInfo = &app;
    VkInstance instance;
    VkResult res = vkCreateInstance(&info, NULL, &instance);
    if (res != VK_SUCCESS) {
        add(buf, sizeof buf, &len, "No Vulkan instance could be created (VkResult %d).\n", res);
        return (*env)->NewStringUTF(env, buf);
    }

    VkPhysicalDevice devices[MAX_DEVICES];
    uint32_t count = MAX_DEVICES;
    res = vkEnumeratePhysicalDevices(instance, &count, devices);
    if ((res != VK_SUCCESS && res != VK_INCOMPLETE) || count == 0) {
        add(buf, sizeof buf, &len, "No Vulkan device found (VkResult %d).\n", res);
        count = 0;
    }
    for (uint32_t i = 0; i < count; i++) {
        VkPhysicalDeviceProperties p;
        VkPhysicalDeviceFeatures f;
        vkGetPhysicalDeviceProperties(devices[i], &p);
        vkGetPhysicalDeviceFeatures(devices[i], &f);
        add(buf, sizeof buf, &len, "== Device %u: %s ==\n", i, p.deviceName);
        add(buf, sizeof buf, &len, "Type: %s\n", type_name(p.deviceType));
        add(buf, sizeof buf, &len, "API version: %u.%u.%u\n", VERSION(p.apiVersion));
        add(buf, sizeof buf, &len, "Driver version: 0x%08x\n", p.driverVersion);
        add(buf, sizeof buf, &len, "Vendor id: 0x%04x, device id: 0x%04x\n", p.vendorID, p.deviceID);
        add(buf, sizeof buf, &len, "geometryShader: %s\nfillModeNonSolid: %s\nsparseBinding: %s\n",
            YES_NO(f.geometryShader), YES_NO(f.fillModeNonSolid), YES_NO(f.sparseBinding));
    }
    vkDestroyInstance(instance, NULL);
    return (*env)->NewStringUTF(env, buf);
}
