/*
 * Exercises ManagerController's remote-control checks. checkRmControl on the plain application
 * finds nothing. monRmControl registers or unregisters a display watch that, while ckRmOps is 1,
 * reports a secure display to the callback as a finding. isInstalledPackage matches exact names
 * only, and with SmartMedicJni.loaded false the engine queries return empty values. ckRmOps is
 * shared static state, so the finally block puts it back to 0.
 */
package com.solrelia.smartmedic

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.Display
import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class ManagerControllerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    // The display service is looked up by a blank name: the check catches the failed lookup and finds nothing.
    @Test
    fun remoteControlCheckStopsAtBlankDisplayLookupAndFindsNothing() {
        assertEquals(emptySet<String>(), ManagerController.checkRmControl(app))
    }

    // A secure display counts as a finding (ckRmOps 1, no engine). The watch hands it to the callback
    // while registered, not after unregistering, and again after registering anew.
    @Test
    fun displayWatchReportsFindingsOnlyWhileRegistered() {
        // This is the real display service, which the wrapper returns for any name so that the
        // blank lookup succeeds.
        val displays = app.getSystemService(Context.DISPLAY_SERVICE)
        // the host's context answers the display service under the blank name too
        val host = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? = displays
        }
        // FLAG_SECURE on the default display is what the watch reports as a finding.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setFlags(Display.FLAG_SECURE)
        ManagerController.setCkRmOps(1)
        val found = mutableListOf<Set<String>>()
        val callback = object : ManagerController.RmControlCallback {
            override fun onRmControlDetected(packages: Set<String>) {
                found.add(packages)
            }
        }
        // Adding a display raises a display event, and idling the main looper delivers it to the
        // registered watch.
        val addDisplay = { ShadowDisplayManager.addDisplay(""); shadowOf(Looper.getMainLooper()).idle() }
        try {
            ManagerController.monRmControl(host, true, callback)
            addDisplay()
            // One finding arrives while the watch is registered.
            assertEquals(1, found.size)

            ManagerController.monRmControl(host, false, callback)
            addDisplay()
            // After unregistering, the count stays at 1.
            assertEquals(1, found.size)

            ManagerController.monRmControl(host, true, callback)
            addDisplay()
            assertEquals(2, found.size)
        } finally {
            // Unregisters even if an assertion failed, so the watch does not outlive the test.
            ManagerController.monRmControl(host, false, callback)
            ManagerController.setCkRmOps(0)
        }
    }

    @Test
    fun installedPackageCheckMatchesExactName() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.remote" })

        assertTrue(ManagerController.isInstalledPackage(app, "com.example.remote"))
        // A name that is only a prefix of the installed package does not match.
        assertFalse(ManagerController.isInstalledPackage(app, "com.example.remot"))
    }

    @Test
    fun engineQueriesAnswerEmptyWithoutTheNativeLibrary() {
        // With loaded false, the queries return an empty string and empty collections.
        SmartMedicJni.loaded = false
        assertEquals("", ManagerController.checkRmAllPkg(app, app.packageName, "id"))
        assertEquals(0, ManagerController.getDetectedPkgInfo(app).size)
        assertEquals(0, ManagerController.checkRmInternal(app).size)
    }
}
