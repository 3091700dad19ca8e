/*
 * Wraps a native scanning library behind one Kotlin class, usually reached through the getInstance
 * singleton, and funnels every external call through one process-wide ReentrantLock so only one
 * native call runs at a time. Each wrapper locks, calls one or more external functions and, on
 * UnsatisfiedLinkError, runs recoverNativeLib to rebuild and reload the library before retrying
 * once. loadLibrary must succeed before native calls can resolve; it loads the library, sets
 * loaded and hands key, iv and salt file paths to native code once through reloadDbPath. Native
 * results come back as return values and through callbackEvent and rootCallbackEvent, whose
 * forwarding is controlled by the muted flag that mute sets and checkAll or checkAllFlags clear.
 * Failures are logged and end as default values instead of thrown exceptions.
 */
package com.solrelia.smartmedic.core

import app.strings.TextDecoder
import app.strings.TextUnmasker

import app.nativeload.NativeLibLoader
import app.nativeload.AppLog

import app.pelnedex.AntivirusUpdater
import app.pelnedex.FileConfigStore
import app.pelnedex.LicenseState
import app.pelnedex.SdkConfig

import android.os.Build

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The context passed here is kept for the instance's lifetime and used by every wrapper that takes
 * no context argument.
 */
class SmartMedicJni(private var context: android.content.Context) {

    /**
     * Marker interfaces with no members; the setCallback overloads that take them ignore their
     * argument.
     */
    interface PkgCallback
    interface DetectorCallback

    /**
     * Receives forwarded native events: onEvent from callbackEvent and onRootEvent from
     * rootCallbackEvent, each given the category value, not the type value.
     */
    interface EventCallback {
        fun onEvent(eventType: Int, message: String)
        fun onRootEvent(eventType: Int, message: String)
    }

    companion object {
        /**
         * Event category values; the only one tested here is CB_FILE_END, which decides what
         * callbackEvent still forwards while muted.
         */
        const val CB_START = 0
        const val CB_FILE_START = 1
        const val CB_FILE_END = 2
        const val CB_END = 3
        const val RT_EXIT_PROC = 1

        private val logTag = SmartMedicJni::class.java.simpleName
        /**
         * Static, so it is shared by all instances; true once nativeSetDbPathReload has succeeded,
         * and reset to false by a link error in reloadDbPath or by setDbPathSet(false).
         */
        private var dbPathSet = false
        private var instance: SmartMedicJni? = null
        /**
         * One lock for all instances, so a call made through one instance blocks native calls made
         * through any other. It must be reentrant because recoverNativeLib runs while a wrapper
         * holds it, and it calls loadLibrary and reloadDbPath, which lock it again.
         */
        private var nativeLock = ReentrantLock()
        /**
         * Set to true by loadLibrary after System.load succeeds; nothing in this class sets it
         * back to false.
         */
        @JvmField
        var loaded = false

        /**
         * Passed as the su argument of nativeOptionSetup in checkRootAndReturnPackage just before
         * each root query.
         */
        @JvmField
        var checkSUFile = 0
        /**
         * Passed as the setup argument of nativeOptionSetup alongside checkSUFile; setSetupFlags
         * changes it for later calls.
         */
        private var setupFlags = 0

        @JvmStatic
        @Synchronized
        fun getInstance(context: android.content.Context): SmartMedicJni {
            if (instance == null) {
                instance = SmartMedicJni(context)
            }
            return instance!!
        }

        /**
         * Exposes the shared lock so outside code can hold it around a sequence of wrapper calls;
         * the wrappers relock it reentrantly on the same thread.
         */
        fun getLock(): ReentrantLock = nativeLock

        fun setSetupFlags(flags: Int) {
            setupFlags = flags
        }

        /**
         * Setting false makes the next reloadDbPath call pass the paths to native code again.
         */
        fun setDbPathSet(set: Boolean) {
            dbPathSet = set
        }
    }

    private var pkgCallback: PkgCallback? = null
    private var detectorCallback: DetectorCallback? = null
    /**
     * When true, callbackEvent forwards only file-end events and rootCallbackEvent forwards
     * nothing; both then return 0 instead of 1.
     */
    private var muted = false

    /**
     * Builds a standalone instance with a listener already attached; it is not stored as the
     * singleton returned by getInstance.
     */
    constructor(context: android.content.Context, callback: EventCallback) : this(context) {
        eventCallback = callback
    }

