/*
 * Runs ScanActivity under a "square" configuration, with one blank-keyed String extra naming an
 * app or with none for a full scan. start registers the static scan listener before setup and then
 * idles the main looper so that posted work finishes, after which results holds whatever the
 * listener received. The last broadcast carries the result code under the blank key.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Looper
import app.data.AppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// "square": the screen picks its layout (a blank name, id 0) only for portrait and landscape
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "square")
class ScanActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * It stays null until the listener fires, so null afterwards means the listener was never
     * called.
     */
    private var results: ArrayList<*>? = null

    // every extra key is blank: one String extra is the app's path and its package alike
    private fun start(pkg: String?) = Robolectric.buildActivity(
        ScanActivity::class.java,
        Intent(app, ScanActivity::class.java).also { if (pkg != null) it.putExtra("", pkg) }
    ).also {
        // The listener is registered before setup so it is already in place when the scan reports.
        ScanActivity.SetScanListener { rows -> results = rows }
        it.setup()
        shadowOf(Looper.getMainLooper()).idle()
    }.get()

    /**
     * A value of -1 means the last broadcast carried no code.
     */
    private fun lastResultCode() = shadowOf(app).broadcastIntents.last().getIntExtra("", -1)

    @Test
    fun foundAppThatIsInstalledGoesToTheListenerAndTheResultLog() {
        val info = PackageInfo()
        info.packageName = "com.example.infected"
        info.applicationInfo = ApplicationInfo().also { it.packageName = info.packageName }
        shadowOf(app.packageManager).installPackage(info)

        val activity = start("com.example.infected")

        // The listener gets one row per found app, and here there is exactly one.
        val row = results!!.single() as Map<*, *>
        assertEquals("com.example.infected", row[AppDatabase.COL_PACKAGE])
        // A found app that is installed gives 1001, and the activity then opens ResultLogActivity.
        assertEquals(1001, lastResultCode())
        assertEquals(ResultLogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun foundAppThatIsGoneEndsCleanAndLeavesNoRow() {
        // This package is never installed, so the scan ends with 1000 and stores no row.
        val activity = start("com.example.removed")

        assertEquals(null, results)
        assertEquals(1000, lastResultCode())
        assertTrue(activity.isFinishing)
        assertEquals(0, AppDatabase.getOrCreate(app).getAllEntries().size)
    }

    @Test
    fun fullScanStopsAtTheEngineErrorDialogsBlankText() {
        // The full scan reports from another thread, so the loop keeps idling the main looper for
        // up to 20 seconds until the error dialog's lookup of id 0 throws out of idle().
        val error = assertThrows(Resources.NotFoundException::class.java) {
            start(null)
            val deadline = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        assertTrue(error.message!!.contains("#0x0"))
        // The failure happens before any result is broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }
}
