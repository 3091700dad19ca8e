/*
 * Shows the progress of a scan that a ScanController runs on a background thread, and reacts to
 * the messages the controller posts back through a handler on the main looper. processMessage
 * reads each message's "what" code and Bundle data. It updates the percentage text and app icon,
 * shows toasts, builds alert texts, and wraps UI work into Runnables from createDialogRunnable.
 * dispatchDialog then picks a dialog, progress bar or animation by code. Dialog buttons go through
 * createButtonListener to handleDialogClick, which reports the user's choice to the controller,
 * passes a result code to ScanResultHandler, and may finish or exit the activity. The host must be
 * a UiScanActivity: its flags decide which dialogs appear, and notifyActivityResult hands the next
 * step to it.
 */
package app.scan

import app.pelnedex.FileConfigStore
import app.data.AppDatabase
import app.data.DeviceInfo
import app.detect.ScanController
import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.notification.ScanResultHandler
import app.notification.ToastHelper
import app.prefs.Preferences
import app.strings.StringCipher
import app.strings.StringDecoder
import com.WellaVik.mVaccine.b2b2c.activity.UiScanActivity
import android.app.Activity
import android.app.AlertDialog
import android.app.Fragment
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import java.lang.ref.WeakReference

class ScanProgressFragment : Fragment() {
    /**
     * Shows the raw percentage integer from each code-0 progress message, with no formatting
     * added.
     */
    private var percentView: TextView? = null
    /**
     * Receives the icon of the package named in a code-0 message, refreshed only on every tenth
     * scanned item.
     */
    private var appIconView: ImageView? = null
    /**
     * The fixed Runnables below are built once in onCreateView, before the scan thread starts, so
     * they already exist when the controller's first messages arrive.
     */
    private var showProgressRunnable: Runnable? = null
    private var hideProgressRunnable: Runnable? = null
    private var showHorizontalProgressRunnable: Runnable? = null
    /**
     * Despite its name, this runs the whatConfirmDialog branch, which asks whether to end the scan
     * or continue it.
     */
    private var cancelRunnable: Runnable? = null
    private var clearAnimationRunnable: Runnable? = null
    private var startAnimationRunnable: Runnable? = null
    private var exitRunnable: Runnable? = null
    /**
     * This and the following alert Runnables are rebuilt for each message, because each one
     * captures that message's text.
     */
    private var closeRunnable: Runnable? = null
    private var alertOnlyRunnable: Runnable? = null
    private var alertRunnable: Runnable? = null
    private var confirmRunnable: Runnable? = null
    private var warningRunnable: Runnable? = null
    /**
     * The end-or-continue dialog; while it is showing, every progress message pauses the scan
     * again, and the scan-done and restart buttons dismiss it.
     */
    private var confirmDialog: AlertDialog? = null
    /**
     * Replaced with a new ProgressDialog each time a spinner or horizontal bar is requested, so
     * hiding and Bundle progress updates always act on the most recent one.
     */
    private var progressDialog: ProgressDialog? = null
    private var textAlertRunnable: Runnable? = null
    private var loadingIcon: ImageView? = null
    private var scanController: ScanController? = null
    /**
     * Text from the last alert-type message (codes 93 to 200); the button handlers pass it on to
     * ScanResultHandler.finishWithResult.
     */
    private var message: String? = null
    /**
     * Kept apart from alertDialog so that the exit dialog's button dismisses only the exit dialog.
     */
    private var finishDialog: AlertDialog? = null
    /**
     * Shared by the alert, confirm, warning and close dialogs; only the latest one is referenced
     * here, and that is the one their buttons dismiss.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Code for the plain alert dialog, used both to pick the dialog in dispatchDialog and to route
     * its button in handleDialogClick.
     */
    private val alertCode = 939498

    /**
     * These codes are compared in if/else chains in dispatchDialog and handleDialogClick, so they
     * must all differ from each other and from alertCode, or an earlier branch would take over a
     * later one.
     */
    private val whatText = 93
    private val whatConfirm = 95
    private val whatWarning = 961
    private val whatRetry = 962
    private val whatClose = 963
    private val whatShowProgress = 800
    private val whatHideProgress = 801
    private val whatShowHorizontalProgress = 802
    private val whatSetIcon = 803
    private val whatConfirmDialog = 804
    private val whatScanDone = 8041
    private val whatRestartScan = 8042

