/*
 * Covers UiScanActivity, whose onCreate throws early, so each test takes the half-created activity
 * from startStopped and drives it by hand. Tests add AppListFragment or ScanStepFragment through
 * the fragment manager, call onBackPressed or onActivityResult, and read both the result code and
 * the codes broadcast under the blank key. The stored AppDatabase rows and the installed packages
 * decide whether found apps remain, which picks step 2 and code 1100 over the clean steps. The
 * last test calls applyScanSettings on an activity that was never created and checks the
 * ToastHelper switches it sets.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.WindowManager
import app.data.AppDatabase
import app.notification.ToastHelper
import app.scan.AppListFragment
import app.scan.ScanStepFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The screen's first blank lookup is its status-bar colour: Color.parseColor("") throws in onCreate,
// before its layout, options and fragments (whose container id, a blank name, is 0 as well).
// The fragments are added here as the fragment manager holds them then: without a container (id 0).
@RunWith(RobolectricTestRunner::class)
class UiScanActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getOrCreate(app)

    private fun install(pkg: String) {
        val info = PackageInfo().also { it.packageName = pkg }
        info.applicationInfo = ApplicationInfo().also { it.packageName = pkg }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * create throws StringIndexOutOfBoundsException from the status-bar colour parse, but get()
     * still returns the activity.
     */
    private fun startStopped(): UiScanActivity {
        val controller = Robolectric.buildActivity(UiScanActivity::class.java, Intent(app, UiScanActivity::class.java))
        assertThrows(StringIndexOutOfBoundsException::class.java) { controller.create() }
        return controller.get()
    }

    /**
     * Returns every broadcast's code in order, with -1 for a broadcast that carried none.
     */
    private fun codes() = shadowOf(app).broadcastIntents.map { it.getIntExtra("", -1) }

    @Test
    fun stepScanStopsAtTheBlankStatusBarColour() {
        var results: ArrayList<*>? = null
        // If onCreate ever reached the listener, results would stop being null.
        UiScanActivity.SetScanListener { results = it }

        val activity = startStopped()

        // The window flag and the light status bar are already set when the colour parse throws,
        // while the scan config and the listener are never reached.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS != 0)
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.window.decorView.systemUiVisibility)
        assertNull(activity.getScanConfig())
        assertNull(results)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test
    fun foundAppsListSends1001AndBackGives1100WhileOneIsInstalled() {
        install("com.example.infected")
        db.initialize()
        db.insertEntry("", "com.example.infected", "/data/app/i.apk", "Trojan.A")
        db.insertEntry("", "com.example.gone", "/data/app/g.apk", "Trojan.B")
        val activity = startStopped()

        // Adding AppListFragment broadcasts 1001. Leaving then gives 1100 because
        // com.example.infected is still installed, and the row for com.example.gone is dropped.
        activity.fragmentManager.beginTransaction().add(AppListFragment(), "").commitNow()
        activity.onBackPressed()

        assertEquals(listOf(1001, 1100), codes())
        assertEquals(1100, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("com.example.infected"), db.getAllEntries().map { it[AppDatabase.COL_PACKAGE] })
    }

    @Test
    fun lastUninstallResultGivesStep2WhileAnAppRemainsElseStep1() {
        install("com.fake.alpha")
        // Both packages are installed, so both rows survive the list's installed check.
        install("com.fake.sys")
        db.initialize()
        db.insertEntry("", "com.fake.alpha", "/data/app/a.apk", "Trojan.A")
        db.insertEntry("", "com.fake.sys", "/data/app/s.apk", "Trojan.B")
        val activity = startStopped()
        val fragment = AppListFragment()
        activity.fragmentManager.beginTransaction().add(fragment, "").commitNow()

        // Select both found apps, as the list's check boxes and its uninstall button do; the
        // package that countUninstalled checks is read under the blank key.
        @Suppress("UNCHECKED_CAST")
        fun list(name: String) = AppListFragment::class.java.getDeclaredField(name)
            .also { it.isAccessible = true }.get(fragment) as ArrayList<MutableMap<String, String?>>
        // Copies each row's package under the blank key, which is where countUninstalled reads it.
        list("apps").forEach { it[""] = it[AppDatabase.COL_PACKAGE] }
        list("uninstallTargets").addAll(list("apps"))

        fun lastStep(): Pair<Int, List<Int>> {
            // the step fragment's container is a blank name (id 0), which the transaction refuses
            assertThrows(IllegalArgumentException::class.java) { fragment.onActivityResult(1, 0, null) }
            val arguments = activity.currentFragment!!.arguments
            return arguments.getInt("step") to arguments.getIntArray("counts")!!.toList()
        }

        shadowOf(app.packageManager).removePackage("com.fake.alpha")
        // With one of the two targets gone, the counts are 0, 1, 1 and the step is 2 because
        // com.fake.sys remains. With both gone, the counts are 0, 2, 0 and the step is 1.
        assertEquals(2 to listOf(0, 1, 1), lastStep())
        shadowOf(app.packageManager).removePackage("com.fake.sys")
        assertEquals(1 to listOf(0, 2, 0), lastStep())
    }

    @Test
    fun backOnTheLastStepGivesTheCodeOfItsStep() {
        // step 2: found apps remain; 3: stopped by the user with nothing found; 0 and 1: clean
        for ((step, code) in listOf(2 to 1100, 3 to 1230, 0 to 1000, 1 to 1000)) {
            val activity = startStopped()
            // The counts 5, 0, 0 are the same for every step, so only the step number decides the
            // code.
            val fragment = ScanStepFragment.newInstance(step, intArrayOf(5, 0, 0))
            activity.fragmentManager.beginTransaction().add(fragment, "").commitNow()
            // The code comes from the step held in currentFragment, so it is pointed at the
            // fragment just added.
            activity.currentFragment = fragment

            activity.onBackPressed()

            assertEquals(code, shadowOf(activity).resultCode)
            assertEquals(code, codes().last())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun scanSettingsPickTheDefaultFindingModeAndSetTheToastFlags() {
        // The activity is built but not created, so onCreate's throw never happens and
        // applyScanSettings runs on its own.
        val activity = Robolectric.buildActivity(UiScanActivity::class.java).get()
        activity.autoStart = true
        activity.secureMode = true
        activity.pendingRetry = true
        activity.checkRoot = true
        activity.vibrate = false
        try {
            activity.applyScanSettings()

            // warningDialogEnabled is turned on, secureMode stays true, and pendingRetry is
            // cleared.
            assertTrue(activity.warningDialogEnabled)
            assertTrue(activity.secureMode)
            assertFalse(activity.pendingRetry)
            // showToastOnMain goes false, which silences codes 5 and 14 as ToastHelperTest shows,
            // while canShowToast stays true.
            assertFalse(ToastHelper.showToastOnMain)
            assertTrue(ToastHelper.canShowToast)
        } finally {
            // Restores the shared static flag so that later tests see toasts again.
            ToastHelper.showToastOnMain = true
        }
    }
}
