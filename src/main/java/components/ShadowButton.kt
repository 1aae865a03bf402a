package components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A raised button: its content on a dark rounded plate with a shadow; taps do nothing while disabled. */
@Composable
fun ShadowButton(isEnabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        Modifier.shadow(8.dp, shape).background(Color.DarkGray, shape)
            .clickable(enabled = isEnabled, onClick = onClick).padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        content()
    }
}
