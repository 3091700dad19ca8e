/*
 * Prepares the native engine's files inside the app's filesDir and loads the library through
 * SmartMedicJni, retrying once with freshly copied files when verification or loading fails. Files
 * come either from APK assets (extractLibrary, extractAssets) or from the app's native library
 * directory (migrateFiles, migrateLegacy, prepareFromNativeDir), chosen by useLocalAssets, and
 * these paths compare numeric values read from property files to decide whether existing targets
 * must be deleted before copying. The sequence cleanupFiles, copyResource, copyFiles is the
 * recovery step that rebuilds the files from a bundled archive, and verifyNative is the single
 * place that actually loads the version-stamped library. One ReentrantLock guards the public entry
 * points, and nested calls such as verifyNative reaching verifyLibrary lock it again on the same
 * thread. The flags initialized and lastException are shared state written by the entry points and
 * the error handlers.
 */
package app.nativeload

import android.content.Context
import app.pelnedex.AntivirusUpdater
import app.pelnedex.FileConfigStore
import app.pelnedex.LicenseState
import app.pelnedex.ResourceAnchor
import app.pelnedex.SdkConfig
import app.strings.StringDecoder
import com.solrelia.smartmedic.core.SmartMedicJni
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock

/**
 * 原生库加载器：在 filesDir 中准备库文件，并通过 [SmartMedicJni] 加载。
 */
object NativeLibLoader {

    private val TAG = NativeLibLoader::class.java.simpleName

    /** filesDir 下存放资源文件的子目录 */
    private val nativeSubDir = ""

    /** 类路径资源的前缀 */
    private val nativeAssetsPrefix = ""

    private val defaultAbi = ""

    /** 为 true 时，加载前先调用 [verifyLibrary] 校验库文件 */
    private var enableHashCheck = true

    /** true: 从 assets 准备文件；false: 从原生库目录准备文件 */
    private var useLocalAssets = true

    /**
     * Shared by loadLibrary, loadSafely, verifyLibrary, prepareLibrary and ensureLoaded. Because
     * it is reentrant, a thread that already holds it can call verifyNative, which reaches
     * verifyLibrary and locks again without deadlocking. getLock hands out this same instance.
     */
    private var lock = ReentrantLock()
    /**
     * Set to true only after loadLibrary or ensureLoaded succeeds, and set back to false when
     * either of them throws. While it is true, ensureLoaded returns at once. setInitialized can
     * also override it.
     */
    private var initialized = false
    private var pendingUpdate = false
    /**
     * Holds the most recent ExceptionInfo caught by any method here. Each new failure overwrites
     * it and no method resets it to null, so it can describe an earlier call rather than the
     * latest one.
     */
    private var lastException: ExceptionInfo? = null

    fun hasPendingUpdate(): Boolean = pendingUpdate

