/*
 * Static helpers, callable from Java, for the updater's file work. They delete, copy and move
 * engine files, fetch a file through the downloader into filesDir, and read properties from files,
 * assets and class-path resources. One shared Properties object holds the SDK configuration, so
 * updateConfig must run before getRegion and getAppVersion; until then they give "" and null.
 * Local information goes to private SharedPreferences. Property read failures are logged and
 * become empty strings, while copy failures become ExceptionInfo.
 */
package app.pelnedex

import android.content.Context
import android.content.pm.ApplicationInfo
import app.nativeload.AppLog
import app.nativeload.ExceptionInfo
import app.nativeload.FileMoveException
import app.strings.ConfigStrings
import downloader.DownloadException
import downloader.PackageDownloader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties

/**
 * Files of the engine in filesDir, the properties they carry, the SDK's configuration file,
 * the local information store, downloads by URL and the device's region.
 */
object FileConfigStore {
    private val TAG = FileConfigStore::class.java.simpleName

    /** the configuration loaded by [updateConfig] */
    private val config = Properties()

    /** Deletes the engine files prepared in filesDir, so that they are prepared again. */
    @JvmStatic
    fun cleanupFiles(context: Context) {
        val base = context.filesDir.absolutePath + File.separator
        // The last name is built around the local version that AntivirusUpdater reports, so the
        // versioned file removed is the one currently recorded.
        val names = arrayOf(
            ConfigStrings.decode(""), ConfigStrings.decode(""), ConfigStrings.decode(""),
            ConfigStrings.decode(""), ConfigStrings.decode(""),
            ConfigStrings.decode("") + AntivirusUpdater.obtain(context).getLocalVersion() + ConfigStrings.decode("")
        )
        for (name in names) {
            // deleteFile ignores a missing file, so names that are already gone are skipped
            // quietly.
            deleteFile(File(base + name))
        }
    }

    /** Copies [input] to [output]; a failure is thrown as an [ExceptionInfo]. */
    @JvmStatic
    @Throws(ExceptionInfo::class)
    fun copyStream(input: InputStream, output: OutputStream) {
        try {
            // Copies in 4096-byte chunks and then flushes. Neither stream is closed here; closing
            // stays with the caller.
            input.copyTo(output, 4096)
            output.flush()
        } catch (e: IOException) {
            throw ExceptionInfo(e.message ?: "").sanitize(e.stackTraceToString())
        }
    }

    @JvmStatic
    @Throws(IOException::class, ExceptionInfo::class)
    fun copyFileContents(source: File, target: File) {
        // The target is opened without append, so its old content is replaced, and both streams
        // are closed even when the copy throws.
        FileInputStream(source).use { input ->
            FileOutputStream(target, false).use { output -> copyStream(input, output) }
        }
    }

    @JvmStatic
    fun deleteFile(file: File) {
        // A missing file is left alone.
        if (file.exists()) file.delete()
    }

    @JvmStatic
    fun deleteDir(path: String) {
        File(path).deleteRecursively()
    }

    @JvmStatic
    @Throws(FileMoveException::class)
    fun moveFile(source: String, target: String) {
        // renameTo reports failure by returning false rather than throwing, so that result is
        // turned into a FileMoveException carrying the source path.
        if (!File(source).renameTo(File(target))) {
            throw FileMoveException(source)
        }
    }

    /**
     * Downloads [source] + [remoteName] into filesDir as [localName].
     * @return the file, or null when the download failed
     */
    @JvmStatic
    fun fetchFile(context: Context, source: String, remoteName: String, localName: String): File? {
        // The downloader works in cacheDir. The result is then renamed into filesDir, after any
        // earlier file of that name has been deleted.
        val downloader = PackageDownloader()
        downloader.setDownloadDir(context.cacheDir.absolutePath)
        downloader.setWorkDir(context.cacheDir.absolutePath)
        downloader.setBaseUrlWithCredentials(source + remoteName, null)
        return try {
            val fetched = downloader.execute()
            val target = File(context.filesDir, localName)
            deleteFile(target)
            // If the rename fails, the downloaded copy is deleted and null is returned. Exceptions
            // other than DownloadException pass to the caller.
            if (fetched.renameTo(target)) {
                target
            } else {
                deleteFile(fetched)
                null
            }
        } catch (e: DownloadException) {
            AppLog.error(TAG, ConfigStrings.decode("") + e.message)
            null
        }
    }

