/*
 * Runs one scan screen and turns its outcome into a broadcast result code. onCreate copies many
 * intent extras into fields, packs them into a Preferences object, and hands that plus a
 * main-looper ScanHandler to a ScanController. With no app path in the intent it starts a full
 * scan on a worker thread. With a path it records the target package and posts message 97 itself.
 * Every message that reaches ScanHandler goes to processMessage, which dispatches on the message's
 * what code to update views, show progress or error dialogs, broadcast a code through
 * ScanResultHandler, and then either finish or open ResultLogActivity, whose result this activity
 * passes back as its own.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.nativeload.ScanResultListener
import app.strings.ParamDecoder
import app.pelnedex.AntivirusUpdater
import app.pelnedex.FileConfigStore
import app.strings.StringsV1
import app.notification.ScanHelper
import app.notification.ScanResultHandler
import app.notification.ToastHelper
import app.prefs.Preferences
import app.detect.ScanController
import app.data.AppDatabase
import app.data.DeviceInfo
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import com.WellaVik.mVaccine.b2b2c.util.ProgressWheel
import java.io.InputStream
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Deprecation warnings are suppressed because ProgressDialog is used for the horizontal and
 * spinner progress dialogs.
 */
@Suppress("DEPRECATION")
class ScanActivity : Activity() {
    /**
     * Set to true only when the user confirms the stop dialog. It is then passed to
     * launchResultLog, so ResultLogActivity can tell whether the scan finished or was stopped.
     */
    private var cancelled = false
    private var showProgress = false
    /**
     * Created on the main looper in onCreate. processMessage and the dialog callbacks post
     * messages through it.
     */
    private var handler: ScanHandler? = null
    private var showWarning = false
    private var countView: TextView? = null
    private var checkPackages = false
    /**
     * Forwarded to ResultLogActivity. onCreate replaces null with an empty string, so the extra is
     * never null there.
     */
    private var resultTag: String? = null
    private var showDetails = false
    private var allowDialog = false
    private var scanMode = 0
    private var discard = false
    private var showLoading = false
    private var progressEnabled = false
    private var statusView: TextView? = null
    private var saveLog = false
    private var timeoutEnabled = false
    /**
     * Exposed as a plain public field to Java callers. It holds the path extra, and when that path
     * is non-empty onCreate takes the single-package branch instead of starting a scan.
     */
    @JvmField
    var appPath: String? = null
    private var hideButton = false
    /**
     * Holds the package list from the most recent message 16 or 97 after uninstalled entries are
     * pruned.
     */
    private var scannedPackages: ArrayList<*>? = null
    private var fromExternal = false
    private var checkEnabled = false
    private var versionView: TextView? = null
    private var closeButton: Button? = null
    private var actionButton: Button? = null
    private var dialog: Dialog? = null
    private var showRisk = false
    @JvmField
    var targetPackage: String? = null
    private var progressDialog: ProgressDialog? = null
    private var scanTotal = 0
    private var autoStart = false
    private var alertDialog: AlertDialog? = null
    private var forceUpdate = false
    private var includeSystem = false
    private var enabled = false
    private var debugMode = false
    private var progressWheel: ProgressWheel? = null
    private var showMenu = false
    /**
     * Keeps the details dialog in message 0 to at most one showing per activity instance. It is
     * set before show() is called, so a show skipped while finishing is not retried.
     */
    private var dialogShown = false
    private var titleView: TextView? = null
    private var fromBackground = false
    private var presenter: ScanController? = null
    private var showAlert = false
    private var countdownView: TextView? = null
    private var showResult = true
    private var quiet = true
    /**
     * Caches for values from AntivirusUpdater. An empty string means fetch on the next progress
     * message. A null value, possible if later code assigns one, means the fetch is skipped.
     */
    private var localDate: String? = ""
    private var localVersion: String? = ""
    private var localSignature: String? = ""
    private var packageFilter: String? = ""
    /**
     * Constant true. It is only written to the debug log in onCreate.
     */
    private val resultShown = true
    private var hasBackground = true
    private var language: String? = ""
    private var mode = 1
    private var subject: String? = ""

    /**
     * Broadcasts 1001 before opening ResultLogActivity with the four extras. It uses the same
     * request code that onActivityResult checks, so the log screen's result becomes this
     * activity's result.
     */
    fun launchResultLog(scanFinished: Boolean) {
        AppLog.debug(TAG, StringsV1.decode(""))
        ScanResultHandler.broadcastResult(this, 1001)
        val intent = Intent(this, ResultLogActivity::class.java)
        intent.putExtra(ParamDecoder.decode(""), scanFinished)
        intent.putExtra(StringsV1.decode(""), resultTag)
        intent.putExtra(ParamDecoder.decode(""), saveLog)
        intent.putExtra(StringsV1.decode(""), includeSystem)
        this.startActivityForResult(intent, ToastHelper.NOTIFICATION_ID_FOREGROUND)
    }

