package app.notification

import app.nativeload.NativeLibLoader
import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
}
