/*
 * Finds the licence file in filesDir from SdkConfig's licence prefix and has the licence checker
 * validate its text. isReady only tests that the file exists; isLicensed also runs both checks.
 */
package app.pelnedex

import android.content.Context
import app.nativeload.AppLog
import app.strings.StringDecoder
import com.raonsecure.license.RSLicenseChecker
import java.io.File

/**
 * The SDK's licence: its licence file in filesDir, checked by the licence checker.
 */
class LicenseGate(private val context: Context) {
    private val TAG = LicenseGate::class.java.simpleName

    private fun licenseFile(): File =
        File(context.filesDir.absolutePath + '/' + SdkConfig.licensePrefix + StringDecoder.decode(""))

    /** A licence file is there to be checked. */
    fun isReady(): Boolean = licenseFile().exists()

    /** The licence checker accepts the licence file, on both of its checks. */
    fun isLicensed(): Boolean {
        if (!isReady()) return false
        return try {
            val checker = RSLicenseChecker.getInstance(context)
            // checkLicenseData must return zero or more, and only then does doubleCheckLicense
            // run. Any exception, a failed read included, gives false.
            checker.checkLicenseData(FileConfigStore.readLicense(licenseFile())) >= 0 && checker.doubleCheckLicense()
        } catch (e: Exception) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
            false
        }
    }
}
