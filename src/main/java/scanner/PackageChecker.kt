package scanner

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import app.data.DeviceInfo
import app.notification.NotificationHelper

object PackageChecker {

    /**
     * Whether the file at this path is no package archive that the package manager can read:
     * then there is nothing to scan.
     */
    @JvmStatic
    fun check(pm: PackageManager, path: String): Boolean {
        return pm.getPackageArchiveInfo(path, 0) == null
    }

    // the resource lookups, the error state and leaving the app are DeviceInfo's and NotificationHelper's
    @JvmStatic
    fun resource(context: Context, type: String, name: String): Int = NotificationHelper.getResourceId(context, type, name)

    @JvmStatic
    fun getStringResId(context: Context, type: String, name: String): Int = NotificationHelper.getResourceId(context, type, name)

    @JvmStatic
    fun hasError(): Boolean = DeviceInfo.isLargeHeapApp

    @JvmStatic
    fun launchApp(activity: Activity) = DeviceInfo.exitApp(activity)
}
