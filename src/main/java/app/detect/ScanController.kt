/*
 * Runs one blocking scan on the calling thread and reaches the screens only through handler
 * messages, so it must not run on the thread that delivers their answers. The steps run in a fixed
 * order: the optional update, loading the native library, the optional root check, the
 * remote-control and file-status checks, then one engine check per installed package. Between
 * steps, proceed blocks while the scan is paused and ends it once stopped. Each finding goes
 * through report, which waits on the same lock for reportUserChoice, and that lock guards paused,
 * stopped and choice.
 */
package app.detect

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import app.data.AppDatabase
import app.data.DeviceInfo
import app.nativeload.AppLog
import app.nativeload.NativeLibLoader
import app.pelnedex.AntivirusUpdater
import app.pelnedex.LicenseState
import app.prefs.Flags
import app.prefs.Position
import app.prefs.Preferences
import app.strings.StringDecoder
import com.solrelia.smartmedic.core.SmartMedicJni

/**
 * The scan of the installed apps that ScanActivity and ScanProgressFragment drive. It runs on the
 * caller's thread and reports to [handler]:
 * 12 / 10 / 11 update check, download and its end, 9 licence refused, 13 update done, 14 update failed;
 * 92 the engine could not be loaded;
 * findings that wait for the user's choice: 93 root (leave the app), 95 root (caution),
 * 96 root (stop or go on), 94 remote control apps, 98 the engine's file status;
 * 3 the app scan starts, 0 progress per app, 15 and 97 the scan is done (findings are in AppDatabase).
 */