    /**
     * Sets the initial text of the three labels from string resources that are looked up by name.
     * Called once from onCreate, and the first progress message (what 0) overwrites all three.
     */
    fun updateLabels() {
        titleView?.text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        versionView?.text = getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        countView?.text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        AppLog.debug(TAG, StringsV1.decode("") + resultCode)
        AppLog.debug(TAG, StringsV1.decode("") + requestCode)
        // Only the request started by launchResultLog is handled. Its resultCode is copied to this
        // activity before it finishes, and results for other request codes are logged and ignored.
        if (requestCode == ToastHelper.NOTIFICATION_ID_FOREGROUND) {
            this.setResult(resultCode)
            this.finish()
        }
    }

    /**
     * Since super is not called, the back key does not close the screen. Leaving depends on the
     * finish and exitApp calls in processMessage, onActivityResult and onCreate.
     */
    override fun onBackPressed() {
        AppLog.debug(TAG, StringsV1.decode(""))
        // Keep empty to prevent default behavior
    }

    /**
     * The layout is swapped here instead of the activity being recreated, so the fields and the
     * running scan survive a rotation. Any other orientation value keeps the current layout, but
     * the views are still looked up again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> this.setContentView(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
            Configuration.ORIENTATION_LANDSCAPE -> this.setContentView(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        }
        AppLog.debug(TAG, StringsV1.decode("") + hideButton)
        // setContentView replaces every view, so each cached reference must be fetched again or
        // later label updates would go to detached views. progressWheel is not refetched here
        // because updateProgress looks it up on every call.
        titleView = this.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        versionView = this.findViewById(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        countView = this.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        statusView = this.findViewById(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        actionButton = this.findViewById<Button>(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        // After rotation the stop button starts disabled again, and the next what-0 message
        // re-enables it unless hideButton is set.
        actionButton?.isEnabled = false
        actionButton?.isFocusable = false
        actionButton?.isClickable = false
        actionButton?.isSoundEffectsEnabled = false
        actionButton?.setOnClickListener { stopScanning() }
        if (hideButton) {
            actionButton?.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Orientation is read from the system Resources rather than this activity's configuration
        // to pick the first layout.
        when (Resources.getSystem().configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> this.setContentView(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
            Configuration.ORIENTATION_LANDSCAPE -> this.setContentView(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        }
        // The database is initialized before any hasPackage, insertEntry or entry queries made
        // later in this method and in messages 16 and 97.
        AppDatabase.getOrCreate(applicationContext).initialize()
        // The handler is created before the controller so that it can be passed to it.
        handler = ScanHandler(this, Looper.getMainLooper())
        // The stop button stays inert until a what-0 or what-3 message enables it, so it cannot be
        // pressed before the scan reports progress.
        actionButton = this.findViewById<Button>(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        actionButton?.isEnabled = false
        actionButton?.isFocusable = false
        actionButton?.isClickable = false
        actionButton?.isSoundEffectsEnabled = false
        actionButton?.setOnClickListener { stopScanning() }
        titleView = this.findViewById(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        versionView = this.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        countView = this.findViewById(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
        statusView = this.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
        // Each extra has its own default, so a caller that sets nothing still gets a working
        // configuration. For example, autoStart, quiet and includeSystem default to true, and
        // showDetails and checkPackages default to false.
        autoStart = intent.getBooleanExtra(StringsV1.decode(""), true)
        progressEnabled = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        showLoading = intent.getBooleanExtra(StringsV1.decode(""), false)
        fromExternal = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        showResult = intent.getBooleanExtra(StringsV1.decode(""), true)
        quiet = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        resultTag = intent.getStringExtra(StringsV1.decode(""))
        saveLog = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        showDetails = intent.getBooleanExtra(StringsV1.decode(""), false)
        allowDialog = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        checkPackages = intent.getBooleanExtra(StringsV1.decode(""), false)
        packageFilter = intent.getStringExtra(ParamDecoder.decode(""))
        showAlert = intent.getBooleanExtra(StringsV1.decode(""), true)
        showWarning = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        includeSystem = intent.getBooleanExtra(StringsV1.decode(""), true)
        fromBackground = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        checkEnabled = intent.getBooleanExtra(StringsV1.decode(""), false)
        showRisk = intent.getBooleanExtra(ParamDecoder.decode(""), false)
        discard = intent.getBooleanExtra(StringsV1.decode(""), false)
        scanMode = intent.getIntExtra(ParamDecoder.decode(""), 0)
        scanTotal = intent.getIntExtra(StringsV1.decode(""), 0)
        showProgress = intent.getBooleanExtra(ParamDecoder.decode(""), false)
        debugMode = intent.getBooleanExtra(StringsV1.decode(""), false)
        timeoutEnabled = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        forceUpdate = intent.getBooleanExtra(StringsV1.decode(""), false)
        subject = intent.getStringExtra(ParamDecoder.decode(""))
        enabled = intent.getBooleanExtra(StringsV1.decode(""), true)
        showMenu = intent.getBooleanExtra(ParamDecoder.decode(""), true)
        hasBackground = intent.getBooleanExtra(StringsV1.decode(""), true)
        language = intent.getStringExtra(ParamDecoder.decode(""))
        mode = intent.getIntExtra(StringsV1.decode(""), 1)
        // A region match turns off showProgress before it is used below. That disables the
        // combined-flag rule, the ToastHelper.enabled switch, the detected count in the count
        // label and the localSignature fetch.
        if (FileConfigStore.isRegionMatch(this)) {
            showProgress = false
            AppLog.debug(TAG, StringsV1.decode(""))
        }
        // When showProgress, showDetails and showAlert are all on, showDetails is turned off, so
        // the floating details dialog in message 0 never opens. Both changes are also written back
        // into the activity's intent, so later reads of those extras see the adjusted values.
        if (showProgress && showDetails && showAlert) {
            showAlert = true
            this.intent.putExtra(ParamDecoder.decode(""), true)
            showDetails = false
            this.intent.putExtra(StringsV1.decode(""), false)
        }
        if (showProgress) {
            // This only ever sets the global switch to true. If it is already set elsewhere, it
            // stays set when showProgress is false.
            ToastHelper.enabled = true
        }
        // These two process-wide ToastHelper flags are overwritten by every ScanActivity launch.
        ToastHelper.showToastOnMain = showResult
        ToastHelper.canShowToast = quiet
        hideButton = intent.getBooleanExtra(ParamDecoder.decode(""), false)
        AppLog.debug(TAG, ParamDecoder.decode("") + ScanHelper.getVersion())
        AppLog.debug(TAG, ParamDecoder.decode("") + autoStart)
        AppLog.debug(TAG, ParamDecoder.decode("") + showWarning)
        AppLog.debug(TAG, ParamDecoder.decode("") + forceUpdate)
        AppLog.debug(TAG, ParamDecoder.decode("") + progressEnabled)
        AppLog.debug(TAG, ParamDecoder.decode("") + showLoading)
        AppLog.debug(TAG, ParamDecoder.decode("") + saveLog)
        AppLog.debug(TAG, ParamDecoder.decode("") + fromExternal)
        AppLog.debug(TAG, ParamDecoder.decode("") + showResult)
        AppLog.debug(TAG, ParamDecoder.decode("") + quiet)
        AppLog.debug(TAG, ParamDecoder.decode("") + checkPackages)
        AppLog.debug(TAG, ParamDecoder.decode("") + packageFilter)
        AppLog.debug(TAG, ParamDecoder.decode("") + showProgress)
        AppLog.debug(TAG, ParamDecoder.decode("") + showDetails)
        AppLog.debug(TAG, ParamDecoder.decode("") + showAlert)
        AppLog.debug(TAG, ParamDecoder.decode("") + resultShown)
        val tag = resultTag
        // A null or empty tag is stored as an empty string so the extra passed in launchResultLog
        // is never null.
        if (tag == null || tag == "") {
            resultTag = ""
        }
        if (hideButton) {
            actionButton?.visibility = View.GONE
        }
        // showRisk is turned on only when showWarning is on and none of checkEnabled, showRisk or
        // discard was requested.
        if (showWarning && !checkEnabled && !showRisk && !discard) {
            showRisk = true
        }
        // Fields are mapped to builder methods whose names differ from the fields; for example,
        // scanMode goes to withWidth and scanTotal goes to withHeight. Changing one side needs the
        // matching change on the other.
        val preferences = Preferences.Builder()
            .withFocused(showWarning)
            .withEditable(fromBackground)
            .withLoading(includeSystem)
            .withBordered(checkEnabled)
            .withMarked(showRisk)
            .withEnabled(discard)
            .withWidth(scanMode)
            .withHeight(scanTotal)
            .withLocked(showProgress)
            .withSorted(debugMode)
            .withPinned(timeoutEnabled)
            .withHighlighted(forceUpdate)
            .withTitle(subject)
            .withHidden(enabled)
            .withChecked(showMenu)
            .withVisible(hasBackground)
            .withSubtitle(language)
            .withLevel(mode)
            .build()
        // Uses the handler made above, and builds a fresh one only if the field is null, so the
        // controller always gets a non-null handler.
        var scanHandler = handler
        if (scanHandler == null) {
            scanHandler = ScanHandler(this, Looper.getMainLooper())
        }
        presenter = ScanController(this, preferences, scanHandler)
        updateLabels()
        // Read before the path, so both the full-scan and single-package branches see it.
        targetPackage = intent.getStringExtra(ParamDecoder.decode(""))
        val path = intent.getStringExtra(StringsV1.decode(""))
        appPath = path
        // A missing or empty path selects a full scan. The other branch only registers one package
        // and shows results without scanning.
        if (path == null || path == "") {
            progressWheel = this.findViewById<ProgressWheel>(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
            progressWheel?.setText(ParamDecoder.decode(""))
            // If a scan is already running, this instance shows a toast, broadcasts 1111 when
            // ToastHelper.isEnabled is true and 1000 otherwise, then finishes before starting
            // anything.
            if (DeviceInfo.isScanRunning) {
                Toast.makeText(this, this.getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))), Toast.LENGTH_SHORT).show()
                if (ToastHelper.isEnabled) {
                    ScanResultHandler.broadcastResult(this, 1111)
                } else {
                    ScanResultHandler.broadcastResult(this, 1000)
                }
                this.finish()
                return
            }
            // startScan runs on a new worker thread so the main thread stays free to handle the
            // messages the scan produces. The return skips the single-package steps below.
            Thread { presenter?.startScan() }.start()
            return
        }
        val pkg = targetPackage
        // With no target package nothing is inserted, but message 97 is still posted, so the
        // result list comes only from entries already in the database.
        if (pkg != null) {
            if (!AppDatabase.getOrCreate(applicationContext).hasPackage(pkg)) {
                AppDatabase.getOrCreate(applicationContext).insertEntry("", pkg, path, ParamDecoder.decode(""))
            }
        }
        // Sent through the handler, not run inline, so message 97 runs after onCreate returns.
        handler?.sendEmptyMessage(97)
    }

    /**
     * Dismisses the dialogs held in fields before teardown so their windows are not left attached
     * to a destroyed activity. Only the most recently stored dialog of each kind is covered.
     */
    public override fun onDestroy() {
        alertDialog?.dismiss()
        progressDialog?.dismiss()
        dialog?.dismiss()
        super.onDestroy()
    }

