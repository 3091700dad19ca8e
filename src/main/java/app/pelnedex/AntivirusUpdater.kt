/*
 * Manages the antivirus data life cycle. It pulls remote and local property maps through PrefStore
 * and compares their version or date fields. It then downloads and unpacks engine and pattern
 * archives, checks them with native code, and writes what was installed back into the local map.
 * The companion holds process-wide state (token, region, progress handler, enabled switch,
 * in-progress flag) that every instance shares, and obtain hands out one cached instance. Progress
 * goes to a Handler the caller supplies, while outcome codes go to UpdateHandler on the main
 * looper, which turns them into toasts or log lines.
 */
package app.pelnedex

import app.nativeload.AppLog
import app.nativeload.PelneDexApi
import app.nativeload.FileMoveException
import app.pelnedex.LicenseState
import app.nativeload.NativeLibLoader
import app.nativeload.ZipExtractor
import app.strings.ConstDecoder
import app.strings.LiteralDecoder
import app.strings.MessageDecoder
import app.strings.StringDecoder
import app.strings.TextDecoder
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Toast
import com.bitdefender.antimalware.BDOfflineAVSDK
import com.raonsecure.license.RSLicenseChecker
import com.solrelia.smartmedic.core.SmartMedicJni
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import downloader.PackageDownloader
import downloader.DownloadException
import downloader.PackageException

/**
 * Central anti-malware update orchestrator.
 *
 * Coordinates remote config retrieval, local state comparison,
 * file download via PackageDownloader, archive verification,
 * and SDK update via the Bitdefender SDK.
 *
 * A shared instance is obtained via [obtain].
 */
class AntivirusUpdater(private var context: Context) : PelneDexApi {
    /**
     * Companion members are static, so they are shared by all instances and outlive any one of
     * them; setToken, setRegion, setEnabled and setHandler therefore change behaviour for every
     * holder of the API.
     */
    companion object {
        private val TAG: String = AntivirusUpdater::class.java.simpleName
        /**
         * Null only before the first construction, which gives it a default; setToken and
         * setUpdateMode replace it, and loadDatabase combines it with a suffix to build the
         * download base URL.
         */
        private var token: String? = null
        /**
         * Assigned once by obtain while it holds the companion lock, then returned on every later
         * call.
         */
        private lateinit var instance: PelneDexApi
        private var region: String = ""
        /**
         * Receives percentage bundles from reportProgress and postProgress; while it is null those
         * messages are dropped by the safe call.
         */
        private var progressHandler: Handler? = null
        /**
         * When false, isLicensed, isReady and ensureReady skip the license gate entirely.
         */
        private var enabled = true
        /**
         * In-progress guard shared by verifyAndInstall and performUpdate, so while either one
         * runs, a call to either returns true at once without doing any work.
         */
        private var updating: Boolean = false

        /**
         * Download progress callback wired in loadDatabase. The percentage is computed in Long so
         * that done*100 cannot overflow Int for large byte counts, and total must be nonzero for
         * the division; for example, done 3 of total 8 gives 300/8 = 37.
         */
        private fun reportProgress(name: String, done: Int, total: Int) {
            val percent = ((done.toLong() * 100) / total).toInt()
            val message = Message()
            val bundle = Bundle()
            bundle.putInt(StringDecoder.decode(""), percent)
            message.obj = bundle
            progressHandler?.sendMessage(message)
        }

        /**
         * Log sink for the downloader's own messages, attached only when SdkConfig.debugEnabled is
         * set.
         */
        private fun logInfo(str: String) {
            AppLog.debug(StringDecoder.decode(""), str)
        }

        /**
         * Synchronized so that two threads racing on first use get the same instance; the context
         * passed on later calls is ignored, so the instance keeps the first context it was given.
         */
        @Synchronized
        fun obtain(context: Context): PelneDexApi {
            if (!::instance.isInitialized) {
                instance = AntivirusUpdater(context)
            }
            return instance
        }

        /**
         * Public variant that also puts the raw current and total counts in the bundle next to the
         * percentage; like reportProgress it needs a nonzero total, for example current 50 of
         * total 200 gives 25.
         */
        fun postProgress(current: Int, total: Int) {
            val percent = ((current.toLong() * 100) / total).toInt()
            val message = Message()
            val bundle = Bundle()
            bundle.putInt(LiteralDecoder.decode(""), percent)
            bundle.putInt(ConstDecoder.decode(""), current)
            bundle.putInt(LiteralDecoder.decode(""), total)
            message.obj = bundle
            // The Message keeps the default what of 0 and carries the Bundle in obj rather than
            // through setData, so the receiving handler must read msg.obj.
            progressHandler?.sendMessage(message)
        }
    }

