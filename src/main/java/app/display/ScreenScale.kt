package app.display

import android.content.res.Configuration

/** The screen's scale factor, which the start sets from the display, and the large-screen test. */
class ScreenScale {
    var scale = 1f

    fun isLarge(configuration: Configuration) = configuration.smallestScreenWidthDp >= 600

    companion object {
        val instance = ScreenScale()
    }
}
