/*
 * Shows short toasts chosen by an integer code and holds shared flags and notification ids.
 * showToast first checks canShowToast. On the main thread it calls showToastForCode directly;
 * otherwise it posts the code as a message's what to a main-looper Handler, whose handleMessage
 * routes back through dispatchToast.
 */
package app.notification

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import app.strings.StringDecoder

/**
 * ToastHelper
 *
 * - 코드별 안내 Toast 표시
 * - "Can't toast on a thread that has not called Looper.prepare()" 방지: 백그라운드 스레드에서는 메인 스레드로 전환(Handler 사용)
 */

object ToastHelper {

    @JvmStatic
    @get:JvmName("getLastShownCode")
    @set:JvmName("setLastShownCode")
    var lastShownCode: Int = -1

    /**
     * These ids are mutable and are read by NotificationHelper.hasActiveNotification, so changing
     * them changes which posted notifications it detects.
     */
    var NOTIFICATION_ID_FOREGROUND = 777
    var NOTIFICATION_ID_DETECTED   = 13233
    var NOTIFICATION_ID_RUNNING    = 12345
    var NOTIFICATION_ID_ALT        = 123456

    var enabled = true
    private val pendingMessages = mutableListOf<Any>()

    var silentFlag: Boolean = false

    var isDebugBuild: Boolean = false
    var isLoggingEnabled: Boolean = false
    var isVerbose: Boolean = false

    // Toast 전체 표시 여부
    var canShowToast: Boolean = true

    // 코드 5, 14 Toast 표시 여부
    var showToastOnMain: Boolean = true

    val isEnabled: Boolean
        get() = enabled

    @JvmStatic
    fun dispatchToast(helper: ToastHelper, context: Context, code: Int) {
        helper.showToastForCode(context, code)
    }

    @JvmStatic
    fun showToast(context: Context, code: Int) {
        if (!canShowToast) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showToastForCode(context, code)
        } else {
            // A new Handler bound to the main looper is created on each call. The code travels as
            // msg.what, and the toast appears only when the main thread processes the message.
            val handler: Handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    dispatchToast(ToastHelper, context, msg.what)
                }
            }
            handler.sendEmptyMessage(code)
        }
    }

    fun showToastForCode(context: Context, code: Int) {
        // Codes that are not listed fall through without showing anything. Codes 5 and 14 also
        // need showToastOnMain, which is read on the main thread at display time.
        when (code) {
            8 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            9 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            13 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            10 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            12 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            14 -> if (showToastOnMain) Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            15 -> Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
            5 -> if (showToastOnMain) Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT).show()
        }
    }

}
