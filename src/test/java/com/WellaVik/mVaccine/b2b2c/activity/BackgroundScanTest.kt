/*
 * Starts BackgroundScan with a single blank-keyed Boolean extra, or with none, and follows its
 * dialog through to ResultLogActivity and back. With true, the activity shows a dialog that cannot
 * be cancelled. showResultLog then starts ResultLogActivity for a result, and the code that comes
 * back is both set as the activity's result and broadcast before the activity finishes.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import android.content.Intent
import android.content.res.Resources
import app.notification.ToastHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Every extra key is blank, so one extra answers every read: a Boolean true is "has an error" (and every
// other flag), while the dialog's code, an Int, reads as its default 0, for which no button is made.
@RunWith(RobolectricTestRunner::class)
class BackgroundScanTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Passing null adds no extra at all, which sends the activity down its found-threat path.
     */
    private fun start(extra: Boolean?) = Robolectric.buildActivity(
        BackgroundScan::class.java,
        Intent(app, BackgroundScan::class.java).also { if (extra != null) it.putExtra("", extra) }
    )

    @Test
    fun resultDialogPassesTheResultLogsAnswerOn() {
        val activity = start(true).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)

        activity.showResultLog()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ResultLogActivity::class.java.name, started.intent.component?.className)
        // The request code used is ToastHelper's NOTIFICATION_ID_FOREGROUND constant.
        assertEquals(ToastHelper.NOTIFICATION_ID_FOREGROUND, started.requestCode)
        // This feeds back 1100, the code that ResultLogActivityTest shows is returned while a
        // found app is still installed.
        shadowOf(activity).receiveResult(started.intent, 1100, null)

        assertEquals(1100, shadowOf(activity).resultCode)
        // The default of -1 tells a missing extra apart from the code that was passed on.
        assertEquals(1100, shadowOf(app).broadcastIntents.last().getIntExtra("", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun foundThreatDialogStopsAtItsBlankTitle() {
        // Without the extra, create throws on resource id 0, shown as "#0x0" in the message,
        // before any broadcast goes out.
        val error = assertThrows(Resources.NotFoundException::class.java) { start(null).create() }
        assertTrue(error.message!!.contains("#0x0"))
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }
}