    public override fun onPause() {
        AppLog.debug("", StringsV1.decode(""))
        super.onPause()
        // Passing 0 for both animations removes the transition when this screen is paused.
        overridePendingTransition(0, 0)
    }

    override fun onRestart() {
        AppLog.debug("", ParamDecoder.decode(""))
        super.onRestart()
    }

    override fun onResume() {
        AppLog.debug("", ParamDecoder.decode(""))
        super.onResume()
    }

    override fun onStart() {
        AppLog.debug("", StringsV1.decode(""))
        super.onStart()
    }

    override fun onStop() {
        AppLog.debug(TAG, StringsV1.decode(""))
        super.onStop()
    }

    /**
     * The scan is paused first so it makes no progress while the user decides. The dialog cannot
     * be cancelled, so one of the two buttons must be chosen and the scan is not left paused by a
     * tap outside.
     */
    fun stopScanning() {
        presenter?.pauseScan()
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
            .setMessage(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))))
            .setCancelable(false)
            .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))) { _, _ ->
                alertDialog?.dismiss()
                // A confirmed stop ends the scan, marks it as cancelled, and posts message 16 to
                // build the result list from what is stored.
                presenter?.stopScan()
                cancelled = true
                handler?.sendEmptyMessage(16)
            }
            .setNegativeButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { _, _ ->
                alertDialog?.dismiss()
                // resumeScan runs on a worker thread, the same way startScan does in onCreate.
                Thread { presenter?.resumeScan() }.start()
            }
        alertDialog = builder.create()
        if (!isFinishing) {
            alertDialog?.show()
        }
    }

    /**
     * The progress ring angle and the shown percent both come from current/total in float math.
     * For example, total 200 and current 50 give a ratio of 0.25, an angle of 90 and a percent of
     * 25. With total 0, a current of 0 gives NaN and shows 0, while a positive current gives
     * Infinity, which toInt turns into Int.MAX_VALUE.
     */
    fun updateProgress(total: Int, current: Int) {
        // The wheel is looked up on every call, so updates keep reaching the current layout after
        // a rotation.
        progressWheel = this.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))

        val currentValue = current.toFloat()
        val totalValue = total.toFloat()
        val ratio = currentValue / totalValue
        val angle = 360 * ratio
        // toInt truncates, so a ratio of 0.999 shows 99 rather than 100.
        val percent = (ratio * 100).toInt()

        AppLog.debug(TAG, percent.toString() + ParamDecoder.decode(""))
        AppLog.debug(TAG, currentValue.toString() + ParamDecoder.decode(""))
        AppLog.debug(TAG, totalValue.toString() + ParamDecoder.decode(""))

        progressWheel?.setProgress(angle)
        progressWheel?.setText(percent.toString() + "")
    }

    /**
     * Handles two message shapes. When obj is null, the what code selects a branch. Otherwise obj
     * must be a Bundle, and it only updates the progress dialog's value.
     */
    fun processMessage(message: Message) {
        val obj = message.obj
        if (obj == null) {
            when (message.what) {
                // Scan progress update
                0 -> {
                    // For what 0, a progress report, the stop button is made usable unless
                    // hideButton hides it. The seven values are then read from the message data.
                    if (!hideButton) {
                        actionButton?.isEnabled = true
                        actionButton?.isFocusable = true
                        actionButton?.isClickable = true
                        actionButton?.isSoundEffectsEnabled = true
                    }
                    val fileName = message.data.getString(ParamDecoder.decode(""))
                    val total = message.data.getInt(StringsV1.decode(""))
                    val current = message.data.getInt(ParamDecoder.decode(""))
                    val scanned = message.data.getInt(StringsV1.decode(""))
                    val detected = message.data.getInt(ParamDecoder.decode(""))
                    val progressPercent = message.data.getInt(StringsV1.decode(""))
                    val elapsedCount = message.data.getInt(ParamDecoder.decode(""))
                    updateProgress(total, current)
                    var shortName = ""
                    if (fileName != null) {
                        // The test reduces to length <= 28, since any length under 15 is also at
                        // most 28. Longer names keep their first 10 and last 15 characters joined
                        // by a separator. For example, a 40-character name keeps characters 0 to 9
                        // and 25 to 39.
                        shortName = if (fileName.length <= 28 || fileName.length < 15) {
                            fileName
                        } else {
                            fileName.substring(0, 10) + ParamDecoder.decode("") + fileName.substring(fileName.length - 15)
                        }
                    }
                    val shownDialog = dialog
                    // While the details dialog is open, every progress message pauses the scan
                    // again. The scan then waits until the dialog's close button resumes it.
                    if (shownDialog != null && shownDialog.isShowing) {
                        presenter?.pauseScan()
                    }
                    titleView?.text = getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))) + shortName
                    versionView?.text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))) + current
                    statusView?.text = getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))) +
                        AntivirusUpdater.obtain(applicationContext).localDate
                    // With showProgress on, the detected count is added in parentheses after the
                    // scanned count. For example, scanned 12 and detected 2 are shown as 12(2)
                    // after the label.
                    if (!showProgress) {
                        countView?.text = getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))) + scanned
                    } else {
                        countView?.text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))) +
                            scanned + '(' + detected + ')'
                    }

                    // Each cached value is fetched only while it is an empty string, so a
                    // successful fetch is done once rather than on every message. The signature is
                    // fetched only when showProgress is on.
                    val currentLocalDate = localDate
                    if (currentLocalDate != null) {
                        if (TextUtils.isEmpty(currentLocalDate)) {
                            localDate = AntivirusUpdater.obtain(applicationContext).localDate
                        }
                    }
                    val currentLocalVersion = localVersion
                    if (currentLocalVersion != null) {
                        if (TextUtils.isEmpty(currentLocalVersion)) {
                            localVersion = AntivirusUpdater.obtain(applicationContext).localVersion
                        }
                    }
                    if (showProgress) {
                        val currentLocalSignature = localSignature
                        if (currentLocalSignature != null) {
                            if (TextUtils.isEmpty(currentLocalSignature)) {
                                localSignature = AntivirusUpdater.obtain(applicationContext).localSignature
                            }
                        }
                    }
                    // The details dialog opens once, only when allowed and requested, after more
                    // than 3 elapsed units and before 90 percent. For example, elapsedCount 4 at
                    // 50 percent opens it, but the same count at 95 percent does not.
                    if (showDetails && !dialogShown && elapsedCount > 3 && progressPercent < 90 && allowDialog) {
                        val newDialog = Dialog(this)
                        dialog = newDialog
                        newDialog.setContentView(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                        // Clearing the dim and setting not-touch-modal lets touches outside the
                        // dialog reach the activity, so the stop button stays usable while it is
                        // shown.
                        newDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                        newDialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                        dialogShown = true
                        if (!isFinishing) {
                            newDialog.show()
                        }
                        countdownView = newDialog.findViewById(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
                        handler?.sendEmptyMessageDelayed(100, 1000L)
                        closeButton = newDialog.findViewById<Button>(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                        closeButton?.isEnabled = true
                        closeButton?.isFocusable = true
                        closeButton?.isClickable = true
                        closeButton?.isSoundEffectsEnabled = true
                        // Clearing the dialog field ends the per-message pause in the check above,
                        // and resumeScan then runs on a worker thread.
                        closeButton?.setOnClickListener {
                            newDialog.dismiss()
                            dialog = null
                            Thread { presenter?.resumeScan() }.start()
                        }
                    }
                }
                3 -> {
                    // Only isEnabled is set here, unlike the what-0 branch, which also sets
                    // focusable, clickable and sound effects. The hideButton check is also not
                    // applied.
                    actionButton?.isEnabled = true
                }
                5 -> {
                    // Code 1000 is broadcast here as well as in the onCreate already-running
                    // branch and in message 97.
                    ToastHelper.showToast(baseContext, 5)
                    ScanResultHandler.broadcastResult(this, 1000)
                    finish()
                }
                101 -> {
                    // Broadcasts 1401 and finishes without showing anything.
                    ScanResultHandler.broadcastResult(this, 1401)
                    finish()
                }
                200 -> {
                    // The optional error code is shown in the message and sent along with the 1250
                    // broadcast when the dialog is confirmed.
                    val errorCode = message.data.getString(StringsV1.decode(""))
                    val title = try {
                        getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
                    } catch (ignored: PackageManager.NameNotFoundException) {
                        StringsV1.decode("")
                    }
                    val baseText = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    // A null or empty code leaves the base text unchanged, and a non-empty one is
                    // appended after a separator.
                    val text = if (errorCode != null && errorCode.length != 0) {
                        baseText + StringsV1.decode("") + errorCode
                    } else {
                        baseText
                    }
                    val errorDialog = AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1250, errorCode)
                            finish()
                        }
                        .create()
                    // Dialogs are shown only while the activity is not finishing, to avoid adding
                    // a window to an activity that is closing. The same guard is used throughout
                    // this method.
                    if (!isFinishing && errorDialog != null) {
                        errorDialog.show()
                    }
                }
                9 -> {
                    ToastHelper.showToast(baseContext, 9)
                }
                10 -> {
                    // The horizontal dialog opened here gets its value from the Bundle path at the
                    // end of this method. Message 11 dismisses it.
                    if (autoStart) {
                        progressDialog = ProgressDialog(this)
                        progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        progressDialog?.setMessage(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
                        if (!isFinishing) {
                            progressDialog?.show()
                        }
                    }
                }
                11 -> {
                    if (!isFinishing) {
                        // Dismisses whichever dialog was stored last by message 10 or 12.
                        progressDialog?.dismiss()
                    }
                }
                12 -> {
                    // Message 12 opens a spinner dialog only when progressEnabled is on, and it
                    // reuses the same field as message 10.
                    if (progressEnabled) {
                        progressDialog = ProgressDialog(this)
                        progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                        progressDialog?.setMessage(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))))
                        if (!isFinishing) {
                            progressDialog?.show()
                        }
                    }
                }
                13 -> {
                    if (autoStart) {
                        ToastHelper.showToast(baseContext, 13)
                    }
                }
                14 -> {
                    ToastHelper.showToast(baseContext, 14)
                }
                15 -> {
                    if (showLoading) {
                        ToastHelper.showToast(baseContext, 15)
                    }
                }
                // Posted by stopScanning after a confirmed stop. It builds the result list the
                // same way as message 97, but empty or null results broadcast 1230 instead of
                // 1000.
                16 -> {
                    val pm = applicationContext.packageManager
                    val filter = packageFilter
                    if (filter != null) {
                        // The equals("", ignoreCase) check is just an emptiness test. The report
                        // uses all entries, whatever includeSystem is set to, and is sent only
                        // when some remain after pruning.
                        if (checkPackages && !filter.equals("", ignoreCase = true)) {
                            val remaining = AppDatabase.getOrCreate(applicationContext)
                                .removeUninstalled(packageManager, AppDatabase.getOrCreate(applicationContext).getAllEntries())
                            if (remaining.size > 0) {
                                DeviceInfo.ReportThread(applicationContext, filter, remaining).start()
                            }
                        }
                    }
                    // includeSystem chooses all entries or only user entries. Both lists are
                    // passed through removeUninstalled before use.
                    val entries = if (includeSystem) {
                        AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getAllEntries())
                    } else {
                        AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getUserEntries())
                    }
                    scannedPackages = entries
                    // Null and empty lists end the same way, with code 1230 and a finish. A
                    // non-empty list first goes to the static listener, if one is set, and then
                    // opens the log screen with the cancelled flag.
                    if (entries == null) {
                        ScanResultHandler.broadcastResult(this, 1230)
                        finish()
                    } else if (entries.isNotEmpty()) {
                        scanListener?.onScanResult(entries)
                        launchResultLog(cancelled)
                    } else {
                        ScanResultHandler.broadcastResult(this, 1230)
                        finish()
                    }
                }
                92 -> {
                    val title = try {
                        // This lookup passes this rather than applicationContext. A
                        // Resources.NotFoundException falls back to a decoded title.
                        getString(DeviceInfo.getResourceId(this, StringsV1.decode(""), ParamDecoder.decode("")))
                    } catch (ignored: Resources.NotFoundException) {
                        StringsV1.decode("")
                    }
                    var text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    // When the native loader recorded an exception, its message, title and details
                    // are appended in parentheses, separated by dots.
                    val lastError = NativeLibLoader.getLastException()
                    if (lastError != null) {
                        text = text + '(' + lastError.message + '.' + lastError.getTitle() + '.' + lastError.getDetails() + ')'
                    }
                    val errorDialog = AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { dialogInterface, _ ->
                            FileConfigStore.cleanupFiles(applicationContext)
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1240)
                            presenter?.reportUserChoice(2)
                            if (checkEnabled) {
                                DeviceInfo.exitApp(this)
                            } else {
                                finish()
                            }
                        }
                        .create()
                    if (!isFinishing) {
                        errorDialog?.show()
                    }
                }
                93 -> {
                    // The detail text is split on a separator. Two non-empty parts are both
                    // inserted into the suffix, and any other split shows only the first part. For
                    // example, a detail with no separator yields one part and takes the shorter
                    // suffix.
                    val detail = message.data.getString(ParamDecoder.decode(""))
                    var text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    if (detail != null && detail.length != 0) {
                        val parts = detail.split(StringsV1.decode(""))
                        val suffix = if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("") + parts[1]
                        } else {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("")
                        }
                        text = text + suffix
                    }
                    val libDialog = AlertDialog.Builder(this)
                        .setTitle(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // Confirming broadcasts 1200 with the raw detail, reports choice 2 and
                            // exits the app rather than just finishing.
                            ScanResultHandler.broadcastResult(this, 1200, detail)
                            presenter?.reportUserChoice(2)
                            DeviceInfo.exitApp(this)
                        }
                        .create()
                    if (!isFinishing) {
                        libDialog?.show()
                    }
                }
                94 -> {
                    // Uses the same detail formatting and confirm action as message 93: broadcast
                    // 1200, choice 2, then exit the app.
                    val detail = message.data.getString(ParamDecoder.decode(""))
                    var text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    if (detail != null && detail.length != 0) {
                        val parts = detail.split(StringsV1.decode(""))
                        val suffix = if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("") + parts[1]
                        } else {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("")
                        }
                        text = text + suffix
                    }
                    val warnDialog = AlertDialog.Builder(this)
                        .setTitle(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1200, detail)
                            presenter?.reportUserChoice(2)
                            DeviceInfo.exitApp(this)
                        }
                        .create()
                    if (!isFinishing) {
                        warnDialog?.show()
                    }
                }
                95 -> {
                    val detail = message.data.getString(ParamDecoder.decode(""))
                    var text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    if (detail != null && detail.length != 0) {
                        val parts = detail.split(StringsV1.decode(""))
                        val suffix = if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("") + parts[1]
                        } else {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("")
                        }
                        text = text + suffix
                    }
                    val cautionDialog = AlertDialog.Builder(this)
                        .setTitle(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            // Unlike 93 and 94, confirming reports choice 1 and does not finish,
                            // so the screen stays open after the 1220 broadcast.
                            ScanResultHandler.broadcastResult(this, 1220, detail)
                            presenter?.reportUserChoice(1)
                        }
                        .create()
                    if (!isFinishing) {
                        cautionDialog?.show()
                    }
                }
                96 -> {
                    // Offers two buttons that both broadcast 1210 with the detail. The positive
                    // button reports choice 2 and finishes, while the negative one reports choice
                    // 1 and keeps the screen open.
                    val detail = message.data.getString(ParamDecoder.decode(""))
                    var text = getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))
                    if (detail != null && detail.length != 0) {
                        val parts = detail.split(StringsV1.decode(""))
                        val suffix = if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("") + parts[1]
                        } else {
                            ParamDecoder.decode("") + parts[0] + StringsV1.decode("")
                        }
                        text = text + suffix
                    }
                    val errorDialog = AlertDialog.Builder(this)
                        .setTitle(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode(""))))
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1210, detail)
                            presenter?.reportUserChoice(2)
                            finish()
                        }
                        .setNegativeButton(getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1210, detail)
                            presenter?.reportUserChoice(1)
                        }
                        .create()
                    if (!isFinishing) {
                        errorDialog?.show()
                    }
                }
                // Posted by onCreate in the single-package branch. It prunes and lists entries the
                // same way as message 16, but null or empty results broadcast 1000.
                97 -> {
                    val pm = applicationContext.packageManager
                    val filter = packageFilter
                    if (filter != null) {
                        if (checkPackages && !filter.equals("", ignoreCase = true)) {
                            val remaining = AppDatabase.getOrCreate(applicationContext)
                                .removeUninstalled(packageManager, AppDatabase.getOrCreate(applicationContext).getAllEntries())
                            if (remaining.isNotEmpty()) {
                                DeviceInfo.ReportThread(applicationContext, filter, remaining).start()
                            }
                        }
                    }
                    val entries = if (includeSystem) {
                        AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getAllEntries())
                    } else {
                        AppDatabase.getOrCreate(applicationContext).removeUninstalled(pm, AppDatabase.getOrCreate(applicationContext).getUserEntries())
                    }
                    scannedPackages = entries
                    // Null and empty lists both broadcast 1000 and finish. A non-empty list goes
                    // to the listener and then to ResultLogActivity with cancelled still false,
                    // since no stop was confirmed.
                    if (entries == null) {
                        ScanResultHandler.broadcastResult(this, 1000)
                        finish()
                    } else if (entries.isNotEmpty()) {
                        scanListener?.onScanResult(entries)
                        launchResultLog(cancelled)
                    } else {
                        ScanResultHandler.broadcastResult(this, 1000)
                        finish()
                    }
                }
                98 -> {
                    // The two decoders swap roles here compared with messages 93 to 96, for the
                    // data key, the separator and the suffix parts. The positive button text is
                    // also a decoded string rather than a resource.
                    val detail = message.data.getString(StringsV1.decode(""))
                    var text = getString(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), ParamDecoder.decode("")))
                    if (detail != null && detail.length != 0) {
                        val parts = detail.split(ParamDecoder.decode(""))
                        val suffix = if (parts.size == 2 && parts[0].isNotEmpty() && parts[1].isNotEmpty()) {
                            StringsV1.decode("") + parts[0] + ParamDecoder.decode("") + parts[1]
                        } else {
                            StringsV1.decode("") + parts[0] + ParamDecoder.decode("")
                        }
                        text = text + suffix
                    }
                    // This local value shadows the alertDialog field, so it is not the dialog that
                    // onDestroy dismisses. Confirming broadcasts 1200, reports choice 2 and exits
                    // the app.
                    val alertDialog = AlertDialog.Builder(this)
                        .setTitle(getString(DeviceInfo.getResourceId(applicationContext, ParamDecoder.decode(""), StringsV1.decode(""))))
                        .setMessage(text)
                        .setCancelable(false)
                        .setPositiveButton(ParamDecoder.decode("")) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            ScanResultHandler.broadcastResult(this, 1200, detail)
                            presenter?.reportUserChoice(2)
                            DeviceInfo.exitApp(this)
                        }
                        .create()
                    if (!isFinishing) {
                        alertDialog?.show()
                    }
                }
            }
            // Returning here keeps messages with a null obj out of the Bundle cast below.
            return
        }
        // Any non-Bundle obj makes this cast throw a ClassCastException.
        val bundle = obj as Bundle
        // The progress value is applied only when the marker key is present and the dialog exists,
        // is showing, and the activity is not finishing.
        if (bundle.containsKey(ParamDecoder.decode(""))) {
            val progress = bundle.getInt(StringsV1.decode(""))
            val currentProgressDialog = progressDialog
            if (currentProgressDialog != null) {
                if (!isFinishing && currentProgressDialog.isShowing) {
                    currentProgressDialog.setProgress(progress)
                }
            }
        }
    }

    /**
     * Bound to the main looper, so every processMessage branch, including all view and dialog
     * work, runs on the UI thread even when the message was posted from a scan thread.
     */
    inner class ScanHandler(activity: ScanActivity, looper: Looper) : Handler(looper) {
        val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // A message that arrives after the referenced activity has been collected is dropped.
            val scanActivity = activityRef.get() ?: return
            scanActivity.processMessage(msg)
        }
    }

    @Keep
    companion object {
        /**
         * Static, so it is shared by every ScanActivity instance, and the latest SetScanListener
         * call replaces any earlier listener. It receives the pruned package list just before
         * ResultLogActivity opens.
         */
        private var scanListener: ScanResultListener? = null
        /**
         * The simple class name is the log tag for most AppLog calls. The onPause, onRestart,
         * onResume and onStart calls pass an empty tag instead.
         */
        private val TAG: String = ScanActivity::class.java.simpleName

        @Keep
        @JvmStatic
        fun SetScanListener(listener: ScanResultListener) {
            scanListener = listener
        }

        /**
         * Reads a class-path resource whose name is a decoded prefix plus name, and decodes it
         * into a drawable. use closes the stream once the drawable is built.
         */
        fun loadImage(resourceClass: Class<*>, name: String): Drawable {
            val input: InputStream? = resourceClass.getResourceAsStream(StringsV1.decode("") + name)
            return input.use { BitmapDrawable(it) }
        }

        /**
         * Overload for Kotlin callers that wraps the lambda in a ScanResultListener. It replaces
         * the shared listener in the same way as the interface version.
         */
        @Keep
        @JvmStatic
        fun SetScanListener(listener: (ArrayList<*>) -> Unit) {
            scanListener = ScanResultListener { listener(it) }
        }
    }
}
