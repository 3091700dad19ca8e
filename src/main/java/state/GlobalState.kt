package state

/**
 * Process-wide state that OnInstallService sets from its start intent.
 */
object GlobalState {
    // the scan runs without showing anything to the user
    @JvmField
    var silent: Boolean = false
}
