/*
 * Starts OnInstallService with a path extra and reads the result codes it broadcasts under the
 * blank key. It broadcasts 1000 for a clean scan, 1001 when a stored finding's app is installed,
 * 1300 when notifications are off, and nothing for a file that is not a package archive or for a
 * start without an action. The scan runs off the main thread, so idleUntilBroadcast polls the main
 * looper until a broadcast appears or 10 seconds pass.
 */
package com.WellaVik.mVaccine.b2b2c.service

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import app.data.AppDatabase
import app.nativeload.NativeLibLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class OnInstallServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    // a real package archive: the resource APK that the build made from this project's manifest
    private val apkPath: String = Properties().run {
        OnInstallServiceTest::class.java.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties").use { load(it) }
        getProperty("android_resource_apk")
    }

    // every extra key is blank, so the path put last is what the service reads under it
    private fun start(path: String) =
        Robolectric.buildService(OnInstallService::class.java, Intent("").putExtra("", path)).create().startCommand(0, 1)

    private fun codes() = shadowOf(app).broadcastIntents.map { it.getIntExtra("", -1) }

    private fun idleUntilBroadcast() {
        val deadline = System.currentTimeMillis() + 10000
        // The loop stops as soon as one broadcast exists, so later broadcasts may arrive after it
        // returns.
        while (shadowOf(app).broadcastIntents.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun scanOfCleanApkPostsForegroundNotificationAndBroadcasts1000() {
        // holding the engine loader's lock keeps the scan running: the service stays until its result
        NativeLibLoader.getLock().lock()
        val service = try {
            // While the lock is held, the service has not stopped itself.
            start(apkPath).get().also { assertFalse(shadowOf(it).isStoppedBySelf) }
        } finally {
            NativeLibLoader.getLock().unlock()
        }

        // The foreground notification uses id 777 on the RUNNING_NOTIFICATION channel.
        assertEquals(777, shadowOf(service).lastForegroundNotificationId)
        assertEquals("RUNNING_NOTIFICATION", shadowOf(service).lastForegroundNotification.channelId)
        idleUntilBroadcast()
        assertEquals(listOf(1000), codes())
        // After broadcasting 1000, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    // A stored finding of an installed app makes the scan end in 1001; the notification that follows
    // looks the notification service up by a blank name and stops there.
    @Test
    fun storedFindingBroadcasts1001ThenStopsAtBlankNotificationLookup() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.bad" })
        // A stored row for a package that is installed is what turns the result into 1001.
        AppDatabase.getOrCreate(app).insertEntry("", "com.example.bad", "/data/app/bad.apk", "detail")

        start(apkPath)

        // The NullPointerException comes out of idling the main looper, after 1001 has already
        // been broadcast.
        assertThrows(NullPointerException::class.java) { idleUntilBroadcast(); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1001, codes().first())
    }

    @Test
    fun notificationsOffAnswer1300WithoutScanning() {
        // With notifications off, the service sends a single 1300 broadcast and never scans.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        start(apkPath)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(1300), codes())
    }

    @Test
    fun fileThatIsNoPackageArchiveIsNotScanned() {
        // A .txt file holding plain text cannot be parsed as a package archive, so the service
        // broadcasts nothing.
        val notApk = File.createTempFile("plain", ".txt").apply { writeText("no package") }

        start(notApk.path)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(codes().isEmpty())
    }

    @Test
    fun startWithoutActionOnlyStops() {
        // Intent() has no action, so the service only stops itself.
        val service = Robolectric.buildService(OnInstallService::class.java, Intent()).create().startCommand(0, 1).get()

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(codes().isEmpty())
    }
}
