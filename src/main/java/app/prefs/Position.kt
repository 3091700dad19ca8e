package app.prefs

import security.x509.TextMessages

data class Position(
    var row: Int = 0,
    var column: Int = 0,
    var active: Boolean = true
) {
    override fun toString(): String {
        return "${Flags.unscramble("")}${row}${TextMessages.decode("")}${column}${Flags.unscramble("")}${active})"
    }
}
