/*
 * Draws the rummy game board as one Compose screen. Melds and cards are placed from animated
 * frames and motion values that the view models hold, and the draw pile, discard slot and pass
 * label are overlaid on top. On entering composition the screen clears whatever board view model
 * GameManager still holds and stores the saved state of an active deal. After the first layout it
 * hands the configuration and meld board to the online deal and attaches this board to it. Taps
 * and drags on hand cards go to the board view model, while pile taps go to the deal's
 * handleQuickPlay.
 */
package rummy.ui

import android.annotation.SuppressLint
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.summitgames.rummy.R
import kotlin.math.roundToInt
import app.ui.sizing.SizeScale
import game.board.GameBoard
import engine.GameManager
import app.rummy.GameState
import app.viewmodel.AppViewModel
import app.rummy.OnlineGameDeal
import meld.BoardScale
import meld.MeldBoard
import app.card.CardView
import app.card.CardViewModel.CardZone

/**
 * Recomposes from the view models' observable values and pushes the available size back into the
 * board on every pass. This means the board's hand size and the drawn positions always come from
 * the same layout pass.
 */
@SuppressLint("UnusedBoxWithConstraintsScope")
@Composable
fun GameBoardView(appViewModel:AppViewModel,
                  viewModel:GameBoard,
                  gameVM:GameViewModel,
                  stateDeal:GameState,meldOrganizer:MeldBoard) {

    // A single interaction source is shared by every hand card's clickable, since none of them
    // shows an indication.
    val interactionSource = remember { MutableInteractionSource() }
    // rememberCoroutineScope returns the same scope across recompositions and cancels it when this
    // composable leaves composition, so work the board launches in it ends with the screen.
    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Reassigned on every recomposition, but it is always the same remembered scope.
    viewModel.coroutineScope = coroutineScope

    // The constant key makes the body run once per entry into composition and onDispose run once
    // on leaving.
    DisposableEffect(true) {
        val deal = GameManager.getInstance().deal
        // Runs before this screen's own onDispose clears the reference, so a board left over from
        // an earlier screen is released first.
        GameManager.getInstance().boardViewModel?.onCleared()
        // The saved state is replaced only while the deal is active; otherwise the earlier save is
        // kept.
        if (deal.isActive()) {
            GameManager.getInstance().save = stateDeal
        }
        onDispose {
            // remove link to old viewmodel
            GameManager.getInstance().setBoardViewModel(null)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
    ) {

        // maxWidth.value is in dp, not pixels, and these setters run on every recomposition of the
        // box so the board follows size changes.
        viewModel.setHandWidth(this.maxWidth.value)
        viewModel.setHandHeight(this.maxHeight.value)

        // The constant key keeps this from rerunning on recomposition, so attach happens once per
        // screen entry.
        LaunchedEffect(true) {
            // only called once after screen has recomposed
            viewModel.configuration = configuration
            // The `as` cast throws ClassCastException if the current deal is not an
            // OnlineGameDeal.
            val deal: OnlineGameDeal = GameManager.getInstance().deal as OnlineGameDeal
            // The meld board must be stored on the deal before the next line, which reads it back
            // through the deal to attach the board.
            deal.meldBoard = meldOrganizer;
            (GameManager.getInstance().deal as OnlineGameDeal).meldBoard?.let{ it.attach(viewModel) }
        }


        // All board content, including melds, cards, piles and the pass label, is drawn only while
        // isActive() returns false.
        if (!GameManager.getInstance().deal.isActive()) {
            // draw the melds
            meldOrganizer.getMelds().forEach {
                // Each meld is sized from its frame and offset from the top-left by its
                // animatable's current value, both rounded to whole dp (for example, x = 12.6
                // becomes 13.dp). Melds are layered by getTint().
                meld.MeldView(
                    view = it,
                    modifier = Modifier
                        .size(it.getFrame().width.roundToInt().dp, it.getFrame().height.roundToInt().dp)
                        .offset(it.getSizeAnimatable().value.x.roundToInt().dp, it.getSizeAnimatable().value.y.roundToInt().dp)
                        .zIndex(it.getTint().toFloat())
                )
            }

            // cards are layered by their zIndex
        for (card in viewModel.getCards())
            {
                // Card offsets are measured from the centre of the box because of align(Center).
                // Reading the motion values here recomposes the card as they animate. A card with
                // isVisible false keeps its place and layout at alpha 0.
                val cardModifier = Modifier
                        .align(Alignment.Center)
                        .offset(x = card.motion.offset.value.x.roundToInt().dp, y = card.motion.offset.value.y.roundToInt().dp)
                        .scale(card.motion.scale.value)
                        .rotate(card.motion.rotation.value)
                        .alpha(if (card.isVisible) 1f else 0f)
                        .zIndex(card.zIndex.toFloat())
                        .let {
                            if (card.zone == CardZone.Hand)
                                // Keyed on the card, so the gesture detector restarts when
                                // another card takes this place. Only cards in the hand get
                                // drag handling.
                                it.pointerInput(card) {
                                    // Nothing happens on drag start. Both a finished and a
                                    // cancelled drag call beginDrag(card), and each move passes
                                    // the pointer change and delta to didDrag. The casts throw if
                                    // the board is not a GameBoardViewModel.
                                    detectDragGestures(
                                        onDragStart = {},
                                        onDragEnd = { (viewModel as GameBoardViewModel).beginDrag(card) },
                                        onDragCancel = { (viewModel as GameBoardViewModel).beginDrag(card) },
                                        onDrag = { change, dragAmount -> (viewModel as GameBoardViewModel).didDrag(card, change, dragAmount) }
                                    )
                                }
                            else it
                        }
                        .let {
                            // Only hand cards are tappable. A disabled hand card still receives
                            // the click, but the tap is dropped before it reaches onCardTapped.
                            if (card.zone == CardZone.Hand)
                                it.clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = {
                                        if(!card.isDisabled) {
                                            // check if gesture-enabled so that disabled cards can be shown
                                            viewModel.onCardTapped(card)
                                        }
                                    }
                                )
                            else it
                        }
                // CardView receives the fully built modifier, so position, transform, layering and
                // input all come from the chain above.
                CardView(appViewModel, card, cardModifier)
            }

            // The frame of the pile column (draw pile over discard slot), at the pileX worked out below
            AnimatedVisibility(
                visible = (viewModel as GameBoardViewModel).getDrawPhaseActive().value,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset((-(maxWidth.value / 2) + meldOrganizer.boardRect.width / 2).dp, 0.dp),
                enter = fadeIn(),
                exit = fadeOut(),
                content = GameBoardViewComposables.pileColumnFrame
            )

            // The pile area and its overlays exist only while the draw phase flag is true.
            if((viewModel as GameBoardViewModel).getDrawPhaseActive().value){
                // Card dimensions are the base card size times the board's card scale, and the
                // same product sizes the pile image and the discard tap box below.
                val cardWidth = GameBoard.cardSize.width * BoardScale.cardScale
                val cardHeight = GameBoard.cardSize.height * BoardScale.cardScale
                // pileX works out to -(maxWidth/2) + boardRect.width/2, the same offset used by
                // the pile column frame above. With maxWidth 800, board width 120 and card width
                // 60, spare is 60 and pileX = -400 + 30 + 30 = -340, so the pile centre sits 60 dp
                // from the left edge.
                val spareWidth = meldOrganizer.boardRect.width - cardWidth
                // horizontal position of the piles, measured from the centre of the board
                val pileX = -(maxWidth.value / 2) + cardWidth / 2 + spareWidth / 2
                val halfHeight = cardHeight / 2
                // Offsets from centre: with card height 80, pileY is -40 and discardY is +40. The
                // draw pile's bottom edge therefore meets the discard slot's top edge on the
                // vertical centre line.
                val pileY = -halfHeight
                val discardY = pileY + cardHeight
                // The discard slot's frame while no card lies on it
                AnimatedVisibility(
                    visible = gameVM.discardPile.isEmpty(),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(pileX.dp, discardY.dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = GameBoardViewComposables.discardSlotFrame
                )
                // The draw pile shows the card back. Tapping it calls handleQuickPlay(0) on an
                // online deal; any other deal type ignores the tap.
                Image(
                    painter = painterResource(id = R.drawable.cardback), // set the image source
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(GameBoard.cardSize.width.dp * BoardScale.cardScale, GameBoard.cardSize.height.dp * BoardScale.cardScale)
                        .zIndex(GameBoardViewModel.cardGap)
                        .offset(pileX.dp, pileY.dp)
                        .clickable(
                            enabled = true,
                            onClick = {
                                val deal = GameManager.getInstance().deal
                                if(deal is OnlineGameDeal){
                                    deal.handleQuickPlay(0)
                                }
                            },
                        )
                )
                // This value grows with the discard pile, so the tap box and highlight move up one
                // layer per discard. For example, three discards put them at baseZIndex + 4.
                val topOfDiscardPile=gameVM.discardPile.size + GameBoardViewModel.baseZIndex
                // This is a transparent tap target over the discard slot. It sits above the
                // discard pile's cards, and tapping it calls handleQuickPlay(1) on an online deal.
                Box(modifier = Modifier
                    .align(Alignment.Center)
                    .size(GameBoard.cardSize.width.dp * BoardScale.cardScale, GameBoard.cardSize.height.dp * BoardScale.cardScale)
                    .zIndex(topOfDiscardPile + 1f)
                    .offset(pileX.dp, discardY.dp)
                    .clickable(
                        enabled = true,
                        onClick = {
                            val deal = GameManager.getInstance().deal
                            if(deal is OnlineGameDeal){
                                deal.handleQuickPlay(1)
                            }
                        },
                    )) {
                    // While drawHighlight is true, a translucent black rounded panel filling 95%
                    // of the slot shows the discard prompt over the pile.
                    AnimatedVisibility(
                        visible = gameVM.drawHighlight.value,
                        modifier = Modifier
                            .zIndex(topOfDiscardPile + 1f)
                            .align(Alignment.Center),
                        enter = fadeIn(),
                        exit = fadeOut(),
                        content = {
                            Box(modifier = Modifier
                                .zIndex(topOfDiscardPile + 1f)
                                .align(Alignment.Center)
                                .fillMaxSize(0.95f)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color.Black.copy(alpha = 0.5f))) {
                                // The font size starts from 15 and is scaled through
                                // SizeScale.scaleByDensity before conversion to sp.
                                Text(
                                    text = stringResource(id = R.string.DISCARD_HERE),
                                    modifier = Modifier.align(Alignment.Center),
                                    fontSize = SizeScale.scaleByDensity(15).sp,
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        },
                    )
                }
                // While highlighted is true, a cyan outline is drawn over the draw pile, shifted 1
                // dp down from the pile position.
                AnimatedVisibility(
                    visible = gameVM.highlighted.value,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset(pileX.dp, (pileY + 1).dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = {
                        Box(
                            modifier = Modifier
                                .size(
                                    (50 * BoardScale.cardScale).dp, (80 * BoardScale.cardScale).dp
                                )
                                .alpha(.7f)
                                .border(
                                    width = 3.dp,
                                    color = Color.Cyan,
                                    shape = RoundedCornerShape(6.dp)
                                )
                        )
                    }
                )
                // While discardPending is true, a red outline is drawn over the discard slot,
                // shifted 1 dp right and 1 dp down.
                AnimatedVisibility(
                    visible = gameVM.discardPending.value,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .offset((pileX + 1).dp, (discardY + 1).dp),
                    enter = fadeIn(),
                    exit = fadeOut(),
                    content = {
                        Box(
                            modifier = Modifier
                                .size(
                                    (50 * BoardScale.cardScale).dp, (80 * BoardScale.cardScale).dp
                                )
                                .alpha(.7f)
                                .border(
                                    width = 3.dp,
                                    color = Color.Red,
                                    shape = RoundedCornerShape(6.dp)
                                )
                        )
                    }
                )

            }

            // pass button
            AnimatedVisibility(
                visible = gameVM.passEnabled.value,
                modifier = Modifier.zIndex(GameBoardViewModel.topZIndex),
                enter = fadeIn(),
                exit = fadeOut(),
                content = {
                            Button(
                                modifier = Modifier
                                    .offset(50.dp, 0.dp),
                                enabled = false,
                                shape = RoundedCornerShape(20.dp),
                                elevation = ButtonDefaults.elevation(16.dp),
                                onClick = {},
                                colors = ButtonDefaults.buttonColors(
                                    disabledBackgroundColor = MaterialTheme.colors.background
                                )
                            ) {
                                // The button is disabled with an empty onClick, so it only shows
                                // this label. disabledBackgroundColor gives it the theme
                                // background, and with no alignment it sits 50 dp right of the
                                // top-left corner.
                                Text(stringResource(R.string.PASS), color = Color.Black)
                            }
                })
        }
    }
}
