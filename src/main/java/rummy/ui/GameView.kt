package rummy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.rummy.GamePlayer
import app.rummy.GameState
import app.rummy.OnlineGameDeal
import app.ui.resources.GameIconResolver
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import engine.GameManager
import meld.MeldBoard
import shop.ShopViewModel

/** Where the badges sit for 2, 3 and 4 players: this device's seat bottom left, the others where the board fans their cards. */
private val seatAlignments = listOf(
    listOf(Alignment.BottomStart, Alignment.TopCenter),
    listOf(Alignment.BottomStart, Alignment.TopCenter, Alignment.CenterEnd),
    listOf(Alignment.BottomStart, Alignment.CenterStart, Alignment.TopCenter, Alignment.CenterEnd),
)

/**
 * The game screen: the table (cards, melds and piles), the players' badges at their seats, the sort
 * and undo buttons, the meld points counter, the reaction control and its panel, the game's message,
 * the scores of the deal and of the game over the table, and
 * the leave-game dialog that back or the home button opens. Before the deal starts it sets the table
 * up: the game view model registered, the board with this screen's coroutine scope and size, and the
 * meld board on the deal. A tap on the table goes to the deal: it lays the picked cards on the meld
 * under it, or is the tap the deal waits for.
 */
@Composable
fun GameView(appViewModel: AppViewModel, gameViewModel: GameViewModel) {
    val manager = GameManager.instance
    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current.density
    val leaving = remember { mutableStateOf(false) }
    BackHandler(appViewModel.screen.value == AppViewModel.AppScreen.Game) { leaving.value = true }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(appViewModel.themeColor().value)
            .pointerInput(Unit) { detectTapGestures { (manager.deal as? OnlineGameDeal)?.handleTap(it / density) } }
    ) {
        val meldBoard = remember { MeldBoard() }
        val board = remember {
            manager.register(gameViewModel)
            GameBoardViewModel().apply {
                coroutineScope = scope
                setHandWidth(maxWidth.value)
                setHandHeight(maxHeight.value)
                this.configuration = configuration
                (manager.deal as OnlineGameDeal).meldBoard = meldBoard
                meldBoard.attach(this)
            }
        }
        GameBoardView(appViewModel, board, gameViewModel, manager.save as GameState, meldBoard)

        val players = manager.deal.players
        players.forEachIndexed { seat, player ->
            Column(
                Modifier.align(seatAlignments[players.size - 2][seat]).padding(scaleByDensity(12).dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GamePlayerView(appViewModel, gameViewModel, player as GamePlayer)
                // A player left with one card shows the card badge for a moment
                AnimatedVisibility(player.viewModel.cardVisible.value, enter = fadeIn(), exit = fadeOut(), content = GamePlayerViewComposables.lastCardBadge)
            }
        }

        // Under the home button: the sort of the hand, the undo while the last action can be cancelled,
        // and the points of the melds laid before opening against the points the opening needs (clear of the board's Pass pill)
        Column(Modifier.align(Alignment.TopStart).padding(scaleByDensity(8).dp), Arrangement.spacedBy(scaleByDensity(4).dp)) {
            Image(
                painterResource(R.drawable.ic_home), null,
                Modifier.size(scaleByDensity(32).dp).clickable { leaving.value = true }
            )
            AnimatedVisibility(board.getDrawPhaseActive().value, enter = fadeIn(), exit = fadeOut()) {
                TableButton(R.string.SORT) { (manager.deal as OnlineGameDeal).toggleSortMode() }
            }
            AnimatedVisibility(gameViewModel.dropEnabled.value, enter = fadeIn(), exit = fadeOut()) {
                TableButton(R.string.UNDO) { (manager.deal as OnlineGameDeal).cancelLastEvent() }
            }
            AnimatedVisibility(gameViewModel.showCounter.value, enter = fadeIn(), exit = fadeOut()) {
                Text(gameViewModel.statusText.value, color = Color.White, fontSize = scaleByDensity(18).sp, fontWeight = FontWeight.Bold)
            }
        }

        // Above this device's seat, the reaction control: a tap opens the panel of the reactions the player can use
        val usable = viewModel<ShopViewModel>().reactions.value.filter { !it.isLocked }
        val panel = gameViewModel.reactions().visible
        Row(Modifier.align(Alignment.BottomStart).padding(start = scaleByDensity(12).dp, bottom = scaleByDensity(56).dp), Arrangement.spacedBy(scaleByDensity(8).dp)) {
            ReactionImage(usable.first().iconName, R.string.SHOP_REACTION_SECTION) { panel.value = !panel.value }
            AnimatedVisibility(panel.value, enter = fadeIn(), exit = fadeOut()) {
                Row(Modifier.background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(20.dp)).padding(scaleByDensity(6).dp), Arrangement.spacedBy(scaleByDensity(8).dp)) {
                    usable.forEach { ReactionImage(it.iconName) { gameViewModel.showReaction(it.iconName) } }
                }
            }
        }

        val message = gameViewModel.message().value
        AnimatedVisibility(
            message != null,
            Modifier.align(Alignment.Center).height(scaleByDensity(44).dp),
            enter = fadeIn(),
            exit = fadeOut(),
            content = GameBoardViewComposables.messageBackdrop
        )
        if (message != null) {
            Text(
                message, Modifier.align(Alignment.Center).padding(horizontal = scaleByDensity(24).dp),
                color = Color.White, fontSize = scaleByDensity(16).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
            )
        }

        AnimatedVisibility(gameViewModel.getReadyState().value, enter = fadeIn(), exit = fadeOut(), content = GameViewComposables.gameScoreContent)
        AnimatedVisibility(gameViewModel.getRoundOver().value, enter = fadeIn(), exit = fadeOut(), content = GameViewComposables.endGameScoreContent)
    }

    if (leaving.value) {
        val colors = ButtonDefaults.buttonColors(backgroundColor = appViewModel.themeColor().value)
        AlertDialog(
            onDismissRequest = { leaving.value = false },
            text = GameViewComposables.leaveGameLambda,
            confirmButton = {
                // Leaving ends the table and the local menu shows; the save stays for Continue
                Button(onClick = {
                    leaving.value = false
                    gameViewModel.endTurn(true)
                    manager.finish(false)
                }, colors = colors, content = GameViewComposables.yesButtonLambda)
            },
            dismissButton = { Button(onClick = { leaving.value = false }, colors = colors, content = GameViewComposables.noButtonLambda) }
        )
    }
}

/** A control of the table, in the style of the board's Pass pill. */
@Composable
private fun TableButton(text: Int, onClick: () -> Unit) {
    Button(
        onClick, shape = RoundedCornerShape(20.dp), elevation = ButtonDefaults.elevation(16.dp),
        colors = ButtonDefaults.buttonColors(backgroundColor = MaterialTheme.colors.background)
    ) { Text(stringResource(text), color = Color.Black) }
}

/** A reaction's icon that takes a tap, described by [description] or else by the reaction's name. */
@Composable
private fun ReactionImage(name: String, description: Int? = null, onClick: () -> Unit) {
    Image(
        painterResource(GameIconResolver.getReactionIcon(name, LocalContext.current)), description?.let { stringResource(it) } ?: name,
        Modifier.size(scaleByDensity(30).dp).clickable(onClick = onClick)
    )
}
