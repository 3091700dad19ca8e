/*
 * Two Robolectric service checks: the binder of MvcIsolService, cast to ScanContract.Callback,
 * answers scanProcessMaps with false, and RemoveNotificationService throws NullPointerException
 * when it is destroyed.
 */
package com.WellaVik.mVaccine.b2b2c.service

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MvcIsolServiceTest {

    // The maps path is formatted from a blank pattern, so the file can't be opened: the binder answers false.
    @Test
    fun boundBinderAnswersNoHookWhenMapsCannotBeRead() {
        // bind() runs the binding lifecycle, and onBind is then called directly to get hold of the
        // binder object itself.
        val controller = Robolectric.buildService(MvcIsolService::class.java, Intent()).create().bind()
        val binder = controller.get().onBind(Intent()) as ScanContract.Callback
        assertFalse(binder.scanProcessMaps())
    }

    // RemoveNotificationService looks the notification service up by a blank name: its onDestroy stops there.
    @Test
    fun removeNotificationServiceStopsAtBlankServiceLookup() {
        val controller = Robolectric.buildService(RemoveNotificationService::class.java).create()
        assertThrows(NullPointerException::class.java) { controller.destroy() }
    }
}
