/*
 * Keeps the scan's findings in one SQLite table of four text columns, with a single shared
 * instance per application context handed out by getOrCreate. A scan calls initialize to empty the
 * table, then insertEntry for each detection once hasPackage has ruled out an existing row for
 * that package. Readers get rows from select as maps keyed by column name, and getUserEntries and
 * removeUninstalled filter them against the package manager. Methods that touch the database are
 * synchronized on the instance, so the scanning thread and the screens do not interleave their
 * queries.
 */
package app.data

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The apps a scan found, kept in SQLite (one row per finding).
 * Rows are handed out as maps from column name to value.
 */
class AppDatabase private constructor(private val context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    /**
     * The table has no key or unique constraint, so the only thing that keeps duplicates out is
     * callers checking hasPackage before they insert.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE ($COL_NAME TEXT, $COL_PACKAGE TEXT, $COL_PATH TEXT, $COL_DETAIL TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any change of DB_VERSION drops the table with every finding in it and recreates it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /** Starts a new scan: the findings of the one before are cleared. */
    @Synchronized
    fun initialize() {
        // A null where clause deletes every row.
        writableDatabase.delete(TABLE, null, null)
    }

    /** Stores a finding: the app's label, its package, the file scanned and the engine's detail. */
    @Synchronized
    fun insertEntry(label: String, packageName: String, path: String, detail: String) {
        val values = ContentValues()
        values.put(COL_NAME, label)
        values.put(COL_PACKAGE, packageName)
        values.put(COL_PATH, path)
        values.put(COL_DETAIL, detail)
        writableDatabase.insert(TABLE, null, values)
    }

    @Synchronized
    fun hasPackage(packageName: String): Boolean {
        // Counts the rows for the package, so one row or several duplicates both give true.
        readableDatabase.query(TABLE, arrayOf(COL_PACKAGE), "$COL_PACKAGE = ?", arrayOf(packageName), null, null, null)
            .use { return it.count > 0 }
    }

    @Synchronized
    fun deleteEntry(packageName: String) {
        writableDatabase.delete(TABLE, "$COL_PACKAGE = ?", arrayOf(packageName))
    }

    /** Every finding. */
    fun getAllEntries(): ArrayList<MutableMap<String, String?>> = select(null, null)

    /** The findings of apps that are not part of the system image. */
    fun getUserEntries(): ArrayList<MutableMap<String, String?>> {
        val pm = context.packageManager
        // A package the package manager no longer knows counts as not a system app, so its
        // findings stay in this list; a null package column is looked up as an empty name.
        return getAllEntries().filterTo(ArrayList()) { !isSystemApp(pm, it[COL_PACKAGE] ?: "") }
    }

    /** The findings that carry the engine's detail of what was found. */
    val allEntriesDetailed: ArrayList<MutableMap<String, String?>>
        get() = select("$COL_DETAIL <> ?", arrayOf(""))

    /**
     * Keeps the entries whose package is still installed; the rows of packages that are gone are
     * dropped from the database.
     */
    fun removeUninstalled(pm: PackageManager, entries: ArrayList<MutableMap<String, String?>>): ArrayList<MutableMap<String, String?>> {
        val installed = ArrayList<MutableMap<String, String?>>()
        for (entry in entries) {
            val packageName = entry[COL_PACKAGE] ?: ""
            // Each row is probed with getPackageInfo. A NameNotFoundException deletes every row of
            // that package and leaves the entry out of the result, and the input list itself is
            // not changed.
            try {
                pm.getPackageInfo(packageName, 0)
                installed.add(entry)
            } catch (e: PackageManager.NameNotFoundException) {
                deleteEntry(packageName)
            }
        }
        return installed
    }

    @Synchronized
    private fun select(where: String?, args: Array<String>?): ArrayList<MutableMap<String, String?>> {
        val rows = ArrayList<MutableMap<String, String?>>()
        // Rows are ordered by rowid so the list order is stable between calls, and every column
        // goes into the map, null values included.
        readableDatabase.query(TABLE, null, where, args, null, null, "rowid").use { cursor ->
            while (cursor.moveToNext()) {
                val row = HashMap<String, String?>()
                for (i in 0 until cursor.columnCount) {
                    row[cursor.getColumnName(i)] = cursor.getString(i)
                }
                rows.add(row)
            }
        }
        return rows
    }

    private fun isSystemApp(pm: PackageManager, packageName: String): Boolean {
        // Masking flags with FLAG_SYSTEM tests only that bit, whatever other flags are set.
        return try {
            (pm.getApplicationInfo(packageName, 0).flags and ApplicationInfo.FLAG_SYSTEM) != 0
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    companion object {
        private const val DB_NAME = "scan_findings.db"
        private const val DB_VERSION = 1
        private const val TABLE = "findings"
        const val COL_NAME = "name"
        const val COL_PACKAGE = "package_name"
        const val COL_PATH = "path"
        const val COL_DETAIL = "detail"

        @Volatile
        private var instance: AppDatabase? = null

        /** The database of the application that [context] belongs to. */
        @JvmStatic
        @Synchronized
        fun getOrCreate(context: Context): AppDatabase {
            val appContext = context.applicationContext
            val current = instance
            // The cached instance is reused only for the same application context, and any other
            // context replaces it with a new helper. Because the getter is synchronized, two
            // threads cannot each create one.
            if (current != null && current.context === appContext) {
                return current
            }
            return AppDatabase(appContext).also { instance = it }
        }
    }
}
