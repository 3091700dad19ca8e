package app.detect

import android.content.Context
import app.pelnedex.UpdateChecker
import app.data.DeviceInfo
import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.prefs.Flags
import app.result.FileStatus
import app.strings.StringDecoder

/**
 * Reads the file status reported for the device together with the scheme it names.
 */
class FileStatusReader(private val context: Context) {

	/**
	 * Checks the file status.
	 * @return the pass flag and the detected scheme
	 */
	fun checkStatus(): FileStatus {
		var isFilePass = false
		var detectedScheme = ""

		try {
			NativeLibLoader.ensureLoaded(context)
			val platform = UpdateChecker.getInstance(context)
			val lockedFlag = platform.isLocked()
			AppLog.debug(TAG, StringDecoder.decodeString("") + lockedFlag)
			if (lockedFlag) {
				return FileStatus(false, Flags.unscramble(""))
			}

			val schemeRaw = DeviceInfo.readSchemeInfo(context)
			val spriteData = Regex(StringDecoder.decodeString("")).split(schemeRaw, 0).toTypedArray()

			val schemeValue = spriteData[0]
			if (schemeValue == StringDecoder.decodeString("")) {
				isFilePass = true
			} else if (schemeValue == Flags.unscramble("")) {
				isFilePass = false
			}

			AppLog.debug(TAG, Flags.unscramble("") + isFilePass)
			if (isFilePass) {
				detectedScheme = spriteData[1]
				AppLog.debug(TAG, Flags.unscramble("") + detectedScheme)
			}
		} catch (e: Exception) {
			AppLog.error(TAG, Flags.unscramble("") + e.message)
		}

		return FileStatus(isFilePass, detectedScheme)
	}

	companion object {
		private val TAG = FileStatusReader::class.java.simpleName
	}
}
