/*
 * Scans the device's displays for signs of remote-control or screen-mirroring apps and returns the
 * matching package names. The package lists come from SmartMedicJni; when it is not loaded, every
 * list is empty. checkRmControl walks every display. Displays with neither the secure nor the
 * presentation flag go to checkSpRmControl if that check is enabled. Every other display is
 * matched against the detected packages by its string form and by an owner name read through
 * reflection. ckRmOps and ckSpRmOps change which checks apply when isEffective is false, and
 * monRmControl keeps one RmControlListener registered so that display changes rerun the scan.
 */
package com.solrelia.smartmedic

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import androidx.annotation.Keep
import com.solrelia.smartmedic.core.SmartMedicJni
import java.lang.reflect.Method
import app.nativeload.AppLog
import app.strings.StringCipher
import app.strings.StringDecoder

class ManagerController {
    
    /**
     * RmControlListener calls this only with a non-empty result set.
     */
    interface RmControlCallback {
        fun onRmControlDetected(packages: Set<String>)
    }

    @Keep
    companion object {
        private val tag: String = ManagerController::class.java.simpleName
        /**
         * The registered flag lets monRmControl register at most one listener. The stored instance
         * is the one that gets unregistered later.
         */
        private var registered = false
        private var registeredListener: RmControlListener? = null

        // policy logic value
        private var ckRmOps: Int = 0
        /**
         * Any nonzero value makes checkRmControl send plain displays to checkSpRmControl. In that
         * method, bit 1 enables the flags-and-name match and bit 2 adds the install check.
         */
        private var ckSpRmOps: Int = 0

        /**
         * When isEffective is false, ckRmOps bit 1 counts every flagged display without a package
         * scan. A value of 0 runs the scan instead. Example: 1 means no scan and every owner is
         * added; 0 means the scan runs with a default of false.
         */
        @Keep @JvmStatic
        fun setCkRmOps(value: Int) {
            ckRmOps = value
        }

        @Keep @JvmStatic
        fun setCkSpRmOps(value: Int) {
            ckSpRmOps = value
        }

        fun checkRmControl(context: Context): Set<String> {
            return checkRmControl(context, true, false)
        }

        /**
         * isEffective true applies the full package match and install checks. checkSpExternal
         * forces the check on plain displays even when ckSpRmOps is 0.
         */
        fun checkRmControl(context: Context, isEffective: Boolean, checkSpExternal: Boolean): Set<String> {
            AppLog.debug(tag, StringCipher.decipher("") + isEffective + StringDecoder.decode("") + checkSpExternal + ')')
            val rmResult: MutableSet<String> = mutableSetOf()
            try {
                val dispMgr = context.getSystemService(StringCipher.decipher("")) as DisplayManager
                var displays = dispMgr.displays
                for (display in displays) {
                    AppLog.debug(tag, StringCipher.decipher("") + display.flags)
                    AppLog.debug(tag, StringCipher.decipher("") + display)
                    // A display with neither FLAG_SECURE nor FLAG_PRESENTATION never reaches the
                    // package match below, even when it was given to checkSpRmControl.
                    if ((display.flags and (Display.FLAG_SECURE or Display.FLAG_PRESENTATION)) == 0) {
                        if (checkSpExternal || ckSpRmOps != 0) {
                            rmResult.addAll(checkSpRmControl(context, display, isEffective))
                        }
                        continue
                    }

                    val dispStrLowerCase = display.toString().lowercase()
                    val displayOwnerPackageName: String = try {
                        // The owner name is read reflectively. Any failure, including a null
                        // return that breaks the String cast, falls back to an empty owner.
                        val targetMethod: Method = display.javaClass.getDeclaredMethod(StringDecoder.decode(""))
                        targetMethod.invoke(display) as String
                    } catch (ex: Exception) {
                        AppLog.error(tag, StringCipher.decipher("") + ex.message)
                        ""
                    }
                    AppLog.debug(tag, StringCipher.decipher("") + displayOwnerPackageName)

                    // default result, replaced by the detected-package scan whenever that scan runs
                    var checkRmInfoExternalResult = !isEffective || (ckRmOps and 1) == 1
                    if (isEffective || ckRmOps == 0) {
                        for (pkgInfo in getDetectedPkgInfo(context)) {
                            if (pkgInfo == "") continue
                            // A match is a case-insensitive substring of the display's string form
                            // or an exact owner match. The else branch resets the result, so after
                            // the loop it is true only if some entry matched.
                            if ((dispStrLowerCase.contains(pkgInfo.lowercase()) || displayOwnerPackageName.lowercase() == pkgInfo.lowercase())) {
                                checkRmInfoExternalResult = true
                                break
                            } else checkRmInfoExternalResult = false
                        }
                    }

                    if (checkRmInfoExternalResult) {
                        // If reflection failed, this can add an empty string.
                        rmResult.add(displayOwnerPackageName)
                    }
                }
            } catch (ex: Exception) {
                // An exception stops the loop, but the packages already collected are still
                // returned.
                AppLog.error(tag, StringCipher.decipher("") + ex.message)
            }

            return rmResult
        }

        fun checkSpRmControl(context: Context, display: Display): Set<String> {
            return checkSpRmControl(context, display, true)
        }

        fun checkSpRmControl(context: Context, display: Display, isEffective: Boolean): Set<String> {
            AppLog.debug(tag, StringDecoder.decode("") + isEffective + ')')
            val spRmResult: MutableSet<String> = hashSetOf()
            try {
                // The default display is never treated as a special remote display.
                if (display.displayId != Display.DEFAULT_DISPLAY) {
                    for (pkgInfo: Array<String> in getSpecialPkgInfo(context)) {
                        // Each entry is expected as package, flags as an integer, display name. A
                        // short entry or a non-numeric flags field throws, and the catch below
                        // ends the scan. Example: with isEffective false, a ckSpRmOps of 1 needs
                        // only the match, 3 also needs the install check, and 0 yields nothing.
                        var checkSpRmEffective = (!isEffective || ((ckSpRmOps and 1) == 1)) && (display.flags == pkgInfo[1].toInt()) && display.name.equals(pkgInfo[2], ignoreCase = true)
                        // when the availability check applies, it decides the result on its own
                        if (isEffective || ((ckSpRmOps and 2) == 2))
                            checkSpRmEffective = if ((display.flags == pkgInfo[1].toInt()) && display.name.equals(pkgInfo[2], ignoreCase = true))
                                // isInstalledPackage compares names exactly, so this lowercased
                                // name matches only packages whose names are already lowercase.
                                isInstalledPackage(context, pkgInfo[0].lowercase())
                            else false

                        if (checkSpRmEffective)
                            spRmResult.add(pkgInfo[0])
                    }
                }
            } catch (ex: Exception) {
                AppLog.error(tag, StringCipher.decipher("") + ex.message)
            }
            return spRmResult
        }

        fun checkRmInternal(context: Context): Set<String> {
            val rmlist: MutableSet<String> = mutableSetOf()
            // If the library is not loaded or the native string is empty, the result is an empty
            // set.
            if (SmartMedicJni.loaded) SmartMedicJni.getInstance(context).checkRmInternal().let {
                if (it.isNotEmpty()) for (pkg in it.split(StringCipher.decipher("").toRegex())) rmlist.add(pkg)
            }
            return rmlist
        }

        fun getDetectedPkgInfo(context: Context): Array<String> {
            AppLog.debug(tag, StringCipher.decipher("") + SmartMedicJni.loaded)
            if (SmartMedicJni.loaded) {
                SmartMedicJni.getInstance(context.applicationContext).getDetectedPkgInfo().let {
                    AppLog.debug(tag, StringDecoder.decode("") + it)
                    // Splitting can produce empty entries, and both callers skip them.
                    return it.split(StringCipher.decipher("").toRegex()).toTypedArray()
                }
            }
            return arrayOf()
        }

        fun getSpecialPkgInfo(context: Context): Array<Array<String>> {
            AppLog.debug(tag, StringCipher.decipher("") + SmartMedicJni.loaded)
            if (SmartMedicJni.loaded) {
                SmartMedicJni.getInstance(context.applicationContext).getSpecialPkgInfo().let {
                    AppLog.debug(tag, StringDecoder.decode("") + it)
                    val ret = ArrayList<Array<String>>()
                    // A null native string gives an empty array. Each item is split again into its
                    // fields.
                    it?.split(StringCipher.decipher("").toRegex())?.toTypedArray()?.forEach { item -> ret.add(item.split(StringCipher.decipher("").toRegex()).toTypedArray()) }
                    return ret.toTypedArray()
                }
            }
            return arrayOf()
        }

        fun checkMir(context: Context): Set<String> {
            val mirResult: MutableSet<String> = mutableSetOf()
            val dispMgr = context.getSystemService(StringCipher.decipher("")) as DisplayManager
            // Only displays in the deciphered category are scanned. Nothing here is caught, so
            // exceptions reach the caller.
            val displays = dispMgr.getDisplays(StringCipher.decipher(""))
            if (displays.isNotEmpty()) {
                for (display in displays) {
                    AppLog.debug(tag, StringDecoder.decode("") + display)
                    val dispStrLowerCase = display.toString().lowercase()
                    // The detected list is fetched again from native code for each display.
                    for (pkgInfo in getDetectedPkgInfo(context))
                        pkgInfo.takeIf { p: String -> p != "" && dispStrLowerCase.contains(p.lowercase()) }
                            ?.let { pkgInfo1: String ->
                                mirResult.add(
                                    pkgInfo1
                                )
                            }
                }
            }
            return mirResult
        }

        fun checkRmAllPkg(context: Context, pkgName: String, appId: String): String {
            AppLog.debug(tag, StringCipher.decipher("") + SmartMedicJni.loaded)
            if (SmartMedicJni.loaded) {
                return SmartMedicJni.getInstance(context.applicationContext).checkRmAllPkg(pkgName, appId)
            }
            return ""
        }

        fun isInstalledPackage(context: Context, pkgName: String): Boolean {
            // Every installed package is listed and logged until an exact match is found.
            context.packageManager.getInstalledPackages(0).forEach { packageInfo ->
                AppLog.debug(tag, pkgName + StringDecoder.decode("") + packageInfo.packageName)
                if (pkgName == packageInfo.packageName) return true
            }
            return false
        }

        fun monRmControl(context: Context, isRegister: Boolean, callback: RmControlCallback) {
            val disMgr: DisplayManager?
            val rmCtrlListener = RmControlListener(context, callback)
            try {
                disMgr = context.getSystemService(StringDecoder.decode("")) as DisplayManager
                if (isRegister && !registered) {
                    // null handler: callbacks run on the calling thread's looper
                    registered = true
                    registeredListener = rmCtrlListener
                    disMgr.registerDisplayListener(rmCtrlListener, null)
                } else if (!isRegister && registered) {
                    registered = false
                    disMgr.unregisterDisplayListener(registeredListener)
                    registeredListener = null
                }
            } catch (ex: Exception) {
                AppLog.error(tag, StringCipher.decipher("") + ex.message)
            }
        }
    }

}