class ScanController(
	private val context: Context, private val preferences: Preferences, private val handler: Handler
) {

	private val lock = Object()
	private var paused = false
	private var stopped = false

	/** The user's answer to the last finding: 0 none yet, 1 go on, 2 stop. */
	private var choice = 0

	fun startScan() {
		// The flag is cleared in finally, so a scan that throws still lets a new one start.
		DeviceInfo.isScanRunning = true
		try {
			scan(context.applicationContext)
		} finally {
			DeviceInfo.isScanRunning = false
		}
	}

	/** Holds the scan at its next step until [resumeScan] or [stopScan]. */
	fun pauseScan() {
		synchronized(lock) {
			paused = true
		}
	}

	fun resumeScan() {
		synchronized(lock) {
			paused = false
			lock.notifyAll()
		}
	}

	/** Ends the scan at its next step; nothing more is reported. */
	fun stopScan() {
		synchronized(lock) {
			stopped = true
			lock.notifyAll()
		}
	}

	/** The user's answer to a finding: 1 goes on with the scan, 2 stops it. */
	fun reportUserChoice(choice: Int) {
		synchronized(lock) {
			this.choice = choice
			if (choice == 2) {
				// A stop answer also sets stopped, which ends both the wait in report and the
				// proceed that follows it.
				stopped = true
			}
			lock.notifyAll()
		}
	}

	private fun scan(appContext: Context) {
		if (!proceed()) return
		if (preferences.highlighted) {
			update(appContext)
			if (!proceed()) return
		}

		try {
			NativeLibLoader.ensureLoaded(appContext)
		} catch (e: Exception) {
			AppLog.error(TAG, StringDecoder.decode("") + e.message)
			handler.sendEmptyMessage(92)
			return
		}
		if (!proceed()) return

		if (preferences.focused) {
			val root = NativeCheckRunner(appContext, Position(preferences.width, preferences.height, preferences.pinned))
				.runNativeCheck()
			// A code above zero counts as found; a code that is not a number throws
			// NumberFormatException out of startScan.
			if (Integer.parseInt(root.code) > 0) {
				// bordered takes precedence over marked, so with both set the finding goes out as
				// 93.
				val what = when {
					preferences.bordered -> 93
					preferences.marked -> 96
					else -> 95
				}
				if (!report(what, root.messages[0])) return
			}
		}

		val remote = RmDetector(appContext, Flags(preferences.checked, preferences.visible, preferences.sorted))
			.collectDetections()
		// All remote-control detections go out in one message, joined by a separator.
		if (remote.isNotEmpty() && !report(94, remote.joinToString(StringDecoder.decode("")))) return

		val status = FileStatusReader(appContext).checkStatus()
		if (status.isMalwareFound() && !report(98, status.scheme)) return

		scanApps(appContext)
	}

	private fun scanApps(appContext: Context) {
		handler.sendEmptyMessage(3)
		val pm = appContext.packageManager
		val packages = pm.getInstalledPackages(0)
		val engine = SmartMedicJni.getInstance(appContext)
		val database = AppDatabase.getOrCreate(appContext)
		val started = SystemClock.elapsedRealtime()
		var detected = 0
		for ((index, info) in packages.withIndex()) {
			if (!proceed()) return
			// A package without applicationInfo is skipped and sends no progress message.
			val app = info.applicationInfo ?: continue
			val detail = engine.checkFile(app.sourceDir)
			if (detail.isNotEmpty()) {
				// A package already in the database is not stored again, but it still counts
				// toward detected.
				if (!database.hasPackage(info.packageName)) {
					database.insertEntry(pm.getApplicationLabel(app).toString(), info.packageName, app.sourceDir, detail)
				}
				detected++
			}
			val current = index + 1
			val message = handler.obtainMessage(0)
			message.data.putString(StringDecoder.decode(""), info.packageName)
			message.data.putInt(StringDecoder.decode(""), packages.size)
			message.data.putInt(StringDecoder.decode(""), current)
			message.data.putInt(StringDecoder.decode(""), current)
			message.data.putInt(StringDecoder.decode(""), detected)
			// Percent done by integer division: package 3 of 12 gives 300 / 12 = 25. The loop
			// never runs on an empty list, so size is never zero here.
			message.data.putInt(StringDecoder.decode(""), current * 100 / packages.size)
			// Whole seconds since the loop began, truncated, so 2500 ms gives 2.
			message.data.putInt(StringDecoder.decode(""), ((SystemClock.elapsedRealtime() - started) / 1000).toInt())
			handler.sendMessage(message)
		}
		// A stop during the last package suppresses the completion messages.
		if (!proceed()) return
		handler.sendEmptyMessage(15)
		handler.sendEmptyMessage(97)
	}

	/** Brings the engine and its patterns up to date; download progress goes to [handler] too. */
	private fun update(appContext: Context) {
		val updater = AntivirusUpdater.obtain(appContext)
		updater.setHandler(handler)
		handler.sendEmptyMessage(12)
		// LicenseState is caught before the general Exception clause, so a licence refusal reports
		// 9 instead of 14. Both paths first send 11 to close the progress.
		try {
			val engineCurrent = updater.checkUpdate()
			val patternCurrent = updater.needsUpdate()
			handler.sendEmptyMessage(11)
			// When both checks return true there is nothing to fetch, and neither 13 nor 14 is
			// sent.
			if (engineCurrent && patternCurrent) return
			handler.sendEmptyMessage(10)
			// The order short-circuits. performUpdate runs only when the engine is not current,
			// and verifyAndInstall runs only when the pattern is not current and the engine step
			// succeeded. So an engine that is not current, with performUpdate returning false,
			// skips the pattern step and sends 14.
			val updated = (engineCurrent || updater.performUpdate()) && (patternCurrent || updater.verifyAndInstall())
			handler.sendEmptyMessage(11)
			handler.sendEmptyMessage(if (updated) 13 else 14)
		} catch (e: LicenseState) {
			AppLog.error(TAG, StringDecoder.decode("") + e.message)
			handler.sendEmptyMessage(11)
			handler.sendEmptyMessage(9)
		} catch (e: Exception) {
			AppLog.error(TAG, StringDecoder.decode("") + e.message)
			handler.sendEmptyMessage(11)
			handler.sendEmptyMessage(14)
		}
	}

	/** Waits while the scan is paused; false once it is stopped. */
	private fun proceed(): Boolean {
		synchronized(lock) {
			while (paused && !stopped) {
				lock.wait()
			}
			return !stopped
		}
	}

	/** Reports a finding and waits for the user's choice; false when the scan is to stop. */
	private fun report(what: Int, detail: String): Boolean {
		synchronized(lock) {
			// choice is reset before the message goes out, so a quick answer to this finding is
			// not wiped out and a stale answer cannot release the wait.
			choice = 0
		}
		val message = handler.obtainMessage(what)
		message.data.putString(StringDecoder.decode(""), detail)
		handler.sendMessage(message)
		synchronized(lock) {
			while (choice == 0 && !stopped) {
				lock.wait()
			}
		}
		// Even after an answer to go on, proceed still honours a pause set in the meantime.
		return proceed()
	}

	/**
	 * Scans one APK for OnInstallService: a finding goes into AppDatabase, and 97 is reported when
	 * the scan ends, whatever the engine did.
	 */
	fun scan(apkPath: String) {
		// This single-file path skips proceed and the isScanRunning flag, and every exception is
		// only logged.
		val appContext = context.applicationContext
		try {
			if (preferences.highlighted) {
				update(appContext)
			}
			NativeLibLoader.ensureLoaded(appContext)
			val detail = SmartMedicJni.getInstance(appContext).checkFile(apkPath)
			if (detail.isNotEmpty()) {
				val pm = appContext.packageManager
				val info = pm.getPackageArchiveInfo(apkPath, 0)
				val app = info?.applicationInfo
				val database = AppDatabase.getOrCreate(appContext)
				if (info != null && app != null && !database.hasPackage(info.packageName)) {
					database.insertEntry(pm.getApplicationLabel(app).toString(), info.packageName, apkPath, detail)
				}
			}
		} catch (e: Exception) {
			AppLog.error(TAG, StringDecoder.decode("") + e.message)
		} finally {
			// 97 is sent from finally, so the caller learns that the scan ended even after an
			// error.
			handler.sendEmptyMessage(97)
		}
	}

	companion object {
		private val TAG = ScanController::class.java.simpleName
	}
}
