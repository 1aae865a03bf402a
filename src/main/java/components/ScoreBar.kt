package components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import palette.PlayerColor

/** A player's points against the game's limit: a bar filled in the player's colour, the points on it. */
@Composable
fun ScoreProgressBar(score: Int, maxScore: Int, color: Color, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.2f))) {
        Box(Modifier.fillMaxHeight().fillMaxWidth((score.toFloat() / maxScore).coerceIn(0f, 1f)).background(color))
        Text("$score", Modifier.align(Alignment.Center), Color.White, fontWeight = FontWeight.Bold)
    }
}

/** The same bar in the colour of the player's place. */
@Composable
fun ScoreBar(score: Int, maxScore: Int, color: PlayerColor, modifier: Modifier) =
    ScoreProgressBar(score, maxScore, color.tint, modifier)
