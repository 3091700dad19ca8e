package com.solrelia.smartmedic

import android.app.Application
import android.content.pm.PackageInfo
import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagerControllerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    // The display service is looked up by a blank name: the check catches the failed lookup and finds nothing,
    // so a display event passes without the listener's crash.
    @Test
    fun remoteControlCheckStopsAtBlankDisplayLookupAndFindsNothing() {
        assertEquals(emptySet<String>(), ManagerController.checkRmControl(app))
        RmControlListener(app, object : ManagerController.RmControlCallback {}).onDisplayAdded(1)
    }

    @Test
    fun installedPackageCheckMatchesExactName() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.remote" })

        assertTrue(ManagerController.isInstalledPackage(app, "com.example.remote"))
        assertFalse(ManagerController.isInstalledPackage(app, "com.example.remot"))
    }

    @Test
    fun engineQueriesAnswerEmptyWithoutTheNativeLibrary() {
        SmartMedicJni.loaded = false
        assertEquals("", ManagerController.checkRmAllPkg(app, app.packageName, "id"))
        assertEquals(0, ManagerController.getDetectedPkgInfo(app).size)
        assertEquals(0, ManagerController.checkRmInternal(app).size)
    }
}