    /**
     * 加载原生库。
     *
     * 1. 本地文件需要更新 → 清理旧文件 → 重新拷贝
     * 2. 加载失败 → 清理文件 + 重新拷贝 + 再次加载，仍失败则抛出异常
     */
    @JvmStatic
    @Throws(Exception::class)
    fun loadLibrary(ctx: Context) {
        // The whole check, copy and load sequence runs under the lock, so no other locked entry
        // point can clean up or recopy files in the middle of it.
        lock.lock()
        try {
            AppLog.debug("", ExceptionInfo.decode("") + useLocalAssets)
            // needsUpdate returns true when the version files are missing, outdated or unreadable,
            // and in that case the files are rebuilt before any load attempt.
            if (needsUpdate(ctx)) {
                // 需要更新 → 清理旧文件并重新拷贝
                AppLog.debug("", StringDecoder.decode(""))
                // Order matters here. cleanupFiles runs first, copyResource then restores the
                // reference resource, and copyFiles unpacks the archive and places the
                // version-stamped library that verifyNative looks for.
                FileConfigStore.cleanupFiles(ctx)
                copyResource(ctx, ExceptionInfo.decode(""))
                copyFiles(ctx)
            }

            // verifyNative runs first and attempts the load; SmartMedicJni.loaded is read only
            // afterwards, because && short-circuits. The empty branch is the success path. Any
            // failure falls through to one full rebuild and a second attempt.
            if (verifyNative(ctx) && SmartMedicJni.loaded) {
            } else {
                // 加载失败 → 清理文件 + 重新拷贝 + 再次加载
                AppLog.debug("", StringDecoder.decode(""))
                FileConfigStore.cleanupFiles(ctx)
                copyResource(ctx, ExceptionInfo.decode(""))
                copyFiles(ctx)

                // Only the second attempt's result counts here, and loaded is not checked again. A
                // false result becomes an exception, which the catch below logs and rethrows.
                if (!verifyNative(ctx)) {
                    throw Exception(StringDecoder.decode(""))
                }
            }

            AppLog.debug("", ExceptionInfo.decode(""))
            initialized = true
        } catch (e: Exception) {
            // A failure leaves initialized false, so a later ensureLoaded retries the load instead
            // of returning early.
            initialized = false
            AppLog.error(TAG, ExceptionInfo.decode("") + e.message)
            throw e
        } finally {
            // The isHeldByCurrentThread guard keeps unlock from throwing
            // IllegalMonitorStateException on a lock this thread does not hold.
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
    }

    /**
     * 调用 [AppSettings.verify]，出现异常时返回 false。
     */
    @JvmStatic
    fun loadSafely(ctx: Context, apiLevel: String, abi: String, allowExtract: Boolean): Boolean {
        // The lock is held only while AppSettings.verify runs. res stays false if the call throws,
        // so callers get false rather than an exception.
        lock.lock()
        var res = false
        try {
            res = AppSettings.verify(ctx, apiLevel, abi, allowExtract)
        } catch (e: Exception) {
            // 忽略其他异常
        } catch (e: ExceptionInfo) {
            lastException = e
        } finally {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
        return res
    }

    /**
     * 校验 SO 文件，失败时重新准备文件后再校验一次。
     */
    @JvmStatic
    fun verifyLibrary(ctx: Context, allowExtract: Boolean): Boolean {
        // When extraction is not allowed, the check is skipped and the library counts as valid.
        // verifyNative always calls this method with true.
        if (!allowExtract) return true

        // This method is reached from verifyNative, which may already be running inside
        // loadLibrary or ensureLoaded with the lock held; reentrancy lets it acquire the lock
        // again.
        lock.lock()
        // result stays false if anything throws before it is assigned, including an exception
        // inside the rebuild step.
        var result = false
        try {
            var verified: Boolean
            try {
                // The check compares the files against the version from
                // AntivirusUpdater.getLocalVersion, in the mode chosen by useLocalAssets. An
                // ExceptionInfo is stored in lastException and treated as a failed check.
                verified = AppSettings.verifyVersion(ctx, AntivirusUpdater.obtain(ctx).getLocalVersion(), useLocalAssets)
            } catch (e: ExceptionInfo) {
                lastException = e
                verified = false
            }

            AppLog.debug(StringDecoder.decode(""), ExceptionInfo.decode("") + verified)

            // A failed check rebuilds the files once with cleanupFiles, copyResource and
            // copyFiles, then verifies again. There is no further retry.
            if (!verified) {
                AppLog.debug(StringDecoder.decode(""), ExceptionInfo.decode(""))
                FileConfigStore.cleanupFiles(ctx)
                copyResource(ctx, StringDecoder.decode(""))
                copyFiles(ctx)

                var retried: Boolean
                try {
                    retried = AppSettings.verifyVersion(ctx, AntivirusUpdater.obtain(ctx).getLocalVersion(), useLocalAssets)
                } catch (e: ExceptionInfo) {
                    lastException = e
                    retried = false
                }

                AppLog.debug(ExceptionInfo.decode(""), StringDecoder.decode("") + retried)

                // If the rebuilt files also fail, cleanupFiles runs once more before false is
                // returned.
                if (!retried) {
                    FileConfigStore.cleanupFiles(ctx)
                }
                result = retried
            } else {
                result = verified
            }
        } catch (e: Exception) {
            // 异常时返回当前结果
        } finally {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
        return result
    }

    /**
     * 准备就绪检查，失败时重新解压文件后再检查一次。
     */
    @JvmStatic
    fun prepareLibrary(ctx: Context, isChecking: Boolean): Boolean {
        // When isChecking is false, the integrity check is skipped and the library is reported
        // ready.
        if (!isChecking) return true

        lock.lock()
        var ready = false
        try {
            var checked: Boolean
            try {
                // AppSettings.verifyIntegrity decides readiness. An ExceptionInfo counts as not
                // ready and is kept in lastException.
                checked = AppSettings.verifyIntegrity(ctx, isChecking)
            } catch (e: ExceptionInfo) {
                lastException = e
                checked = false
            }

            AppLog.debug(StringDecoder.decode(""), ExceptionInfo.decode("") + checked)

            if (!checked) {
                AppLog.debug(StringDecoder.decode(""), ExceptionInfo.decode(""))
                val basePath = ctx.filesDir.absolutePath + ""
                val f1 = File(basePath + StringDecoder.decode(""))
                // Files that already exist here are made writable before the rebuild; the second
                // argument of setWritable limits write access to the owner. Files that do not
                // exist are left alone.
                if (f1.exists() && !f1.canWrite()) f1.setWritable(true, true)
                val f2 = File(basePath + ExceptionInfo.decode(""))
                if (f2.exists() && !f2.canWrite()) f2.setWritable(true, true)

                copyResource(ctx, StringDecoder.decode(""))
                // Unlike verifyLibrary, this path rebuilds with resetFiles instead of copyFiles.
                // resetFiles unpacks the archive into a temporary directory and moves only
                // selected files out of it.
                resetFiles(ctx)

                var rechecked: Boolean
                try {
                    rechecked = AppSettings.verifyIntegrity(ctx, isChecking)
                } catch (e: ExceptionInfo) {
                    lastException = e
                    rechecked = false
                }

                AppLog.debug(ExceptionInfo.decode(""), StringDecoder.decode("") + rechecked)

                // A failed recheck clears the files before false is returned.
                if (!rechecked) FileConfigStore.cleanupFiles(ctx)
                ready = rechecked
            } else {
                ready = checked
            }
        } catch (e: Exception) {
            // 异常时返回当前结果
        } finally {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
        return ready
    }

    /**
     * 尚未初始化时加载原生库；SDK 模式下直接调用 [loadLibrary]。
     */
    @JvmStatic
    @Throws(Exception::class)
    fun ensureLoaded(ctx: Context) {
        // This is the fast path: once a load has succeeded, later calls do nothing until
        // setInitialized(false) or a failed load resets the flag.
        if (initialized) return

        // In SDK mode, the full loadLibrary sequence, with its own locking and error handling,
        // replaces the steps below.
        if (SdkConfig.isSdkMode()) {
            loadLibrary(ctx)
            return
        }

        try {
            // lock() sits inside the try here, so the finally clause relies on
            // isHeldByCurrentThread to avoid unlocking a lock this thread never acquired.
            lock.lock()
            AppLog.debug("", ExceptionInfo.decode("") + useLocalAssets + StringDecoder.decode(""))
            // prepare picks the asset path or the native-directory path and already attempts the
            // load through verifyNative. Its boolean result is not used here.
            prepare(ctx)

            // checkStatus is consulted only when prepare did not leave the library loaded. It
            // returns 0 when a load succeeds, so any other code (1 or 2) becomes an exception.
            if (!SmartMedicJni.loaded && checkStatus(ctx) != 0) {
                throw Exception(ExceptionInfo.decode(""))
            }

            AppLog.debug("", StringDecoder.decode(""))
            initialized = true
        } catch (e: Exception) {
            initialized = false
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
            throw e
        } finally {
            if (lock.isHeldByCurrentThread) lock.unlock()
        }
        // This line is reached only on success, because the catch rethrows.
        AppLog.debug("", ExceptionInfo.decode(""))
    }

    /**
     * 检查所需文件是否缺失，缺失或需要更新时重新准备文件。
     */
    fun syncFiles(mCtx: Context) {
        AppLog.debug("", StringDecoder.decode(""))
        var needSync: Boolean

        // needsUpdate alone can request a rebuild, and it runs copyResource itself before
        // comparing. The loop below adds missing files as a second reason.
        if (needsUpdate(mCtx)) {
            AppLog.debug("", ExceptionInfo.decode(""))
            needSync = true
        } else {
            needSync = false
        }

        val suffix = if (FileConfigStore.isRegionMatch(mCtx)) StringDecoder.decode("") else ""
        // The library name is built from getLocalVersion between two decoded parts, in the same
        // pattern that verifyNative uses for the file it loads.
        val libraryName = ExceptionInfo.decode("") + AntivirusUpdater.obtain(mCtx).getLocalVersion() + StringDecoder.decode("")
        val list = arrayOf(
            ExceptionInfo.decode(""),
            StringDecoder.decode(""),
            ExceptionInfo.decode(""),
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""),
            StringDecoder.decode(""),
            libraryName
        )

        // Every name is checked without breaking early, so each missing file is logged even after
        // needSync is already true.
        for (name in list) {
            val f = File(mCtx.filesDir.absolutePath + File.separator + name)
            if (!f.exists()) {
                AppLog.debug("", mCtx.filesDir.absolutePath + File.separator + name + ExceptionInfo.decode(""))
                needSync = true
            }
        }

        AppLog.debug("", StringDecoder.decode("") + needSync)
        // The rebuild uses the same three steps as loadLibrary: cleanupFiles, copyResource, then
        // copyFiles.
        if (needSync) {
            FileConfigStore.cleanupFiles(mCtx)
            copyResource(mCtx, ExceptionInfo.decode(""))
            copyFiles(mCtx)
        }
    }

    /**
     * 从 assets 提取配置文件和相关文件到 filesDir。
     * @return 所需文件是否齐全
     */
    fun extractAssets(context: Context): Boolean {
        AppLog.debug("", StringDecoder.decode(""))
        val assetDir = ExceptionInfo.decode("")
        val configDir = StringDecoder.decode("")
        val sources = arrayOf(
            assetDir + ExceptionInfo.decode(""),
            assetDir + StringDecoder.decode(""),
            configDir + ExceptionInfo.decode("")
        )
        // sources[i] and targets[i] pair up by index; the loop below copies each asset to the
        // filesDir name at the same index.
        val targets = arrayOf(StringDecoder.decode(""), ExceptionInfo.decode(""), StringDecoder.decode(""))
        val baseDir = context.filesDir.absolutePath + ""
        var missing = false

        try {
            val configFile = File(baseDir + ExceptionInfo.decode(""))
            // available holds the config asset's size as reported by available(). copied records
            // whether anything was written, and clearOld records whether existing targets must be
            // replaced.
            var available = 0
            var copied = false
            var clearOld = false
            context.assets.open(configDir + StringDecoder.decode("")).use { input ->
                available = input.available()

                // There are three cases. If the config exists and the asset is non-empty, the
                // versions are compared. If the config is absent and the asset is non-empty, the
                // config is copied. If the asset is empty, nothing happens here.
                if (configFile.exists() && available > 0) {
                    AppLog.debug("", ExceptionInfo.decode(""))
                    val localVer = AntivirusUpdater.obtain(context).getLocalDate()
                    if (localVer != null) {
                        // Both values pass through a decoded regex that removes the matched
                        // characters, then through toInt. A leftover that is not a number, or one
                        // beyond Int range, throws NumberFormatException, which is caught below as
                        // a RuntimeException. This comparison uses getLocalDate.
                        val localVInt = Regex(StringDecoder.decode("")).replace(localVer, "")
                        try {
                            val assetVerStr = FileConfigStore.readAssetProperty(context, configDir + ExceptionInfo.decode(""), StringDecoder.decode(""))
                            val assetVInt = Regex(ExceptionInfo.decode("")).replace(assetVerStr, "")
                            AppLog.debug("", StringDecoder.decode("") + assetVInt + ExceptionInfo.decode("") + localVInt)

                            // For example, an asset value of 12 against a local value of 10 sets
                            // clearOld to true, and the three targets are then deleted and
                            // recopied. Equal values keep the existing files.
                            if (assetVInt.toInt() <= localVInt.toInt()) {
                                AppLog.debug("", ExceptionInfo.decode(""))
                            } else {
                                AppLog.debug("", StringDecoder.decode(""))
                                clearOld = true
                            }
                        } catch (e: RuntimeException) {
                            // A value that cannot be parsed aborts the extraction with false; the
                            // inline use block still closes the asset stream on this non-local
                            // return.
                            return false
                        }
                    } else {
                        // With no local value to compare against, the existing targets are treated
                        // as outdated.
                        clearOld = true
                    }
                } else if (!configFile.exists() && available > 0) {
                    AppLog.debug("", StringDecoder.decode("") + configDir + ExceptionInfo.decode(""))
                    // FileOutputStream with append=false truncates any earlier content. A copy
                    // failure is stored through setLastException and does not stop the method.
                    FileOutputStream(configFile, false).use { output ->
                        try {
                            FileConfigStore.copyStream(input, output)
                        } catch (e: ExceptionInfo) {
                            e.withDetail("").addPath(configFile.absolutePath)
                            setLastException(e)
                        }
                    }
                    copied = true
                }
            }

            val storageDir = File(context.filesDir.absolutePath)
            if (!storageDir.exists()) storageDir.mkdirs()

            for (i in 0 until 3) {
                val target = File(baseDir + targets[i])
                // clearOld deletes the target first, so the existence check below finds it missing
                // and copies it again.
                if (clearOld) FileConfigStore.deleteFile(target)
                context.assets.open(sources[i]).use { input ->
                    val size = input.available()
                    // A target is copied only when it is missing and its asset is non-empty.
                    // missing is set only when the target is absent and the asset is empty. For
                    // example, target 1 absent with an asset size of 0 sets missing to true, so
                    // the method returns false, while a target that already exists is left
                    // untouched.
                    if (target.exists() || size <= 0) {
                        if (!target.exists() && size <= 0) {
                            AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + sources[i] + StringDecoder.decode(""))
                            missing = true
                        }
                    } else {
                        AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + sources[i])
                        FileOutputStream(target, false).use { output ->
                            try {
                                FileConfigStore.copyStream(input, output)
                            } catch (e: ExceptionInfo) {
                                e.withDetail("").addPath(target.absolutePath)
                                setLastException(e)
                            }
                        }
                        copied = true
                    }
                }
            }

            // The property update runs only if something was written and the config file exists.
            // It copies the value read from the config asset into the local file through
            // updateProperties.
            if (copied) {
                if (configFile.exists() && available > 0) {
                    FileConfigStore.updateProperties(
                        context, ExceptionInfo.decode(""), StringDecoder.decode(""),
                        FileConfigStore.readAssetProperty(context, configDir + ExceptionInfo.decode(""), StringDecoder.decode(""))
                    )
                }
            }
        } catch (e: IOException) {
            // An IOException, such as an asset that AssetManager.open cannot find, stops the
            // remaining copies. The result then reflects only what missing had recorded before
            // that point.
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
        }

        AppLog.debug("", ExceptionInfo.decode("") + !missing)
        return !missing
    }

    /**
     * 从 assets 提取库文件到 filesDir。
     * @return 所需文件是否齐全
     */
    fun extractLibrary(context: Context): Boolean {
        AppLog.debug("", ExceptionInfo.decode(""))

        // suffix selects the region-specific variant of the library assets when isRegionMatch is
        // true, and is empty otherwise.
        val suffix = if (FileConfigStore.isRegionMatch(context)) StringDecoder.decode("") else ""
        // The library assets are read from the folder that LicenseState.getAssetFolder returns for
        // this context.
        val sourcePrefix = ExceptionInfo.decode("") + LicenseState.getAssetFolder(context) + '/'
        val configDir = StringDecoder.decode("")
        val sources = arrayOf(
            sourcePrefix + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
            sourcePrefix + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
            configDir + ExceptionInfo.decode("")
        )
        val targets = arrayOf(
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""),
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""),
            StringDecoder.decode("")
        )