    private val whatExit = 805
    private val whatClearAnimation = 9001
    private val whatStartAnimation = 9002

    /**
     * Last scanned-item count from a code-0 message; it becomes the first slot of the
     * [scannedCount, 0, 0] arrays sent with steps 9003 and 9004.
     */
    private var scannedCount = 0

    /**
     * Bound to the main looper, so processMessage runs on the UI thread even though the controller
     * posts from its scan thread.
     */
    private val messageHandler = MessageHandler(this, Looper.getMainLooper())


    /**
     * Holds the fragment through a weak reference so that queued messages do not keep a discarded
     * fragment alive; once the fragment is collected, messages are dropped silently.
     */
    private class MessageHandler constructor(fragment: ScanProgressFragment, looper: Looper) :
        Handler(looper) {
        private val fragmentRef: WeakReference<ScanProgressFragment> = WeakReference(fragment)
        override fun handleMessage(msg: Message) {
            val fragment = fragmentRef.get() ?: return
            ScanProgressFragment.dispatchMessage(fragment, msg)
        }
    }

    /**
     * Makes a listener that ignores the button index and routes on the captured code, so a
     * dialog's positive and negative buttons differ only by the code each one was built with.
     */
    private val createButtonListener: (Int) -> DialogInterface.OnClickListener = { what ->
        DialogInterface.OnClickListener { dialogInterface, which ->
            handleDialogClick(what, this, dialogInterface, which)
        }
    }

    /**
     * Packages a dispatchDialog call with a code and a text, so it can be passed to runOnUiThread.
     */
    private val createDialogRunnable: (Int, String) -> Runnable = { what, param ->
        Runnable { dispatchDialog(what, this, param) }
    }

