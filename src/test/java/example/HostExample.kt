/*
 * Runs two of the SDK's entry points in a Robolectric test and prints their outcomes without
 * asserting anything. ScanActivity is built only after its listener is registered, and queued
 * main-looper work is drained before the recorded broadcasts are read. After that, ScanHelper's
 * callback releases a latch that the test thread waits on.
 */
package example

import android.content.Intent
import android.os.Looper
import app.notification.ScanHelper
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The host app's part: register a listener, start the SDK's entry points, print what came back.
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ScanActivity.SetScanListener { results -> println("ScanActivity listener: $results") }
        try {
            Robolectric.buildActivity(ScanActivity::class.java, Intent(app, ScanActivity::class.java)).setup()
            // setup() leaves work posted to the main looper queued, and idle() runs it so that
            // anything it broadcasts is recorded before being read.
            shadowOf(Looper.getMainLooper()).idle()
            println("ScanActivity broadcasts: " + shadowOf(app).broadcastIntents.map { it.extras })
        } catch (e: Exception) {
            println("ScanActivity stopped: $e at ${e.stackTrace.first { it.className.startsWith("com.WellaVik") }}")
        }
        val done = CountDownLatch(1)
        ScanHelper.scanInBackground(app) { found ->
            println("ScanHelper.scanInBackground: malware found = $found")
            done.countDown()
        }
        // await gives false on timeout instead of throwing, so a callback that never comes only
        // prints a message.
        println(if (done.await(30, TimeUnit.SECONDS)) "done" else "no answer in 30 s")
    }
}
