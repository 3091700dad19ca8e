package app.pelnedex

import android.content.Context
import app.nativeload.NativeLibLoader
import app.strings.StringDecoder
import com.solrelia.smartmedic.core.SmartMedicJni

/**
 * The device check run through the engine, and whether an engine update holds the engine now.
 */
class UpdateChecker private constructor(private val context: Context) {
    companion object {
        private var instance: UpdateChecker? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): UpdateChecker {
            if (instance == null) {
                instance = UpdateChecker(context)
            }
            return instance!!
        }
    }

    /** An update is replacing the engine files (it holds the engine's locks). */
    fun isLocked(): Boolean = SmartMedicJni.getLock().isLocked || NativeLibLoader.getLock().isLocked

    /**
     * Runs the engine's check; the engine answers "code<separator>message".
     * @param result result[0] receives the message
     * @return the result code
     */
    fun runCheck(selinuxLock: Boolean, result: Array<String>): String {
        val answer = SmartMedicJni.getInstance(context).checkRoot1(context, selinuxLock)
        val parts = Regex(StringDecoder.decode("")).split(answer, 2)
        result[0] = parts.getOrElse(1) { "" }
        return parts[0]
    }
}
