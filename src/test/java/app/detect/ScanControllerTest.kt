package app.detect

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.data.DeviceInfo
import app.nativeload.NativeLibLoader
import app.prefs.Preferences
import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanControllerTest {

    /** The `what` codes the scan reports, taken as they are sent. */
    private val sent = LinkedBlockingQueue<Int>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun sendMessageAtTime(msg: Message, uptimeMillis: Long): Boolean {
            sent.add(msg.what)
            return true
        }
    }

    private fun controller(prefs: Preferences = Preferences()) =
        ScanController(RuntimeEnvironment.getApplication(), prefs, handler)

    private fun start(scan: ScanController) = Thread { scan.startScan() }.also { it.start() }

    private fun next(): Int? = sent.poll(20, TimeUnit.SECONDS)

    private fun finish(thread: Thread): List<Int> {
        thread.join(20000)
        assertFalse(thread.isAlive)
        return sent.toList()
    }

    @After
    fun engineOff() {
        SmartMedicJni.loaded = false
        NativeLibLoader.setInitialized(false)
    }

    @Test
    fun withoutTheEngineTheScanReportsAnEngineErrorAndEnds() {
        val thread = start(controller())
        assertEquals(listOf(92), finish(thread))
        assertFalse(DeviceInfo.isScanRunning)
    }

    @Test
    fun anUpdateRunsFirstWhenAsked() {
        val thread = start(controller(Preferences(highlighted = true)))
        // no remote information: engine and patterns count as current, the check ends (11)
        assertEquals(listOf(12, 11, 92), finish(thread))
    }

    // interrupted while waiting for the engine's lock, a check answers as on a timeout
    @Test
    fun rootChecksOnAnInterruptedThreadAnswerEmpty() {
        val jni = SmartMedicJni.getInstance(RuntimeEnvironment.getApplication())
        val checks = listOf<() -> String>(
            { jni.checkRoot1(RuntimeEnvironment.getApplication(), false) },
            { jni.checkRoot() },
            { jni.checkRootAndReturnPackage(RuntimeEnvironment.getApplication(), false, arrayOf("")) }
        )
        for (check in checks) {
            Thread.currentThread().interrupt()
            try {
                assertEquals("", check())
            } finally {
                Thread.interrupted()
            }
        }
    }

    @Test
    fun aPausedScanWaitsAndGoesOnWhenResumed() {
        val scan = controller()
        scan.pauseScan()
        val thread = start(scan)
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS))
        assertTrue(thread.isAlive)

        scan.resumeScan()
        assertEquals(listOf(92), finish(thread))
    }

    @Test
    fun aPausedScanThatIsStoppedReportsNothingMore() {
        val scan = controller()
        scan.pauseScan()
        val thread = start(scan)
        scan.stopScan()
        assertEquals(emptyList<Int>(), finish(thread))
    }

    @Test
    fun aFindingWaitsForTheUsersChoice() {
        // with the engine taken as loaded, its (blank) file status reads as a finding (98)
        SmartMedicJni.loaded = true
        val stopping = controller(Preferences(focused = false))
        val first = start(stopping)
        assertEquals(98, next())
        assertNull(sent.poll(300, TimeUnit.MILLISECONDS))
        stopping.reportUserChoice(2)
        assertEquals(emptyList<Int>(), finish(first))

        val goingOn = controller(Preferences(focused = false))
        val second = start(goingOn)
        assertEquals(98, next())
        goingOn.reportUserChoice(1)
        // the app scan: start, progress for the one installed app, done
        assertEquals(listOf(3, 0, 15, 97), finish(second))
    }
}
