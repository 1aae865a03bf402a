/*
 * Draws one row for a player: an optional count, the avatar with an optional badge in its corner,
 * the name in its mapped color, then a coin icon and coin total pushed to the right edge. Sizes go
 * through scaleByDensity, and scale multiplies only the row height and the image sizes, not the
 * text sizes or the fixed text widths.
 */
package app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ui.sizing.scaleByDensity

import model.GameInfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import app.ui.resources.GameColorMapper
import app.ui.resources.GameIconResolver

import com.summitgames.rummy.R

import app.viewmodel.AppViewModel

/**
 * highlighted only switches the row background between gray and transparent. For example, scale 2
 * asks scaleByDensity for a row height of 100 and an avatar size of 90.
 */
@Composable
fun PlayerCell(appViewModel: AppViewModel, player: GameInfo, count: Int,
                highlighted: Boolean, scale: Int = 1) {
    // The badge name is lowercased before lookup; a negative id means no badge image is drawn.
    val badgeId = GameIconResolver.badgeResId(player.badge.lowercase(), LocalContext.current)
    // Player cell
    Row(modifier = Modifier
        .fillMaxWidth()
        .height(scaleByDensity(scale * 50).dp)
        .background(
            if (highlighted) Color.Gray else Color.Transparent,
        )
        , verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center
    ) {
        // With a count of zero or less, nothing takes its place, so the avatar and name start
        // further left.
        if (count > 0 ) {
            Text(text = count.toString(),
                modifier = Modifier.width(scaleByDensity(90).dp),
                color = Color.White,
                fontSize = scaleByDensity(25).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }
        // Later children in the Box draw on top, so the badge overlays the avatar's bottom-end
        // corner.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart)
        {
            Image(
                painter = painterResource(GameIconResolver.avatarResId(player.avatar, LocalContext.current)),
                contentDescription = null,
                modifier = Modifier.size(scaleByDensity(scale * 45).dp, scaleByDensity(scale * 45).dp)
            )
            if (badgeId >= 0) {
                Image(
                    painter = painterResource(badgeId),
                    contentDescription = null,
                    modifier = Modifier
                        .size(scaleByDensity(scale * 16).dp, scaleByDensity(scale * 16).dp)
                        .align(Alignment.BottomEnd)
                )
            }

        }
        Spacer(modifier = Modifier.width(scaleByDensity(16).dp))
        Text(text = player.name,
            color = GameColorMapper.colorOf(player.nameColor),
            fontSize = scaleByDensity(20).sp,
            fontWeight = FontWeight.Bold
        )
        // The weighted spacer takes all leftover width, pushing the coin icon and amount to the
        // end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.coins),
            contentDescription = null,
            modifier = Modifier.size(scaleByDensity(scale * 25).dp, scaleByDensity(scale * 25).dp)
        )
        Spacer(modifier = Modifier.width(scaleByDensity(16).dp))
        // A fixed width keeps coin amounts of different lengths starting in the same column across
        // rows.
        Text(text = player.coins.toString(),
            modifier = Modifier.width(scaleByDensity(80).dp),
            color = Color.White,
            fontSize = scaleByDensity(20).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start)
    }
}
