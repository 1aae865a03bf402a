package chips

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A row of round choices, one of them selected: the selected one is filled with selectedColor and
 * written in textColor, the others filled with hoverColor and written in buttonColor.
 */
@Composable
fun Chip(items: List<String>, selected: Int, textSize: Int, buttonColor: Color, selectedColor: Color,
         hoverColor: Color, textColor: Color, onChange: (Int) -> Unit) {
    Row {
        items.forEachIndexed { i, item ->
            Text(text = item, fontSize = textSize.sp, color = if (i == selected) textColor else buttonColor,
                modifier = Modifier.padding(4.dp).clip(CircleShape).border(1.dp, buttonColor, CircleShape)
                    .background(if (i == selected) selectedColor else hoverColor)
                    .clickable { onChange(i) }.padding(horizontal = 12.dp, vertical = 4.dp))
        }
    }
}
