/*
 * Draws one seat's badge on the table: the avatar with its country flag, the name in its colour
 * with the hand's card count, the tournament rank in tournament mode, and the timer rings, spinner
 * and reaction icon around it. Almost every value is read from the GamePlayer and the state
 * holders of its viewModel, so the badge redraws as they change. Whether the seat counts as human
 * is fixed at first composition, and that choice decides both the flag and the avatar.
 * GameIconResolver turns the country, avatar and reaction names into drawable ids, and
 * GameColorMapper turns the name colour string into a Color.
 */
package rummy.ui

import androidx.compose.ui.platform.LocalContext

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Spacer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut

import androidx.compose.material.Text
import androidx.compose.material.CircularProgressIndicator

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.summitgames.rummy.R
import app.rummy.GamePlayer
import game.board.PlayerType

import app.ui.sizing.scaleByDensity

import engine.GameManager
import engine.GameMode
import app.viewmodel.AppViewModel

import app.ui.resources.GameIconResolver
import app.ui.resources.GameColorMapper

/**
 * The caller places the badge through modifier; GameView wraps each one in a Column aligned to the
 * seat's position.
 */
@Composable
fun GamePlayerView(
    appViewModel: AppViewModel,
    gameViewModel: GameViewModel,
    player: GamePlayer,
    modifier: Modifier = Modifier,
){
    // remember has no keys, so this is worked out once per composition and is not recomputed if
    // the player type or game mode later changes. In Tournament and Multiplayer every seat is
    // shown as human.
    val isHumanPlayer = remember{
        // For example, an AI seat in Multiplayer mode still counts as human here, so it gets its
        // country flag and resolved avatar rather than the bot drawable. Outside Tournament and
        // Multiplayer, only the player type decides.
        player.playerType == PlayerType.Human || GameManager.instance.mode == GameMode.Tournament || GameManager.instance.mode == GameMode.Multiplayer
    }
    // -1 means no flag. Bots never get one, and the flag is only drawn when the id is
    // non-negative.
    val countryFlag = if (isHumanPlayer){
        // The country is lowercased before the lookup, so "FR" and "fr" resolve to the same flag.
        GameIconResolver.flagResId(player.country.lowercase(), LocalContext.current)
    }else{
        -1
    }


    val playerAvatar = if(isHumanPlayer){
        // The id returned here goes straight to painterResource with no guard, unlike the flag's
        // id.
        GameIconResolver.avatarResId(
            player.avatar,
            LocalContext.current,
        )
    }
    else{
        // Bots always use the fixed bot drawable, whatever player.avatar holds.
        R.drawable.ic_player_bot_short
    }
    // This Box anchors three layers: the centred avatar-and-name row, the timer slot pinned
    // top-left, and the spinner and reaction overlays pinned top-end.
    Box(
        modifier = modifier
    ) {
        // The content row is centred in the Box, so its position follows whatever size the
        // caller's modifier gives the badge.
        Row(
            modifier = Modifier.align(Alignment.Center),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ){ // AVATAR + RANK
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                Box {
                    // The avatar is 30 scaled units square. The flag drawn later in the same Box
                    // paints over its bottom-end corner.
                    Image(
                        painter = painterResource(playerAvatar),
                        contentDescription = null,
                        modifier = Modifier
                            .size(
                                width = scaleByDensity(30).dp,
                                height = scaleByDensity(30).dp
                            )
                    )
                    // This guard keeps the -1 marker out of painterResource.
                    if (countryFlag >= 0){
                        // The flag is 14 units, and the offset applied after sizing moves it 4
                        // right and 4 down, so it sticks out past the avatar's corner.
                        Image(
                            painter = painterResource(countryFlag),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .size(
                                    width = scaleByDensity(14).dp,
                                    height = scaleByDensity(14).dp
                                )
                                .offset(scaleByDensity(4).dp, scaleByDensity(4).dp)
                        )
                    }
                }

            }
            Spacer(
                modifier = Modifier.width(scaleByDensity(5).dp)
            )
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // weight(1f, false) lets a long name shrink to leave room for the card count,
                    // without stretching a short one. maxLines 1 keeps it on a single line.
                    Text(
                        text = player.name,
                        modifier = Modifier.weight(1f, false),
                        color = GameColorMapper.colorOf(player.nameColor),
                        fontSize = scaleByDensity(16).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Start,
                        maxLines = 1
                    )
                    Spacer(
                        modifier = Modifier.width(scaleByDensity(4).dp)
                    )
                    // The count reads handCount from the player's view model, so drawing or
                    // playing a card updates it; a hand of 7 shows "(7)". IntrinsicSize.Min keeps
                    // the slot as narrow as the text.
                    Text(
                        text = "(${player.viewModel.handCount.value})",
                        modifier = Modifier.width(IntrinsicSize.Min),
                        color = Color.Gray,
                        fontSize = scaleByDensity(14).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
                // TOURNAMENT MODE
                if(GameManager.instance.mode.isTournament()) {
                    // This tournament test calls mode.isTournament() on every composition, unlike
                    // the remembered test above, so the rank row follows a later change of mode.
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_tournament_rank),
                            contentDescription = null,
                            modifier = Modifier
                                .size(
                                    width = scaleByDensity(10).dp,
                                    height = scaleByDensity(10).dp
                                )
                        )
                        Spacer(
                            modifier = Modifier.width(scaleByDensity(4).dp)
                        )
                        // The rank is shown as a plain number beside the 10-unit rank icon.
                        Text(
                            text = player.rank.toString(),
                            color = Color.White,
                            fontSize = scaleByDensity(12).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
        // This 18-unit slot is pinned top-left and shifted left by its own width, so the
        // indicators sit just outside the view's left edge.
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .size(
                    width = scaleByDensity(18).dp,
                    height = scaleByDensity(18).dp
                )
                .offset(x = -(scaleByDensity(18).dp))
        ){
            // The opened and ready indicators are separate checks and may both draw at once,
            // centred on each other. The 6-unit stroke on a 12-unit ring makes the arc look nearly
            // solid.
            if(player.viewModel.turnTimerActive.value){
                // turnProgress holds a Double that is converted to the Float the indicator takes.
                // A value of 0.25 fills a quarter of the ring.
                CircularProgressIndicator(
                    progress =  (player.viewModel.turnProgress.value).toFloat(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(
                            width = scaleByDensity(12).dp,
                            height = scaleByDensity(12).dp
                        ),
                    color = Color.White,
                    strokeWidth = scaleByDensity(6).dp
                )
            }
            // The full ring at alpha 0.2 acts as a track. progress2 is drawn after it so the
            // brighter arc stays on top.
            if(player.viewModel.globalTimerActive.value){
                CircularProgressIndicator(
                    progress =  1f,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(
                            width = scaleByDensity(18).dp,
                            height = scaleByDensity(18).dp
                        ),
                    color = Color.White.copy(alpha = 0.2f),
                    strokeWidth = scaleByDensity(3).dp
                )
                // globalProgress draws over the faint track at alpha 0.6 with the same 18-unit
                // size and 3-unit stroke; 0.5 shows a half arc on the full ring.
                CircularProgressIndicator(
                    progress =  (player.viewModel.globalProgress.value).toFloat(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(
                            width = scaleByDensity(18).dp,
                            height = scaleByDensity(18).dp
                        ),
                    color = Color.White.copy(alpha = 0.6f),
                    strokeWidth = scaleByDensity(3).dp
                )
            }
        }
        // Offsets and size here are plain dp, not scaleByDensity, so they don't scale like the
        // rest of the view. The spinner and the emote below share the top-end corner and overlap
        // if both are visible.
        AnimatedVisibility(
            visible = player.viewModel.pileVisible.value,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(20.dp, -(25.dp)),
            enter = fadeIn(),
            exit = fadeOut(),
            content = {
                CircularProgressIndicator(
                    modifier = Modifier.size(width = 25.dp, height = 25.dp),
                    color = Color.White
                )
            }
        )

        // The icon is looked up from reactionText whenever the content recomposes, so a new
        // reaction text swaps the icon while it is visible. Its offset of 20 and -20 sits 5 dp
        // lower than the spinner's.
        AnimatedVisibility(
            visible = player.viewModel.reactionVisible.value,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(20.dp, -(20.dp)),
            enter = fadeIn(),
            exit = fadeOut(),
            content = {
                Image(
                    painter = painterResource(
                        GameIconResolver.getReactionIcon(player.viewModel.reactionText.value!!, LocalContext.current)
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(
                            width = scaleByDensity(25).dp,
                            height = scaleByDensity(25).dp
                        ),
                )
            }
        )


    }

}
