/*
 * Draws one row of a private game's player list: the avatar with a country flag on its corner, the
 * name in a mapped color, a coin icon with the score, and, when `canAccept` is set, accept and
 * refuse buttons. Each avatar, flag, name, coin and score element drops to 75% opacity for an
 * offline player, but the two buttons do not. The row keeps no state of its own, and taps go
 * straight to the caller's `didAccept` and `didRefuse` lambdas.
 */
package app.ui.online

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import com.summitgames.rummy.R
import model.GameInfo
import app.ui.resources.GameColorMapper
import app.ui.resources.GameIconResolver
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel

@Composable
fun PrivateGamePlayerCell(
    appViewModel: AppViewModel,
    player: GameInfo,
    canAccept: Boolean,
    didAccept: () -> Unit,
    didRefuse: () -> Unit
) {
    // An empty slot gets -1 here. The `flagId >= 0` check further down treats that as "no flag",
    // so no country lookup happens for empty slots. The country code is lowercased before it is
    // resolved.
    val flagId = if (!player.isEmpty) GameIconResolver.flagResId(player.country.lowercase(), LocalContext.current) else -1

    // Empty slots fall back to a fixed placeholder avatar drawable
    val avatarId = if (!player.isEmpty) GameIconResolver.avatarResId(player.avatar, LocalContext.current) else R.drawable.avatar_placeholder

    // The row has a fixed height of 50 and 16 of padding on each side, all scaled by density.
    // Every other size is scaled the same way, except the plain 16.dp gap after the avatar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height = SizeScale.scaleByDensity(50).dp)
            .padding(start = SizeScale.scaleByDensity(16).dp, end = SizeScale.scaleByDensity(16).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The Box stacks the flag over the avatar so the flag can be pinned to the avatar's
        // top-right corner.
        Box {
            Image(
                modifier = Modifier
                    .size(width = SizeScale.scaleByDensity(40).dp, height = SizeScale.scaleByDensity(40).dp)
                    .alpha(if (player.isOffline) 0.75f else 1.0f),
                painter = painterResource(id = avatarId),
                contentDescription = null
            )

            // The flag is drawn only for a non-negative resource id, so the -1 set for empty slots
            // leaves the avatar without a flag.
            if (flagId >= 0) {
                Image(
                    modifier = Modifier
                        .size(width = SizeScale.scaleByDensity(16).dp, height = SizeScale.scaleByDensity(16).dp)
                        .align(alignment = Alignment.TopEnd)
                        .alpha(if (player.isOffline) 0.75f else 1.0f),
                    painter = painterResource(id = flagId),
                    contentDescription = null
                )
            }
        }
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = player.name,
            fontSize = SizeScale.scaleByDensity(20).sp,
            fontWeight = FontWeight.Bold,
            color = GameColorMapper.colorOf(player.nameColor),
            modifier = Modifier
                .alpha(if (player.isOffline) 0.75f else 1.0f)
        )
        // This weighted spacer takes up all the free width. It pushes the coin, the score and any
        // buttons to the trailing edge, while the name stays next to the avatar.
        Spacer(modifier = Modifier.weight(1f))
        Image(
            modifier = Modifier
                .size(width = SizeScale.scaleByDensity(25).dp, height = SizeScale.scaleByDensity(25).dp)
                .alpha(if (player.isOffline) 0.75f else 1.0f),
            painter = painterResource(id = R.drawable.ic_game_gold_coin),
            contentDescription = null
        )

        Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))

        // The score has a fixed width and right alignment, so numbers end at the same x in every
        // row; for example, 7 and 1250 share a right edge.
        Text(
            text = player.score.toString(),
            color = Color.White,
            fontSize = SizeScale.scaleByDensity(20).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier
                .width(SizeScale.scaleByDensity(80).dp)
                .alpha(if (player.isOffline) 0.75f else 1.0f)
        )

        // Buttons appear only when both conditions hold. An online player, or a `canAccept` of
        // false, shows no buttons, and the score then ends the row.
        if (canAccept && player.isOffline) {
            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(16).dp))
            // Every tap calls `didAccept` once.
            Image(
                modifier = Modifier
                    .size(width = SizeScale.scaleByDensity(35).dp, height = SizeScale.scaleByDensity(35).dp)
                    .clickable(onClick = { didAccept() }),
                painter = painterResource(id = R.drawable.ic_game_modal_accept),
                contentDescription = null
            )
            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(10).dp))
            // Every tap calls `didRefuse`, mirroring the accept button at the same size.
            Image(
                modifier = Modifier
                    .size(width = SizeScale.scaleByDensity(35).dp, height = SizeScale.scaleByDensity(35).dp)
                    .clickable(onClick = { didRefuse() }),
                painter = painterResource(id = R.drawable.ic_game_modal_refuse),
                contentDescription = null
            )
        }
    }
}
