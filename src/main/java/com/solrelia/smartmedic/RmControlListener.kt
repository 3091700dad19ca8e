/*
 * Links display events to the remote-control scan. When a non-default display is added or removed,
 * it reruns checkRmControl with isEffective true and checkSpExternal false. A non-empty result
 * goes to the callback, and changes to a display are ignored.
 */
package com.solrelia.smartmedic

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

class RmControlListener(
    private val context: Context,
    private val callback: ManagerController.RmControlCallback
) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        // Display IDs above DEFAULT_DISPLAY skip the built-in screen.
        if (displayId > Display.DEFAULT_DISPLAY) {
            val rmControlResult = ManagerController.checkRmControl(context)
            if (rmControlResult.isNotEmpty())
                callback.onRmControlDetected(rmControlResult)
        }
    }

    override fun onDisplayRemoved(displayId: Int) {
        if (displayId > Display.DEFAULT_DISPLAY) {
            // The rescan covers the displays that remain after the removal.
            val rmControlResult = ManagerController.checkRmControl(context)
            if (rmControlResult.isNotEmpty())
                callback.onRmControlDetected(rmControlResult)
        }
    }

    override fun onDisplayChanged(displayId: Int) {}
}
