package com.WellaVik.mVaccine.b2b2c.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.data.AppDatabase
import app.data.DeviceInfo
import app.nativeload.AppLog
import app.strings.StringsV1

/**
 * The scan's result log: the message of the scan and the found apps that are still installed.
 * Started for a result by ScanActivity and BackgroundScan (and from the scan notification); on leaving it
 * gives 1100 while a found app is still installed, else 1000.
 */
class ResultLogActivity : Activity() {
    private var includeSystem = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = intent.getStringExtra(StringsV1.decode(""))
        includeSystem = intent.getBooleanExtra(StringsV1.decode(""), true)
        val entries = remainingThreats()
        AppLog.debug(TAG, StringsV1.decode("") + entries.size)

        setContentView(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), StringsV1.decode("")))
        findViewById<TextView>(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), StringsV1.decode("")))?.text = message
        findViewById<ListView>(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), StringsV1.decode("")))?.adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, entries.map { it[AppDatabase.COL_PACKAGE] ?: "" })
        findViewById<View>(DeviceInfo.getResourceId(applicationContext, StringsV1.decode(""), StringsV1.decode("")))
            ?.setOnClickListener { finishWithResult() }
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    // \~korean 검사에서 찾은 앱 중 아직 설치되어 있는 항목
    // \~english The found apps that are still installed
    private fun remainingThreats(): ArrayList<MutableMap<String, String?>> {
        val database = AppDatabase.getOrCreate(applicationContext)
        return database.removeUninstalled(packageManager, if (includeSystem) database.getAllEntries() else database.getUserEntries())
    }

    private fun finishWithResult() {
        setResult(if (remainingThreats().isNotEmpty()) 1100 else 1000)
        finish()
    }

    companion object {
        private val TAG: String = ResultLogActivity::class.java.simpleName
    }
}
