/*
 * Hosts a multi-step scan screen. It reads its options from the launching intent, adjusts them in
 * applyScanSettings, packs them into a Preferences object, and then swaps fragments into one
 * container as the scan moves between steps. Results leave through
 * ScanResultHandler.finishWithResult followed by finish(). The companion holds a process-wide
 * ScanResultListener that callers register before the activity runs. The exposed accessors return
 * the options as they stand after onCreate's adjustments. The back button is routed by the type of
 * fragment currently in the container.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import app.nativeload.Logger
import app.nativeload.ScanResultListener
import app.notification.ScanHelper
import app.strings.StringDecoder
import app.strings.StringLookup
import app.scan.ScanProgressFragment
import app.scan.AppListFragment
import app.scan.ScanStepFragment
import app.notification.ScanResultHandler
import app.notification.ToastHelper
import app.prefs.Preferences
import app.strings.StringLookupAlt
import app.notification.NotificationHelper
import app.data.DeviceInfo
import app.data.AppDatabase

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.annotation.Keep
import kotlin.jvm.JvmStatic

/**
 * Fragments and callers read the intent-derived options through the public fields and accessors.
 * Each value is final only once onCreate has run applyScanSettings.
 */
class UiScanActivity : Activity() {

    /**
     * Stays null until onCreate reaches the builder. If onCreate returns early through the
     * running-scan guard it is still built, because the guards come after the builder.
     */
    private var scanConfig: Preferences? = null
    
    /**
     * Set only when step 9003 or 9004 is shown. It is not cleared by later 9001 or 9002 steps, so
     * onBackPressed checks the container's fragment type before using it.
     */
    var currentFragment: ScanStepFragment? = null
    /**
     * Except scanning, pendingResult and statusText, each flag and value below is overwritten in
     * onCreate from the intent. The default passed there applies, not the one declared here:
     * scanEnabled, for example, becomes true when its extra is absent.
     */
    var scanEnabled: Boolean = false
    var autoStart: Boolean = false
    var vibrate: Boolean = true
    var enableSound: Boolean = true
    var updateProgressEnabled: Boolean = false
    var autoFinish: Boolean = false
    var showResultPage2: Boolean = false
    var allThreats: Boolean = false
    var allowRetry: Boolean = true
    var progressDialogEnabled: Boolean = false
    var showNotice: Boolean = false
    var showErrorDetail: Boolean = true
    /**
     * applyScanSettings resets this to false before the builder receives it through
     * withHighlighted.
     */
    var scanning: Boolean = false
    var exitDialogEnabled: Boolean = false
    var resultToastEnabled: Boolean = false
    var alertDialogEnabled: Boolean = false
    var warningDialogEnabled: Boolean = false
    var confirmDialogEnabled: Boolean = false
    var keepScreenOn: Boolean = false
    var keepScreenOn2: Boolean = false
    var secureMode: Boolean = false
    var pendingRetry: Boolean = false
    var checkRoot: Boolean = false
    var pendingResult: Boolean = false
    var scanType: Int = 0
    var scanType2: Int = 1
    var resultCode: Int = 0
    /**
     * getStringExtra yields null when the extra is missing, so targetPath and reportUrl become
     * null rather than keeping "" and are passed to the builder as they are.
     */
    var targetPath: String? = ""
    var reportUrl: String? = ""
    /**
     * Hidden for step 9001 and shown for 9002 to 9004. Its click opens a dialog with two values
     * fetched from ScanHelper at click time.
     */
    var scanButton: ImageView? = null
    private var cancelButton: ImageView? = null
    var statusText: String = ""

    @Keep
    companion object {
        /**
         * Static, so the listener outlives any single activity instance, and each registration
         * replaces the previous one.
         */
        private var scanResultListener: ScanResultListener? = null

        val TAG: String = UiScanActivity::class.java.simpleName

        fun setScanResultListener(listener: ScanResultListener?) {
            scanResultListener = listener
        }

        fun getScanResultListener(): ScanResultListener? {
            return scanResultListener
        }

        /**
         * Java-callable entry point that stores the given listener unchanged.
         */
        @JvmStatic
        @Keep
        fun SetScanListener(listener: ScanResultListener) {
            setScanResultListener(listener)
        }

        /**
         * Wraps a Kotlin lambda in an anonymous ScanResultListener that forwards the result list
         * to it. Like the other overload, it replaces any listener set before.
         */
        @Keep
        @JvmStatic
        fun SetScanListener(callback: (ArrayList<*>) -> Unit) {
            setScanResultListener(object: ScanResultListener{
                override fun onScanResult(result: ArrayList<*>) {
                    callback(result)
                }
            })
        }

        /**
         * Resolves a string resource id through NotificationHelper and renders its text as HTML.
         * From API 24 the flag-taking fromHtml is used, since the one-argument form is deprecated
         * there.
         */
        fun getStringfromHtmlById(context: Context, id: String): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(
                    context.getString(
                        NotificationHelper.getResourceId(
                            context,
                            StringLookupAlt.decode(""),
                            id
                        )
                    ),
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                Html.fromHtml(
                    context.getString(
                        NotificationHelper.getResourceId(
                            context,
                            StringLookupAlt.decode(""),
                            id
                        )
                    )
                )
            }
        }

