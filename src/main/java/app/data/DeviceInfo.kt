/*
 * Gathers small device and app queries behind static calls usable from Java: resource ids, the
 * engine's report, whether a package's process is in the foreground, the build's tags, and the
 * label of a package. isScanRunning is the one piece of shared state; only code in this module can
 * set it, while any caller can read it. ReportThread posts a list of findings as JSON away from
 * the caller's thread.
 */
package app.data

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import app.nativeload.AppLog
import app.notification.NotificationHelper
import com.solrelia.smartmedic.core.SmartMedicJni
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * What the screens and checks ask about the device and the app: resources, the running process,
 * the engine's reports, and leaving the app.
 */
object DeviceInfo {

    /**
     * The log tag for the report thread's messages.
     */
    private val TAG = DeviceInfo::class.java.simpleName

    /** Resource id of [name] of [type] in the app's package; 0 when there is none. */
    @JvmStatic
    fun getResourceId(context: Context, type: String, name: String): Int =
        NotificationHelper.getResourceId(context, type, name)

    /** Whether a scan runs in this process now (ScanController keeps it), so another must not start. */
    @JvmStatic
    @Volatile
    var isScanRunning: Boolean = false
        internal set

    /** Leaves the app: its activities are finished and its process ends. */
    @JvmStatic
    fun exitApp(activity: Activity?) {
        // A null activity skips finishing the activities, but the process is still killed.
        activity?.finishAffinity()
        Process.killProcess(Process.myPid())
    }

    /**
     * The label of the app whose package the native check named, or null when no such app is
     * installed.
     */
    @JvmStatic
    fun resolveMessage(context: Context, packageName: String): String? {
        val pm = context.packageManager
        return try {
            // The label comes from the installed ApplicationInfo, so a package the system does not
            // know gives null instead of a label.
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /** The engine's report of what it detected: the status and the scheme it names. */
    @JvmStatic
    fun readSchemeInfo(context: Context): String =
        SmartMedicJni.getInstance(context.applicationContext).getDetectedPkgInfo()

    /** Whether the process of [packageName] is the one in the foreground. */
    @JvmStatic
    fun isProcessForeground(context: Context, packageName: String): Boolean {
        val manager = context.getSystemService(ActivityManager::class.java) ?: return false
        val processes = manager.runningAppProcesses ?: return false
        // Only a process whose name equals the package exactly and whose importance is foreground
        // counts. A missing service or process list gives false.
        return processes.any {
            it.processName == packageName &&
                it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }
    }

    /** Whether the system was built with test keys, which overrides a native check that found nothing. */
    @JvmStatic
    fun isOverrideEnabled(): Boolean = Build.TAGS?.contains("test-keys") == true

    /** The name to show for an engine detail: the detail without what follows its first line. */
    @JvmStatic
    fun extractName(detail: String): String = detail.lineSequence().first().trim()

    /**
     * Sends the findings that are still installed to the report address [url] as a JSON array of
     * rows, with the device model.
     */
    class ReportThread(
        private val context: Context,
        private val url: String,
        private val findings: ArrayList<MutableMap<String, String?>>
    ) : Thread() {

        override fun run() {
            val rows = JSONArray()
            for (finding in findings) {
                // Each finding map becomes one JSON object whose keys are the database column
                // names.
                rows.put(JSONObject(finding as Map<*, *>))
            }
            val report = JSONObject()
            report.put("package", context.packageName)
            report.put("model", Build.MODEL)
            report.put("findings", rows)
            try {
                // Reading responseCode completes the request and waits for the reply, so the log
                // line carries the server's status.
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(report.toString().toByteArray()) }
                    AppLog.debug(TAG, url + " " + connection.responseCode)
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                // Only an IOException is caught; it is logged and the thread ends without
                // retrying.
                AppLog.error(TAG, "" + e.message)
            }
        }
    }
}
