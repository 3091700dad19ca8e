/*
 * Runs OnInstallWorker directly, with hand-built WorkerParameters and a blank-keyed package name
 * as input. doWork returns at once, and InstallWatchThread then polls the package manager until
 * the package appears. When it does, the worker starts OnInstallService with the app's base APK
 * path and ends in the stopped state. The watch's interval and poll limit are shared static
 * fields, shortened to 5 ms and 3 polls before each test and restored afterwards.
 */
package com.WellaVik.mVaccine.b2b2c.worker

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.WellaVik.mVaccine.b2b2c.service.OnInstallService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class OnInstallWorkerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val target = "com.example.target"

    @Before
    fun fastWatch() {
        // With 3 polls at 5 ms, a target that never appears is given up after roughly 15 ms
        // instead of minutes.
        InstallWatchThread.pollIntervalMs = 5L
        InstallWatchThread.maxPolls = 3
    }

    @After
    fun restoreWatch() {
        // Puts back 1000 ms and 60 polls so that other tests see the watch unchanged.
        InstallWatchThread.pollIntervalMs = 1000L
        InstallWatchThread.maxPolls = 60
    }

    private fun worker(input: Data): OnInstallWorker {
        val executor = Executors.newSingleThreadExecutor()
        // This is run attempt 1 with generation 0; the two lambdas are the progress and foreground
        // updaters, and the futures they return never complete.
        val params = WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        return OnInstallWorker(app, params)
    }

    private fun install(pkg: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                // sourceDir is the path the worker passes on as the scan target.
                sourceDir = "/data/app/$pkg/base.apk"
            }
        }
        shadowOf(app.packageManager).installPackage(info)
    }

    private fun awaitStopped(worker: OnInstallWorker) {
        val deadline = System.currentTimeMillis() + 5000
        // Checks every 5 ms for up to 5 seconds and returns early once the worker is stopped.
        while (!worker.isStopped && System.currentTimeMillis() < deadline) Thread.sleep(5)
    }

    @Test
    fun watchesUntilTargetIsInstalledThenStartsScanOfItsApk() {
        val worker = worker(Data.Builder().putString("", target).build())

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // The install happens after doWork has returned, so it is the watch that sees the package,
        // within its 3 polls.
        install(target)
        awaitStopped(worker)

        assertTrue(worker.isStopped)
        val started = shadowOf(app).nextStartedService
        assertEquals(OnInstallService::class.java.name, started.component?.className)
        // The service is started with an empty action and the APK path under the blank key.
        assertEquals("", started.action)
        assertEquals("/data/app/$target/base.apk", started.getStringExtra(""))
    }

    @Test
    fun alreadyInstalledTargetStopsAtOnce() {
        install(target)
        val worker = worker(Data.Builder().putString("", target).build())

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // When the target is already installed, the worker stops immediately and starts no
        // service.
        assertTrue(worker.isStopped)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun emptyInputFails() {
        val worker = worker(Data.EMPTY)

        // Without a package name, doWork fails and the worker is left stopped.
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
        assertTrue(worker.isStopped)
    }

    @Test
    fun watchGivesUpWhenTargetNeverComes() {
        val worker = worker(Data.Builder().putString("", target).build())

        worker.doWork()
        // With no install, the watch uses up its polls, the worker stops, and no service is
        // started.
        awaitStopped(worker)

        assertTrue(worker.isStopped)
        assertNull(shadowOf(app).nextStartedService)
    }
}
