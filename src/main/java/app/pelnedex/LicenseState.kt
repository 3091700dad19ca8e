/*
 * An exception type whose companion keeps, for the life of the process, the ABI registered when
 * the engine library loaded. Until register is called, getAssetFolder falls back to the device's
 * first supported ABI.
 */
package app.pelnedex

import android.content.Context
import android.os.Build

/**
 * Thrown when the update may not go on because the SDK is not licensed. Its companion also keeps
 * the ABI whose engine library loaded, which names the asset folder the engine files come from.
 */
class LicenseState(message: String) : Exception(message) {
    companion object {
        private var registeredAbi: String? = null

        /** Asset folder of the engine files: the registered ABI, else the device's first ABI. */
        @JvmStatic
        fun getAssetFolder(context: Context): String = registeredAbi ?: Build.SUPPORTED_ABIS[0]

        /** Registers the ABI whose engine library loaded. */
        @JvmStatic
        fun register(context: Context, abi: String) {
            registeredAbi = abi
        }
    }
}
