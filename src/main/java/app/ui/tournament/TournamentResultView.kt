/*
 * Shows a tournament result as a modal card over a dimmed full-screen backdrop, filled from the
 * given TournamentResult. A BoxWithConstraints measures the space available and sizes a centered
 * card to 60 percent of its width. Inside the card, two rows and a column are stacked on top of
 * one another, so the trophy badge and the close button sit over the text column's top corners.
 * The view holds no state of its own, and tapping the close button is its only interaction.
 */
package app.ui.tournament

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.sizing.SizeScale
import com.summitgames.rummy.R
import model.TournamentResult
import services.AdsManager
import app.viewmodel.AppViewModel

@Composable
 fun TournamentResultView(appViewModel: AppViewModel, result: TournamentResult) {
    // Black at 0.4 alpha over the full size dims whatever lies behind the card.
    Surface(modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.4f)) {

            BoxWithConstraints {
                // The available width is read as a plain dp number so it can be scaled; for
                // example, 400 dp gives a 240 dp card.
                val maxWidth = this.maxWidth.value
                val actualWidth = (maxWidth * 0.6).toFloat()
                // Both shapes round the corners: the clip cuts drawing to 10 dp corners, while the
                // Surface shape is 5 percent of the card's smaller side.
                Surface(modifier = Modifier.width(actualWidth.dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp)),
                    shape = RoundedCornerShape(5),
                    color = Color.Black) {

                    // The following layouts share the surface's box and are drawn on top of each other.
                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        // The padding is applied after the size, so it eats into the 80-unit box,
                        // and the drawing gets the 64 units left after 8 on each side.
                        Image(painter = painterResource(id = R.drawable.tournamentwin),
                            contentDescription = null,
                            modifier = Modifier.size(width = SizeScale.scaleByDensity(80).dp,
                                height = SizeScale.scaleByDensity(80).dp)
                                .padding(horizontal = SizeScale.scaleByDensity(8).dp,
                                    vertical = SizeScale.scaleByDensity(8).dp))
                    }

                    Row(modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically) {
                        // The negative x offset moves the button left and the positive y moves it
                        // down from the top-right corner; clickable comes after offset, so the tap
                        // area follows the moved button.
                        Image(painter = painterResource(id = R.drawable.closebtn),
                            contentDescription = null,
                            modifier = Modifier.size(width = SizeScale.scaleByDensity(30).dp,
                                height = SizeScale.scaleByDensity(30).dp)
                                .offset(x = -SizeScale.scaleByDensity(6).dp,
                                    y = SizeScale.scaleByDensity(6).dp)
                                .clickable {
                                    // The ad is shown first and the reward claimed second, both on
                                    // every tap, even when the result's reward is zero.
                                    AdsManager.getInstance().showAd()
                                    appViewModel.claimReward()
                                })
                    }

                // This column is still inside the card Surface, so it overlaps the two rows above
                // it.
                Column(modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally) {

                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))

                    // The first spacer pushes the title down below the top edge, into the band
                    // where the badge and close button sit.
                    Text(text = stringResource(R.string.TOURNAMENT_RESULT),
                        fontSize = SizeScale.scaleByDensity(25).sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White)

                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(32).dp))

                    // Built by concatenation: for a rank of 3 and a tournament named Spring, it
                    // reads as the ranking label followed by "3 / Spring".
                    Text(text = stringResource(R.string.TOURNAMENT_RESULT_RANKING) + " " + result.rank
                            + " / " + result.tournament.name,
                        fontSize = SizeScale.scaleByDensity(17).sp,
                        fontWeight = FontWeight.Normal,
                        color = Color.White)

                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(8).dp))

                    Text(text = stringResource(R.string.TOURNAMENT_RESULT_SCORE) + " "
                            + result.score,
                        fontSize = SizeScale.scaleByDensity(17).sp,
                        fontWeight = FontWeight.Normal,
                        color = Color.White)

                    // The reward label, trophy icon and amount appear only for a positive reward,
                    // so zero or negative rewards show just the rank and score.
                    if (result.reward > 0) {
                        Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))

                        Text(text = stringResource(R.string.TOURNAMENT_RESULT_REWARD),
                            fontSize = SizeScale.scaleByDensity(20).sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White)

                        Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(4).dp))

                        Image(painter = painterResource(id = R.drawable.trophy_icon),
                            contentDescription = null,
                            modifier = Modifier.size(width = SizeScale.scaleByDensity(50).dp,
                                height = SizeScale.scaleByDensity(50).dp))

                        Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(4).dp))

                        Text(text = result.reward.toString(),
                            fontSize = SizeScale.scaleByDensity(20).sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White)
                    }

                    // The trailing spacer gives the card bottom padding, because the column's
                    // height wraps its content.
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))
                }
                }
            }
    }
}
