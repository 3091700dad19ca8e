/*
 * Checks how ResultLogActivity prunes stored findings against the installed packages and which
 * result code it leaves with. Each test installs packages in Robolectric's package manager, stores
 * rows through AppDatabase, and then creates the activity, which throws at its layout only after
 * doing that work. The half-created activity can still take onBackPressed, which gives 1100 while
 * a counted found app is installed and 1000 otherwise.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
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

// The screen's layout is looked up by a blank name: setContentView(0) throws once it has read its
// extras (all under the blank key) and checked which found apps are still installed.
@RunWith(RobolectricTestRunner::class)
class ResultLogActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the app's single database instance, the same one the activity reads and prunes.
     */
    private val db = AppDatabase.getOrCreate(app)

    /**
     * The flags parameter lets a test mark a package as a system app with FLAG_SYSTEM.
     */
    private fun install(pkg: String, flags: Int = 0) {
        val info = PackageInfo().also { it.packageName = pkg }
        info.applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.flags = flags }
        shadowOf(app.packageManager).installPackage(info)
    }

    /**
     * includeSystem goes in as the single blank-keyed Boolean extra, and the returned activity has
     * run create up to the point where it throws.
     */
    private fun startStopped(includeSystem: Boolean): ResultLogActivity {
        val controller = Robolectric.buildActivity(
            ResultLogActivity::class.java,
            Intent(app, ResultLogActivity::class.java).putExtra("", includeSystem)
        )
        val error = assertThrows(Resources.NotFoundException::class.java) { controller.create() }
        assertTrue(error.message!!.contains("#0x0"))
        // get() still returns the activity even though create failed partway through.
        return controller.get()
    }

    @Test
    fun resultLogDropsGoneAppsAndLeavesWith1100WhileOneIsInstalled() {
        install("com.example.infected")
        db.initialize()
        db.insertEntry("", "com.example.infected", "/data/app/i.apk", "Trojan.A")
        // com.example.gone is never installed, so its row is the one that gets dropped.
        db.insertEntry("", "com.example.gone", "/data/app/g.apk", "Trojan.B")

        val activity = startStopped(true)
        // Only the installed app's row is left after create.
        assertEquals(listOf("com.example.infected"), db.getAllEntries().map { it[AppDatabase.COL_PACKAGE] })

        activity.onBackPressed()
        assertEquals(1100, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutSystemAppsAFoundSystemAppLeavesWith1000() {
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        db.initialize()
        db.insertEntry("", "com.example.system", "/system/app/s.apk", "Riskware.C")

        // With includeSystem false, the system app is not counted, so leaving gives 1000; with
        // true it is counted, so leaving gives 1100.
        val userOnly = startStopped(false)
        userOnly.onBackPressed()
        assertEquals(1000, shadowOf(userOnly).resultCode)

        val all = startStopped(true)
        all.onBackPressed()
        assertEquals(1100, shadowOf(all).resultCode)
    }
}
