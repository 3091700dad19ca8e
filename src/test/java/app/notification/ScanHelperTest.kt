package app.notification

import android.app.Activity
import app.nativeload.NativeLibLoader
import app.pelnedex.FileConfigStore
import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanHelperTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun scan(): Boolean? {
        val results = LinkedBlockingQueue<Boolean>()
        ScanHelper.scanInBackground(app) { results.add(it) }
        return results.poll(20, TimeUnit.SECONDS)
    }

    @After
    fun engineOff() {
        SmartMedicJni.loaded = false
        NativeLibLoader.setInitialized(false)
    }

    @Test
    fun backgroundScanAnswersFromTheEnginesFileStatus() {
        assertEquals(false, scan())

        // with the engine taken as loaded, its (blank) report names the pass status
        SmartMedicJni.loaded = true
        assertEquals(true, scan())
    }

    @Test
    fun rootCheckWithoutTheEngineIsFalse() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertFalse(ScanHelper.isRooted(activity))
    }

    @Test
    fun versionComesFromTheSdkConfiguration() {
        val config = File(app.filesDir, "sdk.properties")
        config.writeText("=2.4.1\n")
        FileConfigStore.updateConfig(config.path)
        assertEquals("2.4.1", ScanHelper.getVersion())

        // the configuration is shared: leave it empty for the tests that follow
        config.writeText("")
        FileConfigStore.updateConfig(config.path)
    }
}
