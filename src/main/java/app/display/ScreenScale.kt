package app.display

import android.content.res.Configuration
import android.content.res.Resources

/** The screen's scale factor, which the start sets from the display, and the large-screen test. */
class ScreenScale {
    @JvmField var scale = 1f

    fun getScale() = scale

    fun scaleFactor() = scale

    /** Screen pixels, as a drag reports them, in the board's units (dp). */
    fun toBoardUnits(pixels: Int) = pixels / Resources.getSystem().displayMetrics.density

    companion object {
        @JvmField val instance = ScreenScale()

        fun getInstance() = instance
        fun isLargeScreen(configuration: Configuration) = configuration.smallestScreenWidthDp >= 600
    }
}
