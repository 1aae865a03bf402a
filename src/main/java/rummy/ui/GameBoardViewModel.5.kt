package rummy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntOffset
import app.card.CardViewModel
import app.card.CardVectorConverters
import app.card.CardZone
import app.game.GameManager
import game.board.Card
import game.board.GameBoard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import meld.BoardScale
import rummy.model.GameDeal
import rummy.model.GamePlayer
import rummy.model.Hand
import timing.Durations
import ui.UiScale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class GameBoardViewModel : GameBoard() {
    // State to track if throw animations are in progress
    private val throwInProgress = mutableStateOf(false)

    // Set when the draw phase has ended
    private val drawPhaseActive = mutableStateOf(false)

    // ====== Game Constants ======
    private val nbPlayers = 4

    // Deck position for animations
    private val deckPosition = Animatable(Offset.Zero, CardVectorConverters.offsetConverter, Offset.Zero)

    // Animated card size
    private val cardSizeAnchor = Animatable(Size.Zero, CardVectorConverters.sizeConverter, Size.Zero)

    init {
        // Registers this board with the shared GameManager as soon as it is built.
        GameManager.instance.attachBoard(this)
    }

    private fun tryDiscardCard(cardViewModel: CardViewModel) {
        val session = GameManager.instance
        val onlineDeal = session.deal as? GameDeal
        // Only a GameDeal can block discarding; other deal types skip this check.
        if (onlineDeal != null && !onlineDeal.canDiscard()) {
            return
        }
        val player = session.deal.players[0]
        val willSelect = !cardViewModel.isSelected()

        // Prevent adding more card if tile cannot be attached to board
        if ((player.hand as Hand).canAdd(cardViewModel.card) == false && willSelect) {
            return
        }

        val currentY = cardViewModel.dragState.position.value.y

        val teamMate = GameBoard.selectOffset
        // Selecting raises the card by selectOffset and deselecting lowers it by the same amount.
        // Example: y 300 with offset 20 goes to 280 or 320.
        val discardedAnchor = currentY - (if (!willSelect) -teamMate else teamMate)
                
        // Selection must change before the counts below, so reactionActive and the lock reflect
        // the new state.
        cardViewModel.setSelected(willSelect)

        (session.viewModel as GameViewModel).reactionActive.value = (getSelectedCards().size == 1)

        // The meld board stays locked while any card is selected and unlocks only when the last
        // one is deselected.
        if (willSelect) {
           (session.deal as? GameDeal)?.meldBoard?.setLocked(true)
        } else {
            if (getSelectedCards().isEmpty()) (session.deal as? GameDeal)?.meldBoard?.setLocked(false)
        }

        // Record the selection in the player's hand model
        if (willSelect) {
            (player.hand as Hand).addToTable(cardViewModel.card)
        } else {
            (player.hand as Hand).removeFromTable(cardViewModel.card)
        }

        coroutineScope.launch {
            cardViewModel.animateToY(discardedAnchor)
        }
    }

    private fun shiftCards(cards: List<CardViewModel>, cardViewModel: CardViewModel, position: Int) {
        val shift = position - cardViewModel.zIndex
        val forward = if (shift > 0)  1  else -1
        if (cards.isEmpty())  return

        fun applyShift(shiftOffset: Int) {
            if (shiftOffset == 0) return
            // Hand z-indices start at pileIndexBase, so subtracting it turns z back into a list
            // index. The result is clamped into range; cards is non-empty here.
            val index = minOf(maxOf(cardViewModel.zIndex + shiftOffset - pileIndexBase , 0), cards.size - 1)
            if (index >= 0 && index <= cards.size - 1)
                cards[index].setZIndex(cards[index].zIndex - forward)
            }

        // Walks from the target slot back toward the dragged card. Each neighbour in between moves
        // one z step opposite to the drag to free the slot. Offset 0 is skipped. Example: z 1002
        // to 1004 lowers slots 4 and 3 by one.
        var i = shift
        if (shift > 0) {
            while (i > -1) {
                applyShift(i)
                i--
            }
        } else {
            while (i < 0) {
                applyShift(i)
                i++
            }
        }
    }

    private fun syncHandToModel() {
        // Without players there is no hand to sync.
        if (GameManager.instance.deal.players.isEmpty()) return
        val allCards = getCards()
        val handCards = allCards.filter { it.position == CardZone.Hand }.sortedBy { it.zIndex }
        val hand = GameManager.instance.deal.players[0].hand
        hand.setCards(ArrayList(handCards.map { it.card }))
        GameManager.instance.deal.resetSelection()
    }

    // ====== Board Interface Methods ======

    override fun dismissPlayer1Cards() {
        super.dismissPlayer1Cards()
        (GameManager.instance.deal as? GameDeal)?.meldBoard = null
    }

    override fun resumeDidEnd() {
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        for (card in getCards()) {
            card.setVisible(true)
            coroutineScope.launch {
                card.animateIntoHand(this@GameBoardViewModel, width, height)
            }
        }

        val deal = GameManager.instance.deal
        // Hand order becomes z 0..n-1 first, because arrangeCards sorts by zIndex before
        // renumbering to pileIndexBase + slot.
        var index = 0
        for (card in deal.players[0].hand.cards) {
            val cardViewModel = findCardViewModel(card)
            cardViewModel?.setZIndex(index)
            index++
        }
        coroutineScope.launch {
            arrangeCards(false, 0)
        }
    }

    override fun onCardTapped(cardViewModel: CardViewModel) {
        if (GameManager.instance.deal.players.isEmpty()) return
        if (cardViewModel.position != CardZone.Hand) return
        tryDiscardCard(cardViewModel)
    }

    override fun layoutPlayerHand(playerIndex: Int) {
        val session = GameManager.instance
        // A finished deal is not re-laid out.
        if (session.deal.isOver()) return
        // Sets dealing false only on the first throw, when the flag flips to true.
        if (!throwInProgress.value) {
            (session.viewModel as? GameViewModel)?.dealing?.value = false
            throwInProgress.value = true
        }
        val boardViewModel = (session.board as GameBoardViewModel)
        val boardWidth = boardViewModel.getHandWidth().toDouble()
        val boardHeight = boardViewModel.getHandHeight().toDouble()
        val player = session.deal.players[playerIndex] as GamePlayer
        // Seat table row nbPlayers - 2 (row 2 for four players) has one (x, y) pair per seat, as
        // fractions of the hand area. A coordinate below 0 or above 1 places the seat past that
        // edge.
        val playerPosition = cardThrowPositions[nbPlayers - 2][playerIndex]
        val visible = when {
            playerPosition.first < 0 -> 0.0
            playerPosition.first > 1 -> 0.0
            else -> 22.0
        }
        // visible is 0 for seats past the left or right edge, and dx is 0 for seats past the top
        // or bottom. So top and bottom seats fan along x, and side seats fan along y.
        val dx = when {
            playerPosition.second < 0 -> 0.0
            playerPosition.second > 1 -> 0.0
            else -> 20.0
        }
        var activeAnimations = baseZIndex + 1
        val scale = UiScale.instance.scaleFactor()
        val width64 = visible * (scale * 0.7)
        val length64 = scale * 0.7 * dx
        // Starts the fan half its length before the center. Example: scale 1 gives width64 = 22 *
        // 0.7 = 15.4; with 10 cards, pointerHandX starts at -77.
        var pointerHandX = -width64 * player.hand.cards.size * 0.5
        var pointerHandY = -length64 * player.hand.cards.size * 0.5
        val step = when {
            playerPosition.first < 0 -> 0.03
            playerPosition.second > 1 -> 0.03
            else -> -0.03
        }
        val pivotAngle = -step
        // Angles run symmetrically from -step * n / 2 upward. Example: 10 cards with step 0.03 go
        // from -0.15 to 0.12.
        var angle = pivotAngle * player.hand.cards.size * 0.5

        // Center of this player's throw area
        val handCenter = Offset(
            (((playerPosition.first - 0.5) * 0.5 + 0.5) * boardWidth).toFloat(),
            (((playerPosition.second - 0.5) * 0.5 + 0.5) * boardHeight).toFloat()
        )
        for (card in player.hand.cards) {
            val cardViewModel = findCard(card)
            cardViewModel.setFaceUp(false)
            val baseWidth = (cardViewModel.computeRect(boardViewModel).width * 0.7).toFloat()
            val baseHeight = (cardViewModel.computeRect(boardViewModel).height * 0.7).toFloat()

            val spacing = max(width64.toFloat(), length64.toFloat()) / 0.56
            // The cross-axis offset is recomputed per card to bow the fan. Example: spacing 25 at
            // angle 0 gives 25; at angle 0.15, 2cos(0.45) - 1 ≈ 0.80 gives ≈ 20.
            if (width64 == 0.0) {
                pointerHandX = if (playerPosition.first < 0) spacing * (2 * cos(3 * angle) - 1)
                else -spacing * (2 * cos(3 * angle) - 1)
            } else {
                pointerHandY = if (playerPosition.second < 0) spacing * (2 * cos(3 * angle) - 1)
                else -spacing * (2 * cos(3 * angle) - 1)
            }

            val targetX = (handCenter.x - baseWidth * 0.5 + pointerHandX).toFloat()
            val targetY = (handCenter.y - baseHeight * 0.5 + pointerHandY).toFloat()

            val anchor = Rect(
                targetX,
                targetY,
                baseWidth + targetX, baseHeight + targetY
            )

            pointerHandX += width64
            pointerHandY += length64
            // Side seats turn an extra quarter turn, so angle 0 becomes 90 degrees.
            val rot = (if (playerPosition.first < 0 || playerPosition.first > 1) angle + PI / 2 else angle) * 180 / PI
            angle += step

            // Thrown cards take z from baseZIndex + 1 (2001) upward, above hand cards at
            // pileIndexBase + slot.
            cardViewModel.setZIndex(activeAnimations)
            coroutineScope.launch {
                cardViewModel.rotateTo(rot)
            }
            cardViewModel.animateToRect(boardViewModel, anchor, true, 200)
            activeAnimations++
        }
    }

    fun distributeTiles() {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        val meldBoard = deal.meldBoard
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale

        if (deal.players.isEmpty()) return

        // 1. Hand z-indices follow the order of the player's hand
        var sortIndex = 0
        for (card in deal.players[0].hand.cards) {
            findCardViewModel(card)?.setZIndex(sortIndex)
            sortIndex++
        }

        // 2. Deal every card, from the highest z-index down
        for (card in getCards().sortedBy { it.zIndex }.reversed()) {
            coroutineScope.launch {
                card.dealFromDeck(this@GameBoardViewModel, height, width, meldBoard)
            }
        }
    }

    fun didDrag(cardViewModel: CardViewModel, change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other pointer handlers from acting on the same drag.
        change.consume()
        val dragDelta = IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt())
        cardViewModel.dragState.dragBy(dragDelta)
        val deltaX = UiScale.instance.toBoardUnits(dragDelta.x)
        val deltaY = UiScale.instance.toBoardUnits(dragDelta.y)
        // Captured before setDragging(true), so followDrag can tell the first drag event from
        // later ones.
        val wasDragging = cardViewModel.isDragging()
        if (!cardViewModel.isDragging()) {
            val session = GameManager.instance
            if ((session.deal as GameDeal).canDiscard()) {
                (session.viewModel as GameViewModel).reactionActive.value = true
            }
            cardViewModel.setDragging(true)
            // Dragging a card clears the current selection
            for (selected in getSelectedCards()) {
                (GameManager.instance.deal.players[0].hand as Hand).removeFromTable(selected.card)
                selected.setSelected(false)
            }
            coroutineScope.launch {
                cardViewModel.liftForDrag()
            }
        }
        coroutineScope.launch {
            cardViewModel.followDrag(wasDragging, deltaX, deltaY)
        }
        coroutineScope.launch {
            val spreadFactor = getHandWidth() * spreadFactorValue
            val handCards = getCards().filter { it.position == CardZone.Hand }.sortedBy { it.zIndex }
            val handWidth = handCards.size.toFloat() * cardSpacing
            val startX = -(handWidth / 2) + cardSpacing / 2 + spreadFactor
            // Slot in the hand under the dragged card
            val newIndex = min(
                max(0f, (UiScale.instance.toBoardUnits(dragDelta.x) + cardViewModel.dragState.position.value.x - startX) / cardSpacing),
                (handCards.size - 1).toFloat()
            ).roundToInt() + pileIndexBase
            // The hand is reordered only when the slot changes, not on every pointer event.
            if (cardViewModel.zIndex != newIndex) {
                shiftCards(handCards, cardViewModel, newIndex)
                cardViewModel.setZIndex(newIndex)
                // The model is rebuilt after the z change because syncHandToModel orders the hand
                // by zIndex.
                syncHandToModel()
                arrangeCards(false, 150)
            }
            val deal = GameManager.instance.deal as GameDeal
            if (deal.canDiscard()) {
                (GameManager.instance.deal as GameDeal).meldBoard?.setLocked(true)
            }
        }
    }

    fun beginDrag(cardViewModel: CardViewModel) {
        var anchor = cardViewModel.computeRect(this)
        // Shrinks the anchor to a 2x2 square around the card center.
        anchor = Rect(anchor.center, 1f)
        val session = GameManager.instance
        val deal = session.deal as GameDeal

        coroutineScope.launch {
            cardViewModel.animateDrop(this@GameBoardViewModel, anchor, deal)
        }
    }

    fun getDeckPosition(): Animatable<Offset, AnimationVector2D> {
        return deckPosition
    }

    fun getTopBounds(): Rect {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        val meldBoard = deal.meldBoard ?: return Rect.Zero
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        // Centered on the meld board width, starting at half the hand height; returns Rect.Zero
        // without a meld board.
        val centerX = meldBoard.boardRect.width - width
        val startX = (centerX/2) - 1
        val startY = getHandHeight()/2
        return Rect(startX, startY, startX + width, startY + height)
    }

    fun getCardSizeAnchor(): Animatable<Size, AnimationVector2D> {
        return cardSizeAnchor
    }

    fun getBottomBounds(): Rect {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        val meldBoard = deal.meldBoard ?: return Rect.Zero
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        val centerX = meldBoard.boardRect.width - width
        val startX = centerX/2
        // Ends at half the hand height, so it sits directly above the top bounds. Example: board
        // width 600 and card width 80 give startX 260 here and 259 there.
        val startY = getHandHeight()/2 - height
        return Rect(startX, startY, startX + width, startY + height)
    }

    fun findCardViewModel(from: Card): CardViewModel? {
        for (card in getCards()) {
            // A match needs suit, rank and id all equal; returns null when no card matches.
            if (card.card.suit == from.suit && card.card.rank  == from.rank && card.card.id == from.id)
                return card
        }
        return null
    }

    fun getDrawPhaseActive(): MutableState<Boolean> {
        return drawPhaseActive
    }

    fun getThrowInProgress(): MutableState<Boolean> {
        return throwInProgress
    }

    fun resetCardIndices() {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        var index = 0
        for (card in deal.players[0].hand.cards) {
            val cardViewModel = findCardViewModel(card)
            cardViewModel?.setZIndex(index)
            index++
        }
        arrangeCards(false)
    }

    fun onCleared() {

    }

    override fun reset() {
        super.reset()
    }
    /**
     * Ends the draw phase, presenting the final state of the screen.
     */
    fun endDrawPhase() {
        // Reveals the draw pile and sets drawPhaseActive and dealing to true.
        val drawCards = getCards().filter { it.position == CardZone.Draw }
        for (card in drawCards) {
            card.setVisible(true)
        }
        drawPhaseActive.value = true
        (GameManager.instance.viewModel as? GameViewModel)?.dealing?.value = true
    }

    // ====== Companion State & Constants ======

    companion object Scale {
        /**
         * Row index is player count minus 2; seat 0 is always below the bottom edge at (0.5, 1.2).
         */
        private val cardThrowPositions = arrayListOf(
            arrayListOf(Pair(0.5, 1.2), Pair(0.5, -0.2)),
            arrayListOf(Pair(0.5, 1.2), Pair(0.5, -0.2), Pair(1.2, 0.5)),
            arrayListOf(Pair(0.5, 1.2), Pair(-0.2, 0.5), Pair(0.5, -0.2), Pair(1.2, 0.5)),
        )
        /**
         * Hand cards use z pileIndexBase + slot; cards moved to a player zone get pileIndexBase
         * itself.
         */
        val pileIndexBase = 1000
        val deckTopValue = 750
        val baseZIndex = 1000 * 2
        val moveDelay = 500
        val cardGap = 250f
        val spreadFactorValue = 0.06f
        /**
         * Computed once, from the UI scale in effect when the companion is first used.
         */
        var cardSpacing = 40f * UiScale.instance.scaleFactor()
            private set
    }
    
    /**
     * When the deal is over, dealing and arranging are skipped, but the draw phase still ends and
     * completion is reported.
     */
    override fun compute() {
        coroutineScope.launch {
            if (!GameManager.instance.deal.isOver()) {
                delay(1000L)
                distributeTiles()
                delay(500L)
            }
            val cards = getCards()
            for (card in cards) {
                // Waiting and draw cards stay hidden here; endDrawPhase reveals the draw cards.
                if (card.position == CardZone.Waiting) continue
                if (card.position == CardZone.Draw) continue
                card.setVisible(true)
            }
            if (!GameManager.instance.deal.isOver()) {
                arrangeCards()
                delay(2100L)
            }
            endDrawPhase()
            onComputeFinished()
        }
    }

    override fun arrangeCards(replay: Boolean, delayValue: Int) {
        if (GameManager.instance.deal.isOver()) return
        // === Layout constants ===
        val spreadFactor = getHandWidth() * spreadFactorValue
        val cards = getCards().filter { it.position == CardZone.Hand }.sortedBy { it.zIndex }

        // Start x position of the first card (center the hand)
        val offsetX = -(cards.size.toFloat() * cardSpacing / 2) + cardSpacing / 2 + spreadFactor
        val cardTop = GameBoard.cardSize.height - GameBoard.cardInset
        val baseY = getHandHeight() / 2 - GameBoard.cardSize.height / 2 + cardTop

        var index = 0
        for (card in cards) {
            // Cards that are being dragged keep their place
            if (card.dragState.dragOffset == IntOffset.Zero) {
                val targetX = offsetX + index * cardSpacing
                // Each card waits delayValue * index. Example: delay 150 makes the fifth card wait
                // 600.
                val replayDelay = delayValue * index

                // Put hand cards above other card groups
                card.setZIndex(index + pileIndexBase)
                card.setDragging(false)
                // A delay of 0 snaps every card instead of animating.
                if (delayValue == 0) {
                    coroutineScope.launch {
                        card.snapRotation()
                    }
                    coroutineScope.launch {
                        card.snapScale()
                    }
                    coroutineScope.launch {
                        card.snapSize()
                    }
                    coroutineScope.launch {
                        card.snapTo(targetX, baseY)
                    }
                } else {
                    coroutineScope.launch {
                        card.animateRotationBack(delayValue, replay, replayDelay)
                    }
                    coroutineScope.launch {
                        card.animateScaleBack(delayValue, replay, replayDelay)
                    }
                    coroutineScope.launch {
                        card.animateSizeBack(delayValue, replay, replayDelay)
                    }
                    coroutineScope.launch {
                        card.animateTo(targetX, baseY, delayValue, replay, replayDelay)
                    }
                }
            }
            index++
        }
    }

    override fun move(cards: List<CardViewModel>, to: CardZone, replay: Boolean) {
        if (cards.isEmpty()) return
        val position = cards.first().position
        // The hand is re-laid out only when cards leave or enter it.
        val shifting = if (position == CardZone.Hand || to == CardZone.Hand) 1 else 0
        val delay = Durations.seconds(0.5).toInt()
        val meldBoard = (GameManager.instance.deal as GameDeal).meldBoard
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        // Without a meld board, no card is moved.
        if (meldBoard == null) return
        for (card in cards) {
            when (to) {
                CardZone.Discard -> {
                    val offsetX = (meldBoard.boardRect.width - width) / 2
                    // Replays of an unfinished deal animate; otherwise the fast variant runs.
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateDiscard(
                                this@GameBoardViewModel,
                                width,
                                offsetX,
                                height,
                                delay
                            )
                        }
                    } else {
                        coroutineScope.launch {
                            card.animateDiscardFast(
                                this@GameBoardViewModel,
                                width,
                                offsetX,
                                height
                            )
                        }
                    }
                }
                CardZone.Draw -> {
                    val offsetX = (meldBoard.boardRect.width - width) / 2
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateDraw(
                                this@GameBoardViewModel,
                                width,
                                offsetX,
                                height,
                                delay
                            )
                        }
                    } else {
                        coroutineScope.launch {
                            card.animateDrawFast(
                                this@GameBoardViewModel,
                                width,
                                offsetX,
                                height
                            )
                        }
                    }
                }
                CardZone.CurrentPlayer -> {
                    card.setPosition(CardZone.CurrentPlayer)
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateCurrentRotation(delay)
                        }
                        coroutineScope.launch {
                            card.animateCurrentScale(delay)
                        }
                        coroutineScope.launch {
                            card.animateCurrent(this@GameBoardViewModel, delay)
                        }
                    } else {
                        coroutineScope.launch {
                            card.snapCurrentRotation()
                        }
                        coroutineScope.launch {
                            card.snapCurrentScale()
                        }
                        coroutineScope.launch {
                            card.animateCurrentFast(this@GameBoardViewModel)
                        }
                    }
                }
                CardZone.Hand -> {
                    card.setPosition(CardZone.Hand)
                }
                CardZone.Player1 -> {
                    card.setPosition(CardZone.Player1)
                    card.setZIndex(pileIndexBase)
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateSlow(this@GameBoardViewModel, height, delay)
                        }
                    } else {
                        coroutineScope.launch {
                            card.animateFast(this@GameBoardViewModel, height)
                        }
                    }
                }
                CardZone.Player2 -> {
                    card.setPosition(CardZone.Player2)
                    card.setZIndex(pileIndexBase)
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateSlow(this@GameBoardViewModel, height, delay)
                        }
                    } else {
                        coroutineScope.launch {
                            card.animateFast(this@GameBoardViewModel, height)
                        }
                    }
                }
                CardZone.Player3 -> {
                    card.setPosition(CardZone.Player3)
                    card.setZIndex(pileIndexBase)
                    if (replay == true &&
                        !GameManager.instance.deal.isOver()) {
                        coroutineScope.launch {
                            card.animateSlow(this@GameBoardViewModel, width, delay)
                        }
                    } else {
                        coroutineScope.launch {
                            card.animateFast(this@GameBoardViewModel, width)
                        }
                    }
                }
                else -> {}
            }
        }
        // Rearranges with the move delay, so hand cards close up or open up in a stagger.
        if (shifting == 1 &&
            !GameManager.instance.deal.isOver()) {
            coroutineScope.launch {
                arrangeCards(false, delay)
            }
        }
    }


}
