/*
 * Sends scan outcomes to the host app and to the user. broadcastResult sends a result code, plus
 * at most one string, to receivers in this package. handleIntent reads an incoming intent's extras
 * and picks one path: open a scan screen at once, post a scan notification, or post a result
 * notification and then open the screen. Both notification methods use the single
 * ToastHelper.NOTIFICATION_ID_ALT, so each one cancels and replaces the last. Both broadcast code
 * 1300 instead when ScanHelper.isSupported reports notifications disabled.
 */
package app.notification

import app.strings.StringsV1
import app.data.DeviceInfo
import app.nativeload.AppLog
import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScan
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity
import com.WellaVik.mVaccine.b2b2c.service.DetectionResultSendService
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources

object ScanResultHandler {

    @JvmField
    val TAG: String = ScanResultHandler::class.java.simpleName

    /**
     * 결과를 액티비티에 반환하고 브로드캐스트를 보냅니다.
     */
    @JvmStatic
    fun finishWithResult(activity: Activity, resultCode: Int, vararg params: String?) {
        // The activity's own result is recorded first. The same code then goes out by broadcast,
        // so a listening receiver and the caller of this activity both see it.
        activity.setResult(resultCode)
        broadcastResult(activity, resultCode, *params)
    }

    /**
     * 검사 결과를 브로드캐스트로 전달합니다.
     */
    @JvmStatic
    fun broadcastResult(context: Context, resultCode: Int, vararg params: String?) {
        // Only params[0] is forwarded and any further varargs are ignored. Passing no params, as
        // the 1300 calls below do, leaves out the string extra entirely.
        val intent = Intent().apply {
            action = StringsV1.decode("")
            putExtra(StringsV1.decode(""), resultCode)
            if (params.isNotEmpty()) {
                putExtra(StringsV1.decode(""), params[0])
            }
        }

        // 먼저 해당 시스템의 패키지 관리자에서 조회를 한다.
        val list = context.packageManager.queryBroadcastReceivers(intent, 0)
        // bFound is set once any receiver from this package is matched. If it stays false, the
        // package-restricted fallback broadcast below is sent instead.
        var bFound = false
        // Receivers from other packages are skipped, so the result reaches only this app's own
        // components. Package names are compared case-insensitively.
        list.forEach { info ->
            // 현재 패키지가 같은 경우에만 처리합니다
            if (context.packageName.equals(info.activityInfo.applicationInfo.packageName, ignoreCase = true)) {
                AppLog.debug(TAG, StringsV1.decode("") + context.packageName + StringsV1.decode("") + intent.action)
                AppLog.debug(TAG, StringsV1.decode("") + info.activityInfo.applicationInfo.packageName + StringsV1.decode("") + info.activityInfo.name)

                // Each matching receiver gets its own copy of the intent with an explicit
                // component, so N matches send N broadcasts. The explicit component lets a
                // manifest-declared receiver get it, which newer Android versions restrict for
                // implicit broadcasts.
                val newIntent = Intent(intent).apply {
                    // 패키지와 컴포넌트를 적용
                    component = ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name)
                }
                context.sendBroadcast(newIntent)
                bFound = true
            }
        }