        val baseDir = context.filesDir.absolutePath + ""
        var missing = false

        try {
            val configFile = File(baseDir + ExceptionInfo.decode(""))
            var configSize = 0
            var clearOld = false
            context.assets.open(configDir + StringDecoder.decode("")).use { configIn ->
                configSize = configIn.available()

                if (configFile.exists() && configSize > 0) {
                    AppLog.debug("", ExceptionInfo.decode(""))

                    // Unlike extractAssets, this comparison uses getLocalVersion rather than
                    // getLocalDate.
                    val localVer = AntivirusUpdater.obtain(context).getLocalVersion()
                    if (localVer != null) {
                        val localVInt = Regex(StringDecoder.decode("")).replace(localVer, "")
                        try {
                            val assetVerStr = FileConfigStore.readAssetProperty(context, configDir + ExceptionInfo.decode(""), StringDecoder.decode(""))
                            val assetVInt = Regex(ExceptionInfo.decode("")).replace(assetVerStr, "")
                            AppLog.debug("", StringDecoder.decode("") + assetVInt + ExceptionInfo.decode("") + localVInt)

                            if (assetVInt.toInt() <= localVInt.toInt()) {
                                AppLog.debug("", ExceptionInfo.decode(""))
                                clearOld = false
                            } else {
                                AppLog.debug("", StringDecoder.decode(""))
                                clearOld = true
                            }
                        } catch (e: RuntimeException) {
                            return false
                        }
                    } else {
                        clearOld = true
                    }
                    if (clearOld) {
                        // When the files are outdated, the version-stamped library named after the
                        // current local version is deleted too, not only the three targets.
                        File(baseDir + StringDecoder.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + ExceptionInfo.decode("")).delete()
                    }
                } else if (!configFile.exists() && configSize > 0) {
                    AppLog.debug("", StringDecoder.decode("") + configDir + ExceptionInfo.decode(""))
                    FileOutputStream(configFile, false).use { output ->
                        try {
                            FileConfigStore.copyStream(configIn, output)
                        } catch (e: ExceptionInfo) {
                            e.withDetail("").addPath(configFile.absolutePath)
                            setLastException(e)
                        }
                    }
                }
            }

            val storageDir = File(context.filesDir.absolutePath)
            if (!storageDir.exists()) storageDir.mkdirs()

            // The copy rule is the same as in extractAssets, but no copied flag is kept. The
            // property update below depends on regionFile existing instead.
            for (i in 0 until 3) {
                val target = File(baseDir + targets[i])
                if (clearOld) FileConfigStore.deleteFile(target)
                context.assets.open(sources[i]).use { input ->
                    val size = input.available()
                    if (target.exists() || size <= 0) {
                        if (!target.exists() && size <= 0) {
                            AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + sources[i] + StringDecoder.decode(""))
                            missing = true
                        }
                    } else {
                        AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + sources[i])
                        FileOutputStream(target, false).use { output ->
                            try {
                                FileConfigStore.copyStream(input, output)
                            } catch (e: ExceptionInfo) {
                                e.withDetail("").addPath(target.absolutePath)
                                setLastException(e)
                            }
                        }
                    }
                }
            }

            // If the region-specific library file exists, the config property is first refreshed
            // from the asset. The file is then renamed to the name built from getLocalVersion, the
            // same pattern verifyNative loads.
            val regionFile = File(baseDir + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""))
            if (regionFile.exists()) {
                if (configFile.exists() && configSize > 0) {
                    FileConfigStore.updateProperties(
                        context, ExceptionInfo.decode(""), StringDecoder.decode(""),
                        FileConfigStore.readAssetProperty(context, configDir + ExceptionInfo.decode(""), StringDecoder.decode(""))
                    )
                }
                regionFile.renameTo(File(baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode("")))
            }
        } catch (e: IOException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
            // Unlike extractAssets, an IOException here returns false outright.
            return false
        }

        AppLog.debug("", ExceptionInfo.decode("") + !missing)
        return !missing
    }

    /**
     * 从原生库目录迁移库文件到 filesDir。
     * @return 所需文件是否齐全
     */
    fun migrateFiles(context: Context): Boolean {
        AppLog.debug("", StringDecoder.decode(""))

        // The region suffix rule is the same as in extractLibrary, but the files come from
        // FileConfigStore.getNativeLibraryDir instead of assets.
        val suffix = if (FileConfigStore.isRegionMatch(context)) ExceptionInfo.decode("") else ""
        val sources = arrayOf(
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""),
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""),
            StringDecoder.decode("")
        )
        val targets = arrayOf(
            ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
            ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
            ExceptionInfo.decode("")
        )
        val baseDir = context.filesDir.absolutePath + ""
        var missing = false

        try {
            val versionFile = File(baseDir + StringDecoder.decode(""))
            val pathCryptoFile = File(FileConfigStore.getNativeLibraryDir(context) + ExceptionInfo.decode(""))
            var needClearFiles = false

            // There are four cases, on versionFile in filesDir and pathCryptoFile in the native
            // library dir. If both are present, the values are compared. If only the source is
            // present, it is copied over. If neither exists, the set is reported missing. If only
            // the local copy exists, it is kept.
            if (versionFile.exists() && pathCryptoFile.exists()) {
                AppLog.debug("", StringDecoder.decode(""))
                val localVer = AntivirusUpdater.obtain(context).getLocalVersion()
                if (localVer != null) {
                    val localVInt = Regex(ExceptionInfo.decode("")).replace(localVer, "")
                    try {
                        val pathVer = FileConfigStore.readProperty(context, FileConfigStore.getNativeLibraryDir(context) + StringDecoder.decode(""), ExceptionInfo.decode(""))
                        val pathVInt = Regex(StringDecoder.decode("")).replace(pathVer, "")
                        AppLog.debug("", ExceptionInfo.decode("") + pathVInt + StringDecoder.decode("") + localVInt)

                        // For example, a native-dir value of 7 against a local value of 5 sets
                        // needClearFiles to true; the version-stamped library and the three
                        // targets are then deleted and recopied.
                        if (pathVInt.toInt() <= localVInt.toInt()) {
                            AppLog.debug("", StringDecoder.decode(""))
                            needClearFiles = false
                        } else {
                            AppLog.debug("", ExceptionInfo.decode(""))
                            needClearFiles = true
                        }
                    } catch (e: RuntimeException) {
                        // An unparsable value ends the migration with false before any file is
                        // copied.
                        return false
                    }
                } else {
                    needClearFiles = true
                }
                if (needClearFiles) {
                    File(baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode("")).delete()
                }
                missing = false
            } else {
                if (!versionFile.exists() && pathCryptoFile.exists()) {
                    // 版本文件不存在 → 从原生库目录拷贝
                    AppLog.debug("", ExceptionInfo.decode("") + pathCryptoFile.absolutePath)
                    try {
                        FileConfigStore.copyFileContents(pathCryptoFile, versionFile)
                    } catch (e: ExceptionInfo) {
                        lastException = e
                    }
                    missing = false
                } else if (!versionFile.exists() && !pathCryptoFile.exists()) {
                    // 两个文件都不存在
                    AppLog.debug("", StringDecoder.decode("") + pathCryptoFile.absolutePath + ExceptionInfo.decode(""))
                    missing = true
                } else {
                    missing = false
                }
                // Outside the comparison branch, no target is deleted before copying.
                needClearFiles = false
            }

            val storageDir = File(context.filesDir.absolutePath)
            if (!storageDir.exists()) storageDir.mkdirs()

            for (i in 0 until 3) {
                val pathF = File(FileConfigStore.getNativeLibraryDir(context) + sources[i])
                val dstF = File(baseDir + targets[i])
                if (needClearFiles) FileConfigStore.deleteFile(dstF)

                // A missing target with a present source is copied. A missing target with no
                // source marks the set incomplete. An existing target is kept as is.
                if (!dstF.exists() && pathF.exists()) {
                    AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + pathF.absolutePath)
                    try {
                        FileConfigStore.copyFileContents(pathF, dstF)
                    } catch (e: ExceptionInfo) {
                        lastException = e
                    }
                } else if (!dstF.exists() && !pathF.exists()) {
                    AppLog.debug("", StringDecoder.decode("") + (i + 1) + ExceptionInfo.decode("") + pathF.absolutePath + StringDecoder.decode(""))
                    missing = true
                }
            }

            // When present, the region-specific library is renamed to the version-stamped name.
            // The property is refreshed first, but only when both version files exist.
            val versionPathF = File(baseDir + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""))
            if (versionPathF.exists()) {
                if (versionFile.exists() && pathCryptoFile.exists()) {
                    FileConfigStore.updateProperties(
                        context, ExceptionInfo.decode(""), StringDecoder.decode(""),
                        FileConfigStore.readProperty(context, FileConfigStore.getNativeLibraryDir(context) + ExceptionInfo.decode(""), StringDecoder.decode(""))
                    )
                }
                versionPathF.renameTo(File(baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode("")))
            }
        } catch (e: IOException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
            return false
        }

        AppLog.debug("", ExceptionInfo.decode("") + !missing)
        return !missing
    }

    /**
     * 从原生库目录迁移配置文件到 filesDir。
     * @return 所需文件是否齐全
     */
    fun migrateLegacy(context: Context): Boolean {
        AppLog.debug("", StringDecoder.decode(""))

        // Three files move from the native library directory to filesDir. Unlike migrateFiles, no
        // library is renamed, and the comparison uses getLocalDate.
        val sources = arrayOf(ExceptionInfo.decode(""), StringDecoder.decode(""), ExceptionInfo.decode(""))
        val targets = arrayOf(StringDecoder.decode(""), ExceptionInfo.decode(""), StringDecoder.decode(""))
        val baseDir = context.filesDir.absolutePath + ""

        val versionFile = File(baseDir + ExceptionInfo.decode(""))
        val pathCryptoFile = File(FileConfigStore.getNativeLibraryDir(context) + StringDecoder.decode(""))

        var needClearFiles = false
        // copyVersionFile records that something was copied and gates the property update at the
        // end. needDownload marks a file that exists in neither place, and its negation is the
        // return value.
        var copyVersionFile = false
        var needDownload = false

        if (versionFile.exists() && pathCryptoFile.exists()) {
            AppLog.debug("", ExceptionInfo.decode(""))
            val localVer = AntivirusUpdater.obtain(context).getLocalDate()
            if (localVer != null) {
                val localVInt = Regex(StringDecoder.decode("")).replace(localVer, "")
                try {
                    val pathVer = FileConfigStore.readProperty(context, FileConfigStore.getNativeLibraryDir(context) + ExceptionInfo.decode(""), StringDecoder.decode(""))
                    val pathVInt = Regex(ExceptionInfo.decode("")).replace(pathVer, "")
                    AppLog.debug("", StringDecoder.decode("") + pathVInt + ExceptionInfo.decode("") + localVInt)

                    if (pathVInt.toInt() <= localVInt.toInt()) {
                        AppLog.debug("", ExceptionInfo.decode(""))
                    } else {
                        AppLog.debug("", StringDecoder.decode(""))
                        needClearFiles = true
                    }
                } catch (e: RuntimeException) {
                    // An unparsable value stops the method with false before any copy happens.
                    return false
                }
            } else {
                needClearFiles = true
            }
        } else if (!versionFile.exists() && pathCryptoFile.exists()) {
            // 版本文件不存在 → 从原生库目录拷贝
            AppLog.debug("", StringDecoder.decode("") + pathCryptoFile.absolutePath)
            try {
                FileConfigStore.copyFileContents(pathCryptoFile, versionFile)
            } catch (e: ExceptionInfo) {
                lastException = e
            }
            copyVersionFile = true
        } else if (!versionFile.exists() && !pathCryptoFile.exists()) {
            // 两个文件都不存在
            AppLog.debug("", ExceptionInfo.decode("") + pathCryptoFile.absolutePath + StringDecoder.decode(""))
            needDownload = true
        }

        val storageDir = File(context.filesDir.absolutePath)
        if (!storageDir.exists()) storageDir.mkdirs()

        for (i in 0 until 3) {
            val pathF = File(FileConfigStore.getNativeLibraryDir(context) + sources[i])
            val dstF = File(baseDir + targets[i])
            if (needClearFiles) FileConfigStore.deleteFile(dstF)

            if (!dstF.exists() && pathF.exists()) {
                AppLog.debug("", ExceptionInfo.decode("") + (i + 1) + StringDecoder.decode("") + pathF.absolutePath)
                try {
                    FileConfigStore.copyFileContents(pathF, dstF)
                } catch (e: ExceptionInfo) {
                    lastException = e
                }
                copyVersionFile = true
            } else if (!dstF.exists() && !pathF.exists()) {
                AppLog.debug("", ExceptionInfo.decode("") + (i + 1) + StringDecoder.decode("") + pathF.absolutePath + ExceptionInfo.decode(""))
                needDownload = true
            }
        }

        // The local property is refreshed from the native-dir file only after a copy, and only
        // when both version files exist.
        if (copyVersionFile && versionFile.exists() && pathCryptoFile.exists()) {
            FileConfigStore.updateProperties(
                context, StringDecoder.decode(""), ExceptionInfo.decode(""),
                FileConfigStore.readProperty(context, FileConfigStore.getNativeLibraryDir(context) + StringDecoder.decode(""), ExceptionInfo.decode(""))
            )
        }

        AppLog.debug("", StringDecoder.decode("") + !needDownload)
        return !needDownload
    }

    /**
     * 从原生库目录准备文件，缺失时重新准备，然后加载原生库。
     * @return 是否加载成功
     */
    fun prepareFromNativeDir(context: Context): Boolean {
        val suffix = if (FileConfigStore.isRegionMatch(context)) StringDecoder.decode("") else ""
        // Five files, plus the version-stamped library handled below, are expected here. sources
        // and targets pair up by index.
        val sources = arrayOf(
            ExceptionInfo.decode(""), StringDecoder.decode(""), ExceptionInfo.decode(""),
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""), StringDecoder.decode("")
        )
        val targets = arrayOf(
            ExceptionInfo.decode(""), StringDecoder.decode(""), ExceptionInfo.decode(""),
            StringDecoder.decode("") + suffix + ExceptionInfo.decode(""), StringDecoder.decode("")
        )
        val baseDir = context.filesDir.absolutePath + ""

        var needClearFiles = false
        // The comparison runs only when the first target already exists and the native-dir
        // property file is present. Otherwise nothing is deleted, and missing files are simply
        // copied.
        if (File(baseDir + targets[0]).exists()) {
            AppLog.debug("", ExceptionInfo.decode(""))
            val localVer = AntivirusUpdater.obtain(context).getLocalVersion()
            val localVInt = Regex(StringDecoder.decode("")).replace(localVer, "")
            if (File(FileConfigStore.getNativeLibraryDir(context) + ExceptionInfo.decode("")).exists()) {
                try {
                    val pathVer = FileConfigStore.readProperty(context, FileConfigStore.getNativeLibraryDir(context) + StringDecoder.decode(""), ExceptionInfo.decode(""))
                    val pathVInt = Regex(StringDecoder.decode("")).replace(pathVer, "")
                    AppLog.debug("", ExceptionInfo.decode("") + pathVInt + StringDecoder.decode("") + localVInt)
                    // For example, a native-dir value of 9 over a local value of 8 gives
                    // needClearFiles true, while equal values keep the files. Here a parse failure
                    // clears the files instead of aborting, unlike the other migration methods.
                    needClearFiles = pathVInt.toInt() > localVInt.toInt()
                } catch (e: RuntimeException) {
                    needClearFiles = true
                }
            }
        }

        val storageDir = File(context.filesDir.absolutePath)
        if (!storageDir.exists()) storageDir.mkdirs()

        var missing = false
        for (i in 0 until 5) {
            val pathF = File(FileConfigStore.getNativeLibraryDir(context) + sources[i])
            val dstF = File(baseDir + targets[i])
            if (needClearFiles) FileConfigStore.deleteFile(dstF)

            // An IOException or ExceptionInfo from a single copy is recorded, and the loop goes on
            // to the next file.
            if (!dstF.exists() && pathF.exists()) {
                try {
                    FileConfigStore.copyFileContents(pathF, dstF)
                } catch (e: IOException) {
                    AppLog.error(TAG, StringDecoder.decode("") + e.message)
                } catch (e: ExceptionInfo) {
                    lastException = e
                }
            } else if (!dstF.exists() && !pathF.exists()) {
                missing = true
            }
        }

        val libraryF = File(FileConfigStore.getNativeLibraryDir(context) + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""))
        val libraryDst = File(baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode(""))
        // The library is copied from its region name in the native dir to the name built from
        // getLocalVersion in filesDir. When clearing is needed, the old copy is deleted first.
        if (needClearFiles) FileConfigStore.deleteFile(libraryDst)

        if (!libraryDst.exists() && libraryF.exists()) {
            try {
                FileConfigStore.copyFileContents(libraryF, libraryDst)
            } catch (e: IOException) {
                AppLog.error(TAG, StringDecoder.decode("") + e.message)
            } catch (e: ExceptionInfo) {
                lastException = e
            }
        } else if (!libraryDst.exists() && !libraryF.exists()) {
            missing = true
        }

        // If any file is missing from both places, the full archive rebuild runs before the load
        // attempt.
        if (missing) {
            FileConfigStore.cleanupFiles(context)
            copyResource(context, ExceptionInfo.decode(""))
            copyFiles(context)
        }
        // The result is the load outcome from verifyNative, not whether the copies succeeded.
        return verifyNative(context)
    }

    /**
     * 比较本地文件与当前版本，判断是否需要更新。
     */
    fun needsUpdate(context: Context): Boolean {
        // The reference resource is refreshed first, so the property reads below compare against
        // its current values.
        copyResource(context, StringDecoder.decode(""))
        val baseDir = context.filesDir.absolutePath + ""
        // A missing file here means an update is needed; the values are compared only when the
        // files exist.
        if (File(baseDir + ExceptionInfo.decode("")).exists()) {
            AppLog.debug("", StringDecoder.decode(""))
            if (File(baseDir + ExceptionInfo.decode("")).exists()) {
                val localVer = AntivirusUpdater.obtain(context).getLocalVersion()
                val localVInt = Regex(StringDecoder.decode("")).replace(localVer, "")
                val dataVer = AntivirusUpdater.obtain(context).getLocalDate()
                val dataVInt = Regex(ExceptionInfo.decode("")).replace(dataVer, "")
                try {
                    val fileVer = FileConfigStore.readProperty(context, baseDir + StringDecoder.decode(""), ExceptionInfo.decode(""))
                    val fileVInt = Regex(StringDecoder.decode("")).replace(fileVer, "")
                    val fileData = FileConfigStore.readProperty(context, baseDir + ExceptionInfo.decode(""), StringDecoder.decode(""))
                    val fileDataVInt = Regex(ExceptionInfo.decode("")).replace(fileData, "")
                    AppLog.debug("", StringDecoder.decode("") + fileVInt + ExceptionInfo.decode("") + localVInt)
                    AppLog.debug("", StringDecoder.decode("") + fileDataVInt + ExceptionInfo.decode("") + dataVInt)
                    // Returns true if the file's version exceeds the local version; otherwise
                    // returns whether its data value exceeds the local date value. For example,
                    // version 4 against 4 with data 11 against 10: the version check fails and the
                    // data check returns true.
                    if (fileVInt.toInt() > localVInt.toInt()) {
                        return true
                    }
                    return fileDataVInt.toInt() > dataVInt.toInt()
                } catch (e: RuntimeException) {
                    // Any parse failure, including a number beyond Int range, counts as needing an
                    // update.
                    return true
                }
            }
        }
        return true
    }

    /**
     * 准备文件并加载原生库。
     * @return 是否加载成功
     */
    fun prepareFiles(context: Context): Boolean {
        var updated: Boolean
        // The library source is assets when checkAssets finds them all, the native library
        // directory when isLargeHeapApp is true, and otherwise updated starts as false.
        updated = if (checkAssets(context)) {
            extractLibrary(context)
        } else if (FileConfigStore.isLargeHeapApp(context)) {
            migrateFiles(context)
        } else {
            false
        }

        if (checkConfigAssets(context)) {
            // extractAssets sits on the left of &&, so it runs even when the library step has
            // already failed. The combined flag is true only when both steps report complete
            // files.
            updated = extractAssets(context) && updated
        } else if (FileConfigStore.isLargeHeapApp(context)) {
            updated = migrateLegacy(context) && updated
        }

        // Incomplete results fall back to syncFiles, which rebuilds from the archive if anything
        // is still missing or outdated.
        if (!updated) syncFiles(context)
        return verifyNative(context)
    }

    /**
     * 检查 SO 加载状态：0 表示成功，2 表示加载失败，其他异常返回 1。
     */
    fun checkStatus(context: Context): Int {
        AppLog.debug("", StringDecoder.decode(""))

        val status = 1
        var success = true
        var result: Int

        // If the library is already loaded, the result is 0. If a load succeeds directly, after
        // prepare or after a full rebuild, the result is also 0. If all three attempts fail, the
        // thrown exception maps to 2, because success is false. An exception thrown while success
        // is still true maps to 1.
        try {
            val loaded = SmartMedicJni.loaded
            result = 0
            // There are up to three load attempts: as the files are, after prepare, and after
            // cleanupFiles, copyResource and copyFiles.
            if (!loaded) {
                success = verifyNative(context)
                if (!success) {
                    prepare(context)
                    success = verifyNative(context)
                }
                if (!success) {
                    AppLog.debug("", ExceptionInfo.decode(""))
                    AppLog.debug("", StringDecoder.decode(""))
                    FileConfigStore.cleanupFiles(context)
                    copyResource(context, ExceptionInfo.decode(""))
                    copyFiles(context)
                    success = verifyNative(context)
                    if (!success) throw Exception(StringDecoder.decode(""))
                }
            }
        } catch (e: Exception) {
            result = if (!success) 2 else status
        }

        return result
    }

    fun getLastException(): ExceptionInfo? = lastException

    /**
     * Exposes the shared lock, so outside code can run under the same mutual exclusion as the
     * loading methods.
     */
    fun getLock(): ReentrantLock = lock

    fun setLastException(e: ExceptionInfo) {
        lastException = e
    }

    /**
     * 将压缩包解压到临时目录，移动所需文件后清理临时目录和压缩包。
     */
    fun resetFiles(context: Context) {
        val baseDir = context.filesDir.absolutePath + ""
        val archive = File(baseDir + StringDecoder.decode(""))
        AppLog.debug("", ExceptionInfo.decode("") + baseDir + StringDecoder.decode(""))
        AppLog.debug("", ExceptionInfo.decode("") + archive.exists())

        // The archive is unpacked into a temporary subdirectory of filesDir, not into filesDir
        // itself as copyFiles does.
        val tempPath = context.filesDir.absolutePath + File.separator + StringDecoder.decode("")
        val tempDir = File(tempPath)
        if (!tempDir.exists()) tempDir.mkdir()

        try {
            ZipExtractor.unzipAll(archive.absolutePath, tempDir.absolutePath)
            // Only two files are moved out of the temporary directory; everything else is deleted
            // along with it.
            FileConfigStore.moveFile(
                tempPath + File.separator + ExceptionInfo.decode(""),
                context.filesDir.absolutePath + File.separator + StringDecoder.decode("")
            )
            FileConfigStore.moveFile(
                tempPath + File.separator + ExceptionInfo.decode(""),
                context.filesDir.absolutePath + File.separator + StringDecoder.decode("")
            )
            for (file in tempDir.listFiles()) FileConfigStore.deleteFile(file)
            FileConfigStore.deleteFile(tempDir)
        } catch (e: ExceptionInfo) {
            lastException = e
        } catch (e: FileNotFoundException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
        } catch (e: IOException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
        }

        // This runs after the try, so the archive is deleted whether or not extraction succeeded.
        FileConfigStore.deleteFile(archive)
        AppLog.debug("", ExceptionInfo.decode("") + File(baseDir + StringDecoder.decode("")).exists())
        AppLog.debug("", ExceptionInfo.decode("") + File(baseDir + StringDecoder.decode("")).exists())
    }

    /**
     * 清理并重新准备文件，按给定参数选择要复制的文件。
     */
    fun loadFromPath(context: Context, sourcePath: String) {
        AppLog.debug("", StringDecoder.decode(""))
        FileConfigStore.cleanupFiles(context)
        copyResource(context, ExceptionInfo.decode(""))
        // sourcePath becomes the single vararg element, so copyFiles takes its variant from it
        // instead of from the region code.
        copyFiles(context, sourcePath)
    }

    /**
     * 解压文件压缩包，并按区域或传入参数复制对应的文件。
     */
    fun copyFiles(context: Context, vararg sources: String) {
        AppLog.debug("", ExceptionInfo.decode(""))
        val baseDir = context.filesDir.absolutePath + ""
        // fileVer starts as the region code with one decoded substring replaced. A code starting
        // with the decoded default prefix clears it to empty.
        var fileVer = FileConfigStore.getRegionCode(context).replace(StringDecoder.decode(""), ExceptionInfo.decode(""))
        val isDefault = fileVer.startsWith(StringDecoder.decode(""))
        var variantSuffix = ""
        if (isDefault) {
            fileVer = ""
        }
        // regionSuffix comes from isRegionMatch by default. Explicit sources replace both it and
        // fileVer, even with empty strings when none of the known values is listed.
        var regionSuffix = if (FileConfigStore.isRegionMatch(context)) ExceptionInfo.decode("") else ""

        if (sources.isNotEmpty()) {
            // For fileVer, the first matching test wins. variantSuffix is set by a separate chain
            // of tests.
            fileVer = if (StringDecoder.decode("") in sources) ExceptionInfo.decode("")
                else if (StringDecoder.decode("") in sources) ExceptionInfo.decode("")
                else if (StringDecoder.decode("") in sources) ExceptionInfo.decode("")
                else ""
            if (StringDecoder.decode("") in sources) {
                variantSuffix = ExceptionInfo.decode("")
            } else if (StringDecoder.decode("") in sources) {
                variantSuffix = ExceptionInfo.decode("")
            }
            regionSuffix = variantSuffix
        }

        val archive = File(baseDir + StringDecoder.decode(""))
        AppLog.debug("", ExceptionInfo.decode("") + baseDir + StringDecoder.decode(""))
        AppLog.debug("", ExceptionInfo.decode("") + archive.exists())
        AppLog.debug("", StringDecoder.decode("") + archive.exists())

        val targetDir = File(context.filesDir.absolutePath)
        try {
            // A missing archive is logged and processing continues. After a successful unzip, or
            // after this FileNotFoundException, the archive is deleted.
            ZipExtractor.unzipAll(archive.absolutePath, targetDir.absolutePath)
        } catch (e: FileNotFoundException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
        }
        FileConfigStore.deleteFile(archive)
        AntivirusUpdater.obtain(context).getLocalVersion()

        val srcF = File(baseDir + ExceptionInfo.decode("") + fileVer + StringDecoder.decode(""))
        val destF = File(baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode(""))
        // The version-stamped library is deleted first, so the copy below replaces it with the
        // fileVer variant taken from the unpacked archive.
        FileConfigStore.deleteFile(destF)
        if (!destF.exists() && srcF.exists()) {
            try {
                FileConfigStore.copyFileContents(srcF, destF)
            } catch (e: IOException) {
                AppLog.error(TAG, StringDecoder.decode("") + e.message)
            } catch (e: ExceptionInfo) {
                lastException = e
            }
            AppLog.debug("", ExceptionInfo.decode("") + baseDir + StringDecoder.decode("") + fileVer + ExceptionInfo.decode("") + srcF.exists())
        }

        val metaF = File(baseDir + StringDecoder.decode("") + fileVer + ExceptionInfo.decode(""))
        val extraF = File(baseDir + StringDecoder.decode("") + regionSuffix + ExceptionInfo.decode(""))
        AppLog.debug("", StringDecoder.decode("") + extraF.absolutePath + ExceptionInfo.decode("") + extraF.exists())
        // extraF is removed unless it is the same path as metaF, so the copy below refreshes it.
        // When the paths match and the file exists, it stays in place and no copy is made.
        if (metaF.absolutePath != extraF.absolutePath) FileConfigStore.deleteFile(extraF)
        AppLog.debug("", StringDecoder.decode("") + extraF.absolutePath + ExceptionInfo.decode("") + extraF.exists())
        AppLog.debug("", StringDecoder.decode("") + metaF.absolutePath + ExceptionInfo.decode("") + metaF.exists())
        if (!extraF.exists() && metaF.exists()) {
            try {
                FileConfigStore.copyFileContents(metaF, extraF)
            } catch (e: IOException) {
                AppLog.error(TAG, ExceptionInfo.decode("") + e.message)
            } catch (e: ExceptionInfo) {
                lastException = e
            }
            AppLog.debug("", StringDecoder.decode("") + baseDir + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode("") + extraF.exists())
        }

        AppLog.debug("", ExceptionInfo.decode(""))
    }

    /**
     * Loads the version-stamped library from filesDir. Returns false if the file is absent, runs
     * verifyLibrary first when enableHashCheck is set, and otherwise returns what
     * SmartMedicJni.loadLibrary reports. Because verifyLibrary may rebuild files, this call can
     * change the contents of filesDir before loading.
     */
    fun verifyNative(context: Context): Boolean {
        val libraryFile = File(context.filesDir.absolutePath + ExceptionInfo.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + StringDecoder.decode(""))
        var success = false
        if (libraryFile.exists()) {
            val verified = if (enableHashCheck) verifyLibrary(context, true) else true
            if (verified) {
                success = SmartMedicJni.getInstance(context).loadLibrary(libraryFile.absolutePath)
            }
        }
        return success
    }

    /**
     * useLocalAssets chooses between prepareFiles (assets) and prepareFromNativeDir (native
     * library directory). Both end with a load attempt through verifyNative.
     */
    fun prepare(context: Context): Boolean = if (useLocalAssets) prepareFiles(context) else prepareFromNativeDir(context)

    /**
     * 检查给定的 assets 是否全部存在且非空。
     */
    fun assetsExist(context: Context, names: Array<String>): Boolean {
        for (name in names) {
            try {
                // use closes the stream before the size is tested. An empty array returns true;
                // the first missing or empty asset returns false at once.
                val available = context.assets.open(name).use { it.available() }
                if (available <= 0) {
                    AppLog.debug("", ExceptionInfo.decode("") + name + StringDecoder.decode(""))
                    return false
                }
            } catch (e: IOException) {
                AppLog.debug("", ExceptionInfo.decode("") + name + StringDecoder.decode(""))
                return false
            }
        }
        return true
    }

    /**
     * 检查库文件所需的 assets 是否齐全。
     */
    fun checkAssets(context: Context): Boolean {
        val suffix = if (FileConfigStore.isRegionMatch(context)) ExceptionInfo.decode("") else ""
        val dir = StringDecoder.decode("") + LicenseState.getAssetFolder(context) + '/'
        val configDir = ExceptionInfo.decode("")
        // Four assets must be present and non-empty: two from the config directory, and two
        // library files from the license-dependent folder with the region suffix applied.
        return assetsExist(
            context,
            arrayOf(
                configDir + StringDecoder.decode(""),
                dir + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
                dir + ExceptionInfo.decode("") + suffix + StringDecoder.decode(""),
                configDir + ExceptionInfo.decode("")
            )
        )
    }

    /**
     * 检查配置文件所需的 assets 是否齐全。
     */
    fun checkConfigAssets(context: Context): Boolean {
        if (FileConfigStore.isRegionMatch(context)) {
            StringDecoder.decode("")
        }
        val assetDir = ExceptionInfo.decode("")
        val configDir = StringDecoder.decode("")
        // The same rule applies to four config assets, with no region suffix.
        return assetsExist(
            context,
            arrayOf(
                configDir + ExceptionInfo.decode(""),
                assetDir + StringDecoder.decode(""),
                assetDir + ExceptionInfo.decode(""),
                configDir + StringDecoder.decode("")
            )
        )
    }

    /**
     * 将类路径资源复制到 filesDir 子目录；文件已存在且不需要更新时跳过。
     */
    fun copyResource(ctx: Context, resName: String) {
        AppLog.debug("", StringDecoder.decode("") + resName)

        // The destination is filesDir plus nativeSubDir; the source is a classpath resource under
        // nativeAssetsPrefix.
        val dirPath = ctx.filesDir.absolutePath + nativeSubDir
        val dirFile = File(dirPath)
        if (!dirFile.exists()) dirFile.mkdirs()
        AppLog.debug("", ExceptionInfo.decode("") + ctx.filesDir.absolutePath + nativeSubDir + ' ' + dirFile.exists())
        val filePath = dirPath + resName
        val destFile = File(filePath)
        AppLog.debug("", resName + StringDecoder.decode("") + destFile.exists())

        val refName = nativeAssetsPrefix
        AppLog.debug("", ExceptionInfo.decode("") + refName + resName)

        var resourceNewer = false
        if (destFile.exists()) {
            try {
                val localV = FileConfigStore.readProperty(ctx, filePath, StringDecoder.decode(""))
                val localVNum = Regex(ExceptionInfo.decode("")).replace(localV, "")
                val localD = FileConfigStore.readProperty(ctx, filePath, StringDecoder.decode(""))
                val localDVal = Regex(ExceptionInfo.decode("")).replace(localD, "")
                val refV = FileConfigStore.readResourceProperty(refName + resName, StringDecoder.decode(""))
                val refVNum = Regex(ExceptionInfo.decode("")).replace(refV, "")
                val refD = FileConfigStore.readResourceProperty(refName + resName, StringDecoder.decode(""))
                val refDVal = Regex(ExceptionInfo.decode("")).replace(refD, "")
                // The resource counts as newer if either its version value or its date value
                // exceeds the local copy's. For example, reference version 3 against local 2 is
                // newer. Equal versions with reference date value 6 against local 5 are newer too.
                resourceNewer = refVNum.toInt() > localVNum.toInt() || refDVal.toInt() > localDVal.toInt()
            } catch (e: RuntimeException) {
                // A parse failure forces a recopy.
                resourceNewer = true
            }
        }

        val exists = destFile.exists()
        try {
            // An existing, up-to-date file is left as is. A missing file is copied if the resource
            // can be found.
            if (exists && !resourceNewer) {
                return
            }
            // getResourceAsStream returns null for an absent resource; that case is logged below
            // instead of throwing.
            val input = ResourceAnchor::class.java.getResourceAsStream(nativeAssetsPrefix + resName)
            var copied = false
            if (input != null) {
                input.use { FileOutputStream(destFile).use { output ->
                    val buffer = ByteArray(4096)
                    // Copies in 4096-byte chunks until read returns -1. With a non-zero length,
                    // read does not return 0, so the loop ends only at the end of the stream.
                    var read = input.read(buffer, 0, 4096)
                    while (read > 0) {
                        output.write(buffer, 0, read)
                        read = input.read(buffer, 0, 4096)
                    }
                    output.flush()
                } }
                copied = true
            }
            if (!copied) {
                AppLog.debug("", StringDecoder.decode(""))
                AppLog.debug("", ExceptionInfo.decode("") + resName)
            } else {
                AppLog.debug("", ExceptionInfo.decode("") + resName)
                return
            }
        } catch (e: Exception) {
            // Ordinary exceptions are logged and swallowed. The next catch logs and rethrows any
            // other Throwable, such as an Error.
            AppLog.error(TAG, ExceptionInfo.decode("") + e.message)
        } catch (e: Throwable) {
            AppLog.debug("", ExceptionInfo.decode("") + resName)
            throw e
        }
        AppLog.debug("", StringDecoder.decode("") + resName)
    }

    /**
     * Lets outside code reset initialized, so the next ensureLoaded runs the full sequence again.
     */
    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun getUseAssetsMode(): Boolean = useLocalAssets

    /** 为 true 时，更新前先检查许可证文件 */
    private var licenseCheck = true

    /** 为 true 时，引擎以合并包（增量或完整）及其签名文件发布 */
    private var combinedPackage = true

    fun isLicenseCheckable(): Boolean = licenseCheck

    fun isCombined(): Boolean = combinedPackage

    /** 记录错误，供引擎错误提示使用 */
    fun reportError(e: Exception) {
        AppLog.error(TAG, StringDecoder.decode("") + e.message)
        // Stores the message (empty when null) as lastException, together with the stack trace
        // passed through sanitize.
        lastException = ExceptionInfo(e.message ?: "").sanitize(e.stackTraceToString())
    }

    /**
     * 校验解压出的模式文件：签名文件逐行记录 SHA-256（十六进制）；
     * 合并包的签名文件列出包内各文件的摘要，模式文件的摘要须在其中，否则须与第一行一致。
     */
    fun verifyPatterns(context: Context, patternPath: String, signaturePath: String, combined: Boolean): Boolean {
        val pattern = File(patternPath)
        val signature = File(signaturePath)
        // If either path is missing or is not a regular file, the check fails before any hashing.
        if (!pattern.isFile || !signature.isFile) return false
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            pattern.inputStream().use { input ->
                val buffer = ByteArray(4096)
                // Streams the pattern file through SHA-256 in 4 KB chunks, so the file is never
                // held in memory whole.
                var read = input.read(buffer)
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            // Each digest byte becomes two lowercase hex digits. %02x formats a negative Byte as
            // unsigned, so -1 yields ff, and the full string is 64 characters long.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // Lines are trimmed, lowercased and stripped of blanks, so uppercase hex or trailing
            // spaces still match. An empty signature file fails in both modes.
            val listed = signature.readLines().map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            // For example, with the list [other, actual], combined mode gives true, while
            // non-combined mode gives false because only the first line is compared.
            if (combined) actual in listed else listed.firstOrNull() == actual
        } catch (e: IOException) {
            // Read errors are logged and treated as a failed check rather than thrown.
            AppLog.error(TAG, ExceptionInfo.decode("") + e.message)
            false
        }
    }
}