        /**
         * Same API-level split as getStringfromHtmlById, but for text the caller already has.
         */
        fun getStringfromHtmlByMsg(msg: String?): Spanned {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY)
            else
                Html.fromHtml(msg)
        }
    }

    /**
     * The order matters here. setContentView must come before findViewById. All extras must be
     * read before applyScanSettings, which may change secureMode, pendingRetry and
     * warningDialogEnabled. The builder must come after both, so Preferences gets the adjusted
     * values. The early-exit guards come last, just before the first fragment is shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // statusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        // Assigning systemUiVisibility replaces any earlier visibility flags rather than adding to
        // them.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Color.parseColor throws IllegalArgumentException if the decoded text is not a valid
        // color string.
        window.statusBarColor = Color.parseColor(StringDecoder.decode(""))
        setContentView(NotificationHelper.getResourceId(this.applicationContext, StringDecoder.decode(""), StringLookup.decode("")))
        
        scanButton = findViewById(NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode("")))
        cancelButton = findViewById(NotificationHelper.getResourceId(this.applicationContext, StringDecoder.decode(""), StringLookup.decode("")))
        scanButton?.setOnClickListener {
            val engineVersion = ScanHelper.getEngineVersion(applicationContext)
            val dataVersion = ScanHelper.getDataVersion(applicationContext)
            val builder = AlertDialog.Builder(this)
            builder.setTitle(StringLookup.decode(""))
            builder.setPositiveButton(StringDecoder.decode(""))
            { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            builder.setMessage(StringLookup.decode("")+engineVersion+StringDecoder.decode("")+dataVersion)
            builder.show()
        }
        // The database is initialized here, before onBackPressed can query it when the app list
        // step is active.
        AppDatabase.getOrCreate(this.applicationContext).initialize()

        // Each getBooleanExtra or getIntExtra call returns its second argument when the intent
        // lacks the key, so a bare launch gets those defaults.
        allowRetry = intent.getBooleanExtra(StringLookup.decode(""), true)
        progressDialogEnabled = intent.getBooleanExtra(StringDecoder.decode(""), true)
        showNotice = intent.getBooleanExtra(StringLookup.decode(""), true)
        showResultPage2 = intent.getBooleanExtra(StringDecoder.decode(""), true)
        showErrorDetail = intent.getBooleanExtra(StringLookup.decode(""), true)
        autoStart = intent.getBooleanExtra(StringDecoder.decode(""), true)
        allThreats = intent.getBooleanExtra(StringLookup.decode(""), true)
        resultCode = intent.getIntExtra(StringDecoder.decode(""), 0)
        scanEnabled = intent.getBooleanExtra(StringLookup.decode(""), true)
        updateProgressEnabled = intent.getBooleanExtra(StringDecoder.decode(""), true)
        resultToastEnabled = intent.getBooleanExtra(StringLookup.decode(""), false)
        alertDialogEnabled = intent.getBooleanExtra(StringDecoder.decode(""), false)
        warningDialogEnabled = intent.getBooleanExtra(StringLookup.decode(""), false)
        confirmDialogEnabled = intent.getBooleanExtra(StringDecoder.decode(""), false)
        autoFinish = intent.getBooleanExtra(StringLookup.decode(""), true)
        keepScreenOn2 = intent.getBooleanExtra(StringDecoder.decode(""), true)
        vibrate = intent.getBooleanExtra(StringLookup.decode(""), true)
        enableSound = intent.getBooleanExtra(StringDecoder.decode(""), true)
        secureMode = intent.getBooleanExtra(StringLookup.decode(""), false)
        pendingRetry = intent.getBooleanExtra(StringDecoder.decode(""), false)
        keepScreenOn = intent.getBooleanExtra(StringLookup.decode(""), true)
        checkRoot = intent.getBooleanExtra(StringDecoder.decode(""), true)
        reportUrl = intent.getStringExtra(StringLookup.decode(""))
        scanType2 = intent.getIntExtra(StringDecoder.decode(""), 1)
        scanType = intent.getIntExtra(StringLookup.decode(""), 0)
        targetPath = intent.getStringExtra(StringDecoder.decode(""))
        exitDialogEnabled = intent.getBooleanExtra(StringLookup.decode(""), false)
        // Runs after every extra is read, so its overrides win over the intent values.
        applyScanSettings()
        
        // 로그 출력
        val securityStatusMessage = StringLookup.decode("") + ScanHelper.getFixedString()
        Logger.log(TAG, securityStatusMessage)
        Logger.log(TAG, StringLookup.decode("") + progressDialogEnabled)
        Logger.log(TAG, StringLookup.decode("") + showNotice)
        Logger.log(TAG, StringLookup.decode("") + showResultPage2)
        Logger.log(TAG, StringLookup.decode("") + autoStart)
        Logger.log(TAG, StringLookup.decode("") + resultCode)
        Logger.log(TAG, StringLookup.decode("") + scanEnabled)
        Logger.log(TAG, StringLookup.decode("") + updateProgressEnabled)
        Logger.log(TAG, StringLookup.decode("") + resultToastEnabled)
        Logger.log(TAG, StringLookup.decode("") + autoFinish)
        Logger.log(TAG, StringLookup.decode("") + keepScreenOn2)
        Logger.log(TAG, StringLookup.decode("") + vibrate)
        Logger.log(TAG, StringLookup.decode("") + enableSound)
        // pendingResult and statusText are not assigned in onCreate, so these lines log their
        // declared initial values.
        Logger.log(TAG, StringLookup.decode("") + pendingResult)
        Logger.log(TAG, StringLookup.decode("") + statusText)
        Logger.log(TAG, StringLookup.decode("") + secureMode)
        Logger.log(TAG, StringLookup.decode("") + pendingRetry)
        Logger.log(TAG, StringLookup.decode("") + checkRoot)
        Logger.log(TAG, StringLookup.decode("") + allowRetry)

        // Builder로 Preferences 객체 생성
        scanConfig = Preferences.Builder()
            .withFocused(autoStart)
            .withEditable(scanEnabled)
            .withLoading(allThreats)
            .withBordered(alertDialogEnabled)
            .withMarked(warningDialogEnabled)
            .withEnabled(confirmDialogEnabled)
            .withWidth(scanType)
            .withHeight(resultCode)
            .withLocked(secureMode)
            .withSorted(exitDialogEnabled)
            .withPinned(autoFinish)
            .withHighlighted(scanning)
            .withTitle(targetPath)
            .withHidden(showResultPage2)
            .withChecked(showNotice)
            .withVisible(showErrorDetail)
            .withSubtitle(reportUrl)
            .withLevel(scanType2)
            .build()

        // When DeviceInfo reports a scan in progress, a toast is shown and the activity ends
        // before any fragment is attached. The result is 1111 if ToastHelper.isEnabled is set,
        // otherwise 1000. This check runs before the scanEnabled check.
        if (DeviceInfo.isScanRunning) {
            Toast.makeText(this, getString(NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode(""))), Toast.LENGTH_SHORT).show()
            if (ToastHelper.isEnabled) {
                ScanResultHandler.finishWithResult(this, 1111)
            } else {
                ScanResultHandler.finishWithResult(this, 1000)
            }
            finish()
            return
        }
        // A disabled scan shows ToastHelper's toast with argument 5 and ends with 1000, without
        // attaching any fragment.
        if (!scanEnabled) {
            ToastHelper.showToast(applicationContext, 5)
            ScanResultHandler.finishWithResult(this, 1000)
            finish()
            return
        }
        // Every launch that passes both guards starts at step 9001 with no counts.
        showStepFragment(9001, 0, null)
    }

    /**
     * stepCode picks the fragment. step and counts are used only by 9003 and 9004, and any other
     * code changes nothing. Each branch replaces the fragment in the container resolved by the
     * same lookup. commitAllowingStateLoss lets the swap happen after state is saved without
     * throwing, at the cost of the change possibly being lost if the activity is restored.
     */
    fun showStepFragment(stepCode: Int, step: Int, counts: IntArray?) {
        when (stepCode) {
            9001 -> {
                scanButton?.visibility = View.GONE
                fragmentManager.beginTransaction()
                    .replace(
                        NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode("")),
                        ScanProgressFragment(),
                        StringLookup.decode("")
                    )
                    .commitAllowingStateLoss()
            }
            
            // App list step. Back handling for this fragment type checks for uninstalled entries
            // before finishing.
            9002 -> {
                scanButton?.visibility = View.VISIBLE
                fragmentManager.beginTransaction()
                    .replace(
                        NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode("")),
                        AppListFragment(),
                        StringLookup.decode("")
                    )
                    .commitAllowingStateLoss()
            }
            
            // 9003 and 9004 share one branch and differ only in the step and counts given to
            // newInstance. The instance is kept so onBackPressed can call handleBack on it.
            9003, 9004 -> {
                val fragment = ScanStepFragment.newInstance(step, counts)
                currentFragment = fragment
                scanButton?.visibility = View.VISIBLE
                fragmentManager.beginTransaction()
                    .replace(
                        NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode("")),
                        fragment,
                        StringLookup.decode("")
                    )
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * These accessors return the flags after applyScanSettings. For example, warningDialogEnabled
     * can read true even when the intent passed false.
     */
    fun isAlertDialogEnabled(): Boolean {
        return alertDialogEnabled
    }

    fun isConfirmDialogEnabled(): Boolean {
        return confirmDialogEnabled
    }

    fun isWarningDialogEnabled(): Boolean {
        return warningDialogEnabled
    }

    fun usesAllThreats(): Boolean {
        return allThreats
    }

    fun isUpdateProgressEnabled(): Boolean {
        return updateProgressEnabled
    }

    fun isResultToastEnabled(): Boolean {
        return resultToastEnabled
    }

    fun isProgressDialogEnabled(): Boolean {
        return progressDialogEnabled
    }

    fun isExitDialogEnabled(): Boolean {
        return exitDialogEnabled
    }

    /**
     * Null if called before onCreate has built the Preferences.
     */
    fun getScanConfig(): Preferences? {
        return scanConfig
    }

    /**
     * cancelButton is private, so this is its only outside access. It is found in onCreate but
     * given no listener here.
     */
    fun getCancelButton(): ImageView? {
        return cancelButton
    }

    /**
     * A rooted device forces secureMode off. pendingRetry is cleared only when secureMode,
     * pendingRetry and checkRoot are all true after that step. For example, a non-rooted device
     * with all three true ends with pendingRetry false, while a rooted one keeps pendingRetry
     * true. The vibrate and enableSound values are then copied into ToastHelper's static flags.
     */
    fun applyScanSettings() {
        if (ScanHelper.isRooted(this)) {
            Logger.log(TAG, StringLookup.decode(""))
            secureMode = false
        }
        if (secureMode) {
            if (pendingRetry) {
                if (checkRoot) {
                    pendingRetry = false
                }
            }
        }

        // These are shared static fields on ToastHelper, so they stay set for every later
        // ToastHelper use in the process, not only this screen.
        ToastHelper.showToastOnMain = vibrate
        ToastHelper.canShowToast = enableSound

        // With the intent defaults (autoStart true and the three dialog flags false), this sets
        // warningDialogEnabled to true. Any one dialog flag passed as true leaves all three as
        // given.
        if (autoStart && !alertDialogEnabled && !warningDialogEnabled && !confirmDialogEnabled) {
            warningDialogEnabled = true
        }
        scanning = false
    }

    /**
     * super is never called, so back closes the activity only through the app list branch. During
     * progress it is ignored. In a scan step it is delegated to that step's fragment.
     */
    override fun onBackPressed() {
        if (fragmentManager.findFragmentById(NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode(""))) is ScanProgressFragment) {
            return
        }
        if (fragmentManager.findFragmentById(NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode(""))) is AppListFragment) {
            // If removeUninstalled returns a non-empty collection for the detailed entry list, the
            // activity finishes with 1100. Otherwise the next branch finishes with 1000.
            if (AppDatabase.getOrCreate(this.applicationContext).removeUninstalled(packageManager, AppDatabase.getOrCreate(this.applicationContext).allEntriesDetailed).isNotEmpty()) {
                ScanResultHandler.finishWithResult(this, 1100)
                finish()
                return
            }
            ScanResultHandler.finishWithResult(this, 1000)
            finish()
            return
        }
        // `!is` is also true for null, so an empty container swallows the back press as well.
        if (fragmentManager.findFragmentById(NotificationHelper.getResourceId(this.applicationContext, StringLookup.decode(""), StringDecoder.decode(""))) !is ScanStepFragment) {
            return
        }
        // Safe-call, so nothing happens if no 9003 or 9004 step has been shown in this instance.
        currentFragment?.handleBack()
    }
}
