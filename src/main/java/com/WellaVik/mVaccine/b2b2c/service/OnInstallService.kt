/*
 * Runs a one-shot package scan inside a foreground service. onStartCommand checks the start
 * intent, copies its boolean extras into fields and starts ScanController on a worker thread. The
 * scan is given a main-looper ServiceHandler, which passes each message through the companion's
 * dispatchMessage to handleScanMessage. On message 97, handleScanMessage filters the stored
 * entries, broadcasts a result code, hands an intent to ScanResultHandler and stops the service.
 * The fields must be set before the scan thread starts, because handleScanMessage reads them
 * later.
 */
package com.WellaVik.mVaccine.b2b2c.service

import app.nativeload.Logger
import state.GlobalState
import app.strings.StringLookup
import app.strings.StringLookupAlt
import app.notification.ScanResultHandler
import app.notification.ToastHelper
import app.notification.NotificationHelper
import app.notification.ScanHelper
import app.prefs.Preferences
import app.detect.ScanController
import app.data.AppDatabase
import scanner.PackageChecker

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message

import java.lang.ref.WeakReference

class OnInstallService : Service() {
    companion object {
        val TAG: String = OnInstallService::class.java.simpleName

        private fun initHandler(service: OnInstallService) {
            // The handler is bound to the main looper, so handleScanMessage runs on the main
            // thread even though the scan itself runs on a worker thread.
            service.handler = service.ServiceHandler(service, Looper.getMainLooper())
        }

        private fun runScan(task: ScanController, apkPath: String) {
            task.scan(apkPath)
        }

        private fun dispatchMessage(service: OnInstallService, msg: Message) {
            service.handleScanMessage(msg)
        }
    }

    /**
     * Kept only for the log line in stopWithLog. stopSelf() is called without it, so any stop ends
     * the service whatever the latest start was.
     */
    private var startId = 0
    private var handler: ServiceHandler? = null
    /**
     * These initial values match the getBoolean defaults read in onStartCommand, so a missing
     * extra leaves the same value in place.
     */
    private var useDefaultList: Boolean = true
    private var isRetry: Boolean = false
    private var isSilent: Boolean = false
    private var forceUpdate: Boolean = false
    private var autoStart: Boolean = true

    inner class ServiceHandler(service: OnInstallService, looper: Looper) : Handler(looper) {
        /**
         * A weak reference, so a pending message does not keep a destroyed service alive.
         */
        private val serviceRef: WeakReference<OnInstallService> = WeakReference(service)

        override fun handleMessage(msg: Message) {
            // If the service has been collected, the message is dropped and handleScanMessage
            // never runs.
            val service = serviceRef.get() ?: return
            dispatchMessage(service, msg)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A zero delay still queues initHandler behind the current main-thread work, so handler
        // can be null when the scan is built; that is why onStartCommand falls back to a new
        // ServiceHandler.
        Handler(Looper.getMainLooper()).postDelayed({
            initHandler(this)
        }, 0L)

    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the notification that startForeground posted under the same id on O and
            // later.
            val manager = getSystemService(StringLookup.decode("")) as NotificationManager
            manager.cancel(ToastHelper.NOTIFICATION_ID_FOREGROUND)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    private fun stopWithLog(message: String = "") {
        Logger.log(TAG, StringLookupAlt.decode("") + message + StringLookup.decode("") + startId)
        stopSelf()
    }

    private fun handleScanMessage(msg: Message) {
        // Any other message code is ignored, and the service is not stopped on that path.
        if (msg.what != 97) {
            return
        }

        val pm = applicationContext.packageManager
        val packageList = if (useDefaultList) {
            // The entry list is first filtered against the PackageManager. useDefaultList chooses
            // between all entries and user entries only.
            AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getAllEntries())
        } else {
            AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getUserEntries())
        }

        // With nothing left after filtering, only code 1000 is broadcast and no intent is handed
        // on.
        if (packageList.size < 1) {
            ScanResultHandler.broadcastResult(applicationContext, 1000)
        } else {
            // The extras repeat the values that onStartCommand stored, so the result handler sees
            // the same options the scan ran with.
            val i = Intent()
            i.putExtra(StringLookup.decode(""), StringLookupAlt.decode(""))
            i.putExtra(StringLookup.decode(""), useDefaultList)
            i.putExtra(StringLookupAlt.decode(""), isSilent)
            i.putExtra(StringLookup.decode(""), forceUpdate)
            i.putExtra(StringLookupAlt.decode(""), autoStart)
            ScanResultHandler.broadcastResult(
                applicationContext,
                1001
            )
            ScanResultHandler.handleIntent(this, i)
        }

        // 스캔 종료
        stopWithLog()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        this.startId = startId

        // The short-service type is used only when both the device and the app's target SDK are
        // UPSIDE_DOWN_CAKE or higher. Below O, no foreground notification is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val notification = NotificationHelper.createDefaultNotification(this@OnInstallService)
            startForeground(
                ToastHelper.NOTIFICATION_ID_FOREGROUND,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            )
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            val notification = NotificationHelper.createDefaultNotification(this@OnInstallService)
            startForeground(ToastHelper.NOTIFICATION_ID_FOREGROUND, notification)
        }

