package meld

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A meld's place on the board, filled with its highlight (green while it can take the cards picked);
 * outlined while it stands open for a new meld.
 */
@Composable
fun MeldView(view: MeldViewModel, modifier: Modifier) {
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier
            .background(view.getHighlight().value, shape)
            .border(1.dp, if (view.canAddFlag.value) Color.White.copy(alpha = 0.7f) else Color.Transparent, shape)
    )
}
