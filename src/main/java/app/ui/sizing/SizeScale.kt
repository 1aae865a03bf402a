package app.ui.sizing

import android.content.res.Configuration
import app.display.ScreenScale
import kotlin.math.pow

/** Dynamically scale size per device */
fun Int.scaleByDensity(): Float {
    return this * ScreenScale.instance.scale
}

/** The same, called as a plain function. */
@JvmName("scaleSizeByDensity")
fun scaleByDensity(size: Int) = size.scaleByDensity()

/** The same, under the name the score and home screens call it by. */
fun scaled(size: Int) = size.scaleByDensity()

/** Dynamically scale size per device, growing slower above a factor of 1
 * @receiver size to be scaled
 * @return scaled size
 */
fun Int.scaleTextSize(): Float {
    val density = ScreenScale.instance.scale
    // For example, scale 2 gives 2^0.8 ≈ 1.74, while scales at or below 1 apply unchanged.
    val factor = if (density > 1f) density.pow(0.8f) else density
    return factor * this
}

/** The helpers above under the names the screens call them by. */
object SizeScale {
    fun scaleByDensity(size: Int) = size.scaleByDensity()
    fun scaleTextSize(size: Int) = size.scaleTextSize()
    fun scale(size: Int) = size.scaleByDensity()
    operator fun invoke(size: Int) = size.scaleByDensity()
    fun isLarge(configuration: Configuration) = ScreenScale.isLargeScreen(configuration)
    fun getInstance() = this
    fun instance() = this
    fun scale() = ScreenScale.instance.scale
    fun current() = scale()
}