    /**
     * Rotates the view about its own centre. The CycleInterpolator(1f) output follows sin(2πt), so
     * the angle does not simply spin. Over each 3000 ms cycle it swings from 0 to 360 degrees at
     * 750 ms, back through 0 to -360 at 2250 ms, and returns to 0, repeating without end.
     */
    private val createRotateAnimation: () -> Animation = {
        val rotateAnimation = RotateAnimation(
            0f,
            360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = 3000
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.interpolator = CycleInterpolator(1f)
        rotateAnimation
    }

    /**
     * Defers the handoff to the activity's showStepFragment with the given step id, code and
     * optional array.
     */
    private val createNotifyRunnable: (Int, Int, IntArray?) -> Runnable = { id, code, array ->
        Runnable { notifyActivityResult(this, id, code, array) }
    }

    /**
     * The title argument is a resource name, not display text: it is resolved to a string through
     * DeviceInfo.getResourceId. The dialog cannot be cancelled, so only its buttons close it. Each
     * button is added only when its listener is non-null, so dialogs given one listener show a
     * single button.
     */
    private val createAlertDialog: (Activity, String, String,
                                    DialogInterface.OnClickListener?,
                                    DialogInterface.OnClickListener?) -> AlertDialog =
        { activity, title, param, onOkClick, onCancelClick ->
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(
                activity.applicationContext.getString(
                    DeviceInfo.getResourceId(
                        activity.applicationContext,
                        StringCipher.decode(""),
                        title
                    )
                )
            )
                .setMessage(param)
                .setCancelable(false)
            if (onOkClick != null) {
                // The positive button's label is looked up by resource name, like the title.
                builder.setPositiveButton(
                    getString(
                        DeviceInfo.getResourceId(
                            activity.applicationContext,
                            StringCipher.decode(""),
                            StringDecoder.decode("")
                        )
                    ), onOkClick
                )
            }

            if (onCancelClick != null) {
                // Added only for the two-choice dialogs, the warning and the end-or-continue
                // prompt.
                builder.setNegativeButton(
                    getString(
                        DeviceInfo.getResourceId(
                            activity.applicationContext,
                            StringDecoder.decode(""),
                            StringCipher.decode("")
                        )
                    ), onCancelClick
                )
            }

            builder.create()
        }


    /**
     * Resolves the layout and every view id by name at run time through DeviceInfo.getResourceId.
     * It then prepares the Runnables, wires the activity's cancel button, creates the controller
     * and starts the scan thread. It requires an attached UiScanActivity: the casts and the !!
     * calls throw otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(
            DeviceInfo.getResourceId(
                if (container == null) {
                    activity!!.applicationContext
                } else {
                    container.context ?: activity!!.applicationContext
                }, StringDecoder.decode(""), StringCipher.decode("")
            ), container, false
        )

        loadingIcon = view.findViewById(
            DeviceInfo.getResourceId(
                if (container == null) {
                    activity!!.applicationContext
                } else {
                    container.context ?: activity!!.applicationContext
                }, StringCipher.decode(""), StringDecoder.decode("")
            )
        )

        // The loading icon may be absent from the layout, so the animation is set only when it is
        // found.
        if (loadingIcon != null) {
            loadingIcon!!.animation = createRotateAnimation()
        }

        appIconView = view.findViewById(
            DeviceInfo.getResourceId(
                if (container == null) {
                    activity!!.applicationContext
                } else {
                    container.context ?: activity!!.applicationContext
                }, StringDecoder.decode(""), StringCipher.decode("")
            )
        )

        // Unlike the other views, this one is required: the !! throws if the resolved id does not
        // exist in the layout.
        val textView: TextView = view.findViewById(
            DeviceInfo.getResourceId(
                if (container == null) {
                    activity!!.applicationContext
                } else {
                    container.context ?: activity!!.applicationContext
                }, StringCipher.decode(""), StringDecoder.decode("")
            )
        )!!

        textView.text = UiScanActivity.getStringfromHtmlById(
            if (container == null) {
                activity!!.applicationContext
            } else {
                container.context ?: activity!!.applicationContext
            }, StringDecoder.decode("")
        )

        percentView = view.findViewById(
            DeviceInfo.getResourceId(
                if (container == null) {
                    activity!!.applicationContext
                } else {
                    container.context ?: activity!!.applicationContext
                }, StringDecoder.decode(""), StringCipher.decode("")
            )
        )
        // Resets the percentage text before any progress arrives.
        percentView?.text = StringDecoder.decode("")
        showProgressRunnable = createDialogRunnable(whatShowProgress, "")
        hideProgressRunnable = createDialogRunnable(whatHideProgress, "")
        showHorizontalProgressRunnable = createDialogRunnable(whatShowHorizontalProgress, "")
        cancelRunnable = createDialogRunnable(whatConfirmDialog, "")
        clearAnimationRunnable = createDialogRunnable(whatClearAnimation, "")
        startAnimationRunnable = createDialogRunnable(whatStartAnimation, "")
        // The cancel button belongs to the activity, not to this fragment's layout; if the
        // activity does not provide one, no listener is set.
        val cancelView = (activity as UiScanActivity).getCancelButton()
        cancelView?.setOnClickListener { v -> onCancelClick(v) }

        var preferences = (activity as UiScanActivity).getScanConfig()
        // Falls back to default Preferences when the activity supplies no scan configuration.
        preferences = preferences ?: Preferences()

        // The controller gets the application context, so it does not hold the activity itself,
        // and reports back only through messageHandler.
        scanController = ScanController(activity!!.applicationContext, preferences, messageHandler)

        // Start scan process.
        Thread { startScanWork(this) }.start()
        return view
    }

    /**
     * Pauses the scan first, then shows the end-or-continue prompt. Its OK button stops the scan
     * and shows the result step; its other button resumes the scan on a new thread.
     */
    private val onCancelClick: (View) -> Unit = {
        scanController?.pauseScan()
        activity.runOnUiThread(cancelRunnable)
    }

    /**
     * Runs on a fresh thread started from handleDialogClick, so resumeScan does not run on the UI
     * thread.
     */
    private val restartScanWork: (ScanProgressFragment) -> Unit = {
        it.scanController?.resumeScan()
    }

    /**
     * Called on the thread started in onCreateView; the explicit Unit makes the lambda's return
     * type match its declaration.
     */
    private val startScanWork: (ScanProgressFragment) -> Unit = {
        scanController?.startScan()
        Unit
    }


    /**
     * Runs on the main looper, so every runOnUiThread call below executes its Runnable at once, in
     * the order written. It does nothing once the fragment is detached. A message that carries an
     * obj is treated as a Bundle with a progress value; all other messages are told apart by their
     * what code.
     */
    private fun processMessage(msg: Message) {
        if (activity == null) return

        if (msg.obj == null) {
            when (msg.what) {
                // Progress update: several values are read from the Bundle, but only the
                // percentage and the scanned count are used here.
                0 -> {
                    val percent = msg.data.getInt(StringDecoder.decode(""))
                    val message = msg.data.getString(StringCipher.decode(""))
                    val fraction = msg.data.getInt(StringDecoder.decode(""))
                    scannedCount = msg.data.getInt(StringCipher.decode(""))
                    val total = msg.data.getInt(StringDecoder.decode(""))
                    val bad = msg.data.getInt(StringCipher.decode(""))
                    percentView?.text = percent.toString()

                    // Refreshes the app icon only when the count is a multiple of ten, for example
                    // at 20 but not at 21; the message text is used as the package name to look
                    // up.
                    if (scannedCount % 10 == 0 && message != null) {
                        activity.runOnUiThread(
                            createDialogRunnable(
                                whatSetIcon, message
                            )
                        )
                    }

                    // Keeps the scan paused while the end-or-continue prompt is open, even if the
                    // controller keeps sending progress after the user pressed cancel.
                    confirmDialog?.let {
                        if (it.isShowing) {
                            scanController?.pauseScan()
                        }
                    }
                }

                // Re-enables the activity's cancel button; it does nothing if the activity has
                // none.
                3 -> {
                    val button = (activity as UiScanActivity).getCancelButton() ?: return
                    button.isEnabled = true
                }

                // Shows toast type 5, then moves the activity to step 9003 with the scanned count
                // in the first slot.
                5 -> {
                    ToastHelper.showToast(
                        activity!!.applicationContext, 5
                    )
                    val header = intArrayOf(scannedCount, 0, 0)
                    activity.runOnUiThread(
                        createNotifyRunnable(
                            9003, 0, header
                        )
                    )
                }

                // Reports result 1401 and closes the activity.
                101 -> {
                    ScanResultHandler.finishWithResult(activity!!,1401)
                    activity!!.finish()
                }

                // Toast types 9 and 13 appear only when the activity enables update progress; type
                // 14 always appears; type 15 needs the result-toast flag.
                9 -> {
                    if ((activity as UiScanActivity).isUpdateProgressEnabled()) {
                        ToastHelper.showToast(
                            activity!!.applicationContext, 9
                        )
                    }
                }

                // The horizontal bar is created only when update progress is enabled, and the hide
                // Runnable runs right after it, on whatever progressDialog currently refers to.
                10 -> {
                    if ((activity as UiScanActivity).isUpdateProgressEnabled()) {
                        activity.runOnUiThread(showHorizontalProgressRunnable)
                    }
                    activity.runOnUiThread(hideProgressRunnable)
                }

                11 -> {
                    activity.runOnUiThread(hideProgressRunnable)
                }

                // The spinner appears only when the activity enables progress dialogs.
                12 -> {
                    if ((activity as UiScanActivity).isProgressDialogEnabled()) {
                        activity.runOnUiThread(showProgressRunnable)
                    }
                }

                13 -> if ((activity as UiScanActivity).isUpdateProgressEnabled()) {
                    ToastHelper.showToast(
                        activity!!.applicationContext, 13
                    )
                }

                14 -> ToastHelper.showToast(
                    activity!!.applicationContext, 14
                )

                15 -> if ((activity as UiScanActivity).isResultToastEnabled()) {
                    ToastHelper.showToast(
                        activity!!.applicationContext, 15
                    )
                }

                // Builds a warning from a resource string; when the native loader has a last
                // exception, it appends that exception's message, title and details, separated by
                // dots and enclosed in parentheses.
                92 -> {
                    var warning = getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )
                    NativeLibLoader.getLastException()?.let { lastException ->
                        warning = StringBuilder().insert(0, warning).append('(')
                            .append(lastException.message)
                            .append('.')
                            .append(lastException.title).append('.')
                            .append(lastException.details)
                            .append(')').toString()
                    }

                    closeRunnable = createDialogRunnable(whatClose, warning)
                    activity.runOnUiThread(closeRunnable)
                }

                // Builds the alert text from a resource string plus the message. The message is
                // split on a separator; if exactly two non-empty pieces result, both are appended
                // between fixed strings, otherwise only the first piece is. For example, three
                // pieces keep only the first, and an empty message adds nothing. Codes 94, 95, 96
                // and 98 repeat this same formatting.
                93 -> {
                    this.message = msg.data.getString(StringDecoder.decode(""))
                    var text = getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )
                    message?.let {
                        if (it.isNotEmpty()) {
                            val endpoint = it.split(StringDecoder.decode(""))

                            val end = if (endpoint.size == 2 && endpoint[0].isNotEmpty()
                                && endpoint[1].isNotEmpty()
                            ) {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .append(endpoint[1])
                                    .toString()
                            } else {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .toString()
                            }
                            text += end
                        }
                    }

                    // Uses the plain alert dialog; its single button reports choice 2, returns
                    // result 1200 and exits the app.
                    textAlertRunnable = createDialogRunnable(alertCode, text)
                    activity.runOnUiThread(textAlertRunnable)
                }

                // The same alert as code 93, with different resource and key lookups; like code
                // 93, it is shown regardless of the activity's dialog flags.
                94 -> {
                    message = msg.data.getString(StringCipher.decode(""))
                    var text = activity!!.applicationContext.getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringCipher.decode(""), StringDecoder.decode("")
                        )
                    )

                    message?.let {
                        if (it.isNotEmpty()) {
                            val endpoint = it.split(StringDecoder.decode(""))

                            val end = if (endpoint.size == 2 && endpoint[0].isNotEmpty()
                                && endpoint[1].isNotEmpty()
                            ) {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .append(endpoint[1])
                                    .toString()
                            } else {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .toString()
                            }
                            text += end
                        }
                    }


                    alertRunnable = createDialogRunnable(alertCode, text)
                    activity.runOnUiThread(alertRunnable)
                }

