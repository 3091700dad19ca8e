/*
 * Reads the updater's local information from private SharedPreferences and its remote information
 * from a properties file fetched over HTTP, and clears the download cache.
 */
package app.pelnedex

import android.content.Context
import app.nativeload.AppLog
import app.strings.StringDecoder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Properties

/**
 * The updater's local information (versions of the installed engine and pattern) and the
 * remote update information, served as a properties file at [SdkConfig.getWorkPath].
 */
class PrefStore {
    private val TAG = PrefStore::class.java.simpleName

    /** The local information, as stored by FileConfigStore.updateProperties. */
    fun loadLocal(context: Context): MutableMap<String, String> {
        val stored = context.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE).all
        val local = HashMap<String, String>()
        // Values of any stored type are turned into text with toString.
        for ((key, value) in stored) local[key] = value.toString()
        return local
    }

    /** The remote update information; empty when it can't be fetched. */
    fun fetchRemoteConfig(context: Context): Map<String, String> {
        val remote = HashMap<String, String>()
        var connection: HttpURLConnection? = null
        try {
            connection = URL(SdkConfig.getWorkPath() + StringDecoder.decode("")).openConnection() as HttpURLConnection
            // A status outside 2xx is logged and gives an empty map; finally still disconnects.
            if (connection.responseCode !in 200..299) {
                AppLog.error(TAG, StringDecoder.decode("") + connection.responseCode)
                return remote
            }
            // All properties are loaded before any is copied, so a failed read leaves the map
            // empty.
            val properties = connection.inputStream.use { Properties().apply { load(it) } }
            for (key in properties.stringPropertyNames()) remote[key] = properties.getProperty(key)
        } catch (e: IOException) {
            AppLog.error(TAG, StringDecoder.decode("") + e.message)
        } finally {
            connection?.disconnect()
        }
        return remote
    }

    /** Deletes what earlier downloads left in the download work dir. */
    fun purge(context: Context) {
        // fetchFile downloads into cacheDir, so this removes its leftovers along with anything
        // else there. When listFiles returns null, for example for a missing directory, nothing
        // happens.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