    /**
     * Pattern shared by the wrappers: catching Exception does not catch UnsatisfiedLinkError,
     * which is an Error, so a missing or unloaded native symbol lands in the second handler. That
     * handler runs recoverNativeLib and repeats the call once; if the retry fails too, result
     * keeps its initial empty value.
     */
    fun getInstRtApps(): String {
        var result = ""
        nativeLock.lock()
        try {
            result = nativeGetInstRtApps(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeGetInstRtApps(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * External functions resolve against the library loaded by loadLibrary; calling one before
     * loading succeeds throws UnsatisfiedLinkError, which each wrapper catches.
     */
    external fun nativeOptionSetup(ctx: android.content.Context, su: Int, setup: Int, flags: Int)

    external fun nativeStrOptionSetup(ctx: android.content.Context, t1: String, t2: String, t3: String)

    external fun nativeCheckRoot(): String

    external fun nativeCheckRoot1(ctx: android.content.Context, flag: Boolean): String

    external fun nativeCheckRootAndReturnPackage(ctx: android.content.Context, flag: Boolean, cbtp: Array<String>): String

    external fun nativeCheckCancel(ctx: android.content.Context)

    external fun nativeCheckAll(ctx: android.content.Context, check: Boolean, checkType: Boolean): Int

    external fun nativeCheckFilePath(ctx: android.content.Context, filePath: String, rootPath: String): String

    external fun nativeCheckFile(ctx: android.content.Context, filePath: String): String

    external fun nativeCheckRmAllPkg(ctx: android.content.Context): String

    external fun nativeCheckRmInternal(ctx: android.content.Context): String

    external fun nativeGetPkgHash(ctx: android.content.Context, pkg: String): Int

    external fun nativeGetPkgInfo(ctx: android.content.Context): Int

    external fun nativeGetDetectedPkgInfo(ctx: android.content.Context): String

    external fun nativeGetSpecialPkgInfo(ctx: android.content.Context): String

    external fun nativeLastDbLog(): String

    external fun nativeSetDbPathReload(ctx: android.content.Context, key: String, iv: String, salt: String)

    external fun nativeIsWhiteEmDevice(ctx: android.content.Context): Int

    external fun nativeIsWhiteApp(pkg: String): Boolean

    external fun nativeGetKeyedHash(key: ByteArray, iv: ByteArray): ByteArray

    external fun nativeGetMasterKey(): ByteArray

    external fun nativeGetInstRtApps(ctx: android.content.Context): String

    fun setCallback(callback: PkgCallback) {}
    fun setCallback(callback: DetectorCallback) {}

    fun setCallback(callback: EventCallback) {
        eventCallback = callback
    }

    /**
     * Reports the mute state as an int: 0 while muted, 1 otherwise; nothing is forwarded to
     * eventCallback.
     */
    fun pkgHashCallbackEvent(type: Int, message: String): Int = if (muted) 0 else 1

    /**
     * Secondary constructor bodies run after property initializers, so this null initializer is
     * applied before the constructor assigns the callback and does not wipe it out.
     */
    private var eventCallback: EventCallback? = null

    // Called from native code; while muted only non-empty file-end events are forwarded.
    fun callbackEvent(type: Int, category: Int, message: String): Int {
        // Example: while muted, category 2 with message "a" reaches onEvent and 0 is returned,
        // while category 1, or category 2 with an empty message, is dropped. When unmuted every
        // event is forwarded and 1 is returned; the type argument is never read.
        if (muted) {
            if (category == CB_FILE_END && message.isNotEmpty()) {
                eventCallback?.onEvent(category, message)
            }
            return 0
        }
        eventCallback?.onEvent(category, message)
        return 1
    }

    /**
     * Muted: nothing is forwarded and 0 is returned; otherwise onRootEvent gets the category and
     * message and 1 is returned.
     */
    fun rootCallbackEvent(type: Int, category: Int, message: String): Int {
        return if (muted) 0 else {
            eventCallback?.onRootEvent(category, message)
            1
        }
    }

    /**
     * The key pair from SdkConfig is set in the same locked section as the query, so no other
     * native call can change the options between the two, and the setup is repeated before the
     * retry so the second query runs with the same options as the first.
     */
    fun checkRmInternal(): String {
        var result = ""
        nativeLock.lock()
        try {
            nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
            result = nativeCheckRmInternal(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
                result = nativeCheckRmInternal(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * Splits s with a regex built from a decoded pattern; limit 0 means no cap on the number of
     * pieces, and Kotlin keeps trailing empty pieces. The pieces are copied into a local list, and
     * 1 is returned for every input.
     */
    fun splitToList(s: String): Int {
        val list = mutableListOf<String>()
        val array = Regex(TextDecoder.decode("")).split(s, 0).toTypedArray()
        for (element in array) {
            list.add(element)
        }
        return 1
    }

    /**
     * Synchronized on the instance and also guarded by nativeLock. Only UnsatisfiedLinkError is
     * caught here; other exceptions from the native call propagate to the caller, although the
     * finally block still releases the lock.
     */
    @Synchronized
    fun reloadDbPath(): Boolean {
        val filesDir = context.filesDir.absolutePath
        val keyPath: String
        val ivPath: String
        val saltPath: String

        // The three file paths are filesDir plus suffixes that depend on whether NativeLibLoader
        // is in assets mode.
        if (NativeLibLoader.getUseAssetsMode()) {
            keyPath = filesDir + TextUnmasker.decode("")
            ivPath = filesDir + TextDecoder.decode("")
            saltPath = filesDir + TextUnmasker.decode("")
        } else {
            keyPath = filesDir + ""
            ivPath = filesDir + TextDecoder.decode("")
            saltPath = filesDir + TextUnmasker.decode("")
        }

        nativeLock.lock()
        try {
            try {
                AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode("") + dbPathSet)
                // The paths are handed over only once: a first successful call sets the flag and
                // returns true, and later calls skip the native call and return true until
                // something clears the flag.
                if (!dbPathSet) {
                    nativeSetDbPathReload(context, keyPath, ivPath, saltPath)
                    dbPathSet = true
                }
            } catch (e: UnsatisfiedLinkError) {
                // Clearing the flag lets a later call try again, and makes this call return false.
                dbPathSet = false
                AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return dbPathSet
    }

    @Synchronized
    fun loadLibrary(libPath: String): Boolean {
        AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode("") + libPath)
        try {
            nativeLock.lock()
            try {
                try {
                    // Loading runs under nativeLock so no wrapper can call into a half-loaded
                    // library from another thread.
                    System.load(libPath)
                } catch (e: UnsatisfiedLinkError) {
                    AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode(""))
                    val msg = e.message
                    if (msg != null && msg.contains(TextDecoder.decode(""))) {
                        val abi2 = Build.CPU_ABI2
                        NativeLibLoader.loadFromPath(context, abi2)
                        AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode("") + libPath)
                        // This inner handler catches only Exception; if the second System.load
                        // throws UnsatisfiedLinkError, the finally block releases the lock and the
                        // outer handler returns false.
                        try {
                            System.load(libPath)
                        } catch (e3: Exception) {
                            AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode(""))
                            val errMsg = e3.message
                            AppLog.debug(TextDecoder.decode(""), errMsg ?: TextUnmasker.decode(""))
                            return false
                        }
                        // Runs only after the second load succeeds, with the same ABI string used
                        // for re-extraction.
                        LicenseState.register(context, abi2)
                    } else {
                        return false
                    }
                }
            } finally {
                nativeLock.unlock()
            }
            // The lock is already released here; reloadDbPath locks it again by itself.
            loaded = true
            return reloadDbPath()
        } catch (e: UnsatisfiedLinkError) {
            AppLog.debug(TextUnmasker.decode(""), e.message ?: TextDecoder.decode(""))
            return false
        } catch (e: Exception) {
            AppLog.debug(TextUnmasker.decode(""), e.message ?: TextDecoder.decode(""))
            return false
        }
    }

    // Restores the native library files and loads the library again.
    private fun recoverNativeLib(): Boolean {
        // Steps run in order: clean up stored files, copy the resource and the library files into
        // place, then look for the library under filesDir in a directory that includes
        // AntivirusUpdater's localVersion. If that file is missing, nothing is loaded and false is
        // returned.
        AppLog.debug(TextUnmasker.decode(""), TextDecoder.decode(""))
        FileConfigStore.cleanupFiles(context)
        NativeLibLoader.copyResource(context, TextUnmasker.decode(""))
        NativeLibLoader.copyFiles(context)

        val libDir = context.filesDir.absolutePath + File.separator + TextDecoder.decode("") + AntivirusUpdater.obtain(context).localVersion + TextUnmasker.decode("")
        val libFile = File(libDir)
        var loadSuccess = false
        if (libFile.exists()) {
            loadSuccess = loadLibrary(libFile.absolutePath)
            if (loadSuccess) {
                // loadLibrary has already run reloadDbPath, so this second call normally finds
                // dbPathSet true, skips the native call and returns true.
                dbPathSet = reloadDbPath()
            }
        }
        return loadSuccess
    }

    /**
     * Stays in effect until checkAll or checkAllFlags clears it.
     */
    fun mute() { muted = true }

    fun getDetectedPkgInfo(): String {
        var result = ""
        nativeLock.lock()
        try {
            nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
            result = nativeGetDetectedPkgInfo(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
                result = nativeGetDetectedPkgInfo(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        // A result matching a decoded marker, compared ignoring case, is replaced by another
        // decoded string; any other result, including an empty one after failure, is returned
        // unchanged.
        return if (result.equals(TextDecoder.decode(""), ignoreCase = true)) TextUnmasker.decode("") else result
    }

    /**
     * Clears muted before the scan so its callbacks reach eventCallback. The lock is held for the
     * whole native scan, so wrappers using lock() wait for it to finish and the root checks give
     * up after 60 seconds.
     */
    fun checkAll(deepScan: Boolean = false) {
        muted = false
        nativeLock.lock()
        try {
            nativeCheckAll(context, deepScan, false)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeCheckAll(context, deepScan, false)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * Runs a scan with deepScan false.
     */
    fun checkAllNow() = checkAll()

    /**
     * Same as checkAll, but the caller chooses the checkType argument instead of false.
     */
    fun checkAllFlags(deepScan: Boolean, checkType: Boolean) {
        muted = false
        nativeLock.lock()
        try {
            nativeCheckAll(context, deepScan, checkType)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeCheckAll(context, deepScan, checkType)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    fun cancelCheck() {
        nativeLock.lock()
        try {
            nativeCheckCancel(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeCheckCancel(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * Body is the same as cancelCheck's.
     */
    fun cancelCheckQuietly() {
        nativeLock.lock()
        try {
            nativeCheckCancel(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeCheckCancel(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * Waits at most 60000 ms for the lock. On timeout or interruption it returns a decoded
     * fallback without calling native code, and because those returns happen before the try block,
     * the finally never unlocks a lock that was not taken.
     */
    fun checkRoot1(ctx: android.content.Context, flag: Boolean): String {
        try {
            if (!nativeLock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                return TextDecoder.decode("")
            }
        } catch (e: InterruptedException) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            return TextDecoder.decode("")
        }

        var result = ""
        try {
            // Uses the caller's ctx rather than the stored context; on failure result is set to a
            // decoded fallback instead of staying empty.
            result = nativeCheckRoot1(ctx, flag)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            result = TextUnmasker.decode("")
        } catch (e: UnsatisfiedLinkError) {
            recoverNativeLib()
            try {
                result = nativeCheckRoot1(ctx, flag)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
                result = TextDecoder.decode("")
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = TextUnmasker.decode("")
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    fun isWhiteEmDevice(): Boolean {
        var result = 0
        nativeLock.lock()
        try {
            result = nativeIsWhiteEmDevice(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeIsWhiteEmDevice(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        // Only a native result of exactly 1 counts as true: 0 from a failed call and values such
        // as 2 both give false.
        return result == 1
    }

    fun isWhiteApp(pkg: String): Boolean {
        // Stays false if both the first call and the retry fail.
        var result = false
        nativeLock.lock()
        try {
            result = nativeIsWhiteApp(pkg)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeIsWhiteApp(pkg)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * The int returned by nativeGetPkgHash is not kept, so this method gives its caller nothing
     * back.
     */
    fun callNativeGetPkgHash(pkg: String) {
        nativeLock.lock()
        try {
            nativeGetPkgHash(context, pkg)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeGetPkgHash(context, pkg)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    fun callNatvieGetPkgInfo() {
        nativeLock.lock()
        try {
            nativeGetPkgInfo(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeGetPkgInfo(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
    }

    /**
     * Same timed locking and fallback handling as checkRoot1, but calls the parameterless
     * nativeCheckRoot.
     */
    fun checkRoot(): String {
        try {
            if (!nativeLock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                return TextDecoder.decode("")
            }
        } catch (e: InterruptedException) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            return TextDecoder.decode("")
        }

        var result = ""
        try {
            result = nativeCheckRoot()
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            result = TextUnmasker.decode("")
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeCheckRoot()
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
                result = TextDecoder.decode("")
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = TextUnmasker.decode("")
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * Timed locking as in checkRoot1. Root options are set from checkSUFile and setupFlags before
     * each package query. If that pair throws an Exception, nativeCheckRoot1 with the same ctx and
     * flag is tried under the same lock, and only if that also throws does a decoded fallback
     * become the result.
     */
    fun checkRootAndReturnPackage(ctx: android.content.Context, flag: Boolean, cbtp: Array<String>): String {
        try {
            if (!nativeLock.tryLock(60000, TimeUnit.MILLISECONDS)) {
                return TextDecoder.decode("")
            }
        } catch (e: InterruptedException) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            return TextDecoder.decode("")
        }

        var result = ""
        try {
            nativeOptionSetup(ctx, checkSUFile, setupFlags, 0)
            result = nativeCheckRootAndReturnPackage(ctx, flag, cbtp)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            try {
                result = nativeCheckRoot1(ctx, flag)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = TextUnmasker.decode("")
            }
        } catch (e: UnsatisfiedLinkError) {
            // After a link error the library is recovered, then options, query and fallback are
            // all repeated once.
            recoverNativeLib()
            try {
                nativeOptionSetup(ctx, checkSUFile, setupFlags, 0)
                result = nativeCheckRootAndReturnPackage(ctx, flag, cbtp)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
                try {
                    result = nativeCheckRoot1(ctx, flag)
                } catch (e3: Exception) {
                    AppLog.error(logTag, TextUnmasker.decode("") + e3.message)
                    result = TextDecoder.decode("")
                }
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = TextUnmasker.decode("")
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    fun checkFilePath(filePath: String, rootPath: String): String {
        var result = ""
        nativeLock.lock()
        try {
            result = nativeCheckFilePath(context, filePath, rootPath)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeCheckFilePath(context, filePath, rootPath)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    fun checkFile(filePath: String): String {
        var result = ""
        nativeLock.lock()
        try {
            result = nativeCheckFile(context, filePath)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeCheckFile(context, filePath)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * Unlike the other option-setting wrappers, the key and value come from the caller rather than
     * SdkConfig.
     */
    fun checkRmAllPkg(key: String, value: String): String {
        var result = ""
        nativeLock.lock()
        try {
            nativeStrOptionSetup(context, key, value, "")
            result = nativeCheckRmAllPkg(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeStrOptionSetup(context, key, value, "")
                result = nativeCheckRmAllPkg(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = ""
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = ""
            }
        } finally {
            nativeLock.unlock()
        }
        // A result matching a decoded marker, compared ignoring case, is logged and turned into an
        // empty string, so callers get the same empty result as on failure.
        if (result.equals(TextUnmasker.decode(""), ignoreCase = true)) {
            AppLog.debug(TextDecoder.decode(""), TextUnmasker.decode(""))
            result = ""
        }
        return result
    }

    fun getSpecialPkgInfo(): String {
        var result = ""
        nativeLock.lock()
        try {
            nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
            result = nativeGetSpecialPkgInfo(context)
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                nativeStrOptionSetup(context, SdkConfig.keyName, SdkConfig.keyValue, "")
                result = nativeGetSpecialPkgInfo(context)
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        // Applies the same marker replacement as getDetectedPkgInfo.
        return if (result.equals(TextDecoder.decode(""), ignoreCase = true)) TextUnmasker.decode("") else result
    }

    fun getMasterKey(): ByteArray {
        var result: ByteArray
        nativeLock.lock()
        try {
            result = nativeGetMasterKey()
        } catch (e: Exception) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            // An empty array signals failure; callers can test for size 0.
            result = ByteArray(0)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextDecoder.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeGetMasterKey()
            } catch (e2: Exception) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = ByteArray(0)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextDecoder.decode("") + e2.message)
                result = ByteArray(0)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }

    /**
     * Returns an empty string if both attempts fail.
     */
    fun lastDbLog(): String {
        var result = ""
        nativeLock.lock()
        try {
            result = nativeLastDbLog()
        } catch (e: Exception) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
        } catch (e: UnsatisfiedLinkError) {
            AppLog.error(logTag, TextUnmasker.decode("") + e.message)
            recoverNativeLib()
            try {
                result = nativeLastDbLog()
            } catch (e2: Exception) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            } catch (e2: UnsatisfiedLinkError) {
                AppLog.error(logTag, TextUnmasker.decode("") + e2.message)
            }
        } finally {
            nativeLock.unlock()
        }
        return result
    }
}
