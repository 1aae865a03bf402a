package app.card

import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

/**
 * Defines a [TwoWayConverter] for converting between [Offset] and [AnimationVector2D].
 */
val offsetConverter: TwoWayConverter<Offset, AnimationVector2D> = TwoWayConverter(
    convertToVector = { offset -> AnimationVector2D(offset.x, offset.y) },
    convertFromVector = { vector -> Offset(vector.v1, vector.v2) }
)

/**
 * Defines a [TwoWayConverter] for converting between [Size] and [AnimationVector2D].
 */
val sizeConverter =
    TwoWayConverter(
        convertToVector = { size: Size -> AnimationVector2D(size.width, size.height) },
        convertFromVector = { vector: AnimationVector2D -> Size(vector.v1, vector.v2) }
    )

/**
 * Defines a [TwoWayConverter] for converting between [Rect] and [AnimationVector4D].
 */
private val rectConverter: TwoWayConverter<Rect, AnimationVector4D> = TwoWayConverter(
    convertToVector = { rect -> AnimationVector4D(rect.left, rect.top, rect.right, rect.bottom) },
    convertFromVector = { vector -> Rect(vector.v1, vector.v2, vector.v3, vector.v4) }
)

/** The converters above, under the object name the animations read them by. */
object CardVectorConverters {
    val offsetConverter get() = app.card.offsetConverter
    val sizeConverter get() = app.card.sizeConverter
}
