package com.WellaVik.mVaccine.b2b2c.service

import android.os.Binder

/**
 * What MvcIsolService answers to a client that binds it: whether the process maps show the
 * watched libraries. Callback is the Binder that its onBind returns.
 */
interface ScanContract {
    fun scanProcessMaps(): Boolean

    abstract class Callback : Binder(), ScanContract
}
