/*
 * Gathers root-manager detections from the native controller. Once the library loads, the control
 * check runs, and the internal check's results are merged in only when enabled. Settings are
 * copied from Flags at construction. On an exception, the set gathered so far is returned, and its
 * size is logged either way.
 */
package app.detect

import android.content.Context
import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.prefs.Flags
import com.solrelia.smartmedic.ManagerController

/**
 * Collects the root manager detections reported by the native controller.
 */
class RmDetector(private val context: Context, flags: Flags) {

	private var internalEnabled = true
	private var controlEnabled = true
	private var strict = false

	init {
		internalEnabled = flags.internalEnabled
		controlEnabled = flags.controlEnabled
		strict = flags.strict
	}

	/**
	 * Checks RM (root manager) detection on the device.
	 */
	fun collectDetections(): Set<Any> {
		var detectedCheckList: MutableSet<Any> = mutableSetOf()
		try {
			NativeLibLoader.ensureLoaded(context)
			// The control result replaces the initial set, so internal results must be added after
			// it.
			detectedCheckList = ManagerController.checkRmControl(context, controlEnabled, strict).toMutableSet<Any>()
			if (internalEnabled) {
				detectedCheckList.addAll(ManagerController.checkRmInternal(context))
			}
		} catch (e: Exception) {
			AppLog.error(TAG, Flags.unscramble("") + e.message)
		} finally {
			AppLog.debug(TAG, Flags.unscramble("") + detectedCheckList.size)
		}

		return detectedCheckList
	}

	companion object {
		private val TAG = RmDetector::class.java.simpleName
	}
}
