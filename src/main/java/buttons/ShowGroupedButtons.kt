package buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of buttons joined in one rounded outline, of which one is selected: the selected button
 * is filled with selectedColor and written in textColor, the others are written in buttonColor,
 * and a pressed button is filled with hoverColor. A tap passes the button's index to
 * onCheckChanged; the selection shown changes only when the caller passes a new selectedIndex.
 */
@Composable
fun ShowGroupedButtons(
    items: List<String>,
    selectedIndex: Int,
    textSize: Int,
    buttonColor: Color,
    selectedColor: Color,
    hoverColor: Color,
    textColor: Color,
    onCheckChanged: (Int) -> Unit
) {
    Row(modifier = Modifier.clip(CircleShape).border(2.dp, buttonColor, CircleShape)) {
        items.forEachIndexed { index, item ->
            val interactionSource = remember { MutableInteractionSource() }
            val pressed by interactionSource.collectIsPressedAsState()
            val selected = index == selectedIndex
            Text(
                text = item,
                color = if (selected) textColor else buttonColor,
                fontSize = textSize.sp,
                modifier = Modifier
                    .background(if (pressed) hoverColor else if (selected) selectedColor else Color.Transparent)
                    .selectable(selected, interactionSource = interactionSource, indication = null) {
                        onCheckChanged(index)
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
        }
    }
}