        // 일치하는 수신자가 없으면 자체 패키지로 한정한 브로드캐스트를 보냅니다.
        if (!bFound) {
            // The fallback action is the package name plus a suffix, and setPackage limits
            // delivery to this app. Its extras follow the same rules as the first intent,
            // including the params[0]-only string.
            val secureIntent = Intent().apply {
                action = context.packageName + StringsV1.decode("")
                setPackage(context.packageName)
                putExtra(StringsV1.decode(""), resultCode)
                if (params.isNotEmpty()) {
                    putExtra(StringsV1.decode(""), params[0])
                }
            }
            AppLog.debug(TAG, StringsV1.decode("") + secureIntent.action)
            context.sendBroadcast(secureIntent)
        }
    }

    /**
     * intent 데이터를 검사하여 적절한 UI를 표시합니다.
     */
    @JvmStatic
    fun handleIntent(context: Context, intent: Intent) {
        // 플래그가 꺼져 있으면 처리하지 않음
        if (!intent.getBooleanExtra(StringsV1.decode(""), true)) {
            // A missing flag extra defaults to true, so only an explicit false stops all handling,
            // including the scan screen.
            return
        }

        // When the extra is missing, ignoreForeground becomes false. It is true only when the
        // caller set it true.
        val ignoreForeground = if (intent.hasExtra(StringsV1.decode(""))) {
            intent.getBooleanExtra(StringsV1.decode(""), false)
        } else {
            false
        }

        // 앱이 포그라운드인지 확인
        val isAppForeground = DeviceInfo.isProcessForeground(context, context.packageName)
        AppLog.debug(TAG, StringsV1.decode("") + isAppForeground)

        // 앱이 포그라운드인 경우 바로 화면을 띄움
        if (isAppForeground && !ignoreForeground) {
            AppLog.debug(TAG, StringsV1.decode(""))
            // In the foreground with ignoreForeground false, the screen opens at once and no
            // notification is posted. Setting ignoreForeground true forces the notification paths
            // even while the app is visible.
            launchScanScreen(context, intent)
            return
        }

        // A result code of -1 (missing extra) takes the scan-notification path. The message extra
        // is used if present, otherwise an empty message, and this path returns before
        // launchScanScreen.
        val resultCode = intent.getIntExtra(StringsV1.decode(""), -1)
        if (resultCode == -1) {
            if (intent.hasExtra(StringsV1.decode(""))) {
                AppLog.debug(TAG, StringsV1.decode(""))
                // 전달된 메시지로 검사 알림을 표시함
                showScanNotification(context, intent, intent.getStringExtra(StringsV1.decode("")))
            } else {
                AppLog.debug(TAG, StringsV1.decode(""))
                showScanNotification(context, intent, "")
            }
            return
        }
        AppLog.debug(TAG, StringsV1.decode(""))
        // result is read with the same -1 default. Codes other than 1200, 1210, 1220, 1240, 1250
        // and 1260 post nothing but still fall through to launchScanScreen.
        val result = intent.getIntExtra(StringsV1.decode(""), -1)
        intent.getStringExtra(StringsV1.decode(""))
        val resultMessage = intent.getStringExtra(StringsV1.decode(""))

        // 결과 코드에 따라 메시지 처리
        when (result) {
            // These three codes share one looked-up title. resultMessage becomes the body, and
            // result also becomes the PendingIntent request code in showResultNotification.
            1200, 1210, 1220 -> {
                val message = context.getString(
                    DeviceInfo.getResourceId(context,
                        StringsV1.decode(""),
                        StringsV1.decode("")
                    )
                )
                showResultNotification(context, message, resultMessage, intent, result)
            }
            // For 1250, a NameNotFoundException while resolving the title falls back to a fixed
            // decoded message, so a notification is still posted.
            1250 -> {
                val message = try {
                    context.getString(
                        DeviceInfo.getResourceId(context,
                            StringsV1.decode(""),
                            StringsV1.decode("")
                        )
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    StringsV1.decode("")
                }
                showResultNotification(context, message, resultMessage, intent, result)
            }
            // For 1240, a missing string resource falls back to a fixed decoded message instead of
            // failing the whole handler.
            1240 -> {
                val message = try {
                    context.getString(
                        DeviceInfo.getResourceId(context,
                            StringsV1.decode(""),
                            StringsV1.decode("")
                        )
                    )
                } catch (e: Resources.NotFoundException) {
                    StringsV1.decode("")
                }
                showResultNotification(context, message, resultMessage, intent, result)
            }
            1260 -> {
                val message = context.getString(
                    DeviceInfo.getResourceId(context,
                        StringsV1.decode(""),
                        StringsV1.decode("")
                    )
                )
                showResultNotification(context, message, resultMessage, intent, result)
            }
        }
        // Runs after every non-foreground intent that carries a result code, so the scan screen
        // opens even right after a result notification was posted.
        launchScanScreen(context, intent)
    }

    /**
     * 스캔 알림을 표시합니다.
     */
    fun showScanNotification(context: Context, intent: Intent?, msg: String?) {
        // 알림이 허용되지 않으면 결과 코드 1300을 브로드캐스트함
        if (!ScanHelper.isSupported(context)) {
            AppLog.debug(TAG, StringsV1.decode(""))
            // broadcastResult is called without params, so this 1300 report has no string extra
            // and nothing is posted.
            broadcastResult(context, 1300)
            return
        }

        // Intent 추가 플래그 처리
        val isOngoing = intent?.getBooleanExtra(StringsV1.decode(""), false) ?: false
        // Each flag falls back to its default when the intent is null or the extra is missing:
        // true for the result-screen flags, false for isOngoing and showBadge.
        val resultScreenFlag = intent?.getBooleanExtra(StringsV1.decode(""), true) ?: true
        val showBadge = intent?.getBooleanExtra(StringsV1.decode(""), false) ?: false
        // 알림 서비스 가져오기
        val notificationManager = context.getSystemService(StringsV1.decode("")) as NotificationManager
        // 기존 알림 취소
        notificationManager.cancel(ToastHelper.NOTIFICATION_ID_ALT)

        // 활성 알림이 있는지 확인
        val hasActiveNotification = NotificationHelper.hasActiveNotification(context)

        val resultScreenExtraFlag = intent?.getBooleanExtra(StringsV1.decode(""), true) ?: true

        // 결과 화면 인텐트 생성
        val resultLogIntent = Intent(context, ResultLogActivity::class.java).apply {
            // intent 데이터 설정
            putExtra(StringsV1.decode(""), msg)
            putExtra(StringsV1.decode(""), false)
            putExtra(StringsV1.decode(""), false)
            putExtra(StringsV1.decode(""), false)
            putExtra(StringsV1.decode(""), hasActiveNotification)
            putExtra(StringsV1.decode(""), resultScreenFlag)
            putExtra(StringsV1.decode(""), resultScreenExtraFlag)
            putExtra(StringsV1.decode(""), StringsV1.decode(""))
        }

        // PendingIntent 생성
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            resultLogIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 데이터 서비스 인텐트 생성 - 현재 사용되지 않음
        val dataServiceIntent = Intent(context, DetectionResultSendService::class.java)

        // The icon and both texts are looked up by name at runtime through
        // DeviceInfo.getResourceId rather than fixed R references.
        val iconName = StringsV1.decode("")

        // DeviceInfo 클래스를 통해 리소스 ID 동적 획득
        val title = context.getString(DeviceInfo.getResourceId(context, StringsV1.decode(""), StringsV1.decode("")))
        // contentText is passed twice, as both of createNotification's text arguments, so the two
        // show the same string.
        val contentText = context.getString(DeviceInfo.getResourceId(context, StringsV1.decode(""), StringsV1.decode("")))

        // 알림 생성
        val notification = NotificationHelper.createNotification(
            context,
            pendingIntent,
            title,
            contentText,
            contentText,
            DeviceInfo.getResourceId(context, StringsV1.decode(""), iconName),
            isOngoing,
            showBadge,
            true
        )

        // 알림 표시
        notificationManager.notify(ToastHelper.NOTIFICATION_ID_ALT, notification)
    }

    /**
     * 검사 결과 알림을 표시합니다.
     */
    fun showResultNotification(
        context: Context,
        msg: String,
        resultMsg: String?,
        intent: Intent?,
        resultCode: Int
    ) {
        // 알림이 허용되지 않으면 결과 코드 1300을 브로드캐스트함
        if (!ScanHelper.isSupported(context)) {
            // Same 1300 report as in showScanNotification. No notification is touched, so any
            // earlier one stays posted.
            AppLog.debug(TAG, StringsV1.decode(""))
            broadcastResult(context, 1300)
            return
        }

        // Intent 플래그 처리
        val isOngoing = intent?.getBooleanExtra(StringsV1.decode(""), false) ?: false
        val showBadge = intent?.getBooleanExtra(StringsV1.decode(""), false) ?: false

        // 알림 서비스 가져오기
        val notificationManager = context.getSystemService(StringsV1.decode("")) as NotificationManager
        // 기존 알림 취소
        notificationManager.cancel(ToastHelper.NOTIFICATION_ID_ALT)

        // PendingIntent 생성
        val pendingIntent = PendingIntent.getActivity(
            context,
            resultCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The PendingIntent above wraps the caller's own intent with resultCode as its request
        // code. So codes 1200 and 1240 give separate PendingIntents, while a repeat of the same
        // code updates the extras in place because of FLAG_UPDATE_CURRENT.
        val iconName = StringsV1.decode("")

        // 알림 생성 - 개별 파라미터 버전 호출
        val notification = NotificationHelper.createNotification(
            context,
            pendingIntent,
            msg,
            resultMsg,
            resultMsg,
            DeviceInfo.getResourceId(context, StringsV1.decode(""), iconName),
            isOngoing,
            showBadge,
            true
        )

        // 알림 표시
        notificationManager.notify(ToastHelper.NOTIFICATION_ID_ALT, notification)
    }

    /**
     * 지정된 extra 값이 일치하거나 context가 Activity가 아니면 BackgroundScan 화면을 실행하고,
     * 그 외에는 전달받은 intent를 startActivityForResult로 실행합니다.
     */
    fun launchScanScreen(context: Context, intent: Intent) {
        // In Kotlin, && binds tighter than ||, so this means (extra present and equal to the fixed
        // value) or context is not an Activity. Any non-Activity context therefore always opens
        // BackgroundScan.
        if (intent.hasExtra(StringsV1.decode("")) &&
            StringsV1.decode("") == intent.getStringExtra(StringsV1.decode("")) ||
            context !is Activity) {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context.
            // CLEAR_TOP with SINGLE_TOP reuses an existing BackgroundScan instead of stacking a
            // new one.
            val startIntent = Intent(context, BackgroundScan::class.java).apply {
                // 새 태스크로 실행하고 상단 액티비티를 정리
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                // This false is set before putExtras, so an extra with the same key in the
                // original intent overwrites it.
                putExtra(StringsV1.decode(""), false)
                // 원래 intent의 extras를 함께 전달
                intent.extras?.let { putExtras(it) }
            }
            context.startActivity(startIntent)
        } else {
            // Reached only when context is an Activity, and the smart cast makes
            // startActivityForResult available. The result returns with NOTIFICATION_ID_FOREGROUND
            // as its request code.
            context.startActivityForResult(intent, ToastHelper.NOTIFICATION_ID_FOREGROUND)
        }
    }
}
