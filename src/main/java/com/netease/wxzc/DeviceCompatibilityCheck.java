/*
 * Decides whether the device meets minimum requirements by checking the platform version, total
 * memory and CPU core count in that order, returning false at the first failure with a logged
 * reason. A lazily created singleton holds no state of its own. When the memory or core helpers
 * cannot read the device, they return fallback values that pass these checks.
 */
package com.netease.wxzc;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class DeviceCompatibilityCheck {
	private static DeviceCompatibilityCheck instance = null;
	private static String TAG = "DeviceCompatibilityCheck";

    private DeviceCompatibilityCheck() {}

    /**
     * The instance is created on first call without locking.
     */
    public static DeviceCompatibilityCheck getInstance() {
        if (instance == null) {
            instance = new DeviceCompatibilityCheck();
        }
        return instance;
    }

    public boolean isDeviceCompatible(Context preContext) {
        Log.w(TAG, "begin check device compatibility ... device model = " + Build.MODEL);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.e(TAG, "check fail, SDK_INT:" + Build.VERSION.SDK_INT);
            return false;
        }

        long totalMemoryMB = getTotalMemoryMB(preContext);
        // Exactly 800 MB passes, because only values below 800 fail.
        if (totalMemoryMB < 800) {
            Log.e(TAG, "check fail, kernel's accessible memory:" + totalMemoryMB + " MB, is less then 800 MB");
            return false;
        }

        int numberOfCores = getNumberOfCores();
        if (numberOfCores < 2) {
            Log.e(TAG, "check fail, numberOfCores:" + numberOfCores);
            return false;
        }

        Log.w(TAG, "finish check device compatibility ...");
        return true;
    }

    /**
     * Converts totalMem from bytes to whole megabytes by integer division; for example, 2147483648
     * / 1048576 = 2048, and any remainder is dropped.
     */
    public long getTotalMemoryMB(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
            return memoryInfo.totalMem/(1024*1024);
        }

        // The fallback equals the threshold in isDeviceCompatible, so an unavailable activity
        // service does not reject the device.
        Log.w(TAG, "getTotalMemoryMB fail");
        return 800;
    }

    /**
     * From JELLY_BEAN_MR1 on, the runtime's processor count is used; older releases count the CPU
     * entries in sysfs instead.
     */
    public int getNumberOfCores() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    private int getNumCoresOldPhones() {
        try {
            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // If the directory cannot be listed, listFiles yields null and reading its length
            // throws, so control reaches the catch and the fallback of 2, which passes the core
            // check.
            return files.length;
        } catch(Exception e) {
            Log.w(TAG, "getNumCoresOldPhones fail");
        }
        return 2;
    }

    /**
     * Accepts entries named cpu followed by digits, such as cpu0 or cpu7, and rejects siblings
     * like cpufreq or cpuidle.
     */
    class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            //Check if filename is "cpu", followed by one or more digits
            return Pattern.matches("cpu[0-9]+", pathname.getName());
        }
    }
}
