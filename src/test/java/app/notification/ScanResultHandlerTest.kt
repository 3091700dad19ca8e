package app.notification

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanResultHandlerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private fun lastBroadcast(): Intent = shadowOf(app).broadcastIntents.last()

    @Test
    fun finishWithResultSetsResultAndSendsPackageScopedBroadcast() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        ScanResultHandler.finishWithResult(activity, 1200, "/data/app/x.apk")

        assertEquals(1200, shadowOf(activity).resultCode)
        val sent = lastBroadcast()
        assertEquals(app.packageName, sent.`package`)
        assertEquals(app.packageName, sent.action)
        // the code and the message share the blank key: the message, put last, stands under it
        assertEquals("/data/app/x.apk", sent.getStringExtra(""))
    }

    @Test
    fun resultGoesToThisPackagesOwnReceiverWhenOneIsDeclared() {
        val receiver = ComponentName(app.packageName, "com.WellaVik.mVaccine.b2b2c.ResultReceiver")
        shadowOf(app.packageManager).addReceiverIfNotPresent(receiver)
        shadowOf(app.packageManager).addIntentFilterForReceiver(receiver, IntentFilter(""))

        ScanResultHandler.broadcastResult(app, 1000)

        val sent = lastBroadcast()
        assertEquals(receiver, sent.component)
        assertEquals(1000, sent.getIntExtra("", -1))
        assertEquals(1, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun notificationsOffAnswer1300AndOnStopAtBlankServiceLookup() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        ScanResultHandler.showScanNotification(app, Intent(), "")
        assertEquals(1300, lastBroadcast().getIntExtra("", -1))

        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
        assertThrows(NullPointerException::class.java) { ScanResultHandler.showScanNotification(app, Intent(), "") }
    }

    @Test
    fun launchFromNonActivityOpensBackgroundScanInNewTaskWithExtras() {
        ScanResultHandler.launchScanScreen(app, Intent().putExtra("", 1210))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(BackgroundScan::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(1210, started.getIntExtra("", -1))
    }

    // 1240's message is looked up by a blank name: the lookup fails and the blank fallback is used
    @Test
    fun handleIntentInBackgroundWithResultCodeNotifiesThenOpensScanScreen() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        ScanResultHandler.handleIntent(app, Intent().putExtra("", 1240))

        assertEquals(1300, lastBroadcast().getIntExtra("", -1))
        assertEquals(BackgroundScan::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun handleIntentDoesNothingWhenItsFlagIsOff() {
        ScanResultHandler.handleIntent(app, Intent().putExtra("", false))

        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
