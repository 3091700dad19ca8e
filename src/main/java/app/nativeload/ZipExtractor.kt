/*
 * Extracts zip archives into a directory in three ways: every entry, every password-protected
 * entry through zip4j, or every entry's bytes into one named file. Each destination is checked by
 * verifyInsideDir before writing, and an entry that resolves outside the target directory is
 * logged and skipped. Failures are logged through AppLog rather than thrown, so callers get no
 * signal of partial extraction.
 */
package app.nativeload

import security.x509.DerReader
import security.x509.RsaMessages
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import net.lingala.zip4j.ZipFile
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipExtractor {
    @JvmField
    val TAG = ZipExtractor::class.java.simpleName

    /**
     * Verify that destination file is within the specified root directory.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun verifyInsideDir(file: File, root: String?) {
        // Both paths are canonicalized, so .. segments and symlinks are resolved before the
        // comparison. The separator is appended to the root so that a sibling such as /data/out2
        // does not pass as being under /data/out, while the root itself is accepted. A null root
        // makes the File constructor throw NullPointerException, and canonicalPath can throw
        // IOException.
        val rootDirPath: String = File(root).canonicalPath
        val targetDirPath: String = file.canonicalPath
        val rootPrefix: String = if (rootDirPath.endsWith(File.separator)) {
            rootDirPath
        } else {
            rootDirPath + File.separator
        }
        if (targetDirPath != rootDirPath && !targetDirPath.startsWith(rootPrefix)) {
            // The thrown message formats the canonical root into the decoded template.
            throw Exception(String.format(RsaMessages.decode(""), rootDirPath))
        }
    }

    /**
     * @param inputPath (full path to input zip file)
     * @param targetPath (directory where the zip file will be extracted)
     */
    @JvmStatic
    fun unzipAll(inputPath: String, targetPath: String) {
        val targetDir: File = File(targetPath)
        try {
            // Here the target is checked against itself; any exception, such as an IOException
            // from canonicalization, is only logged and extraction continues.
            verifyInsideDir(targetDir, targetPath)
        } catch (e: Exception) {
            AppLog.error(TAG, RsaMessages.decode("") + e.message)
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        // One 1024-byte buffer is reused for every entry written below.
        val buffer = ByteArray(1024)
        try {
            FileInputStream(inputPath).use { fis ->
                ZipInputStream(fis).use { zis ->
                    var ze: ZipEntry? = zis.getNextEntry()
                    while (ze != null) {
                        val fileName = ze.getName()
                        // An entry named ../x resolves above targetPath and fails the check below,
                        // so its bytes are never read; getNextEntry then moves past them.
                        val newFile: File = File(targetPath + File.separator + fileName)
                        // Entries resolving outside the target directory are skipped
                        var insideTarget = true
                        try {
                            verifyInsideDir(newFile, targetPath)
                        } catch (e: Exception) {
                            AppLog.error(TAG, RsaMessages.decode("") + e.message)
                            insideTarget = false
                        }
                        if (insideTarget && ze.isDirectory) {
                            newFile.mkdirs()
                        } else if (insideTarget) {
                            val parent: File = File(newFile.getParent())
                            try {
                                // A failure here is only logged; the file is still written.
                                verifyInsideDir(parent, targetPath)
                            } catch (e: Exception) {
                                AppLog.error(TAG, RsaMessages.decode("") + e.message)
                            }
                            //create directories for sub directories in zip
                            parent.mkdirs()
                            FileOutputStream(newFile).use { fos ->
                                var len: Int
                                // read returns -1 at the end of the current entry, which ends the
                                // copy for that entry only.
                                while ((zis.read(buffer).also { len = it }) > 0) {
                                    fos.write(buffer, 0, len)
                                }
                            }
                        }
                        ze = zis.getNextEntry()
                    }
                }
            }
        } catch (e: IOException) {
            // An IOException from any entry ends the whole extraction; files already written stay
            // on disk.
            AppLog.error(TAG, RsaMessages.decode("") + e.message)
        }
    }

    /**
     * @param inputPath (full path to input zip file, entries encrypted with [password])
     * @param targetPath (directory where the zip file will be extracted)
     */
    @JvmStatic
    fun extractEncrypted(inputPath: String, targetPath: String, password: String) {
        val targetDir = File(targetPath)
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        try {
            // The password is turned into a char array for zip4j, which uses it to decrypt each
            // entry; the use block closes the archive.
            ZipFile(inputPath, password.toCharArray()).use {
                for (header in it.fileHeaders) {
                    // Entries resolving outside the target directory are skipped
                    try {
                        // The header name is resolved the same way as in unzipAll, and continue
                        // skips only that header.
                        verifyInsideDir(File(targetPath + File.separator + header.fileName), targetPath)
                    } catch (e: Exception) {
                        AppLog.error(TAG, RsaMessages.decode("") + e.message)
                        continue
                    }
                    // zip4j writes the entry under targetPath using the header's name.
                    it.extractFile(header, targetPath)
                }
            }
        } catch (e: IOException) {
            AppLog.error(TAG, RsaMessages.decode("") + e.message)
        }
    }

    /**
     * @param inputPath (full path to input zip file)
     * @param targetPath (directory where the zip entries will be written)
     * @param targetFileName name of the file to be written
     */
    @JvmStatic
    fun unzipEntry(
        inputPath: String, targetPath: String,
        targetFileName: String
    ) {
        val targetDir: File = File(targetPath)
        try {
            verifyInsideDir(targetDir, targetPath)
        } catch (e: Exception) {
            AppLog.error(TAG, DerReader.decode("") + e.message)
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        val buffer = ByteArray(1024)
        try {
            FileInputStream(inputPath).use { fis ->
                ZipInputStream(fis).use { zis ->
                    var ze: ZipEntry? = zis.getNextEntry()
                    while (ze != null) {
                        // Every entry maps to the same targetFileName, and FileOutputStream
                        // truncates it each time, so the file ends with the bytes of the last
                        // entry. With entries a.txt then b.txt it holds the contents of b.txt; a
                        // directory entry yields no bytes and leaves it empty.
                        val newFile: File = File(targetPath + File.separator + targetFileName)
                        // Files resolving outside the target directory are skipped
                        var insideTarget = true
                        try {
                            // The path does not depend on the entry, so if targetFileName escapes
                            // targetPath then every entry is skipped.
                            verifyInsideDir(newFile, targetPath)
                        } catch (e: Exception) {
                            AppLog.error(TAG, DerReader.decode("") + e.message)
                            insideTarget = false
                        }
                        if (insideTarget) {
                            val parent: File = File(newFile.getParent())
                            try {
                                verifyInsideDir(parent, targetPath)
                            } catch (e: Exception) {
                                AppLog.error(TAG, DerReader.decode("") + e.message)
                            }
                            //create directories for sub directories in zip
                            parent.mkdirs()
                            FileOutputStream(newFile).use { fos ->
                                var len: Int
                                while ((zis.read(buffer).also { len = it }) > 0) {
                                    fos.write(buffer, 0, len)
                                }
                            }
                        }
                        ze = zis.getNextEntry()
                    }
                }
            }
        } catch (e: IOException) {
            AppLog.error(TAG, DerReader.decode("") + e.message)
        }
    }
}
