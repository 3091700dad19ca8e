package com.WellaVik.mVaccine.b2b2c.util

/**
 * Keeps the answer the user gave in the background scan's result dialog (BackgroundScan):
 * 1 goes on, 2 stops.
 */
object BackgroundScanner {
    private var rootFlag = 0

    @JvmStatic
    fun setRootFlag(flag: Int) {
        rootFlag = flag
    }
}