    /**
     * Runs on the looper it is given, which init sets to the main looper, so its Toast calls
     * happen on the UI thread; each what value is an outcome code posted by the update methods,
     * and codes not listed are ignored.
     */
    inner class UpdateHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            AppLog.debug("", MessageDecoder.decode(""))
            when (msg.what) {
                // Code 8 is posted for a -308 license result or for an app version outside the
                // remote range; 7 is treated the same way.
                7, 8 -> {
                    // A region of five characters or fewer is replaced by a fixed message, so a
                    // region of "abc" shows the default text while a longer region set by
                    // setRegion is shown as it is.
                    val text = if (region.length <= 5) StringDecoder.decode("") else region
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
                }
                // Posted when neither the license check nor the product and version match allows
                // an update.
                9 -> {
                    Toast.makeText(context, MessageDecoder.decode(""), Toast.LENGTH_SHORT)
                        .show()
                }
                // Posted by performUpdate when the engine archive or its signature could not be
                // fetched; it is logged only, with no toast.
                10 -> {
                    AppLog.error("", StringDecoder.decode(""))
                }
                // Code 11 means verifyAndInstall could not fetch a pattern or signature archive;
                // code 12 means remoteInfo was empty in checkUpdate or needsUpdate.
                11, 12 -> {
                    AppLog.error("", MessageDecoder.decode(""))
                }
                // Posted instead of 12 when remoteInfo is empty and FileConfigStore.getRegion()
                // equals one particular decoded value.
                13 -> {
                    Toast.makeText(context, StringDecoder.decode(""), Toast.LENGTH_SHORT)
                        .show()
                }
                // The license check result arrives boxed in obj through Message.obtain, and the
                // cast throws if anything posts code 14 with a payload that is not an Int. The
                // toast text ends with the code and a closing parenthesis, so -305 gives text
                // ending in "-305)".
                14 -> {
                    val code = msg.obj as Int
                    Toast.makeText(
                        context,
                        (java.lang.StringBuilder(StringDecoder.decode("")).append(code).append(')')).toString(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Holds the last remote properties fetched successfully; it starts empty and keeps its old
     * value when a fetch throws, and the update checks treat an empty map as missing remote info.
     */
    private var remoteInfo: Map<String, String> = emptyMap()
    /**
     * Local installed-state properties. loadLocalInfo and each getLocal call replace the whole
     * map, and loadDatabase, verifyAndInstall and performUpdate change it in place before writing
     * it back through FileConfigStore.updateProperties. Until a load succeeds, reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localInfo: MutableMap<String, String>
    /**
     * Created anew on every loadDatabase call, so the field holds only the latest downloader.
     */
    private var downloader: PackageDownloader? = null
    private val store: PrefStore
    private val licenseGate: LicenseGate
    /**
     * Posts outcome codes to the main thread; it is assigned at the end of init, so it is non-null
     * for every method called after construction.
     */
    private var uiHandler: UpdateHandler? = null

    /**
     * store and licenseGate are created before loadLocalInfo because that call reads through
     * store; a failed local load is only logged.
     */
    init {
        // Only the first construction sets the default, so a token already set through setToken is
        // kept.
        if (token == null) {
            token = ""
        }
        store = PrefStore()
        licenseGate = LicenseGate(this.context)
        AppLog.debug("", TextDecoder.decode(""))
        AppLog.debug("", StringDecoder.decode("") + SdkConfig.productCode)
        AppLog.debug("", TextDecoder.decode("") + SdkConfig.licensePrefix)
        loadLocalInfo()
        uiHandler = UpdateHandler(Looper.getMainLooper())
    }

    /**
     * Delegates to PrefStore.purge; ensureReady calls it after every remote reload.
     */
    override fun purgeOldFiles() {
        AppLog.debug("", TextDecoder.decode(""))
        store.purge(context)
    }

    /**
     * All three SDK paths share one base, and each adds its own decoded suffix to it.
     */
    override fun configurePaths(path: String) {
        val base = if (path.endsWith("")) path else path + ""
        SdkConfig.setPatternPath(base + StringDecoder.decode(""))
        SdkConfig.setEnginePath(base + TextDecoder.decode(""))
        SdkConfig.setWorkPath(base + StringDecoder.decode(""))
    }

    /**
     * Stored in the companion, so it replaces the progress handler for every instance.
     */
    override fun setHandler(handler: Handler) {
        progressHandler = handler
    }

    /**
     * Replaces the token shared by all instances; loadDatabase uses it the next time it builds the
     * download base URL.
     */
    override fun setToken(tok: String) {
        token = tok
        AppLog.debug("", TextDecoder.decode("") + token)
    }

    /**
     * Any exception from the fetch is logged and swallowed, which leaves the earlier map in place.
     */
    override fun loadRemoteInfo() {
        AppLog.debug("", StringDecoder.decode(""))
        try {
            remoteInfo = store.fetchRemoteConfig(context)
            AppLog.debug("", TextDecoder.decode("") + remoteInfo)
        } catch (ex: Exception) {
            AppLog.error(TAG, StringDecoder.decode("") + ex.message)
        }
    }

    /**
     * Called from init and again after performUpdate saves properties, so the in-memory map
     * matches what was just written.
     */
    fun loadLocalInfo() {
        AppLog.debug("", TextDecoder.decode(""))
        try {
            localInfo = store.loadLocal(context)
            AppLog.debug("", StringDecoder.decode("") + localInfo)
        } catch (ex: Exception) {
            AppLog.error(TAG, TextDecoder.decode("") + ex.message)
        }
    }

    /**
     * Returns true only when the download finished, the SDK was set up with the downloaded files
     * and key, and the new values were saved. Each handled failure returns false, while any other
     * exception reaches the caller.
     */
    override fun loadDatabase(): Boolean
    {
        // A marker file left by an earlier out-of-memory failure blocks further attempts.
        try {
            val markerDir = context.filesDir.absolutePath + ""
            File(markerDir).mkdirs()
            val markerPath = markerDir + TextDecoder.decode("")
            if (File(markerPath).exists()) {
                FileInputStream(markerPath).use { fileInputStream ->
                    BufferedInputStream(fileInputStream).use { bufferedInputStream ->
                        ObjectInputStream(bufferedInputStream).use { objectInputStream ->
                            val marker = objectInputStream.readObject().toString()
                            // The marker holds one serialized object, and only a toString equal to
                            // the decoded value stops the method early, so a marker with other
                            // content does not block the download.
                            if (StringDecoder.decode("") == marker) {
                                return false
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception while reading the marker, such as a corrupt serialized object, is
            // logged and the download goes ahead.
            AppLog.error(
                TAG,
                StringDecoder.decode("") + e.message
            )
        }
        // Downloads land under filesDir, while the downloader's work directory and the SDK cache
        // use cacheDir.
        val sdkSourcePath =
            context.applicationContext.filesDir.path + TextDecoder.decode("")
        val bitdefenderCacheDir = context.applicationContext.cacheDir.absolutePath
        FileConfigStore.updateConfig(sdkSourcePath + StringDecoder.decode(""))
        // The credential suffix depends on whether the device region matches, so the same token
        // can give different base URLs.
        val suffix = if (FileConfigStore.isRegionMatch(context)) TextDecoder.decode("") else StringDecoder.decode("")
        AppLog.debug("", TextDecoder.decode("") + token + suffix)
        // A new downloader is made on each call, and its listeners are attached before execute so
        // that progress reaches reportProgress from the start.
        val newDownloader = PackageDownloader()
        downloader = newDownloader
        if (SdkConfig.debugEnabled) {
            newDownloader.setVerbosity(3)
            downloader?.setLogListener { str -> logInfo(str) }
        }
        downloader?.setDownloadDir(sdkSourcePath)
        downloader?.setProgressListener { name, done, total -> reportProgress(name, done, total) }
        try {
            downloader?.setBaseUrlWithCredentials(token + suffix, null)
            downloader?.setWorkDir(bitdefenderCacheDir)
            downloader?.execute()
        } catch (e2: DownloadException) {
            AppLog.error(
                TAG,
                TextDecoder.decode("") + e2.message
            )
            return false
        } catch (e3: OutOfMemoryError) {
            try {
                val markerDir = context.filesDir.absolutePath + ""
                File(markerDir).mkdirs()
                val markerPath = markerDir + StringDecoder.decode("")
                val markerFile = File(markerPath)
                if (!markerFile.exists()) {
                    markerFile.createNewFile()
                }
                FileOutputStream(markerPath).use { fileOutputStream ->
                    BufferedOutputStream(fileOutputStream).use { bufferedOutputStream ->
                        ObjectOutputStream(bufferedOutputStream).use { objectOutputStream ->
                            objectOutputStream.writeObject(TextDecoder.decode(""))
                            objectOutputStream.flush()
                        }
                    }
                }
            } catch (e4: IOException) {
                AppLog.error(
                    TAG,
                    TextDecoder.decode("") + e4.message
                )
            }
            return false
        }
        // The SDK step runs only after a successful download; d receives the context, the download
        // directory, the cache directory and the key read from the downloaded key file.
        try {
            BDOfflineAVSDK()
            val key = FileConfigStore.readKeyFile(sdkSourcePath + StringDecoder.decode(""))
            BDOfflineAVSDK.d(context, sdkSourcePath, bitdefenderCacheDir, key)
            // The return value of c(), and the value of b() formatted with SimpleDateFormat in the
            // default locale, are stored in localInfo and saved after a() is called, so later
            // getLocal calls read them.
            localInfo[StringDecoder.decode("")] = BDOfflineAVSDK.c()
            val formattedDate = SimpleDateFormat(StringDecoder.decode(""), Locale.getDefault())
                .format(BDOfflineAVSDK.b())
            localInfo[StringDecoder.decode("")] = formattedDate
            AppLog.debug(
                "",
                StringDecoder.decode("") + localInfo[StringDecoder.decode("")]
            )
            AppLog.debug("", TextDecoder.decode("") + formattedDate)
            BDOfflineAVSDK.a()
            FileConfigStore.updateProperties(context, StringDecoder.decode(""), localInfo)
            return true
        } catch (e5: PackageException) {
            AppLog.error(
                TAG,
                TextDecoder.decode("") + e5.message
            )
            return false
        } catch (e6: UnsatisfiedLinkError) {
            AppLog.error(
                TAG,
                TextDecoder.decode("") + e6.message
            )
            return false
        }
    }

    /**
     * Throws LicenseState only when the gate is enabled and reports the app as unlicensed;
     * otherwise it reloads remoteInfo and then purges old files. getRemoteVersion and
     * getRemoteDate call it, so each of those reloads remote info.
     */
    @Throws(LicenseState::class)
    fun ensureReady() {
        AppLog.debug("", StringDecoder.decode(""))
        if (enabled && !licenseGate.isLicensed()) {
            throw LicenseState(TextDecoder.decode(""))
        }
        loadRemoteInfo()
        purgeOldFiles()
    }

    /**
     * Returns false only when the stripped remote version number is greater than the local one,
     * which means an update is available; every other outcome, including missing remote info,
     * returns true. remoteInfo is loaded here and again inside getRemoteVersion.
     */
    @Throws(LicenseState::class)
    override fun checkUpdate(): Boolean {
        AppLog.debug("", TextDecoder.decode(""))
        loadRemoteInfo()
        // An empty remoteInfo posts 13 for one region value and 12 for any other; both paths
        // return true, so callers do not start an update.
        if (remoteInfo.isEmpty() && FileConfigStore.getRegion() == TextDecoder.decode("")) {
            uiHandler?.sendEmptyMessage(13)
            return true
        }
        if (remoteInfo.isEmpty()) {
            uiHandler?.sendEmptyMessage(12)
            return true
        }
        val remote: String
        val local: String
        try {
            // Each version has its regex matches removed before the comparison; a LicenseState
            // from ensureReady is logged and rethrown with an empty message, so callers do not get
            // the original text.
            remote = Regex(TextDecoder.decode("")).replace(getRemoteVersion(), "")
            local = Regex(StringDecoder.decode("")).replace(getLocalVersion(), "")
            AppLog.debug("", TextDecoder.decode("") + remote)
            AppLog.debug("", StringDecoder.decode("") + local)
        } catch (e: LicenseState) {
            AppLog.error(
                TAG,
                StringDecoder.decode("") + e.message
            )
            throw LicenseState("")
        }
        if (remote == local) {
            AppLog.debug("", TextDecoder.decode(""))
            return true
        }
        AppLog.debug("", StringDecoder.decode(""))
        // A remote version equal to the decoded sentinel returns true before parsing, so toInt is
        // never called on it.
        if (remote == TextDecoder.decode("")) {
            return true
        }
        // This is a numeric comparison of what the regex left: remote 1203 against local 1187
        // returns false (update available), while remote 1187 against local 1203 falls through to
        // true. A remainder that is not a plain integer makes toInt throw NumberFormatException
        // out of this method.
        if (remote.toInt() > local.toInt()) {
            AppLog.debug("", StringDecoder.decode(""))
            return false
        }
        AppLog.debug("", TextDecoder.decode(""))
        return true
    }

    /**
     * Stored in the companion; false bypasses the license gate in ensureReady, isLicensed and
     * isReady for every instance.
     */
    override fun setEnabled(en: Boolean) {
        enabled = en
    }

    /**
     * Returns true whenever the gate is disabled, without asking licenseGate.
     */
    override fun isLicensed(): Boolean {
        AppLog.debug("", StringDecoder.decode(""))
        return if (enabled) licenseGate.isLicensed()
               else true
    }

    override fun isReady(): Boolean {
        AppLog.debug("", TextDecoder.decode(""))
        return if (enabled) licenseGate.isReady()
               else true
    }

    /**
     * Installs a new pattern set. It checks the license or the product and version match, fetches
     * the pattern and signature archives, unpacks them while holding both native locks, verifies
     * and loads them, then moves the pattern into place and records the new version. Returns true
     * on success or when another run is already in progress, and false at each failed stage,
     * usually after posting an outcome code.
     */
    override fun verifyAndInstall(): Boolean {
        // A concurrent or nested call returns true without doing anything.
        if (updating) {
            return true
        }
        updating = true
        // Every exit, normal or by exception, clears the in-progress flag.
        try {
            AppLog.debug("", StringDecoder.decode(""))
            val sdkSourcePath =
                context.filesDir.absolutePath + ""
            // regionSuffix chooses the file name of the unpacked pattern, while regionCode goes
            // into the names requested for download.
            val regionSuffix = if (FileConfigStore.isRegionMatch(context)) TextDecoder.decode("") else ""
            val regionCode = FileConfigStore.getRegionCodeOrNull(context)
            // -999 means no license result was obtained, because checking is unavailable, the
            // license file is missing, or the check threw before returning.
            var checkResult = -999
            var licensed = false
            // When license checking is unavailable, licensed stays false and only the product and
            // version match can allow the update.
            if (NativeLibLoader.isLicenseCheckable()) {
                val file = File(
                    context.filesDir.absolutePath + '/' + SdkConfig.licensePrefix + StringDecoder.decode("")
                )
                val checker = RSLicenseChecker.getInstance(context)
                AppLog.debug(
                    "",
                    TextDecoder.decode("") + file.exists()
                )
                if (file.exists()) {
                    try {
                        // A non-negative result only counts after doubleCheckLicense also passes;
                        // an exception is logged and leaves licensed and checkResult with whatever
                        // values they held when it was thrown.
                        checkResult = checker.checkLicenseData(
                            FileConfigStore.readLicense(file)
                        )
                        licensed = checkResult >= 0
                        AppLog.debug(
                            "",
                            StringDecoder.decode("") + checkResult
                        )
                        if (checkResult >= 0) {
                            licensed = checker.doubleCheckLicense()
                        }
                    } catch (e: Exception) {
                        AppLog.error(
                            TAG,
                            StringDecoder.decode("") + e.message
                        )
                    }
                }
                AppLog.debug(
                    "",
                    TextDecoder.decode("") + licensed
                )
            }
            // localPattern is read before getLocalVersion reloads localInfo further down; it is
            // used later to reload or delete the pattern installed before this run.
            val localPattern = localInfo[TextDecoder.decode("")]
            val remotePattern = remoteInfo[TextDecoder.decode("")]
            val remoteProduct = remoteInfo[TextDecoder.decode("")]
            val minAppVersion = remoteInfo[TextDecoder.decode("")]
            val maxAppVersion = remoteInfo[TextDecoder.decode("")]
            AppLog.debug("", StringDecoder.decode("") + localPattern)
            AppLog.debug("", TextDecoder.decode("") + remotePattern)
            AppLog.debug("", StringDecoder.decode("") + remoteProduct)
            AppLog.debug("", TextDecoder.decode("") + minAppVersion)
            AppLog.debug("", StringDecoder.decode("") + maxAppVersion)
            AppLog.debug("", TextDecoder.decode("") + FileConfigStore.getAppVersion())
            // The remote product code must equal SdkConfig.productCode, and the app version must
            // lie within [min, max], where a missing or non-numeric bound counts as 0. For
            // example, min 10, max 20 and app 25 pass 10 <= 25 but fail because 20 < 25, so
            // versionMismatch is set; an app version of 5 fails the lower bound.
            var productMatches = remoteProduct == SdkConfig.productCode
            AppLog.debug("", StringDecoder.decode("") + productMatches)
            var versionMismatch = false
            if (productMatches) {
                // Here the app version is parsed with Integer.parseInt, so a non-numeric version
                // throws NumberFormatException, whereas performUpdate treats it as 0.
                if ((minAppVersion?.toIntOrNull() ?: 0) <= Integer.parseInt(FileConfigStore.getAppVersion())) {
                    if ((maxAppVersion?.toIntOrNull() ?: 0) < Integer.parseInt(FileConfigStore.getAppVersion())) {
                        AppLog.debug("", TextDecoder.decode(""))
                        productMatches = false
                        versionMismatch = true
                    }
                } else {
                    AppLog.debug("", TextDecoder.decode(""))
                    productMatches = false
                    versionMismatch = true
                }
            }
            AppLog.debug("", StringDecoder.decode("") + productMatches)
            // Either a valid license or a matching product lets the update go ahead. Otherwise a
            // license result of -308 or a version mismatch posts 8, any other negative license
            // result posts 14 with the code, and anything else posts 9.
            if (!licensed && !productMatches) {
                if (checkResult != -999 && checkResult < 0) {
                    if (checkResult == -308) {
                        uiHandler?.sendEmptyMessage(8)
                        return false
                    }
                    uiHandler?.let { it.sendMessage(Message.obtain(it, 14, checkResult)) }
                    return false
                }
                if (versionMismatch) {
                    uiHandler?.sendEmptyMessage(8)
                    return false
                }
                uiHandler?.sendEmptyMessage(9)
                return false
            }
            AppLog.debug("", StringDecoder.decode(""))
            // fetchFile is given a name built with regionCode and a generic name for each archive;
            // a null result for either archive ends the update with code 11.
            val patternFile = FileConfigStore.fetchFile(
                context, SdkConfig.getPatternSource(),
                remotePattern + TextDecoder.decode("") + regionCode + StringDecoder.decode(""),
                remotePattern + TextDecoder.decode("")
            )
            val signatureFile = FileConfigStore.fetchFile(
                context, SdkConfig.getPatternSource(),
                remotePattern + StringDecoder.decode("") + regionCode + TextDecoder.decode(""),
                remotePattern + StringDecoder.decode("")
            )
            if (patternFile == null || signatureFile == null) {
                if (patternFile == null) {
                    AppLog.debug(
                        "",
                        TextDecoder.decode("") + remotePattern + StringDecoder.decode("") + regionCode +
                            TextDecoder.decode("")
                    )
                }
                if (signatureFile == null) {
                    AppLog.debug(
                        "",
                        StringDecoder.decode("") + remotePattern + TextDecoder.decode("") + regionCode +
                            StringDecoder.decode("")
                    )
                }
                uiHandler?.sendEmptyMessage(11)
                return false
            }
            AppLog.debug("", StringDecoder.decode("") + patternFile.absolutePath)
            AppLog.debug("", TextDecoder.decode("") + signatureFile.absolutePath)
            val extractDir = sdkSourcePath + StringDecoder.decode("")
            val extractDirFile = File(extractDir)
            if (!extractDirFile.exists()) {
                extractDirFile.mkdir()
            }
            val separator = File.separator
            // Both archives are moved into the extraction directory under names built from
            // remotePattern, and each one unpacks into that same directory.
            val patternTarget = File(extractDir + separator + remotePattern + TextDecoder.decode(""))
            val signatureTarget = File(extractDir + separator + remotePattern + StringDecoder.decode(""))
            patternFile.renameTo(patternTarget)
            signatureFile.renameTo(signatureTarget)
            AppLog.debug("", TextDecoder.decode(""))
            // Both native locks are held while the archives are extracted; SmartMedicJni's lock is
            // taken first, and the finally block releases them in the opposite order.
            SmartMedicJni.getLock().lock()
            NativeLibLoader.getLock().lock()
            try {
                patternTarget.parentFile?.let {
                    ZipExtractor.unzipAll(patternTarget.absolutePath, it.absolutePath)
                }
                signatureTarget.parentFile?.let {
                    ZipExtractor.unzipAll(signatureTarget.absolutePath, it.absolutePath)
                }
            } catch (e2: Exception) {
                AppLog.error(TAG, TextDecoder.decode("") + e2.message)
                return false
            } finally {
                FileConfigStore.deleteFile(patternFile)
                FileConfigStore.deleteFile(signatureFile)
                if (NativeLibLoader.getLock().isHeldByCurrentThread) {
                    NativeLibLoader.getLock().unlock()
                }
                if (SmartMedicJni.getLock().isHeldByCurrentThread) {
                    SmartMedicJni.getLock().unlock()
                }
                SmartMedicJni.setDbPathSet(false)
            }
            val extractedPattern = File(
                extractDir + separator + TextDecoder.decode("") + regionSuffix + StringDecoder.decode("")
            )
            val extractedSignature = File(
                extractDir + separator + TextDecoder.decode("") + regionSuffix + StringDecoder.decode("")
            )
            // Native verification of the unpacked pattern against its signature; if it fails, the
            // whole extraction directory is removed and localInfo is left unchanged.
            val verified = NativeLibLoader.verifyPatterns(
                context, extractedPattern.absolutePath, extractedSignature.absolutePath,
                NativeLibLoader.isCombined()
            )
            AppLog.debug("", TextDecoder.decode("") + verified)
            if (!verified) {
                FileConfigStore.deleteDir(extractDir)
                return false
            }
            val loaded = SmartMedicJni.getInstance(context).loadLibrary(extractedPattern.absolutePath)
            AppLog.debug("", StringDecoder.decode("") + loaded)
            if (!loaded) {
                // Reload the previously installed pattern.
                SmartMedicJni.getInstance(context)
                    .loadLibrary(sdkSourcePath + TextDecoder.decode("") + localPattern + StringDecoder.decode(""))
                // After the failed load, the extraction directory is removed and the recorded
                // local version stays as it was.
                FileConfigStore.deleteDir(extractDir)
                return false
            }
            // From here on, failures are only logged and the method still returns true, even if
            // the rename or the property write did not happen.
            try {
                // getLocalVersion reloads localInfo from the store, so the three assignments below
                // go onto that fresh map before it is written back.
                AppLog.debug("", StringDecoder.decode("") + getLocalVersion())
                val installed = File(sdkSourcePath + TextDecoder.decode("") + remotePattern + StringDecoder.decode(""))
                AppLog.debug("", TextDecoder.decode(""))
                AppLog.debug("", StringDecoder.decode("") + extractedPattern.absolutePath)
                AppLog.debug("", TextDecoder.decode("") + installed.absolutePath)
                extractedPattern.renameTo(installed)
                localInfo[TextDecoder.decode("")] = remotePattern ?: ""
                localInfo[TextDecoder.decode("")] = minAppVersion ?: ""
                localInfo[TextDecoder.decode("")] = maxAppVersion ?: ""
                FileConfigStore.updateProperties(context, StringDecoder.decode(""), localInfo)
                AppLog.debug("", StringDecoder.decode("") + installed.absolutePath)
                AppLog.debug("", TextDecoder.decode("") + localPattern)
                AppLog.debug("", StringDecoder.decode("") + remotePattern)
                // The old pattern file is deleted only after the new properties have been saved.
                FileConfigStore.deleteFile(
                    File(sdkSourcePath + TextDecoder.decode("") + localPattern + StringDecoder.decode(""))
                )
                FileConfigStore.deleteDir(extractDir)
            } catch (e4: Exception) {
                AppLog.error(TAG, StringDecoder.decode("") + e4.message)
            }
            return true
        } finally {
            AppLog.debug("", StringDecoder.decode(""))
            updating = false
        }
    }

    /**
     * Reloads localInfo from the store on every call, which discards any in-memory changes not yet
     * saved, and returns the stored value or a decoded default. Exceptions from loadLocal are not
     * caught here.
     */
    override fun getLocalVersion(): String {
        AppLog.debug("", TextDecoder.decode(""))
        localInfo = store.loadLocal(context)
        AppLog.debug("", StringDecoder.decode("") + localInfo[StringDecoder.decode("")])
        return localInfo[StringDecoder.decode("")] ?: TextDecoder.decode("")
    }

    /**
     * Reloads remote info through ensureReady, so it throws LicenseState when the gate is enabled
     * and the app is unlicensed; a missing key gives a decoded default.
     */
    @Throws(LicenseState::class)
    fun getRemoteVersion(): String {
        AppLog.debug("", StringDecoder.decode(""))
        ensureReady()
        AppLog.debug("", TextDecoder.decode("") + remoteInfo[TextDecoder.decode("")])
        return remoteInfo[TextDecoder.decode("")] ?: StringDecoder.decode("")
    }

    /**
     * Reloads localInfo the same way getLocalVersion does; needsUpdate compares its result with
     * getRemoteDate.
     */
    override fun getLocalDate(): String {
        AppLog.debug("", TextDecoder.decode(""))
        localInfo = store.loadLocal(context)
        AppLog.debug("", StringDecoder.decode("") + localInfo[StringDecoder.decode("")])
        return localInfo[StringDecoder.decode("")] ?: TextDecoder.decode("")
    }

    /**
     * Reloads and checks the license the same way getRemoteVersion does, then returns the remote
     * date or a decoded default.
     */
    @Throws(LicenseState::class)
    fun getRemoteDate(): String {
        AppLog.debug("", StringDecoder.decode(""))
        ensureReady()
        AppLog.debug("", TextDecoder.decode("") + remoteInfo[TextDecoder.decode("")])
        return remoteInfo[TextDecoder.decode("")] ?: StringDecoder.decode("")
    }

    /**
     * Reloads and reads localInfo the same way getLocalVersion does, for a different key.
     */
    override fun getLocalSignature(): String {
        AppLog.debug("", TextDecoder.decode(""))
        localInfo = store.loadLocal(context)
        AppLog.debug("", StringDecoder.decode("") + localInfo[StringDecoder.decode("")])
        return localInfo[StringDecoder.decode("")] ?: TextDecoder.decode("")
    }

    /**
     * Installs engine files. It applies the same license and product/version gate as
     * verifyAndInstall, then fetches an engine archive and its signature, either as a delta or as
     * a full package, unpacks them under the native locks, and records the remote pattern and
     * version bounds. A stored full-update flag chooses between delta and full; fetch failures set
     * it, and only a successful install clears it.
     */
    override fun performUpdate(): Boolean {
        if (updating) {
            return true
        }
        updating = true
        // Every exit, normal or by exception, clears the in-progress flag.
        try {
            AppLog.debug("", StringDecoder.decode(""))
            AppLog.debug("", TextDecoder.decode("") + FileConfigStore.getAppVersion())
            var checkResult = -999
            var licensed = false
            if (NativeLibLoader.isLicenseCheckable()) {
                val file = File(
                    context.filesDir.absolutePath + '/' + SdkConfig.licensePrefix + StringDecoder.decode("")
                )
                val checker = RSLicenseChecker.getInstance(context)
                AppLog.debug("", TextDecoder.decode("") + file.exists())
                if (file.exists()) {
                    try {
                        checkResult = checker.checkLicenseData(FileConfigStore.readLicense(file))
                        licensed = checkResult >= 0
                        AppLog.debug("", StringDecoder.decode("") + checkResult)
                        if (checkResult >= 0) {
                            licensed = checker.doubleCheckLicense()
                        }
                    } catch (e: Exception) {
                        AppLog.error(TAG, StringDecoder.decode("") + e.message)
                    }
                }
                AppLog.debug("", TextDecoder.decode("") + licensed)
            }
            val remotePattern = remoteInfo[TextDecoder.decode("")]
            val remoteProduct = remoteInfo[TextDecoder.decode("")]
            val minAppVersion = remoteInfo[TextDecoder.decode("")]
            val maxAppVersion = remoteInfo[TextDecoder.decode("")]
            AppLog.debug("", StringDecoder.decode("") + remotePattern)
            AppLog.debug("", TextDecoder.decode("") + remoteProduct)
            AppLog.debug("", StringDecoder.decode("") + minAppVersion)
            AppLog.debug("", TextDecoder.decode("") + maxAppVersion)
            var productMatches = remoteProduct == SdkConfig.productCode
            AppLog.debug("", StringDecoder.decode("") + productMatches)
            // Unlike verifyAndInstall, a null or non-numeric app version is treated as 0 here
            // instead of throwing.
            val appVersion = FileConfigStore.getAppVersion()
            var versionMismatch = false
            if (productMatches) {
                if ((minAppVersion?.toIntOrNull() ?: 0) <= (appVersion?.toIntOrNull() ?: 0)) {
                    if ((maxAppVersion?.toIntOrNull() ?: 0) < (appVersion?.toIntOrNull() ?: 0)) {
                        AppLog.debug("", TextDecoder.decode(""))
                        versionMismatch = true
                        productMatches = false
                    }
                } else {
                    AppLog.debug("", TextDecoder.decode(""))
                    versionMismatch = true
                    productMatches = false
                }
            }
            AppLog.debug("", StringDecoder.decode("") + productMatches)
            if (!licensed && !productMatches) {
                if (checkResult != -999 && checkResult < 0) {
                    if (checkResult == -308) {
                        uiHandler?.sendEmptyMessage(8)
                        return false
                    }
                    uiHandler?.let { it.sendMessage(Message.obtain(it, 14, checkResult)) }
                    return false
                }
                if (versionMismatch) {
                    uiHandler?.sendEmptyMessage(8)
                    return false
                }
                uiHandler?.sendEmptyMessage(9)
                return false
            }
            // The flag is kept across runs by FullUpdateFlag; when it is not set, baseName gets
            // the delta suffix, so a delta package is tried first.
            var fullUpdate = FullUpdateFlag.isSet(context)
            AppLog.debug("", StringDecoder.decode("") + fullUpdate)
            var baseName = remotePattern + (if (fullUpdate) "" else TextDecoder.decode(""))
            AppLog.debug("", StringDecoder.decode(""))
            var engineFile: File?
            var engineSigFile: File?
            val primaryFound: Boolean
            // In combined mode the engine archive can come from three sets of names: the delta or
            // full name, then the full name after the flag is set, then another pair of names.
            // primaryFound records whether that third set was needed.
            if (NativeLibLoader.isCombined()) {
                AppLog.debug("", TextDecoder.decode("") + baseName + StringDecoder.decode(""))
                engineFile = FileConfigStore.fetchFile(
                    context, SdkConfig.getEngineSource(),
                    baseName + TextDecoder.decode(""),
                    baseName + StringDecoder.decode("")
                )
                // fullUpdate is set both in storage and in this local variable, so this run
                // unpacks with unzipAll.
                if (engineFile == null) {
                    // Fall back to the full package.
                    FullUpdateFlag.set(context, true)
                    baseName = remotePattern ?: ""
                    AppLog.debug("", TextDecoder.decode("") + baseName + StringDecoder.decode(""))
                    engineFile = FileConfigStore.fetchFile(
                        context, SdkConfig.getEngineSource(),
                        baseName + TextDecoder.decode(""),
                        baseName + StringDecoder.decode("")
                    )
                    fullUpdate = true
                }
                if (engineFile == null) {
                    // Before the other names are tried, a file under filesDir named after baseName
                    // is deleted.
                    FileConfigStore.deleteFile(
                        File(context.filesDir.absolutePath + '/' + baseName + TextDecoder.decode(""))
                    )
                    AppLog.debug("", StringDecoder.decode("") + baseName + TextDecoder.decode(""))
                    engineFile = FileConfigStore.fetchFile(
                        context, SdkConfig.getEngineSource(),
                        baseName + StringDecoder.decode(""),
                        baseName + TextDecoder.decode("")
                    )
                    primaryFound = false
                } else {
                    primaryFound = true
                }
                // The signature is requested by the primary names only when the engine came from
                // them; if no signature was fetched, it is requested once more.
                engineSigFile = if (primaryFound) {
                    FileConfigStore.fetchFile(
                        context, SdkConfig.getEngineSource(),
                        baseName + StringDecoder.decode(""),
                        baseName + TextDecoder.decode("")
                    )
                } else {
                    null
                }
                if (engineSigFile == null) {
                    engineSigFile = FileConfigStore.fetchFile(
                        context, SdkConfig.getEngineSource(),
                        baseName + StringDecoder.decode(""),
                        baseName + TextDecoder.decode("")
                    )
                }
            } else {
                // Outside combined mode, each file is fetched once by a single pair of names, and
                // primaryFound is true.
                engineFile = FileConfigStore.fetchFile(
                    context, SdkConfig.getEngineSource(),
                    baseName + StringDecoder.decode(""),
                    baseName + TextDecoder.decode("")
                )
                engineSigFile = FileConfigStore.fetchFile(
                    context, SdkConfig.getEngineSource(),
                    baseName + StringDecoder.decode(""),
                    baseName + TextDecoder.decode("")
                )
                primaryFound = true
            }
            // A missing engine or signature posts 10 and sets the flag, so the next run fetches
            // full packages.
            if (engineFile == null || engineSigFile == null) {
                uiHandler?.sendEmptyMessage(10)
                FullUpdateFlag.set(context, true)
                return false
            }
            AppLog.debug("", StringDecoder.decode(""))
            SmartMedicJni.getLock().lock()
            NativeLibLoader.getLock().lock()
            try {
                AppLog.debug("", TextDecoder.decode("") + engineFile.absolutePath)
                // Full packages are unpacked with unzipAll and delta packages with
                // extractEncrypted and a decoded key; each archive is deleted once it has been
                // unpacked.
                if (fullUpdate) {
                    engineFile.parentFile?.let {
                        ZipExtractor.unzipAll(engineFile.absolutePath, it.absolutePath)
                    }
                } else {
                    engineFile.parentFile?.let {
                        ZipExtractor.extractEncrypted(engineFile.absolutePath, it.absolutePath, StringDecoder.decode(""))
                    }
                }
                FileConfigStore.deleteFile(engineFile)
                // When the other names were used, the unpacked file is moved from a fixed name to
                // the full or delta target name; a FileMoveException is reported to
                // NativeLibLoader and does not stop the update.
                if (!primaryFound) {
                    val source = context.filesDir.absolutePath + TextDecoder.decode("")
                    val target = context.filesDir.absolutePath +
                        (if (fullUpdate) StringDecoder.decode("") else TextDecoder.decode(""))
                    try {
                        FileConfigStore.moveFile(source, target)
                    } catch (e: FileMoveException) {
                        NativeLibLoader.reportError(e)
                    }
                }
                AppLog.debug("", TextDecoder.decode("") + engineSigFile.absolutePath)
                if (fullUpdate) {
                    engineSigFile.parentFile?.let {
                        ZipExtractor.unzipAll(engineSigFile.absolutePath, it.absolutePath)
                    }
                } else {
                    engineSigFile.parentFile?.let {
                        ZipExtractor.extractEncrypted(engineSigFile.absolutePath, it.absolutePath, StringDecoder.decode(""))
                    }
                }
                FileConfigStore.deleteFile(engineSigFile)
                if (!primaryFound) {
                    val source = context.filesDir.absolutePath + TextDecoder.decode("")
                    val target = context.filesDir.absolutePath +
                        (if (fullUpdate) StringDecoder.decode("") else TextDecoder.decode(""))
                    try {
                        FileConfigStore.moveFile(source, target)
                    } catch (e: FileMoveException) {
                        NativeLibLoader.reportError(e)
                    }
                }
                // The three values are written, saved and read back through loadLocalInfo, and
                // only then is the full-update flag cleared, so a failure anywhere above leaves
                // the flag as it was.
                localInfo[StringDecoder.decode("")] = remotePattern ?: ""
                localInfo[StringDecoder.decode("")] = minAppVersion ?: ""
                localInfo[StringDecoder.decode("")] = maxAppVersion ?: ""
                AppLog.debug("", TextDecoder.decode("") + localInfo[TextDecoder.decode("")])
                AppLog.debug("", StringDecoder.decode("") + localInfo[StringDecoder.decode("")])
                AppLog.debug("", TextDecoder.decode("") + localInfo[TextDecoder.decode("")])
                FileConfigStore.updateProperties(context, StringDecoder.decode(""), localInfo)
                loadLocalInfo()
                FullUpdateFlag.set(context, false)
            } catch (e3: Exception) {
                AppLog.error(TAG, TextDecoder.decode("") + e3.message)
                return false
            } finally {
                // Each lock is released only if this thread still holds it, in the reverse of the
                // order it was taken, and the SmartMedicJni database-path flag is reset even after
                // a failure.
                if (NativeLibLoader.getLock().isHeldByCurrentThread) {
                    NativeLibLoader.getLock().unlock()
                }
                if (SmartMedicJni.getLock().isHeldByCurrentThread) {
                    SmartMedicJni.getLock().unlock()
                }
                SmartMedicJni.setDbPathSet(false)
            }
            return true
        } finally {
            AppLog.debug("", StringDecoder.decode(""))
            updating = false
        }
    }

    /**
     * Date-based counterpart of checkUpdate: it returns false only when the stripped remote date
     * number is greater than the local one. Unlike checkUpdate, it does not reload remote info
     * before the emptiness check, so that check sees remoteInfo from the last load; getRemoteDate
     * reloads it afterwards.
     */
    @Throws(LicenseState::class)
    override fun needsUpdate(): Boolean {
        AppLog.debug("", StringDecoder.decode(""))
        if (remoteInfo.isEmpty() && FileConfigStore.getRegion() == StringDecoder.decode("")) {
            uiHandler?.sendEmptyMessage(13)
            return true
        }
        if (remoteInfo.isEmpty()) {
            uiHandler?.sendEmptyMessage(12)
            return true
        }
        AppLog.debug("", StringDecoder.decode("") + localInfo)
        AppLog.debug("", StringDecoder.decode("") + remoteInfo)
        val remoteDate: String
        val localDate: String
        try {
            remoteDate = getRemoteDate()
            localDate = getLocalDate()
            AppLog.debug("", StringDecoder.decode("") + remoteDate)
            AppLog.debug("", TextDecoder.decode("") + localDate)
        } catch (e: LicenseState) {
            AppLog.error(TAG, TextDecoder.decode("") + e.message)
            throw LicenseState("")
        }
        if (remoteDate == localDate) {
            AppLog.debug("", StringDecoder.decode(""))
            return true
        }
        AppLog.debug("", TextDecoder.decode(""))
        // A change in the fourth field requires a full update.
        if (!FullUpdateFlag.isSet(context) &&
            (if (localDate.split(StringDecoder.decode("")).size > 3) localDate.split(TextDecoder.decode(""))[3] else "") !=
            (if (remoteDate.split(StringDecoder.decode("")).size > 3) remoteDate.split(TextDecoder.decode(""))[3] else "")
        ) {
            // On such a change, and only when a full update is not already pending, two files
            // under filesDir are deleted and the flag is set so that performUpdate fetches full
            // packages. A date with fewer than four fields compares as empty, so two short dates
            // never trigger this.
            FileConfigStore.deleteFile(File(context.filesDir.absolutePath + StringDecoder.decode("")))
            FileConfigStore.deleteFile(File(context.filesDir.absolutePath + TextDecoder.decode("")))
            FullUpdateFlag.set(context, true)
        }
        // A remote date equal to the decoded sentinel returns true before any parsing.
        if (remoteDate == StringDecoder.decode("")) {
            return true
        }
        try {
            // For example, a remote date stripped to 1203 and a local date stripped to 1187 give
            // 1203 <= 1187, which is false, so an update is needed. Only NullPointerException is
            // caught here; a non-numeric remainder throws NumberFormatException to the caller.
            val remote = Regex(TextDecoder.decode("")).replace(remoteDate, "")
            val local = Regex(StringDecoder.decode("")).replace(localDate, "")
            AppLog.debug("", TextDecoder.decode("") + remote)
            AppLog.debug("", StringDecoder.decode("") + local)
            return remote.toInt() <= local.toInt()
        } catch (e: NullPointerException) {
            return true
        }
    }

    /**
     * Modes 1, 2 and 3 each assign their own token, any other mode leaves the current token in
     * place, and the mode is logged in every case. The token is companion state, so the next
     * loadDatabase call on any instance uses it.
     */
    override fun setUpdateMode(mode: Int) {
        when (mode) {
            2 -> {
                token = ""
            }
            3 -> {
                token = ""
            }
            1 -> {
                token = ""
            }
        }
        AppLog.debug("", TextDecoder.decode("") + mode)
    }

    /**
     * UpdateHandler reads this for codes 7 and 8 and shows it only when it is longer than five
     * characters.
     */
    override fun setRegion(r: String) {
        region = r
    }
}
