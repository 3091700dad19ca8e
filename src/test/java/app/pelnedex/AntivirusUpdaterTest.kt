/*
 * Drives AntivirusUpdater against a local HttpServer that answers /update/info with the current
 * value of served, answers 404 for any other path, and records every requested path. Each test
 * sets served before calling the updater. storeLocal writes the local version through
 * FileConfigStore. toasts() idles the main looper before counting because the updater posts its
 * messages there.
 */
package app.pelnedex

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.Collections

/**
 * The updater against update information served by a server on this machine. Every key name in
 * the code is blank, so the served file ("=value") and the local store carry one value under "".
 */
@RunWith(RobolectricTestRunner::class)
class AntivirusUpdaterTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    private var served = ""
    /**
     * It is synchronized because the server's handler thread appends to it while the test thread
     * reads it.
     */
    private val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private lateinit var updater: AntivirusUpdater

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and the updater's URL is later built from the
        // port that was actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path)
            val isInfo = exchange.requestURI.path == "/update/info"
            val body = served.toByteArray()
            // A length of -1 sends the 404 with no body, while the info path is sent with its
            // exact byte count.
            exchange.sendResponseHeaders(if (isInfo) 200 else 404, if (isInfo) body.size.toLong() else -1)
            if (isInfo) exchange.responseBody.use { it.write(body) } else exchange.close()
        }
        server.start()
        updater = AntivirusUpdater(context)
        // This must run after server.start(), because only then is the bound port known.
        updater.configurePaths("http://127.0.0.1:${server.address.port}/update/info")
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    private fun storeLocal(value: String) = FileConfigStore.updateProperties(context, "", "", value)

    private fun toasts(): Int {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.shownToastCount()
    }

    @Test
    fun emptyRemoteInformationSendsTheNoInformationMessage() {
        served = ""
        // The check returns true even though nothing was served, and needsUpdate agrees.
        assertTrue(updater.checkUpdate())
        assertTrue(updater.needsUpdate())
        // message 13 (no information, no region) shows a toast each time
        assertEquals(2, toasts())
    }

    // a malformed escape makes reading the reply throw: the check goes on as with no information
    @Test
    fun unreadableRemoteInformationCountsAsNone() {
        served = "=\\u00zz\n"
        // This gives one toast, the same as the empty case gives for a single call.
        assertTrue(updater.checkUpdate())
        assertEquals(1, toasts())
    }

    @Test
    fun checkUpdateIsRefusedWithoutLicence() {
        served = "=7\n"
        // The local version is 5 and the served version is 7, yet isLicensed is false, so both
        // calls throw LicenseState instead of returning.
        storeLocal("5")
        assertFalse(updater.isLicensed())
        assertThrows(LicenseState::class.java) { updater.checkUpdate() }
        assertThrows(LicenseState::class.java) { updater.needsUpdate() }
    }

    @Test
    fun updatesStopAtTheLicenceCheckAndFetchNothing() {
        served = "=7\n"
        storeLocal("5")
        // The information is loaded first, so the licence check is the only thing standing between
        // these calls and a download.
        updater.loadRemoteInfo()

        assertFalse(updater.performUpdate())
        assertFalse(updater.verifyAndInstall())

        // message 9 (no licence) for each; a refusal code from the checker would show in the text
        assertEquals(2, toasts())
        assertEquals("", ShadowToast.getTextOfLatestToast())
        // Only the info path was requested, so neither call fetched an update file.
        assertEquals(listOf("/update/info"), requests.toList())
        // The local version is still the 5 stored above.
        assertEquals("5", updater.getLocalVersion())
    }
}
