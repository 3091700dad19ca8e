/*
 * Writes log lines through android.util.Log, using the tag "SmartMedic" when the given tag is
 * empty; debug lines appear only while SdkConfig.debugEnabled is true, and error lines are always
 * written.
 */
package app.nativeload

import android.util.Log
import app.pelnedex.SdkConfig

object AppLog {
    @JvmStatic
    fun debug(tag: String, message: String) {
        val tagX = if (tag.length == 0) {
            "SmartMedic"
        } else {
            tag
        }
        if (SdkConfig.debugEnabled) {
            Log.d(tagX, message)
        }
    }

    @JvmStatic
    fun error(tag: String, message: String) {
        val tagX = if (tag.length == 0) {
            "SmartMedic"
        } else {
            tag
        }
        Log.e(tagX, message)
    }
}
