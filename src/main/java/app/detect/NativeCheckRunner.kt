/*
 * Runs the native check using settings from a Position. The su-file mask and setup flags are
 * pushed into the native bridge, then the library is loaded and verified. Next, the platform
 * checker produces a string result code and a two-slot message array. A device-side lookup may
 * then rewrite the first message or the code, and a final override step may replace a non-positive
 * code. A verification failure, before or after an exception, returns the loader's last error as
 * the message.
 */
package app.detect

import android.content.Context
import app.pelnedex.UpdateChecker
import app.data.DeviceInfo
import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.prefs.Position
import app.result.NativeCheckResult
import app.strings.LabelDecoder
import app.strings.TextDecoder
import com.solrelia.smartmedic.core.SmartMedicJni

/**
 * Runs the native check once the native library is verified.
 */
class NativeCheckRunner(
	private val context: Context, cfg: Position
) {

	/**
	 * Bit mask. Its 0x2 bit enables the override step at the end of runNativeCheck.
	 */
	private val checkSuFile: Int = cfg.checkSuFile
	private val rockchipRildFlag: Int = cfg.rockchipRildFlag
	private val selinuxLock: Boolean = cfg.selinuxLock

	/**
	 * Runs the native check.
	 * @return the native result code and its messages
	 */
	fun runNativeCheck(): NativeCheckResult {
		// These are set on every call, before the library is loaded and the check runs.
		SmartMedicJni.checkSUFile = checkSuFile
		SmartMedicJni.setSetupFlags(rockchipRildFlag)

		var nativeResult = arrayOf("", "")
		var nativeResultCode = ""
		AppLog.debug(TAG, LabelDecoder.decodeString(""))
		try {
			NativeLibLoader.ensureLoaded(context)
			if (!NativeLibLoader.verifyLibrary(context, allowExtract = true)) {
				AppLog.debug(TAG, LabelDecoder.decodeString(""))
				val err = NativeLibLoader.getLastException()
				if (err != null) {
					nativeResult[0] = err.message + "" +
						err.getTitle() + "" + err.getDetails()
				}
				nativeResultCode = TextDecoder.decodeString("")
				return NativeCheckResult(nativeResultCode, nativeResult)
			}

			val platform = UpdateChecker.getInstance(context)
			// nativeResult is handed to the checker, and its slot 0 is read after the call.
			nativeResultCode = platform.runCheck(selinuxLock, nativeResult)

			AppLog.debug(TAG, TextDecoder.decodeString("") + nativeResultCode)
			AppLog.debug(TAG, TextDecoder.decodeString("") + nativeResult[0])

			if (LabelDecoder.decodeString("") == nativeResultCode) {
				// A null lookup replaces the code rather than the message, so the original message
				// is kept.
				val finalText = DeviceInfo.resolveMessage(context, nativeResult[0])
				if (finalText == null) {
					nativeResultCode = TextDecoder.decodeString("")
				} else {
					nativeResult[0] = finalText
				}
			}
		} catch (e: Exception) {
			AppLog.error(TAG, TextDecoder.decodeString("") + e.message)

			// Both outputs are reset, then the library is checked again so that a verification
			// failure still reports the loader error.
			nativeResult = arrayOf("", "")
			nativeResultCode = LabelDecoder.decodeString("")
			if (!NativeLibLoader.verifyLibrary(context, allowExtract = true)) {
				AppLog.debug(TAG, LabelDecoder.decodeString(""))
				val err = NativeLibLoader.getLastException()
				if (err != null) {
					nativeResult[0] = err.message + "" +
						err.getTitle() + "" + err.getDetails()
				}
				nativeResultCode = TextDecoder.decodeString("")
				return NativeCheckResult(nativeResultCode, nativeResult)
			}
		}

		AppLog.debug(
			TAG,
			TextDecoder.decodeString("") + nativeResultCode + LabelDecoder.decodeString("") + nativeResult[0]
		)
		// With bit 2 of checkSuFile set, a non-positive code may be replaced.
		if (Integer.parseInt(nativeResultCode) <= 0 && (checkSuFile and 0x00000002) == 0x00000002) {
			if (((checkSuFile and 0x00000002) == 0x00000002) && DeviceInfo.isOverrideEnabled()) {
				nativeResultCode = TextDecoder.decodeString("")
			}
		}

		return NativeCheckResult(nativeResultCode, nativeResult)
	}

	companion object {
		private val TAG = NativeCheckRunner::class.java.simpleName
	}
}
