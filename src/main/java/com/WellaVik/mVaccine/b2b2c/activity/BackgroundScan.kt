/*
 * Shows one modal dialog over a titleless window, chosen from the extras the activity is started
 * with, and reports the user's choice back through ScanResultHandler. onCreate copies the extras
 * into fields. If the error flag is set, dialogCode picks one of six layouts (1200 to 1260). Each
 * layout's buttons report that code, with or without targetPath, may set the BackgroundScanner
 * root flag, cancel notifications, and then finish or exit the app. Without the error flag, the
 * dialog either opens ResultLogActivity through showResultLog, whose result returns in
 * onActivityResult and is forwarded before finishing, or reports 1100 and finishes; onDestroy
 * dismisses a dialog still on screen.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import app.nativeload.Logger
import app.strings.StringLookup
import app.strings.StringLookupAlt
import app.notification.ScanHelper
import app.notification.ScanResultHandler
import app.notification.ToastHelper
import app.notification.NotificationHelper
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.view.Window
import com.WellaVik.mVaccine.b2b2c.util.BackgroundScanner
import com.WellaVik.mVaccine.b2b2c.util.BackgroundScanner as BackgroundScanActivity
import app.data.DeviceInfo

/**
 * Holds the state read once in onCreate; it is kept in fields so the button handlers and
 * showResultLog can read it after onCreate has returned.
 */
class BackgroundScan : Activity() {
    /**
     * Read in onCreate and only forwarded to ResultLogActivity; this activity never displays it
     * itself.
     */
    private var logMessage: String? = null
    private var rootDetected = false
    /**
     * Defaults to true when the extra is absent, as does showLog, while the other flags default to
     * false.
     */
    private var scanDone = true
    private var scanned = false
    private var showLog = false
    /**
     * Kept so onDestroy can dismiss it, because Android reports a leaked window if a dialog is
     * still showing when its activity is destroyed.
     */
    private var dialog: AlertDialog? = null
    private var hasError = false
    /**
     * Read only on the error path; it selects the dialog branch and is 0 when the extra is absent.
     */
    private var dialogCode = 0
    /**
     * In code 1240 this decides whether the positive button exits the app instead of only
     * finishing; it is also forwarded to ResultLogActivity.
     */
    private var returnToApp = false
    /**
     * Passed to ScanResultHandler only for codes 1200, 1210, 1220 and 1250, and is null if the
     * extra is missing.
     */
    private var targetPath: String? = null

