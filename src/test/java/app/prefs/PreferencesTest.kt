package app.prefs

import org.junit.Assert.assertEquals
import org.junit.Test

class PreferencesTest {

    // build() hands its fields to the constructor by position: each option must land in its own field
    @Test
    fun builderPutsEachOptionInItsOwnField() {
        val prefs = Preferences.Builder()
            .withChecked(false)
            .withVisible(false)
            .withHidden(false)
            .withMarked(true)
            .withWidth(2)
            .withHeight(3)
            .withTitle("/data/app/a.apk")
            .withSubtitle("https://example.invalid/report")
            .withLevel(4)
            .build()

        assertEquals(
            Preferences(
                visible = false, checked = false, hidden = false, marked = true, width = 2, height = 3,
                title = "/data/app/a.apk", subtitle = "https://example.invalid/report", level = 4
            ),
            prefs
        )
    }
}
