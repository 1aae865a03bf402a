package app.ui.sizing

import app.display.ScreenScale
import kotlin.math.pow

/** Dynamically scale size per device */
fun Int.scaleByDensity(): Float {
    return this * ScreenScale.instance.scale
}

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
