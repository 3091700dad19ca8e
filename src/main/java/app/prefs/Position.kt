package app.prefs

import security.x509.TextMessages

data class Position(
    var checkSuFile: Int = 0,
    var rockchipRildFlag: Int = 0,
    var selinuxLock: Boolean = true
) {
    override fun toString(): String {
        return "${Flags.unscramble("")}${checkSuFile}${TextMessages.decode("")}${rockchipRildFlag}${Flags.unscramble("")}${selinuxLock})"
    }
}
