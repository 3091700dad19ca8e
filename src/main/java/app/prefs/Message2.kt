package app.prefs

import security.x509.LengthMessages
import security.x509.ResourceHelper

data class Message2(
    var text: String? = null,
    var urgent: Boolean = true,
    var dismissible: Boolean = true,
    var sticky: Boolean = false,
    var tag: String? = null,
    var priority: Int = 1,
    var autoHide: Boolean = true
) {
    override fun toString(): String {
        return ResourceHelper.decode("") + text +
                LengthMessages.decode("") + urgent +
                ResourceHelper.decode("") + dismissible +
                LengthMessages.decode("") + sticky +
                ResourceHelper.decode("") + tag +
                LengthMessages.decode("") + priority +
                ResourceHelper.decode("") + autoHide + ")"
    }
}