    /**
     * Forwards the state copied in onCreate to ResultLogActivity, with the second extra fixed to
     * false, and waits for its result. The request code is the foreground notification id
     * constant, which onActivityResult matches.
     */
    fun showResultLog() {
        val intent =
            Intent(this, ResultLogActivity::class.java).apply {
                putExtra(StringLookupAlt.decode(""), logMessage)
                putExtra(StringLookup.decode(""), false)
                putExtra(StringLookupAlt.decode(""), rootDetected)
                putExtra(StringLookup.decode(""), scanned)
                putExtra(StringLookupAlt.decode(""), scanDone)
                putExtra(StringLookup.decode(""), showLog)
                putExtra(StringLookupAlt.decode(""), returnToApp)
            }
        startActivityForResult(intent, ToastHelper.NOTIFICATION_ID_FOREGROUND)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result started by showResultLog is handled: the child's result code is passed
        // on unchanged, and then this activity closes.
        if (requestCode == ToastHelper.NOTIFICATION_ID_FOREGROUND) {
            ScanResultHandler.finishWithResult(this, resultCode)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature is only honoured before the window's content is set, so it comes
        // straight after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Zero for both resources turns off the enter animation, so only the dialog appears;
        // onPause does the same for leaving.
        overridePendingTransition(0, 0)

        // Each extra key comes from StringLookup or StringLookupAlt. A missing string extra leaves
        // its field null, and a missing boolean takes the default given here.
        val intent = getIntent()
        logMessage = intent.getStringExtra(StringLookupAlt.decode(""))
        rootDetected = intent.getBooleanExtra(StringLookup.decode(""), false)
        scanDone = intent.getBooleanExtra(StringLookupAlt.decode(""), true)
        scanned = intent.getBooleanExtra(StringLookup.decode(""), false)
        showLog = intent.getBooleanExtra(StringLookupAlt.decode(""), true)
        targetPath = intent.getStringExtra(StringLookup.decode(""))
        hasError = intent.getBooleanExtra(StringLookupAlt.decode(""), false)
        returnToApp = intent.getBooleanExtra(StringLookup.decode(""), false)
        Logger.log(TAG, StringLookup.decode("") + hasError)

        // On the error path the message extra becomes the dialog body. Because
        // setCancelable(false) ignores back presses and outside taps, a button is the only way
        // out.
        if (hasError) {
            val errorMessage = intent.getStringExtra(StringLookupAlt.decode(""))
            dialogCode = intent.getIntExtra(StringLookup.decode(""), 0)
            val builder = AlertDialog.Builder(this)
            builder.setMessage(errorMessage)
            builder.setCancelable(false)

            when (dialogCode) {
                1200 -> {
                    builder.setTitle(
                        getString(
                            NotificationHelper.getResourceId(applicationContext,
                                StringLookup.decode(""),
                                StringLookupAlt.decode(""))
                        )
                    )
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookup.decode(""), StringLookupAlt.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        // For 1200 the handler reports the code with targetPath and sets the root
                        // flag to 2. It then cancels both the running and the alternate
                        // notifications and leaves through DeviceInfo.exitApp instead of finish.
                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1200,
                            targetPath
                        )
                        BackgroundScanActivity
                            .setRootFlag(2)
                        BackgroundScanner.setRootFlag(2)

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_RUNNING)

                        NotificationHelper.cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)
                        DeviceInfo.exitApp(this@BackgroundScan)
                    }
                }
                1210 -> {
                    builder.setTitle(
                        getString(
                            NotificationHelper.getResourceId(applicationContext,
                                StringLookupAlt.decode(""),
                                StringLookup.decode(""))
                        )
                    )
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        // 1210 offers two buttons that report the same code and path. They differ
                        // only in the root flag: 2 for the positive button and 1 for the negative.
                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1210,
                            this@BackgroundScan
                                .targetPath
                        )
                        BackgroundScanActivity
                            .setRootFlag(2)
                        BackgroundScanner.setRootFlag(2)

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        finish()
                    }

                    builder.setNegativeButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookup.decode(""), StringLookupAlt.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1210,
                            this@BackgroundScan
                                .targetPath
                        )

                        BackgroundScanActivity
                            .setRootFlag(1)
                        BackgroundScanner.setRootFlag(1)

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        finish()
                    }
                }
                1220 -> {
                    builder.setTitle(
                        getString(
                            NotificationHelper.getResourceId(applicationContext,
                                StringLookupAlt.decode(""),
                                StringLookup.decode(""))
                        )
                    )
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        // 1220 has a single button; it reports the code with targetPath and sets
                        // the root flag to 1, the same value as the 1210 negative button.
                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1220,
                            this@BackgroundScan
                                .targetPath
                        )

                        BackgroundScanActivity
                            .setRootFlag(1)
                        BackgroundScanner.setRootFlag(1)

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        finish()
                    }
                }
                1240 -> {
                    var message: String
                    // If the title resource cannot be resolved, getString throws
                    // Resources.NotFoundException and a fixed lookup string becomes the title
                    // instead.
                    try {
                        message = getString(
                            NotificationHelper.getResourceId(
                                applicationContext,
                                StringLookup.decode(""),
                                StringLookupAlt.decode("")
                            )
                        )
                    } catch (e: Resources.NotFoundException) {
                        message =
                            StringLookup.decode("")
                    }
                    builder.setTitle(message) // 제목 설정
                    // This handler calls ScanHelper.update before dismissing. It reports 1240
                    // without targetPath and sets the root flag to 2.
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        ScanHelper.update(applicationContext)

                        dialog.dismiss()

                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1240
                        )

                        BackgroundScanActivity
                            .setRootFlag(2)
                        BackgroundScanner.setRootFlag(2)

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        // With returnToApp set, the running notification is cancelled too and the
                        // app exits; return@setPositiveButton skips the finish call below.
                        if (returnToApp) {
                            NotificationHelper
                                .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_RUNNING)
                            DeviceInfo.exitApp(this@BackgroundScan)
                            return@setPositiveButton
                        }

                        finish()
                    }
                }
                1250 -> {
                    var msg: String

                    msg = try {
                        getString(
                            NotificationHelper.getResourceId(applicationContext,
                                StringLookup.decode(""),
                                StringLookupAlt.decode(""))
                        )
                    } catch (e: PackageManager.NameNotFoundException) {
                        StringLookup.decode("")
                    }

                    builder.setTitle(msg) // 제목 설정
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        // 1250 reports targetPath but, unlike 1200 to 1240, leaves the root flag
                        // unchanged.
                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1250,
                            targetPath
                        )

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        finish()
                    }
                }
                1260 -> {
                    var msg: String
                    msg = getString(
                        NotificationHelper.getResourceId(applicationContext,
                            StringLookup.decode(""),
                            StringLookupAlt.decode(""))
                    )

                    builder.setTitle(msg) // 제목 설정
                    builder.setPositiveButton(getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookup.decode(""), StringLookupAlt.decode(""))
                    )) { dialog: DialogInterface, which: Int ->
                        dialog.dismiss()

                        // 1260 reports only the code, without targetPath, and does not change the
                        // root flag.
                        ScanResultHandler.finishWithResult(
                            this@BackgroundScan,
                            1260
                        )

                        NotificationHelper
                            .cancelNotification(applicationContext, ToastHelper.NOTIFICATION_ID_ALT)

                        finish()
                    }
                }
            }

            dialog = builder.create() // 대화상자 생성
        } else {
            // Without an error, a dialog with fixed text asks whether to view the result log.
            // Positive opens ResultLogActivity and keeps this activity alive for onActivityResult;
            // negative reports 1100 and finishes at once.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(
                getString(
                    NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                )
            )
            builder.setMessage(getString(
                NotificationHelper.getResourceId(applicationContext,
                    StringLookup.decode(""),
                    StringLookupAlt.decode(""))
            )).setCancelable(false)
                .setPositiveButton(
                    getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookupAlt.decode(""), StringLookup.decode(""))
                    )
                ) { dialog: DialogInterface, id: Int ->
                    showResultLog()
                }
                .setNegativeButton(
                    getString(
                        NotificationHelper.getResourceId(applicationContext, StringLookup.decode(""), StringLookupAlt.decode(""))
                    )
                ) { dialog: DialogInterface, id: Int ->
                    ScanResultHandler.finishWithResult(
                        this@BackgroundScan,
                        1100
                    )
                    finish()
                }

            dialog = builder.create()
        }

        if (dialog == null) {
            return
        }

        // show() returns immediately, so the activity stays open until a button handler calls
        // finish or exitApp.
        dialog!!.show() // 대화상자 화면에 표시하기
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy, and only while it is showing, for
        // example when the activity is destroyed on a configuration change.
        if ((dialog != null) && (dialog!!.isShowing)) {
            dialog?.dismiss()
        }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Repeats the zero-animation override so that leaving this activity has no transition
        // either.
        overridePendingTransition(0, 0)
    }

    companion object {
        private val TAG: String = BackgroundScan::class.java.simpleName
    }
}
