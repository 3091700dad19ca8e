/*
 * Checks which message codes ToastHelper turns into toasts and how its two static switches silence
 * them, using Robolectric's count of shown toasts. Because canShowToast and showToastOnMain are
 * shared static state, reset puts both back to true around every test so that no test leaks a
 * switched-off flag into another.
 */
package app.notification

import android.content.Context
import android.os.Looper
import org.junit.Before
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToastHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * The method carries both annotations, so the flags are true on entry even if an earlier test
     * left one of them off.
     */
    @Before
    @After
    fun reset() {
        ToastHelper.canShowToast = true
        ToastHelper.showToastOnMain = true
    }

    @Test
    fun eachKnownCodeShowsOneToastAndOtherCodesNone() {
        // Eight codes give eight toasts, so each known code shows exactly one.
        listOf(5, 8, 9, 10, 12, 13, 14, 15).forEach { ToastHelper.showToast(context, it) }
        assertEquals(8, ShadowToast.shownToastCount())

        // Unknown codes, including 0, gaps between the known codes and values past them, leave the
        // count at 8.
        listOf(0, 7, 11, 16, 97).forEach { ToastHelper.showToast(context, it) }
        assertEquals(8, ShadowToast.shownToastCount())
    }

    @Test
    fun switchesSilenceCodes5And14OrAllToasts() {
        // With showToastOnMain false, only code 8 of the three gets through, so 5 and 14 are the
        // codes this switch silences.
        ToastHelper.showToastOnMain = false
        listOf(5, 14, 8).forEach { ToastHelper.showToast(context, it) }
        assertEquals(1, ShadowToast.shownToastCount())

        ToastHelper.showToastOnMain = true
        // With canShowToast false, all three are dropped, including 8, and the count stays at the
        // 1 from before.
        ToastHelper.canShowToast = false
        listOf(5, 14, 8).forEach { ToastHelper.showToast(context, it) }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun toastFromWorkerThreadIsShownOnMainLooper() {
        val worker = Thread { ToastHelper.showToast(context, 9) }
        worker.start()
        worker.join()
        // The worker thread only posts to the main looper, so nothing is shown until the looper
        // runs its queue.
        assertEquals(0, ShadowToast.shownToastCount())

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
