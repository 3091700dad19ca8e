/*
 * Builds the app's status-bar notifications and can also look them up or cancel them.
 * createNotification first registers the channel for the detected or running case, then builds the
 * notification with NotificationCompat under the same channel id, so both steps must agree on
 * "DETECTED_NOTIFICATION" and "RUNNING_NOTIFICATION". createDefaultNotification supplies text and
 * an icon found by resource name. A reflective builder for old releases sits behind isSupported.
 * hasActiveNotification matches posted notifications against ids held as fields on ToastHelper.
 */
package app.notification

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import app.nativeload.AppLog

object NotificationHelper {
    val LOG_TAG = NotificationHelper::class.java.simpleName

    //<<<<< notification Api >>>>>
    val isSupported: Boolean
    get() {
        return true
    }

    /**
     * Notification 생성
     * @param context   context
     * @param title     title
     * @param text      text
     * @param icon      아이콘(리소스)
     */

    @JvmStatic
    fun createNotification(
        context: Context,
        contentIntent: PendingIntent?,
        title: String,
        ticker: String?,
        text: String?,
        icon: Int,
        onGoing: Boolean,
        showBadge: Boolean,
        isDetected: Boolean
    ): Notification {
        // The channel is registered before the build because, on API 26 and later, a notification
        // posted to a channel that does not exist is not shown.
        if (isSupported) {
            ensureNotificationChannel(context, title, showBadge, isDetected)
            return buildCompatNotification(
                context, contentIntent, title, ticker,
                text, icon, onGoing, isDetected, showBadge
            )
        }
        return createLegacyNotification(context, contentIntent, title, ticker, text, icon, onGoing)
    }

    /**
     * 기본 Notification 생성
     * @param context   context
     * @return Notification
     */
    @JvmStatic
    fun createDefaultNotification(context: Context): Notification {
        // Each lookup goes through getResourceId, which yields 0 when a name is missing, and
        // getString then throws for id 0.
        val appName = context.getString(getResourceId(context, "string", "mv_app_name"))
        val title = context.getString(getResourceId(context, "string", "mv_realtime_title"))
        val message = context.getString(getResourceId(context, "string", "mv_realtime_message"))
        val icon: Int = getResourceId(context, "drawable", "mvaccine_noti_loading_mt")
        // The message is passed as both ticker and text. Setting onGoing true, showBadge false and
        // isDetected false selects the low-importance running channel and turns auto-cancel off.
        return createNotification(context, null, title, message, message, icon, true, false, false)
    }

    // < Helper >

    fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @JvmStatic
    fun cancelNotification(context: Context, notificationId: Int) {
        val manager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling an id that has no posted notification has no effect.
        manager.cancel(notificationId)
    }

    /**
     * 리소스 ID 가져오기
     */
    fun getResourceId(context: Context, type: String, name: String): Int {
        // getIdentifier returns 0 when no resource matches, and any exception is also mapped to 0,
        // so callers get 0 for every failure.
        try {
            return context.resources
                .getIdentifier(name, type, context.packageName)
        } catch (e: Exception) {
            AppLog.debug(LOG_TAG, "[error!!]getResourceId : " + e.message)
            return 0
        }
    }

    // < Helper >

    // 구형 버전 #######################################################################################

    /**
     * 구형 Notification 생성
     */
    fun createLegacyNotification(
        context: Context,
        contentIntent: PendingIntent?,
        title: String,
        ticker: String?,
        text: String?,
        icon: Int,
        onGoing: Boolean
    ): Notification {
        // The three-argument constructor sets icon, ticker and timestamp. The title, text and tap
        // intent are attached afterwards by calling setLatestEventInfo through reflection.
        var notification = Notification(
            icon,
            ticker,
            System.currentTimeMillis()
        )
        // If the method cannot be found at runtime, the lookup throws and the error is only
        // logged, so the notification is returned without its title or text.
        try {
            //parameter
            val classParams =
                arrayOf<Class<*>?>(
                    Context::class.java, CharSequence::class.java,
                    CharSequence::class.java, PendingIntent::class.java
                )
            //procedure
            val m =
                notification::class.java.getMethod("setLatestEventInfo", *classParams)
            //run
            m.invoke(notification, context, title, text, contentIntent)
        } catch (e: Exception) {
            AppLog.debug(LOG_TAG, "create notification failed(" + "Expection)")
        } catch (e: Throwable) {
            AppLog.debug(LOG_TAG, "create notification failed(" + "Expection)")
        }
        //사용자가 Notification 을 종료 할 수 없도록
        if (!onGoing) {
            // When onGoing is false, FLAG_NO_CLEAR is OR-ed into the existing flags, which keeps
            // any flags the constructor already set.
            notification.flags =
                notification.flags or Notification.FLAG_NO_CLEAR
        }
        return notification
    }

