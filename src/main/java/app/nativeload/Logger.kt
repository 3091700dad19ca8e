/*
 * Passes a tagged message straight to AppLog's debug output.
 */
package app.nativeload

object Logger {
    @JvmStatic
    fun log(tag: String, message: String) {
        AppLog.debug(tag, message)
    }
}
