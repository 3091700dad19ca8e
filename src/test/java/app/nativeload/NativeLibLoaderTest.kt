package app.nativeload

import com.solrelia.smartmedic.core.SmartMedicJni
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLibLoaderTest {

    /**
     * No engine library here: the engine file names are blank, so the library checked is filesDir
     * itself, which can't be read as a library; the loader keeps that error and gives up.
     */
    @Test
    fun ensureLoadedWithNoEngineThrowsAndKeepsTheError() {
        val context = RuntimeEnvironment.getApplication()

        assertThrows(Exception::class.java) { NativeLibLoader.ensureLoaded(context) }

        assertFalse(SmartMedicJni.loaded)
        val error = NativeLibLoader.getLastException()!!
        assertTrue(error.message!!.startsWith(context.filesDir.absolutePath))
    }
}
