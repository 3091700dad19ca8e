package app.nativeload

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ZipExtractorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun unzipAllExtractsEntriesAndSkipsOneClimbingOutOfTheTarget() {
        val zip = tmp.newFile("engine.zip")
        ZipOutputStream(FileOutputStream(zip)).use { out ->
            for ((name, text) in listOf("a.txt" to "alpha", "sub/" to "", "sub/b.txt" to "beta", "../evil.txt" to "evil")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        val target = File(tmp.root, "out")

        ZipExtractor.unzipAll(zip.absolutePath, target.absolutePath)

        assertEquals("alpha", File(target, "a.txt").readText())
        assertEquals("beta", File(target, "sub/b.txt").readText())
        assertFalse(File(tmp.root, "evil.txt").exists())
    }

    @Test
    fun extractEncryptedOpensEntriesWithThePassword() {
        val plain = tmp.newFile("pattern.dat").apply { writeText("pattern") }
        val zip = File(tmp.root, "delta.zip")
        val params = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
        }
        ZipFile(zip, "secret".toCharArray()).use { it.addFile(plain, params) }
        val target = File(tmp.root, "out")

        ZipExtractor.extractEncrypted(zip.absolutePath, target.absolutePath, "wrong")
        assertFalse(File(target, "pattern.dat").exists())

        ZipExtractor.extractEncrypted(zip.absolutePath, target.absolutePath, "secret")
        assertEquals("pattern", File(target, "pattern.dat").readText())
    }
}
