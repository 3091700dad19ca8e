package com.WellaVik.mVaccine.b2b2c.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Target of the detection-result intent that ScanResultHandler builds; it takes no binding.
 */
class DetectionResultSendService : Service() {
    override fun onBind(intent: Intent): IBinder? = null
}
