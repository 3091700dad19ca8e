package app.notification

import app.strings.StringDecoderV1
import app.pelnedex.AntivirusUpdater
import app.pelnedex.FileConfigStore
import app.detect.FileStatusReader
import app.detect.NativeCheckRunner
import app.prefs.Position
import android.app.Activity
import app.nativeload.AppLog
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.locks.ReentrantLock

/**
 * 백신 엔진을 사용하여 악성코드를 스캔하고 그 결과를 반환하는 유틸리티 객체입니다.
 */
object ScanHelper {

    @JvmField
    val TAG: String = ScanHelper::class.java.simpleName

    @JvmField
    var lock = ReentrantLock()

    /**
     * 개발자가 응답할 인터페이스
     */
    interface ScanCallback {
        /**
         * 악성코드 스캔한 결과를 반환합니다.
         *
         * @param malwareFound 악성코드 감지 여부입니다. 악성코드가 발견되었다면 true, 그렇지 않으면 false를 반환합니다.
         */
        fun onResult(malwareFound: Boolean)
    }

    /**
     * isSupported 메소드는 앱의 알림이 허용되어 있는지 확인합니다.
     *
     * @param context 애플리케이션 컨텍스트입니다.
     * @return 알림이 허용되어 있으면 true, 그렇지 않으면 false를 반환합니다.
     */
    @JvmStatic
    fun isSupported(context: Context): Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        return notificationManagerCompat.areNotificationsEnabled()
    }

    /**
     * runScan 메소드는 실제로 파일을 스캔하는 메소드입니다.
     * 예외가 발생하면 콜백에 false를 전달합니다.
     *
     * @param context 애플리케이션 컨텍스트입니다.
     * @param callback 스캔 완료 후 이를 수신할 콜백입니다.
     */
    @JvmStatic
    fun runScan(context: Context, callback: ScanCallback) {
        try {
            val fileStatusReader = FileStatusReader(context)
            val result = fileStatusReader.checkStatus()
            callback.onResult(result.isMalwareFound())
        } catch (e: Exception) {
            AppLog.error(TAG, StringDecoderV1.decode("") + e.message)
            AppLog.debug(TAG, "")
            callback.onResult(false)
        }
    }

    /**
     * 현재 백신엔진 버전을 반환합니다.
     *
     * @param context Context 애플리케이션 컨텍스트입니다.
     * @return 엔진 버전을 반환합니다.
     */
    @JvmStatic
    fun getEngineVersion(context: Context): String {
        val updater = AntivirusUpdater.obtain(context)
        return updater.localVersion
    }

    /**
     * 현재 백신엔진 데이터 버전을 반환합니다.
     *
     * @param context Context 애플리케이션 컨텍스트입니다.
     * @return 엔진 데이터 버전을 반환합니다.
     */
    @JvmStatic
    fun getDataVersion(context: Context): String {
        val updater = AntivirusUpdater.obtain(context)
        return updater.localDate
    }

    /**
     * getFixedString 메소드는 고정된 문자열 값을 반환합니다.
     *
     * @return 고정된 문자열을 반환합니다.
     */
    @JvmStatic
    fun getFixedString(): String {
        return StringDecoderV1.decode("")
    }

    /**
     * startScanThread 메소드는 스캐닝 스레드를 시작합니다.
     * 이 메소드는 개별 스레드에서 스캔 작업을 수행하고, 완료 후 콜백을 통해 결과를 전달합니다.
     *
     * @param context 애플리케이션 컨텍스트입니다.
     * @param callback 스캔 완료 후 이를 수신할 콜백입니다.
     */
    @JvmStatic
    fun startScanThread(context: Context, callback: ScanCallback) {
        Thread {
            runScan(context, callback)
        }.start()
    }

    /**
     * 악성코드 파일을 스캔합니다.
     * 결과는 콜백을 통해 전달됩니다.
     *
     * @param context 애플리케이션 컨텍스트입니다.
     * @param callback 스캔 완료 후 이를 수신할 콜백입니다.
     */
    @JvmStatic
    fun scanInBackground(context: Context, callback: (Boolean) -> Unit) {
        startScanThread(context, object : ScanCallback {
            override fun onResult(isMalwareDetected: Boolean) {
                callback(isMalwareDetected)
            }
        })
    }

    /**
     * SDK 버전을 반환합니다.
     */
    @JvmStatic
    fun getVersion(): String? {
        return FileConfigStore.getAppVersion()
    }

    /**
     * 기기가 루팅되어 있는지 네이티브 검사로 확인합니다. 예외가 발생하면 false를 반환합니다.
     */
    @JvmStatic
    fun isRooted(activity: Activity): Boolean {
        return try {
            val result = NativeCheckRunner(activity.applicationContext, Position()).runNativeCheck()
            Integer.parseInt(result.code) > 0
        } catch (e: Exception) {
            AppLog.error(TAG, StringDecoderV1.decode("") + e.message)
            false
        }
    }

    /**
     * 엔진 파일을 초기화하여 다음 실행 때 새로 준비되도록 합니다.
     */
    @JvmStatic
    fun update(context: Context) {
        FileConfigStore.cleanupFiles(context)
    }
}
