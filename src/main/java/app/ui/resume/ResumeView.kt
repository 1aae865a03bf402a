/*
 * Covers its whole space in black with one centred line of white text saying the game is resuming.
 * It takes no arguments and reads no view model state.
 */
package app.ui.resume

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.summitgames.rummy.R
import app.ui.sizing.SizeScale

@Composable
fun ResumeView() {
    // Fills all the space it is given, painting the background behind the text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Like the loading view, the font size goes through SizeScale.scaleByDensity before sp, so
        // 20 grows on denser screens.
        Text(
            text = stringResource(id = R.string.RESUMING),
            fontSize = SizeScale.scaleByDensity(20).sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            color = Color.White
        )
    }
}
