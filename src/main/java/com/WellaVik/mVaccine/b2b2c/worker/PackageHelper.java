package com.WellaVik.mVaccine.b2b2c.worker;

import android.content.pm.PackageManager;

public final class PackageHelper {

    private PackageHelper() {
    }

    /**
     * Whether a package of this name is installed on the device.
     */
    public static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