        if (intent.action == null || intent.extras == null) {
            stopWithLog(
                StringLookup.decode("")
            )
        } else {

            // The silent flag is applied globally before the intent is checked, so even a rejected
            // intent changes it.
            val silentFlag = intent.getBooleanExtra(StringLookupAlt.decode(""), false)
            ToastHelper.silentFlag = silentFlag
            GlobalState.silent = silentFlag

            // Both return@let paths give Unit, so succeed is non-null for them. It becomes null
            // only when the path extra is missing and path?.let yields null.
            val succeed = intent.extras?.let {
                if (intent.action != StringLookup.decode("") || !it.containsKey(StringLookupAlt.decode(""))) {
                    stopWithLog(
                        StringLookupAlt.decode("")
                    )
                    return@let
                }

                // On an unsupported device, code 1300 is broadcast and execution falls through to
                // stopWithLog below.
                if(ScanHelper.isSupported(applicationContext) == false) {
                    Logger.log(TAG,
                        StringLookup.decode("")
                    )
                    ScanResultHandler.broadcastResult(
                        this,
                        1300
                    )
                    return@let
                }

                val path = it.getString(StringLookupAlt.decode(""))
                isRetry = it.getBoolean(StringLookup.decode(""), false)
                useDefaultList = it.getBoolean(StringLookupAlt.decode(""), true)
                isSilent = it.getBoolean(StringLookup.decode(""), false)
                forceUpdate = it.getBoolean(StringLookupAlt.decode(""), false)
                autoStart = it.getBoolean(StringLookup.decode(""), true)

                path?.let { p ->
                    if (PackageChecker.check(applicationContext.packageManager, p)) {
                        return@let
                    }

                    val options = Preferences
                        .Builder()
                        .withHighlighted(forceUpdate)
                        .withReady(useDefaultList)
                        .withMenuVisible(isRetry)
                        .build()

                    // Falls back to a fresh handler when the one posted from onCreate has not been
                    // created yet.
                    val task = ScanController(
                        this@OnInstallService,
                        options,
                        handler ?: ServiceHandler(
                            this,
                            Looper.getMainLooper()
                        )
                    )

                    // Because let is inline, this return leaves onStartCommand itself and skips
                    // the stopWithLog below. The service then stays alive until the scan's message
                    // reaches handleScanMessage.
                    Thread {
                        // 스캔 시작
                        runScan(task, p)
                    }.start()
                    // the scan's result message stops the service
                    return START_NOT_STICKY
                }
            }

            if (succeed == null) {
                stopWithLog(
                    StringLookup.decode("")
                )
            }
        }

        // Every path that did not start a scan reaches this line and stops the service.
        stopWithLog()

        return START_NOT_STICKY
    }
}
