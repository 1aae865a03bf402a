/*
 * Draws one row of a tournament ranking list: the player's position, avatar with an optional
 * badge, name in its mapped color, and score with games played out of the tournament total. Every
 * height, width and font size goes through SizeScale.scaleByDensity. The selected flag changes
 * only the row background.
 */
package app.ui.tournament

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import model.GameInfo as Player
import model.Tournament
import app.ui.resources.GameColorMapper
import app.ui.resources.GameIconResolver
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel

import com.summitgames.rummy.R

import java.util.Locale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Composable
fun PlayerTournamentCell(
    appViewModel: AppViewModel,
    player: Player,
    tournament: Tournament,
    position: Int,
    selected: Boolean
) {
    // Drawable id of the badge shown over the avatar; negative when there is none
    val badge = GameIconResolver.badgeResId(player.badge.lowercase(Locale.ROOT), LocalContext.current)

    // A selected row gets a gray background; other rows stay transparent so the list's own
    // background shows through.
    val rowColor = if(selected) {
        Color.Gray
    } else {
        Color.Transparent
    }

    val textColor = Color.White

    Row(
        modifier = Modifier.fillMaxWidth().height(SizeScale.scaleByDensity(50).dp).background(rowColor),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The position sits in a fixed-width column, so one-digit and two-digit ranks leave the
        // avatars lined up.
        Text(text = position.toString(), modifier = Modifier.width(SizeScale.scaleByDensity(60).dp), color = textColor, fontSize = SizeScale.scaleByDensity(20).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)

        // The avatar is drawn first and the badge second, so the badge lands on top of the
        // avatar's bottom-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            Image(painter = painterResource(GameIconResolver.avatarResId(player.avatar, LocalContext.current)), contentDescription = null, modifier = Modifier.size(SizeScale.scaleByDensity(45).dp, SizeScale.scaleByDensity(45).dp))
            // The guard keeps painterResource from being called with the negative "no badge" id.
            if(badge >= 0) {
                Image(painter = painterResource(badge), contentDescription = null, modifier = Modifier.size(SizeScale.scaleByDensity(16).dp, SizeScale.scaleByDensity(16).dp).align(Alignment.BottomEnd))
            }
        }

        Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))

        // The name takes a fraction of the width left to it and is cut to one line, so long names
        // cannot push the score column away.
        Text(text = player.name, modifier = Modifier.fillMaxWidth(0.6f), color = GameColorMapper.colorOf(player.nameColor), fontSize = SizeScale.scaleByDensity(20).sp, fontWeight = FontWeight.Bold, maxLines = 1)

        // This weighted spacer takes all leftover width and pushes the score column to the right
        // edge.
        Spacer(modifier = Modifier.weight(1f))

        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.End) {
            // The label and the value are joined by a space, e.g. a score of 120 gives "<label>
            // 120".
            Text(text = stringResource(R.string.TOURNAMENT_CELL_SCORE) + " " + player.score, color = Color.White, fontSize = SizeScale.scaleByDensity(15).sp, fontWeight = FontWeight.Normal)

            // For example, 3 games played in a 10-game tournament gives "<label> 3 / 10".
            Text(text = stringResource(R.string.TOURNAMENT_NB_GAME_PLAYED) + " " + player.gamesPlayed + " / " + tournament.totalGames, color = Color.White, fontSize = SizeScale.scaleByDensity(12).sp, fontWeight = FontWeight.Normal, maxLines = 1)
        }

        // This trailing gap keeps the right-aligned score column off the edge of the row.
        Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))
    }
}
