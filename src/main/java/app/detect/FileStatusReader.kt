/*
 * Reports whether a malware scheme was found. It loads the native library and asks the platform
 * checker whether it is locked; if not, it splits a scheme record read from the device. The
 * record's first field selects found or not found, and its second field becomes the scheme only
 * when found. Exceptions are logged, and the values reached so far are returned.
 */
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
	 * @return whether malware was found, and the detected scheme
	 */
	fun checkStatus(): FileStatus {
		var malwareFound = false
		var detectedScheme = ""

		try {
			NativeLibLoader.ensureLoaded(context)
			val platform = UpdateChecker.getInstance(context)
			val lockedFlag = platform.isLocked()
			AppLog.debug(TAG, StringDecoder.decodeString("") + lockedFlag)
			// A locked platform returns not found before the device record is ever read.
			if (lockedFlag) {
				return FileStatus(false, Flags.unscramble(""))
			}

			val schemeRaw = DeviceInfo.readSchemeInfo(context)
			val parts = Regex(StringDecoder.decodeString("")).split(schemeRaw, 0).toTypedArray()

			val schemeValue = parts[0]
			// A first field that matches neither value leaves malwareFound false.
			if (schemeValue == StringDecoder.decodeString("")) {
				malwareFound = true
			} else if (schemeValue == Flags.unscramble("")) {
				malwareFound = false
			}

			AppLog.debug(TAG, Flags.unscramble("") + malwareFound)
			if (malwareFound) {
				// If the record has no second field, the index error is caught below, and the
				// result keeps malwareFound true with an empty scheme.
				detectedScheme = parts[1]
				AppLog.debug(TAG, Flags.unscramble("") + detectedScheme)
			}
		} catch (e: Exception) {
			AppLog.error(TAG, Flags.unscramble("") + e.message)
		}

		return FileStatus(malwareFound, detectedScheme)
	}

	companion object {
		private val TAG = FileStatusReader::class.java.simpleName
	}
}
