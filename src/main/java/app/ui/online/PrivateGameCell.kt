/*
 * Draws one tappable row for a private game: the game's name, a count of players against capacity
 * and, when the view model finds extra info for the game, a bordered chip with an avatar, an
 * optional badge and a coloured name. Tapping the row stores the game in the view model, both as
 * the selected value and by id, and then asks the app view model to open the players screen. Every
 * size and font size is passed through SizeScale.scaleByDensity.
 */
package app.ui.online

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.viewmodel.AppViewModel

import model.PrivateGame

import app.ui.sizing.SizeScale

import app.ui.resources.GameColorMapper
import app.ui.resources.GameIconResolver

@Composable
fun PrivateGameCellView(
    appViewModel: AppViewModel,
    viewModel: PrivateGameViewModel,
    game: PrivateGame
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(SizeScale.scaleByDensity(50).dp)
            .clickable {
                // Both selection writes come before the navigation call, so the selection is
                // already set when navigation is requested.
                viewModel.selectedGame().value = game
                viewModel.setSelectedGameId(game.id)
                appViewModel.navigateTo(AppViewModel.AppScreen.PrivateGamePlayers)
            }
    ) {
        // The row's scope hides the box's, so its width is taken here.
        val maxWidth = maxWidth
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = SizeScale.scaleByDensity(16).dp,
                    end = SizeScale.scaleByDensity(16).dp
                )
        ) {
            Text(
                text = game.name,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = SizeScale.scaleByDensity(20).sp,
                maxLines = 1,
                modifier = Modifier.width((maxWidth.value / 2.5).dp)
            )

            // The fixed gap keeps the count away from the name even if the weighted spacer below
            // gets no width.
            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))
            // The weighted spacer takes all leftover width, which pushes the count and the chip to
            // the end of the row.
            Spacer(modifier = Modifier.weight(1f))

            // The count shows the current list size against the stored maximum. For example, 3
            // joined players in a 6-player game reads "3 / 6".
            Text(
                text = "${game.players.size} / ${game.maxPlayers}",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = SizeScale.scaleByDensity(20).sp
            )

            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))

            // If no info is found for this game, the row shows only the name and the count.
            val info = viewModel.findGameInfo(game)
            if (info != null) {
                // The badge name is lowercased before lookup, and the id that comes back is
                // checked for a negative value before it is drawn.
                val iconRes = GameIconResolver.badgeResId(
                    info.badge.lowercase(),
                    LocalContext.current
                )

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .border(
                            SizeScale.scaleByDensity(1).dp,
                            Color.Gray.copy(alpha = 0.3f),
                            RoundedCornerShape(20)
                        )
                        .padding(
                            start = SizeScale.scaleByDensity(8).dp,
                            top = SizeScale.scaleByDensity(2).dp,
                            end = SizeScale.scaleByDensity(8).dp,
                            bottom = SizeScale.scaleByDensity(2).dp
                        )
                ) {
                    // The Box stacks its children, so the badge is drawn over the avatar's
                    // bottom-end corner.
                    Box {
                        Image(
                            painter = painterResource(id = GameIconResolver.avatarResId(info.avatar, LocalContext.current)),
                            contentDescription = null,
                            modifier = Modifier
                                .size(
                                    width = SizeScale.scaleByDensity(40).dp,
                                    height = SizeScale.scaleByDensity(40).dp
                                )
                        )

                        // A negative id means no badge drawable was found
                        if (iconRes >= 0) {
                            // The badge is 16 units against the avatar's 40, so it covers only a
                            // corner of the avatar.
                            Image(
                                painter = painterResource(id = iconRes),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(
                                        width = SizeScale.scaleByDensity(16).dp,
                                        height = SizeScale.scaleByDensity(16).dp
                                    )
                                    .align(Alignment.BottomEnd)
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))

                    // The display name takes its colour from the info's nameColor through
                    // GameColorMapper, not the white used for the row's other texts.
                    Text(
                        text = info.name,
                        color = GameColorMapper.colorOf(info.nameColor),
                        fontWeight = FontWeight.Bold,
                        fontSize = SizeScale.scaleByDensity(20).sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}
