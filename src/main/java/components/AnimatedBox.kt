/*
 * The clickable and the scale share one interaction source. The clickable reports presses to it,
 * and the size animates from its pressed state in place of a ripple.
 */
package components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale

/** A tile that shrinks a little while pressed; a tap runs [onClick] while it is enabled. */
@Composable
fun AnimatedBox(enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // For example, while pressed the content is drawn at 90% of its size. The scale modifier
    // changes only drawing, not layout, so nearby tiles do not move.
    val scale by animateFloatAsState(if (pressed) 0.9f else 1f, label = "press")
    // The positional arguments are interaction source, a null indication that removes the ripple,
    // and enabled. A disabled tile reports no press, so it never shrinks.
    Box(Modifier.scale(scale).clickable(interaction, null, enabled, onClick = onClick)) {
        content()
    }
}
