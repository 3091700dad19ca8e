package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    private fun string(name: String) =
        context.getString(context.resources.getIdentifier(name, "string", context.packageName))

    @Test
    fun defaultNotificationIsOngoingOnLowRunningChannel() {
        val notification = NotificationHelper.createDefaultNotification(context)

        val channel = manager.getNotificationChannel("RUNNING_NOTIFICATION")
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(channel.canShowBadge())
        assertEquals("RUNNING_NOTIFICATION", notification.channelId)
        assertEquals(string("mv_realtime_title"), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(string("mv_realtime_message"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.CATEGORY_STATUS, notification.category)
        assertEquals(0, notification.flags and Notification.FLAG_AUTO_CANCEL)
        assertNull(notification.deleteIntent)
    }

    @Test
    fun detectedNotificationIsUrgentCancelableAndReportsRemoval() {
        val notification = NotificationHelper.createNotification(context, null, "title", "ticker", "text", 0, false, true, true)

        val channel = manager.getNotificationChannel("DETECTED_NOTIFICATION")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(channel.canShowBadge())
        assertEquals("DETECTED_NOTIFICATION", notification.channelId)
        assertEquals("ticker", notification.tickerText.toString())
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_MAX, notification.priority)
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
        assertNotNull(notification.deleteIntent)
        assertNotNull(notification.publicVersion)
    }

    @Test
    fun cancelNotificationClearsTheActiveRunningNotification() {
        manager.notify(ToastHelper.NOTIFICATION_ID_DETECTED, NotificationHelper.createDefaultNotification(context))
        assertFalse(NotificationHelper.hasActiveNotification(context))

        manager.notify(ToastHelper.NOTIFICATION_ID_RUNNING, NotificationHelper.createDefaultNotification(context))
        assertTrue(NotificationHelper.hasActiveNotification(context))

        NotificationHelper.cancelNotification(context, ToastHelper.NOTIFICATION_ID_RUNNING)
        assertFalse(NotificationHelper.hasActiveNotification(context))
        assertEquals(1, manager.activeNotifications.size)
    }
}
