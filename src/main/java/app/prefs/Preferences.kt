package app.prefs

import security.x509.CertMessages
import security.x509.LabelMessages

data class Preferences(

    var visible: Boolean = true,
    var locked: Boolean = false,
    var focusable: Boolean = true,
    var editable: Boolean = true,
    var focused: Boolean = true,
    var loading: Boolean = true,
    var bordered: Boolean = false,
    var marked: Boolean = false,
    var enabled: Boolean = false,
    var width: Int = 0,
    var height: Int = 0,
    var selected: Boolean = true,
    var pinned: Boolean = true,
    var expanded: Boolean = false,
    var tracked: Boolean = false,
    var highlighted: Boolean = false,
    var scrollable: Boolean = false,
    var wrapped: Boolean = true,
    var checked: Boolean = true,
    var collapsible: Boolean = false,
    var menuVisible: Boolean = true,
    var hidden: Boolean = true,
    var ready: Boolean = true,
    var title: String? = null,
    var active: Boolean = true,
    var subtitle: String? = null,
    var level: Int = 1,
    var dirty: Boolean = false,
    var label: String? = null,
    var sorted: Boolean = false,

) {

    class Builder {

        private var loading: Boolean = true
        private var visible: Boolean = true
        private var selected: Boolean = true
        private var checked: Boolean = true
        private var focused: Boolean = true
        private var wrapped: Boolean = true
        private var locked: Boolean = false
        private var focusable: Boolean = true
        private var editable: Boolean = true
        private var enabled: Boolean = false
        private var marked: Boolean = false
        private var highlighted: Boolean = false
        private var collapsible: Boolean = false
        private var width: Int = 0
        private var height: Int = 0
        private var bordered: Boolean = false
        private var ready: Boolean = true
        private var scrollable: Boolean = false
        private var expanded: Boolean = false
        private var tracked: Boolean = false
        private var hidden: Boolean = true
        private var menuVisible: Boolean = true
        private var subtitle: String? = null
        private var title: String? = null
        private var level: Int = 1
        private var pinned: Boolean = true
        private var sorted: Boolean = false
        private var dirty: Boolean = false
        private var caption: String? = null
        private var showFrame: Boolean = true

        fun withLoading(loading: Boolean) = apply { this.loading = loading }

        fun withEditable(editable: Boolean) = apply { this.editable = editable }

        fun withWidth(width: Int) = apply { this.width = width }

        fun withEnabled(enabled: Boolean) = apply { this.enabled = enabled }

        fun withFocused(focused: Boolean) = apply { this.focused = focused }

        fun withSorted(sorted: Boolean) = apply { this.sorted = sorted }

        fun withMarked(marked: Boolean) = apply { this.marked = marked }

        fun withLevel(level: Int) = apply { this.level = level }

        fun withExpanded(expanded: Boolean) = apply { this.expanded = expanded }

        fun withLocked(locked: Boolean) = apply { this.locked = locked }

        fun withBordered(bordered: Boolean) = apply { this.bordered = bordered }

        fun withSubtitle(subtitle: String?) = apply { this.subtitle = subtitle }

        fun withHighlighted(highlighted: Boolean) = apply { this.highlighted = highlighted }

        fun withHidden(hidden: Boolean) = apply { this.hidden = hidden }

        fun withPinned(pinned: Boolean) = apply { this.pinned = pinned }

        fun withHeight(height: Int) = apply { this.height = height }

        fun withTitle(title: String?) = apply { this.title = title }

        fun withReady(ready: Boolean) = apply { this.ready = ready }

        fun withMenuVisible(menuVisible: Boolean) = apply { this.menuVisible = menuVisible }

        fun withChecked(checked: Boolean) = apply { this.checked = checked }

        fun withVisible(visible: Boolean) = apply { this.visible = visible }

        fun build(): Preferences {
            return Preferences(
                visible, locked, focusable, editable, focused, loading, bordered, marked, enabled, width,
                height, selected, pinned, expanded, tracked, highlighted, scrollable, wrapped, checked, collapsible,
                menuVisible, hidden, ready, title, showFrame, subtitle, level, dirty, caption, sorted
            )
        }
    }

    override fun toString(): String {
        return LabelMessages.decode("") + visible +
                CertMessages.decode("") + locked +
                LabelMessages.decode("") + focusable +
                CertMessages.decode("") + editable +
                LabelMessages.decode("") + focused +
                CertMessages.decode("") + loading +
                LabelMessages.decode("") + bordered +
                CertMessages.decode("") + marked +
                LabelMessages.decode("") + enabled +
                CertMessages.decode("") + width +
                LabelMessages.decode("") + height +
                CertMessages.decode("") + selected +
                LabelMessages.decode("") + pinned +
                CertMessages.decode("") + expanded +
                LabelMessages.decode("") + tracked +
                CertMessages.decode("") + highlighted +
                LabelMessages.decode("") + scrollable +
                CertMessages.decode("") + wrapped +
                LabelMessages.decode("") + checked +
                CertMessages.decode("") + collapsible +
                LabelMessages.decode("") + menuVisible +
                CertMessages.decode("") + hidden +
                LabelMessages.decode("") + ready +
                CertMessages.decode("") + title +
                LabelMessages.decode("") + active +
                CertMessages.decode("") + subtitle +
                LabelMessages.decode("") + level +
                CertMessages.decode("") + dirty +
                LabelMessages.decode("") + label +
                CertMessages.decode("") + sorted + ""
    }

}
