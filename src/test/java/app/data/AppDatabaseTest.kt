package app.data

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getOrCreate(app)

    private fun install(pkg: String, flags: Int = 0) {
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().also { it.packageName = pkg; it.flags = flags }
        shadowOf(app.packageManager).installPackage(info)
    }

    private fun packages(rows: List<Map<String, String?>>) = rows.map { it[AppDatabase.COL_PACKAGE] }

    @Test
    fun removeUninstalledKeepsInstalledAppsAndDropsTheRowsOfGoneOnes() {
        install("com.example.kept")
        db.initialize()
        db.insertEntry("", "com.example.kept", "/data/app/kept.apk", "Trojan.A")
        db.insertEntry("", "com.example.gone", "/data/app/gone.apk", "Trojan.B")

        val remaining = db.removeUninstalled(app.packageManager, db.getAllEntries())

        assertEquals(listOf("com.example.kept"), packages(remaining))
        assertEquals("/data/app/kept.apk", remaining[0][AppDatabase.COL_PATH])
        assertEquals(listOf("com.example.kept"), packages(db.getAllEntries()))
    }

    @Test
    fun userEntriesLeaveOutSystemAppsAndDetailedEntriesNeedADetail() {
        install("com.example.user")
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        db.initialize()
        db.insertEntry("", "com.example.user", "/u.apk", "")
        db.insertEntry("", "com.example.system", "/s.apk", "Riskware.C")

        assertEquals(listOf("com.example.user"), packages(db.getUserEntries()))
        assertEquals(listOf("com.example.system"), packages(db.allEntriesDetailed))

        db.initialize()
        assertEquals(0, db.getAllEntries().size)
    }
}
