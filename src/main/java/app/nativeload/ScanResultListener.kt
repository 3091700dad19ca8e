/*
 * A single-method callback that takes scan results as an untyped list; Kotlin lambdas can
 * implement it.
 */
package app.nativeload

fun interface ScanResultListener {
    fun onScanResult(results: ArrayList<*>)
}