                // The Runnable is built every time, but the confirm dialog appears only when the
                // activity enables it; its button reports choice 1 and result 1220 without closing
                // the activity.
                95 -> {
                    message = msg.data.getString(StringDecoder.decode(""))
                    var text = getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )

                    message?.let {
                        if (it.isNotEmpty()) {
                            val endpoint = it.split(StringDecoder.decode(""))

                            val end = if (endpoint.size == 2 && endpoint[0].isNotEmpty()
                                && endpoint[1].isNotEmpty()
                            ) {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .append(endpoint[1])
                                    .toString()
                            } else {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .toString()
                            }
                            text += end
                        }
                    }


                    confirmRunnable = createDialogRunnable(whatConfirm, text)
                    if ((activity as UiScanActivity).isConfirmDialogEnabled()) {
                        activity.runOnUiThread(confirmRunnable)
                    }
                }

                // Gated by the warning flag; the dialog's two buttons route to whatWarning and
                // whatRetry, which report choice 2 or choice 1.
                96 -> {
                    message = msg.data.getString(StringDecoder.decode(""))
                    var text = getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )

                    message?.let {
                        if (it.isNotEmpty()) {
                            val endpoint = it.split(StringDecoder.decode(""))

                            val end = if (endpoint.size == 2 && endpoint[0].isNotEmpty()
                                && endpoint[1].isNotEmpty()
                            ) {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .append(endpoint[1])
                                    .toString()
                            } else {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .toString()
                            }
                            text += end
                        }
                    }


                    warningRunnable = createDialogRunnable(whatWarning, text)
                    if ((activity as UiScanActivity).isWarningDialogEnabled()) {
                        activity.runOnUiThread(warningRunnable)
                    }
                }

                // End of scan: reads either all stored entries or only the user entries, as the
                // activity chooses. If any exist, the result listener gets them and the activity
                // moves to step 9002; otherwise it moves to step 9003 with the scanned count.
                97 -> {
                    val threatLine =
                        if ((activity as UiScanActivity).usesAllThreats()) {
                            val database = AppDatabase.getOrCreate(activity!!.applicationContext)
                            database.getAllEntries()
                        } else {
                            val database = AppDatabase.getOrCreate(activity!!.applicationContext)
                            database.getUserEntries()
                        }
                    if (threatLine.isNotEmpty()) {

                        val listener = UiScanActivity.getScanResultListener()
                        listener?.onScanResult(threatLine)
                        activity.runOnUiThread(
                            createNotifyRunnable(
                                9002, 0, null
                            )
                        )
                    } else {
                        val header = intArrayOf(scannedCount, 0, 0)
                        activity.runOnUiThread(
                            createNotifyRunnable(
                                9003, 0, header
                            )
                        )
                    }

                }

                // Same formatting as code 93, but the alert appears only when the activity enables
                // alert dialogs.
                98 -> {
                    message = msg.data.getString(StringCipher.decode(""))
                    var text = activity!!.applicationContext.getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringCipher.decode(""), StringDecoder.decode("")
                        )
                    )

                    message?.let {
                        if (it.isNotEmpty()) {
                            val endpoint = it.split(StringDecoder.decode(""))

                            val end = if (endpoint.size == 2 && endpoint[0].isNotEmpty()
                                && endpoint[1].isNotEmpty()
                            ) {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .append(endpoint[1])
                                    .toString()
                            } else {
                                StringBuilder().insert(0, StringCipher.decode(""))
                                    .append(endpoint[0])
                                    .append(StringDecoder.decode(""))
                                    .toString()
                            }
                            text += end
                        }
                    }

                    alertOnlyRunnable = createDialogRunnable(alertCode, text)
                    if ((activity as UiScanActivity).isAlertDialogEnabled()) {
                        activity.runOnUiThread(alertOnlyRunnable)
                    }
                }
                // Exit dialog: a non-empty message is appended after a separator, and the dialog
                // appears only when exit dialogs are enabled.
                200 -> {
                    message = msg.data.getString(StringDecoder.decode(""))
                    var text = getString(
                        DeviceInfo.getResourceId(
                            activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )

                    if (message != null && message!!.isNotEmpty()) {
                        text = StringBuilder().insert(0, text).append(StringDecoder.decode("")).append(message).toString()
                    }

                    exitRunnable = createDialogRunnable(whatExit, text)
                    if ((activity as UiScanActivity).isExitDialogEnabled()) {
                        activity.runOnUiThread(exitRunnable)
                    }
                }
            }
        } else {
            // The cast throws if obj is anything other than a Bundle. Progress is applied only
            // when the Bundle has the expected key and a progress dialog exists, and the dialog is
            // shown first if it is hidden.
            val bundle = msg.obj as Bundle
            if (bundle.containsKey(StringCipher.decode(""))) {
                val progressVal = bundle.getInt(StringDecoder.decode(""))
                progressDialog?.let {
                    if (!activity.isFinishing) {
                        if (!it.isShowing)
                            it.show()

                        it.progress = progressVal
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = ScanProgressFragment::class.java.simpleName
        /**
         * Lets the static handler class reach the private processMessage.
         */
        private fun dispatchMessage(fragment: ScanProgressFragment, msg: Message) {
            fragment.processMessage(msg)
        }
        
        /**
         * Handles a dialog button by its captured code and ignores which button was pressed. Most
         * branches dismiss the dialog, report a choice to the controller, and then return a result
         * code through ScanResultHandler. The controller is told about the choice even if the
         * fragment has already been detached, because the activity check comes after it.
         */
        private fun handleDialogClick(
            what: Int,
            fragment: ScanProgressFragment,
            dialogInterface: DialogInterface,
            which: Int
        ) {
            // Confirm: choice 1 and result 1220; the activity stays open.
            if (what == fragment.whatConfirm) {
                fragment.alertDialog?.dismiss()
                fragment.scanController?.reportUserChoice(1)
                fragment.activity ?: return
                ScanResultHandler.finishWithResult(fragment.activity!!, 1220, fragment.message)
                return
            }
        
            // Warning, positive button: choice 2 and result 1210, then the activity finishes.
            if (what == fragment.whatWarning) {
                fragment.alertDialog?.dismiss()
                fragment.scanController?.reportUserChoice(2)
                fragment.activity ?: return
                ScanResultHandler.finishWithResult(fragment.activity!!, 1210, fragment.message)
                fragment.activity?.finish()
                return
            }
        
            // Warning, negative button: choice 1 and the same result, 1210, but the activity is
            // not finished.
            if (what == fragment.whatRetry) {
                fragment.alertDialog?.dismiss()
                fragment.scanController?.reportUserChoice(1)
                fragment.activity ?: return
                ScanResultHandler.finishWithResult(fragment.activity!!, 1210, fragment.message)
                return
            }
        
            // The user chose to end the scan: stop it, then count the stored entries the same way
            // code 97 does. With entries it goes to step 9002; with none it goes to step 9004 with
            // code 3 and the scanned count.
            if (what == fragment.whatScanDone) {
                fragment.confirmDialog?.dismiss()
                fragment.scanController?.stopScan()
        
                fragment.activity ?: return
        
                val size =
                    if ((fragment.activity as UiScanActivity).usesAllThreats()) {
                        val database = AppDatabase.getOrCreate(fragment.activity!!.applicationContext)
                        database.getAllEntries().size
                    } else {
                        val database = AppDatabase.getOrCreate(fragment.activity!!.applicationContext)
                        database.getUserEntries().size
                    }
                if (size > 0)
                    fragment.activity.runOnUiThread(fragment.createNotifyRunnable(
                        9002, 0, null))
                else {
                    val intArray = intArrayOf(fragment.scannedCount, 0, 0)
                    fragment.activity.runOnUiThread(fragment.createNotifyRunnable(
                        9004, 3, intArray))
                }
                return
            }
        
            // Continue: only the prompt is dismissed; the scan resumes on a new thread, so no
            // choice or result is reported.
            if (what == fragment.whatRestartScan) {
                fragment.confirmDialog?.dismiss()
                Thread { fragment.restartScanWork(fragment) }.start()
                return
            }
        
            // Plain alert: choice 2 and result 1200, then the whole app is exited through
            // DeviceInfo.exitApp.
            if (what == fragment.alertCode) {
                fragment.alertDialog?.dismiss()
                fragment.scanController?.reportUserChoice(2)
                fragment.activity ?: return
                ScanResultHandler.finishWithResult(fragment.activity!!, 1200, fragment.message)
                DeviceInfo.exitApp(fragment.activity)
                return
            }
        
            // Close: files are cleaned up first, which needs an attached activity because of the
            // !!. The exit path is chosen by flag priority: alert, then warning, then confirm; if
            // none is set, the activity stays open. Result 1240 is reported in every case.
            if (what == fragment.whatClose) {
                val activity = fragment.activity
                FileConfigStore.cleanupFiles(fragment.activity!!.applicationContext)
                fragment.alertDialog?.dismiss()
                fragment.scanController?.reportUserChoice(2)
                activity as UiScanActivity
                if (activity.isAlertDialogEnabled()) {
                    // Closing the app
                    DeviceInfo.exitApp(activity)
                } else if (activity.isWarningDialogEnabled())
                    activity.finish()
                else if (activity.isConfirmDialogEnabled())
                    activity.finish()
                ScanResultHandler.finishWithResult(activity,1240)
                return
            }
        
            // Exit dialog: result 1250 with the last message, then the activity finishes.
            if (what == fragment.whatExit) {
                fragment.finishDialog?.dismiss()
                fragment.activity ?: return
                ScanResultHandler.finishWithResult(fragment.activity!!,1250, fragment.message)
                fragment.activity?.finish()
                return
            }
        }
        
        /**
         * Runs on the UI thread and performs the one action that matches the code; an unmatched
         * code does nothing. Every dialog branch checks isFinishing first, because showing a
         * window over a finishing activity can fail.
         */
        private fun dispatchDialog(
            what: Int,
            fragment: ScanProgressFragment,
            param: String
        ) {
            if (what == fragment.whatShowProgress) {
                // Overwrites the field, so later hide and Bundle progress updates act on this
                // spinner.
                fragment.progressDialog = ProgressDialog(fragment.activity)
                fragment.progressDialog?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                fragment.progressDialog?.setMessage(
                    fragment.getString(
                        DeviceInfo.getResourceId(
                            fragment.activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )
                )
                if (!fragment.activity.isFinishing)
                    fragment.progressDialog?.show()
            } else if (what == fragment.whatHideProgress) {
                if (!fragment.activity.isFinishing)
                    fragment.progressDialog?.dismiss()
            } else if (what == fragment.whatShowHorizontalProgress) {
                // Same setup as the spinner, but horizontal, so the Bundle progress values fill a
                // bar.
                fragment.progressDialog = ProgressDialog(fragment.activity)
                fragment.progressDialog?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                fragment.progressDialog?.setMessage(
                    fragment.getString(
                        DeviceInfo.getResourceId(
                            fragment.activity!!.applicationContext, StringDecoder.decode(""), StringCipher.decode("")
                        )
                    )
                )
                if (!fragment.activity.isFinishing)
                    fragment.progressDialog?.show()
            } else if (what == fragment.alertCode) {
                // The plain alert has only a positive button, routed back with alertCode.
                val buttonListener: DialogInterface.OnClickListener = fragment.createButtonListener(fragment.alertCode)
                fragment.alertDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    param,
                    buttonListener,
                    null
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.alertDialog?.show()
            } else if (what == fragment.whatConfirm) {
                // The confirm dialog likewise has a single button.
                val buttonListener: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatConfirm)
                fragment.alertDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    param,
                    buttonListener,
                    null
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.alertDialog?.show()
            } else if (what == fragment.whatWarning) {
                // The warning is the only alert with two buttons: the positive routes to
                // whatWarning and the negative to whatRetry.
                val buttonListener1: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatWarning)
                val buttonListener2: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatRetry)
                fragment.alertDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    param,
                    buttonListener1,
                    buttonListener2
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.alertDialog?.show()
            } else if (what == fragment.whatClose) {
                val buttonListener: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatClose)
                // The close dialog's text is the warning built for code 92.
                fragment.alertDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    param,
                    buttonListener,
                    null
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.alertDialog?.show()
            } else if (what == fragment.whatSetIcon) {
                // The parameter is a package name; a failed lookup is caught and logged, and a
                // package without application info leaves the icon unchanged.
                try {
                    val pm = fragment.activity!!.applicationContext.packageManager
                    val pi = pm.getPackageInfo(param, 0)
                    val appInfo = pi.applicationInfo ?: return
                    if (fragment.appIconView != null) {
                        fragment.appIconView!!.setImageDrawable(
                            appInfo.loadIcon(
                                fragment.activity!!.applicationContext.packageManager
                            )
                        )
                    }
                } catch (e: Exception) {
                    AppLog.error(TAG, StringCipher.decode("") + e.message)
                }
            } else if (what == fragment.whatConfirmDialog) {
                // Stored in confirmDialog rather than alertDialog, so progress messages can check
                // whether it is showing and the scan-done and restart buttons can dismiss it.
                val confirmMessage = fragment.getString(
                    DeviceInfo.getResourceId(
                        fragment.activity!!.applicationContext, StringCipher.decode(""), StringDecoder.decode("")
                    )
                )
                val okButtonListener: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatScanDone)
                val cancelButtonListener: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatRestartScan)
                fragment.confirmDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    confirmMessage,
                    okButtonListener,
                    cancelButtonListener
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.confirmDialog?.show()

            } else if (what == fragment.whatClearAnimation) {
                // Both animation branches do nothing when the layout has no loading icon.
                if (fragment.loadingIcon == null) return
                fragment.loadingIcon?.clearAnimation()

            } else if (what == fragment.whatStartAnimation) {
                if (fragment.loadingIcon == null) return
                // A new animation object is attached so that the rotation starts again from its
                // beginning.
                fragment.loadingIcon?.animation = fragment.createRotateAnimation()

            } else if (what == fragment.whatExit) {
                val buttonListener: DialogInterface.OnClickListener =
                    fragment.createButtonListener(fragment.whatExit)
                // Stored in finishDialog so that whatExit dismisses only this dialog.
                fragment.finishDialog = fragment.createAlertDialog(
                    fragment.activity!!,
                    StringDecoder.decode(""),
                    param,
                    buttonListener,
                    null
                )

                if (!fragment.activity!!.isFinishing)
                    fragment.finishDialog?.show()
            }
        }
        
        /**
         * Hands the step id, code and optional array to the activity; the id values sent from this
         * fragment are 9002, 9003 and 9004.
         */
        private fun notifyActivityResult(
            fragment: ScanProgressFragment,
            id: Int,
            code: Int,
            intArray: IntArray?
        ) {
            (fragment.activity as UiScanActivity).showStepFragment(id, code, intArray)
        }
    }
}
