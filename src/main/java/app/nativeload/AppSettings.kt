/*
 * Decides whether the engine files already prepared in filesDir can be used. verify checks the API
 * level and ABI and, when asked, calls verifyIntegrity, while verifyVersion checks the library's
 * header. Read errors are rethrown as ExceptionInfo; a missing or malformed file gives false.
 */
package app.nativeload

import android.content.Context
import android.os.Build
import app.strings.StringDecoder
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Checks that the prepared engine files in filesDir can be used. A file that exists but can't be
 * read is reported as an [ExceptionInfo].
 */
object AppSettings {

    private val ELF_MAGIC = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())

    /**
     * The device runs at least [apiLevel] and supports [abi]; with [allowExtract] the extracted
     * data files must be in place too.
     */
    @JvmStatic
    @Throws(ExceptionInfo::class)
    fun verify(ctx: Context, apiLevel: String, abi: String, allowExtract: Boolean): Boolean {
        // A non-numeric apiLevel counts as 0, which leaves only the ABI check; "21" on API 19
        // returns false.
        if (Build.VERSION.SDK_INT < (apiLevel.toIntOrNull() ?: 0)) return false
        if (!Build.SUPPORTED_ABIS.contains(abi)) return false
        return !allowExtract || verifyIntegrity(ctx, true)
    }

    /**
     * The engine library of [version] in filesDir is a shared object (ELF). [useLocalAssets] tells
     * where it was prepared from; both sources give the same file.
     */
    @JvmStatic
    @Throws(ExceptionInfo::class)
    fun verifyVersion(ctx: Context, version: String, useLocalAssets: Boolean): Boolean {
        val library = File(ctx.filesDir.absolutePath + StringDecoder.decode("") + version + StringDecoder.decode(""))
        if (!library.exists()) return false
        val header = ByteArray(ELF_MAGIC.size)
        // A single read asks for the four header bytes only. An empty file gives -1 and a shorter
        // file gives fewer bytes, so both fail the size check.
        val read = try {
            FileInputStream(library).use { it.read(header) }
        } catch (e: IOException) {
            throw ExceptionInfo(e.message ?: "").sanitize(e.stackTraceToString())
        }
        return read == header.size && header.contentEquals(ELF_MAGIC)
    }

    /**
     * The data files taken out of the engine archive are in filesDir and not empty.
     */
    @JvmStatic
    @Throws(ExceptionInfo::class)
    fun verifyIntegrity(ctx: Context, isChecking: Boolean): Boolean {
        // When no check is asked for, the files are taken as present.
        if (!isChecking) return true
        val basePath = ctx.filesDir.absolutePath + ""
        for (name in arrayOf(StringDecoder.decode(""), ExceptionInfo.decode(""))) {
            val file = File(basePath + name)
            if (!file.exists()) return false
            try {
                // A first read of -1 means an empty file. The return leaves verifyIntegrity at
                // once, and use still closes the stream.
                FileInputStream(file).use { if (it.read() < 0) return false }
            } catch (e: IOException) {
                throw ExceptionInfo(e.message ?: "").sanitize(e.stackTraceToString())
            }
        }
        return true
    }
}