    /**
     * Shared by the readers below; the caller opens and closes the stream.
     */
    private fun load(input: InputStream): Properties = Properties().apply { load(input) }

    /** The value of [key] in the properties file at [path]; "" when it can't be read or lacks the key. */
    @JvmStatic
    fun readProperty(context: Context, path: String, key: String): String {
        return try {
            // A missing key gives null from getProperty, which is mapped to "". A missing file
            // raises an IOException, which gives "" too.
            FileInputStream(path).use { load(it) }.getProperty(key) ?: ""
        } catch (e: IOException) {
            AppLog.error(TAG, ConfigStrings.decode("") + e.message)
            ""
        }
    }

    /** The value of [key] in the properties asset [assetPath]; "" when it can't be read or lacks the key. */
    @JvmStatic
    fun readAssetProperty(context: Context, assetPath: String, key: String): String {
        return try {
            context.assets.open(assetPath).use { load(it) }.getProperty(key) ?: ""
        } catch (e: IOException) {
            AppLog.error(TAG, ConfigStrings.decode("") + e.message)
            ""
        }
    }

    /** The value of [key] in the class-path properties resource [resPath]; "" when missing. */
    @JvmStatic
    fun readResourceProperty(resPath: String, key: String): String {
        return try {
            // getResourceAsStream gives null for a missing resource, which returns "" before
            // anything is loaded.
            val input = ResourceAnchor::class.java.getResourceAsStream(resPath) ?: return ""
            input.use { load(it) }.getProperty(key) ?: ""
        } catch (e: IOException) {
            AppLog.error(TAG, ConfigStrings.decode("") + e.message)
            ""
        }
    }

    /**
     * readText decodes the file as UTF-8, and I/O errors go to the caller.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readKeyFile(path: String): String = File(path).readText()

    /**
     * Works like readKeyFile; LicenseGate uses it for the licence file.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readLicense(file: File): String = file.readText()

    /** Loads the SDK's configuration file at [path]. */
    @JvmStatic
    fun updateConfig(path: String) {
        try {
            // The file is loaded in full before the old settings are cleared, so a read failure
            // keeps the previous configuration.
            val loaded = FileInputStream(path).use { load(it) }
            config.clear()
            config.putAll(loaded)
        } catch (e: IOException) {
            AppLog.error(TAG, ConfigStrings.decode("") + e.message)
        }
    }

    /** Region named in the configuration, "" when none. */
    @JvmStatic
    fun getRegion(): String = config.getProperty(ConfigStrings.decode(""), "")

    /** Version named in the configuration, null when none. */
    @JvmStatic
    fun getAppVersion(): String? = config.getProperty(ConfigStrings.decode(""))

    /** Stores [values] in the local information store [name]. */
    @JvmStatic
    fun updateProperties(context: Context, name: String, values: Map<String, String>) {
        val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        for ((key, value) in values) editor.putString(key, value)
        // commit writes synchronously, so the values are stored by the time this returns.
        editor.commit()
    }

    /** Stores [key] = [value] in the local information store [name]. */
    @JvmStatic
    fun updateProperties(context: Context, name: String, key: String, value: String) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    @JvmStatic
    fun getNativeLibraryDir(context: Context): String? = context.applicationInfo.nativeLibraryDir

    /**
     * Tests the FLAG_LARGE_HEAP bit of the application's flags.
     */
    @JvmStatic
    fun isLargeHeapApp(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_LARGE_HEAP) != 0

    /** The device's region (country of its first locale). */
    @JvmStatic
    fun getRegionCode(context: Context): String = context.resources.configuration.locales[0].country

    /**
     * A locale without a country gives "" from getRegionCode, which is mapped to null here.
     */
    @JvmStatic
    fun getRegionCodeOrNull(context: Context): String? = getRegionCode(context).ifEmpty { null }

    /** Whether the device is in the SDK's own region, whose engine files carry a region suffix. */
    @JvmStatic
    fun isRegionMatch(context: Context): Boolean =
        getRegionCode(context).equals(ConfigStrings.decode(""), ignoreCase = true)
}
