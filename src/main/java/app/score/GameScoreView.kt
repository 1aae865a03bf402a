/*
 * Shows the end-of-round score overlay: a dimmed full-screen layer holding a centred black panel
 * that lists each player's name, a score bar measured against the rule's score limit, and any
 * positive rank change. On entering composition it logs the screen and asks ScoreViewModel to
 * build the rows, and on leaving it resets that model. Tapping the dimmed layer or the close image
 * hands dismissal to the model, while the game's finished flag decides whether the header names a
 * winner or shows the score limit.
 */
package app.score

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.summitgames.rummy.R
import components.ScoreProgressBar
import app.ui.sizing.scaled
import engine.GameManager
import app.ui.resources.GameColorMapper
import services.Logger

@Composable
fun GameScoreView(scoreViewModel: ScoreViewModel = viewModel()) {
    // Guards dismissal: both tap targets are enabled only while this is true, and each sets it
    // false before calling dismissEndScore, so they stop reacting after the first dismissal.
    val visible = remember { mutableStateOf(true) }
    // The constant key makes the effect start once when the view enters composition and dispose
    // once when it leaves; effects run after the first composition, so the first frame shows
    // whatever list scores already holds until computeScores replaces it.
    DisposableEffect(true) {
        Logger.getInstance().logScreen("score_view", "GameScoreView")
        scoreViewModel.computeScores()
        // Resetting on dispose puts the model's lowestScore back to Int.MAX_VALUE, which
        // computeScores needs in order to pick the winner correctly if the same model is shown
        // again.
        onDispose { scoreViewModel.reset() }
    }

    // The outer layer fills the screen with 40% black and is itself a tap target, so a tap on the
    // dimmed area dismisses just like the close image.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = visible.value) {
                visible.value = false
                scoreViewModel.dismissEndScore()
            },
        color = Color.Black.copy(alpha = 0.4f)
    ) {
        Box {
            // The panel is clipped to a scaled 10-unit corner radius, while its shape parameter
            // separately uses 5 percent corners, so the two roundings are set independently.
            Surface(
                modifier = Modifier
                    .width(scaled(500).dp)
                    .height(scaled(250).dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(scaled(10).dp)),
                shape = RoundedCornerShape(5),
                color = Color.Black
            ) {
                // This row and the Column below are both direct children of the panel Surface and
                // overlap, so the close image sits over the top-right corner of the list, nudged 6
                // scaled units left and down.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Dismiss button
                    Image(
                        painter = painterResource(id = R.drawable.score_close),
                        contentDescription = null,
                        modifier = Modifier
                            .size(scaled(30).dp, scaled(30).dp)
                            .offset(x = -scaled(6).dp, y = scaled(6).dp)
                            .clickable(enabled = visible.value) {
                                visible.value = false
                                scoreViewModel.dismissEndScore()
                            }
                    )
                }
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A finished game names the winner. Otherwise the score limit is shown.
                    if (GameManager.getInstance().currentGame.isFinished) {
                        Text(
                            text = stringResource(id = R.string.MULTI_GAME_RESULT),
                            color = Color.White,
                            fontSize = scaled(20).sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(scaled(2).dp))
                        // winnerName is the lowest-scoring player chosen by computeScores, read as
                        // state so this text updates once that call has set it.
                        Text(
                            text = stringResource(id = R.string.GAME_RESULT, scoreViewModel.winnerName.value),
                            color = Color.White,
                            fontSize = scaled(14).sp,
                            fontWeight = FontWeight.Normal
                        )
                    } else {
                        // Unfinished games show the rule's score limit instead, the same value
                        // that sets each bar's maximum below.
                        Text(
                            text = stringResource(
                                id = R.string.SCORE_LIMIT,
                                GameManager.getInstance().currentRule.scoreLimit
                            ),
                            color = Color.White,
                            fontSize = scaled(20).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(scaled(20).dp))
                    // Rows arrive sorted by ascending score, so the lowest scorer is listed first;
                    // reading scores.value here makes the list recompose when computeScores
                    // assigns a new list.
                    for (row in scoreViewModel.scores.value) {
                        Row {
                            // Fixed width, right alignment and a single line keep every bar
                            // starting at the same x position whatever the length of the name.
                            Text(
                                text = row.username,
                                modifier = Modifier.width(scaled(90).dp),
                                color = GameColorMapper.colorOf(row.usernameColor),
                                fontSize = scaled(20).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End,
                                maxLines = 1
                            )
                            Spacer(modifier = Modifier.width(scaled(8).dp))
                            // The bar takes the player's score against the score limit and is
                            // tinted by the colour tier computeScores assigned, so players on
                            // equal scores share a tint.
                            ScoreProgressBar(
                                row.score,
                                GameManager.getInstance().currentRule.scoreLimit,
                                row.color.tint,
                                Modifier.size(scaled(270).dp, scaled(30).dp)
                            )
                            Spacer(modifier = Modifier.width(scaled(8).dp))
                            // Alpha 0 hides a zero or negative rank change without removing the
                            // text, so its 90-wide slot stays and all rows line up; a change of 2
                            // shows as +2.
                            Text(
                                text = "+" + row.rankVariation,
                                modifier = Modifier
                                    .width(scaled(90).dp)
                                    .alpha(if (row.rankVariation > 0) 1f else 0f),
                                color = Color.White,
                                fontSize = scaled(20).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Start
                            )
                        }
                        Spacer(modifier = Modifier.height(scaled(12).dp))
                    }
                }
            }
        }
    }
}
