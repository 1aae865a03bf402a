/*
 * Draws the end-of-game results as a dimmed full-screen overlay with a centered black card that
 * lists one row for each entry in the view model's scores. When the view enters composition it
 * logs the screen and calls computeScores on the view model, and when it leaves it calls reset, so
 * data flows one way from ScoreViewModel into the layout. The backdrop and the close icon both
 * call dismissEndScore and share one remembered flag, so only the first tap counts. Each row shows
 * the name, a score bar, the new rank, the rank change and up to two arrows.
 */
package app.score

import services.Logger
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import app.ui.resources.GameColorMapper

import com.summitgames.rummy.R

import components.ScoreBar

import engine.GameManager

import kotlin.math.max


import app.ui.sizing.SizeScale

/**
 * The default viewModel() returns the ViewModel held by the nearest ViewModelStoreOwner, so a
 * caller only has to pass one to supply its own instance.
 */
@Composable
fun EndGameScoreView(viewModel: ScoreViewModel = viewModel()) {

    // Show the view by default
    val dismissEnabled = remember { mutableStateOf(true) }

    // Log the screen and compute scores when entering this screen; reset when leaving
    DisposableEffect(true) {
        // The key true never changes, so this block runs once per entry into composition and not
        // on recomposition. Effects run after the first composition, so that first frame shows
        // whatever scores and winnerName already hold.
        Logger.getInstance().logScreen("end_score_view", "EndGameScoreView")
        viewModel.computeScores()
        onDispose {
            // Runs when the view leaves composition. Because of this, the next time the view is
            // shown, the block above calls computeScores again after reset.
            viewModel.reset()
        }
    }


    // The full-screen surface is 40% transparent black, so the game stays faintly visible behind
    // the card, and a tap anywhere on it dismisses.
    Surface(
        color = Color.Black.copy(alpha = 0.4f),
        modifier = Modifier
            .fillMaxSize()
            .clickable(enabled = dismissEnabled.value) {
                // Disabling both click targets before dismissing means a second tap can't call
                // dismissEndScore again. dismissEnabled is never set back to true here, and remember
                // keeps it across recompositions.
                dismissEnabled.value = false
                // The flag is cleared before this call, so even if dismissEndScore recomposes
                // synchronously, both click targets are already disabled.
                viewModel.dismissEndScore()
            }
    ) {

        // The Box gives the card a BoxScope, which the align(Alignment.Center) modifier below
        // needs.
        Box {

            // The surface shape uses 5 percent corners, which Compose measures against the shorter
            // side, while clip trims the content to fixed 10dp corners. Width and height are both
            // scaled, so the card keeps a 550:260 proportion.
            Surface(
                color = Color.Black,
                shape = RoundedCornerShape(5),
                modifier = Modifier
                    .width(SizeScale.scaleByDensity(550).dp)
                    .height(SizeScale.scaleByDensity(260).dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp))
            ) {

                // The close-icon row and the content column below are stacked in the same surface.
                // The row pins the icon to the top-start corner, while the column centers itself
                // on the whole card without reserving space for the icon.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top

                ) {

                    // The offset moves the icon 6 scaled dp right and down without changing the
                    // space it takes in the row.
                    Image(
                        painter = painterResource(id = R.drawable.icon_close_blue),
                        contentDescription = null,
                        modifier = Modifier
                            .size(
                                SizeScale.scaleByDensity(30).dp,
                                SizeScale.scaleByDensity(30).dp
                            )
                            .offset(
                                x = SizeScale.scaleByDensity(6).dp,
                                y = SizeScale.scaleByDensity(6).dp
                            )
                            .clickable(enabled = dismissEnabled.value) {
                                // Same dismissal as tapping the backdrop. Both handlers share
                                // dismissEnabled, so only the first tap of either one takes effect.
                                dismissEnabled.value = false
                                // The tap area follows the 30 scaled dp size, because offset moves
                                // the icon after layout.
                                viewModel.dismissEndScore()
                            }

                    )
                }

                // Content
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {

                    // The title comes from a string resource and takes no arguments.
                    Text(
                        text = stringResource(R.string.MULTI_GAME_RESULT),
                        color = Color.White,
                        fontSize = SizeScale.scaleByDensity(20).sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(2).dp))

                    // winnerName.value is passed as the format argument of the GAME_RESULT string,
                    // so the resource decides where the name appears.
                    Text(
                        text = stringResource(R.string.GAME_RESULT, viewModel.winnerName.value),
                        color = Color.White,
                        fontSize = SizeScale.scaleByDensity(14).sp,
                        fontWeight = FontWeight.ExtraLight
                    )

                    // The larger 20 scaled dp gap separates the heading from the score rows.
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(20).dp))

                    // Rows appear in the order of scores.value, and every row is followed by a 12
                    // scaled dp gap, including the last one. An empty list leaves only the two
                    // heading texts.
                    viewModel.scores.value.forEach { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {

                            // username - bold, 20sp text
                            Text(
                                text = row.username,
                                color = GameColorMapper.colorOf(row.usernameColor),
                                modifier = Modifier.width(SizeScale.scaleByDensity(140).dp),
                                fontSize = SizeScale.scaleByDensity(20).sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.End,
                                maxLines = 1
                            )

                            // With Arrangement.SpaceBetween, any leftover width is spread between
                            // all children, spacers included, so these fixed gaps are minimums.
                            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(8).dp))

                            // The bar is scaled against the current rule's targetScore.
                            ScoreBar(
                                row.score,
                                GameManager.instance.currentRule.targetScore,
                                row.color,
                                Modifier.size(
                                    SizeScale.scaleByDensity(230).dp,
                                    SizeScale.scaleByDensity(30).dp
                                )
                            )

                            // The username color goes through GameColorMapper.colorOf, while
                            // row.color is handed straight to ScoreBar, so the two fields are in
                            // different forms.
                            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(8).dp))

                            // The trophy is drawn on every row and does not depend on the rank.
                            Image(
                                painter = painterResource(id = R.drawable.trophy_icon),
                                contentDescription = null,
                                modifier = Modifier.size(
                                    SizeScale.scaleByDensity(20).dp,
                                    SizeScale.scaleByDensity(20).dp
                                )
                            )

                            // The narrow 4 scaled dp gap keeps the rank number close to the
                            // trophy.
                            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(4).dp))

                            // The shown rank is rank plus rankVariation, clamped at 0. For
                            // example, rank 5 with variation -2 shows 3, and rank 1 with variation
                            // -3 shows 0 rather than -2.
                            Text(
                                text = "${max(0, row.rank + row.rankVariation)}",
                                fontWeight = FontWeight.Bold,

                                fontSize = SizeScale.scaleByDensity(18).sp,
                                color = Color.White,
                                textAlign = TextAlign.Start,
                                maxLines = 1
                            )

                            // The same 4 scaled dp gap separates the new rank from its change in
                            // brackets.
                            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(4).dp))

                            // Only positive changes get an explicit plus. For example, 3 shows
                            // "(+3)", while 0 shows "(0)" and -2 shows "(-2)", because the minus
                            // comes from the number itself.
                            Text(
                                text = if (row.rankVariation > 0) "(+${row.rankVariation})" else "(${row.rankVariation})",
                                fontWeight = FontWeight.ExtraLight,

                                fontSize = SizeScale.scaleByDensity(18).sp,
                                color = Color.White,
                                textAlign = TextAlign.Start,
                                maxLines = 1
                            )

                            // Arrows appear only for gains. A variation of 0 or below shows the
                            // bracketed number alone.
                            if (row.rankVariation > 0) {

                                // This spacer sits inside the if, so rows without a gain end right
                                // after the bracketed text.
                                Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(8).dp))

                                // The y offset lowers the arrow 2 scaled dp so it lines up
                                // visually with the text baseline, without changing the row
                                // height.
                                Image(
                                    painter = painterResource(id = R.drawable.rank_arrow),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(
                                            SizeScale.scaleByDensity(20).dp,
                                            SizeScale.scaleByDensity(20).dp
                                        )
                                        .offset(y = SizeScale.scaleByDensity(2).dp)
                                )

                                // A second, overlapping arrow for a gain of 3 or more
                                if (row.rankVariation >= 3) {
                                    // The x offset of minus 10 scaled dp pulls this arrow halfway
                                    // over the first one. Layout still reserves its full 20 scaled
                                    // dp slot, so a gain of 3 or more makes the row 20 scaled dp
                                    // wider than a gain of 1 or 2.
                                    Image(
                                        painter = painterResource(id = R.drawable.rank_arrow),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(
                                                SizeScale.scaleByDensity(20).dp,
                                                SizeScale.scaleByDensity(20).dp
                                            )
                                            .offset(
                                                x = -SizeScale.scaleByDensity(10).dp,
                                                y = SizeScale.scaleByDensity(2).dp
                                            )
                                    )
                                }
                            }
                        }

                        // This gap is emitted inside the forEach, once after every row.
                        Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(12).dp))
                    }
                }
            }
        }

    }
}
