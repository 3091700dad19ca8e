/*
 * Passes each scan result list, as received, to the supplied callback.
 */
package com.WellaVik.mVaccine.b2b2c.activity

import app.nativeload.ScanResultListener

class ScanListener(val callback: (ArrayList<*>) -> Unit) : ScanResultListener {
    override fun onScanResult(results: ArrayList<*>) {
        callback(results)
    }
}
