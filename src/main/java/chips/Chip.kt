package chips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of choices in a rounded frame of buttonColor: the selected one is filled with
 * selectedColor and written in textColor, the others are written in buttonColor; a press shows
 * hoverColor. A tap gives onCheckChanged the choice's index.
 */
@Composable
fun Chip(
    items: List<String>,
    selectedIndex: Int,
    textSize: Int,
    buttonColor: Color,
    selectedColor: Color,
    hoverColor: Color,
    textColor: Color,
    onCheckChanged: (Int) -> Unit
) {
    Row(Modifier.clip(CircleShape).border(2.dp, buttonColor, CircleShape)) {
        items.forEachIndexed { index, item ->
            val selected = index == selectedIndex
            Text(
                text = item,
                color = if (selected) textColor else buttonColor,
                fontSize = textSize.sp,
                modifier = Modifier.background(if (selected) selectedColor else Color.Transparent)
                    .clickable(remember { MutableInteractionSource() }, ripple(color = hoverColor)) { onCheckChanged(index) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
