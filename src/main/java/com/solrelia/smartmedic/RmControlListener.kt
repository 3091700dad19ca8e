package com.solrelia.smartmedic

import android.content.Context
import android.hardware.display.DisplayManager

class RmControlListener(
    private val context: Context,
    private val callback: ManagerController.RmControlCallback
) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(i: Int) {
        if (i > 0) {
            val rmControlResult = ManagerController.checkRmControl(context)
            if (rmControlResult.isNotEmpty())
                callback.onRmControlDetected(rmControlResult)
        }
    }

    override fun onDisplayRemoved(i: Int) {
        if (i > 0) {
            val rmControlResult = ManagerController.checkRmControl(context)
            if (rmControlResult.isNotEmpty())
                callback.onRmControlDetected(rmControlResult)
        }
    }

    override fun onDisplayChanged(i: Int) {}
}