    // 신형 버전 #######################################################################################
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    fun buildCompatNotification(
        context: Context,
        contentIntent: PendingIntent?,
        title: String,
        ticker: String?,
        text: String?,
        icon: Int,
        onGoing: Boolean,
        isDetected: Boolean,
        showBadge: Boolean
    ): Notification {
        // On API 26 and later the builder is bound to the channel id that
        // ensureNotificationChannel registered for the same isDetected value. Older releases use
        // the constructor that takes no channel.
        val builder: NotificationCompat.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val id = if (isDetected) {
                "DETECTED_NOTIFICATION"
            } else {
                "RUNNING_NOTIFICATION"
            }

            NotificationCompat.Builder(context, id).apply {
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            }
        } else {
            NotificationCompat.Builder(context)
        }
        builder.setContentTitle(title)
        builder.setTicker(ticker)
        builder.setContentText(text)
        builder.setSmallIcon(icon)
        builder.setCategory(NotificationCompat.CATEGORY_STATUS)
        builder.setWhen(System.currentTimeMillis())

        // Auto-cancel is the inverse of onGoing: tapping removes a non-ongoing notification, while
        // an ongoing one stays in place.
        builder.setAutoCancel(!onGoing)
        builder.setContentIntent(contentIntent)
        if (isDetected) {
            // Priority only takes effect on releases before channels; on API 26 and later the
            // detected channel's IMPORTANCE_HIGH decides instead.
            builder.setPriority(NotificationCompat.PRIORITY_MAX)
        }
        // 생성 ////////////////////////////////////////////////////////////////////////////////////
        // 알림 제거 시 브로드캐스트 전송 (API 33 초과)
        if (!onGoing && Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            val removedIntent = Intent().apply {
                setAction("ONGOING_NOTIFICATION_REMOVED")
                setPackage(context.packageName)
            }
            // Request code 0 together with FLAG_UPDATE_CURRENT means every call reuses and
            // refreshes one broadcast PendingIntent. FLAG_IMMUTABLE is required for apps targeting
            // API 31 and later.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0, removedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            builder.setDeleteIntent(pendingIntent)
        }
        // Android 35 이상 //////////////////////////////////////////////////////////////////////////
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // A first build is set as its own public version, so the lock screen shows the same
            // title and text rather than a redacted form. The second build carries that copy.
            val notification = builder.build()

            builder.setPublicVersion(notification)
            return builder.build()
        }

        // Android 35 미만
        return builder.build()
    }

/**
 * Android 8+ 채널 생성
 * @param context
 * @param title
 */

    fun ensureNotificationChannel(context: Context, title: String, showBadge: Boolean, isDetected: Boolean): Unit {
        // Re-creating an existing channel id does not reset its importance, so an importance
        // change made here takes effect only for a new channel id or a fresh install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //API 26
            if (isDetected) {

                // The title becomes the channel name shown to the user, and high importance allows
                // heads-up display.
                var channel = NotificationChannel("DETECTED_NOTIFICATION", title, NotificationManager.IMPORTANCE_HIGH).apply {
                    setShowBadge(showBadge)
                    description = "악성코드 탐지 알림입니다."
                    enableLights(true) // LED 표시 여부
                    lightColor = Color.RED // LED 표시 시 리드 색
                    enableVibration(false) // 진동 표시 여부
                    // A null sound makes the detected channel silent on API 26 and later, even
                    // though the builder sets a default sound.
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE //잠금화면 사용자 표시 설정
                }

                getNotificationManager(context).createNotificationChannel(channel)
            } else {
                var channelId = "RUNNING_NOTIFICATION"

                // Low importance posts the running notification without sound.
                var importance = NotificationManager.IMPORTANCE_LOW
                var channel = NotificationChannel(channelId, title, importance)
                channel.apply {
                    setShowBadge(false)
                }

                getNotificationManager(context).createNotificationChannel(channel)
            }
        }


    }

    fun hasActiveNotification(context: Context): Boolean {
        // getActiveNotifications needs API 23, so earlier releases always report false.
        val hasActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNotifications: Array<StatusBarNotification> =
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .getActiveNotifications()
            for (notification in activeNotifications) {
                // Only the running and alternate ids count here; the foreground and detected ids
                // on ToastHelper are ignored. The method returns true at the first match.
                if (notification.id == ToastHelper.NOTIFICATION_ID_RUNNING || notification.id == ToastHelper.NOTIFICATION_ID_ALT) {
                    return true
                }
            }
            false
        } else {
            false
        }

        return hasActive
    }

}
