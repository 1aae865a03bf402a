/*
 * Lays out and animates the cards of a rummy table: the local player's hand, the other players'
 * fanned hands at their seats, the deal from the deck, and the selecting, dragging and dropping of
 * hand cards. One rule ties the layout methods together: hand cards sorted by zIndex sit in slots
 * pileIndexBase + 0, 1, 2…. arrangeCards writes those values, didDrag and shiftCards read them to
 * reorder the hand, and syncHandToModel copies the resulting order into the player's hand model.
 * The shared GameManager.instance supplies the deal, players, meld board and view model. compute
 * runs the opening sequence: distributeTiles, reveal, arrangeCards, endDrawPhase. The actual
 * movement is done by the small invokable classes and CardViewModel extension functions further
 * down, each launched in its own coroutine so that rotation, scale, size and offset change in
 * parallel.
 */
package rummy.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntOffset
import app.card.CardViewModel
import app.card.CardVectorConverters
import app.card.CardViewModel.CardZone
import engine.GameManager
import game.board.Card
import game.board.GameBoard
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import meld.BoardScale
import meld.MeldBoard
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.GamePlayer
import app.rummy.RummyGame as Hand
import util.secondsToMillis
import app.display.ScreenScale as UiScale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import java.util.Comparator
import kotlin.jvm.internal.Ref
import app.rummy.OnlineGameDeal

/**
 * Works on the card list, coroutineScope and hand dimensions that GameBoard exposes, and adds the
 * rummy-specific layouts and animations on top of them.
 */
class GameBoardViewModel : GameBoard() {
    // State to track if throw animations are in progress
    private val throwInProgress = mutableStateOf(false)

    // Set when the draw phase has ended
    private val drawPhaseActive = mutableStateOf(false)

    // ====== Game Constants ======
    private val nbPlayers get() = GameManager.instance.deal.players.size

    /** The width the card animations place the cards against: the board's. */
    val cardSizeAnchor: Float @JvmName("boardWidth") get() = getHandWidth()
    /**
     * Alias of coroutineScope; the animation helpers lower in the class launch through it and the
     * board methods use coroutineScope directly, so both run in one scope.
     */
    private val modelCoroutineScope get() = coroutineScope

    // Deck position for animations
    private val deckPosition = Animatable(Offset.Zero, CardVectorConverters.offsetConverter, Offset.Zero)

    // Animated card size
    private val cardSizeAnimation = Animatable(Size.Zero, CardVectorConverters.sizeConverter, Size.Zero)

    /**
     * Attaches this board to GameManager.instance as soon as it is built.
     */
    init {
        GameManager.instance.attachBoard(this)
    }

    private fun toggleSelection(cardViewModel: CardViewModel) {
        val session = GameManager.instance
        val onlineDeal = session.deal as? GameDeal
        // With an online deal that refuses discards, taps are ignored altogether; any other deal
        // type fails the as? cast and skips this check.
        if (onlineDeal != null && !onlineDeal.canDiscard()) {
            return
        }
        val player = session.deal.players[0]
        // Computed before the card's state flips, so for the rest of the method it holds the
        // target state, not the current one.
        val willSelect = !cardViewModel.isSelected()

        // Prevent adding more card if tile cannot be attached to board
        if ((player.hand as Hand).canAdd(cardViewModel.card) == false && willSelect) {
            return
        }

        val currentY = cardViewModel.dragState.position.value.y

        val selectShift = GameBoard.selectOffset
        // Selecting subtracts the shift, which moves the card up since y grows downward;
        // deselecting adds it back. Example: y 300 and shift 20 give 280 on select and 320 on
        // deselect.
        val newY = currentY - (if (!willSelect) -selectShift else selectShift)
                
        cardViewModel.setSelected(willSelect)

        (session.viewModel as GameViewModel).drawHighlight.value = (getSelectedCards().size == 1)

        // The meld board is locked as soon as any card is selected and unlocked only once
        // getSelectedCards is empty. drawHighlight above is on only while exactly one card is
        // selected.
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

        // The move runs in its own coroutine, so the method returns before the card arrives.
        coroutineScope.launch {
            cardViewModel.animateToY(newY)
        }
    }

    /**
     * Makes room for a card moving to slot position by moving every card it passes one step toward
     * the card's old slot. cards must be sorted by zIndex with slot i at pileIndexBase + i, as
     * arrangeCards leaves them. Example: zIndex 1002 to position 1004 gives shift 2 and forward 1;
     * applyShift(2) and applyShift(1) lower cards[4] and cards[3] by one, and applyShift(0) does
     * nothing. Going from 1004 to 1002 instead raises cards[2] and cards[3].
     */
    private fun shiftCards(cards: List<CardViewModel>, cardViewModel: CardViewModel, position: Int) {
        val shift = position - cardViewModel.zIndex
        // A zero shift counts as backward, but then neither loop below calls applyShift.
        val forward = if (shift > 0)  1  else -1
        if (cards.isEmpty())  return

        fun applyShift(shiftOffset: Int) {
            if (shiftOffset == 0) return
            // Clamped into the list, so a slot past either end lands on the end card instead of
            // indexing out of range.
            val index = minOf(maxOf(cardViewModel.zIndex + shiftOffset - pileIndexBase , 0), cards.size - 1)
            if (index >= 0 && index <= cards.size - 1)
                cards[index].setZIndex(cards[index].zIndex - forward)
            }

        var i = shift
        // Forward moves walk from the far slot down to 0, and backward moves walk from the far
        // slot up to -1. Offset 0 returns at once, so the moving card's own slot is never changed
        // here.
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

    /**
     * Writes the on-screen hand order back into the player's hand model: hand-zone cards sorted by
     * zIndex become the new card list, and the deal's selection is reset. It does nothing while
     * the deal has no players.
     */
    private fun syncHandToModel() {
        if (GameManager.instance.deal.players.isEmpty()) return
        val allCards = getCards()
        val handCards = allCards.filter { it.position == CardZone.Hand }.sortedBy { it.zIndex }
        val hand = GameManager.instance.deal.players[0].hand
        hand.setCards(ArrayList(handCards.map { it.card }))
        GameManager.instance.deal.resetSelection()
    }

    // ====== Board Interface Methods ======

    override fun dismissPlayer1Cards() {
        // Clears the online deal's meld board after the base dismissal. Until a new board is set,
        // move returns early and getTopBounds and getBottomBounds give Rect.Zero.
        super.dismissPlayer1Cards()
        (GameManager.instance.deal as? GameDeal)?.meldBoard = null
    }

    /**
     * Restores a resumed game. Every card is made visible and put back at its zone's place through
     * animateIntoHand, and the hand cards get zIndex 0, 1, 2… in hand-model order.
     * arrangeCards(false, 0) then snaps the hand into slots and rewrites those values to
     * pileIndexBase + slot.
     */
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
        var index = 0
        // findCardViewModel may return null; that card is then skipped, but index still advances
        // so the numbers keep matching hand positions.
        for (card in deal.players[0].hand.cards) {
            val cardViewModel = findCardViewModel(card)
            cardViewModel?.setZIndex(index)
            index++
        }
        coroutineScope.launch {
            arrangeCards(false, 0)
        }
    }

    /**
     * Only taps on hand cards count, and only once the deal has players.
     */
    override fun onCardTapped(cardViewModel: CardViewModel) {
        if (GameManager.instance.deal.players.isEmpty()) return
        if (cardViewModel.position != CardZone.Hand) return
        toggleSelection(cardViewModel)
    }

    /**
     * Fans one player's hand in front of that player's seat. The seat comes from
     * cardThrowPositions by player count and index, and each card is moved to a rotated place
     * along a slight arc at a zIndex above the hand cards.
     */
    override fun layoutPlayerHand(playerIndex: Int) {
        val session = GameManager.instance
        if (session.deal.isOver()) return
        // The first call clears the view model's dealing flag and raises throwInProgress; later
        // calls leave both as they are.
        if (!throwInProgress.value) {
            session.viewModel?.dealing?.value = false
            throwInProgress.value = true
        }
        val boardViewModel = (session.board as GameBoardViewModel)
        val boardWidth = boardViewModel.getHandWidth().toDouble()
        val boardHeight = boardViewModel.getHandHeight().toDouble()
        val player = session.deal.players[playerIndex] as GamePlayer
        // Row nbPlayers - 2 holds the seats for that player count, so only 2, 3 or 4 players have
        // a row. Index 0 is always the seat at (0.5, 1.2), past the bottom edge.
        val playerPosition = cardThrowPositions[nbPlayers - 2][playerIndex]
        // Seats above or below the board (x between 0 and 1) fan horizontally with step 22, and
        // side seats get 0 here; dx does the opposite with 20. For every seat listed in
        // cardThrowPositions, exactly one of fanStepX and fanStepY is therefore non-zero.
        val visible = when {
            playerPosition.first < 0 -> 0.0
            playerPosition.first > 1 -> 0.0
            else -> 22.0
        }
        val dx = when {
            playerPosition.second < 0 -> 0.0
            playerPosition.second > 1 -> 0.0
            else -> 20.0
        }
        // Thrown cards stack from baseZIndex + 1 (2001) upward, above the hand cards at
        // pileIndexBase + slot.
        var thrownZIndex = baseZIndex + 1
        val scale = UiScale.instance.scaleFactor()
        val fanStepX = visible * (scale * 0.7)
        val fanStepY = scale * 0.7 * dx
        // Starts the fan half its length before the center. Example: scale 1 gives fanStepX = 22 *
        // 0.7 = 15.4; with 10 cards, fanX starts at -77.
        var fanX = -fanStepX * player.hand.cards.size * 0.5
        // For top and bottom seats fanStepY is 0 and fanY is replaced on every pass by the arc
        // term below; side seats get the same treatment on fanX.
        var fanY = -fanStepY * player.hand.cards.size * 0.5
        // The bottom seat (y above 1) and the left seat (x below 0) turn one way, and the top and
        // right seats turn the other.
        val step = when {
            playerPosition.first < 0 -> 0.03
            playerPosition.second > 1 -> 0.03
            else -> -0.03
        }
        val pivotAngle = -step
        // The angle starts at -step × n / 2 and grows by step per card. With 10 cards and step
        // 0.03 it runs from -0.15 to 0.12 radians.
        var angle = pivotAngle * player.hand.cards.size * 0.5

        // Center of this player's throw area
        val handCenter = Offset(
            (((playerPosition.first - 0.5) * 0.5 + 0.5) * boardWidth).toFloat(),
            (((playerPosition.second - 0.5) * 0.5 + 0.5) * boardHeight).toFloat()
        )
        // handCenter pulls each seat halfway toward the middle: ((p - 0.5) × 0.5 + 0.5) maps 1.2
        // to 0.85, -0.2 to 0.15 and 0.5 to 0.5 of the board's width or height.
        for (card in player.hand.cards) {
            val cardViewModel = findCard(card)
            cardViewModel.isReturned = false
            // Thrown cards are drawn at 70% of the rect the card would have on this board.
            val baseWidth = (cardViewModel.computeRect(boardViewModel).width * 0.7).toFloat()
            val baseHeight = (cardViewModel.computeRect(boardViewModel).height * 0.7).toFloat()

            // spacing is the depth of the arc: at scale 1 a top or bottom seat gets 15.4 / 0.56 =
            // 27.5. The term 2·cos(3·angle) - 1 is 1 at angle 0 and about 0.8 at ±0.15. Middle
            // cards are therefore pushed 27.5 toward the board's centre, and end cards about 22.
            val spacing = max(fanStepX.toFloat(), fanStepY.toFloat()) / 0.56
            if (fanStepX == 0.0) {
                fanX = if (playerPosition.first < 0) spacing * (2 * cos(3 * angle) - 1)
                else -spacing * (2 * cos(3 * angle) - 1)
            } else {
                fanY = if (playerPosition.second < 0) spacing * (2 * cos(3 * angle) - 1)
                else -spacing * (2 * cos(3 * angle) - 1)
            }

            val targetX = (handCenter.x - baseWidth * 0.5 + fanX).toFloat()
            val targetY = (handCenter.y - baseHeight * 0.5 + fanY).toFloat()

            val anchor = Rect(
                targetX,
                targetY,
                baseWidth + targetX, baseHeight + targetY
            )

            // Only the straight-line coordinate accumulates; the arc coordinate is recomputed on
            // the next pass from the new angle.
            fanX += fanStepX
            fanY += fanStepY
            // Side seats add a quarter turn so their cards lie across. The angle is then turned
            // from radians into degrees for rotateTo; for example, -0.15 rad gives about -8.6°.
            val rot = (if (playerPosition.first < 0 || playerPosition.first > 1) angle + PI / 2 else angle) * 180 / PI
            angle += step

            cardViewModel.setZIndex(thrownZIndex)
            coroutineScope.launch {
                cardViewModel.rotateTo(rot)
            }
            cardViewModel.animateToRect(boardViewModel, anchor, true, 200)
            thrownZIndex++
        }
    }

    /**
     * Places every card at its deal position at once. Hand cards first get zIndex 0, 1, 2… in
     * hand-model order, then each card goes to dealFromDeck, which snaps it to its zone's spot and
     * size through DealPlacement. The deal must be an OnlineGameDeal, or the cast throws.
     */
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
            // Each card gets its own coroutine, so the descending order sets only the launch
            // order; the snaps do not wait on each other.
            coroutineScope.launch {
                card.dealFromDeck(this@GameBoardViewModel, height, width, meldBoard)
            }
        }
    }

    /**
     * Handles one drag event on a hand card. The card follows the pointer, and the first event of
     * a drag clears the selection and shrinks the card to the drag size. Every event works out
     * which hand slot the card is over and reorders the hand when that slot changes.
     */
    fun didDrag(cardViewModel: CardViewModel, change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        // Pointer deltas are rounded to whole pixels for dragState, then converted to board units
        // with UiScale for the offset animation.
        val dragDelta = IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt())
        cardViewModel.dragState.dragBy(dragDelta)
        val deltaX = UiScale.instance.toBoardUnits(dragDelta.x)
        val deltaY = UiScale.instance.toBoardUnits(dragDelta.y)
        // Read before setDragging(true) below, so on the first event of a drag followDrag receives
        // false.
        val wasDragging = cardViewModel.isDragging()
        if (!cardViewModel.isDragging()) {
            val session = GameManager.instance
            if ((session.deal as GameDeal).canDiscard()) {
                (session.viewModel as GameViewModel).drawHighlight.value = true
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
            // snapByDrag compares this flag with the card's didScale, and when they differ it also
            // pulls the offset back by half the size lost to BoardScale.cardScale.
            cardViewModel.followDrag(wasDragging, deltaX, deltaY)
        }
        // startX is the x of slot 0 by the same formula arrangeCards uses, so the card's x minus
        // startX, divided by cardSpacing, is a slot number. Example: 5 cards, spacing 40 and
        // spread 0 give startX -80; x 5 gives (5 + 80) / 40 = 2.125, which rounds to slot 2,
        // zIndex 1002.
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
            // Reorders only when the slot changed. The neighbours shift, the card takes the new
            // zIndex, the hand model is rewritten, and the hand animates to its new slots over 150
            // ms. arrangeCards skips any card whose dragState.dragOffset is non-zero.
            if (cardViewModel.zIndex != newIndex) {
                shiftCards(handCards, cardViewModel, newIndex)
                cardViewModel.setZIndex(newIndex)
                syncHandToModel()
                arrangeCards(false, 150)
            }
            val deal = GameManager.instance.deal as GameDeal
            // Each event locks the meld board again while discards are allowed.
            if (deal.canDiscard()) {
                (GameManager.instance.deal as GameDeal).meldBoard?.setLocked(true)
            }
        }
    }

    /**
     * Shrinks the card's current rect to a 2×2 square at its centre (Rect(center, 1f) takes a
     * radius), and animateDrop hands that square to dropAt, which discards the card or lays it
     * off. The deal must be an OnlineGameDeal.
     */
    fun beginDrag(cardViewModel: CardViewModel) {
        var anchor = cardViewModel.computeRect(this)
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

    /**
     * Rect of the pile used as discardBounds and as dropAt's discard target. It is centred on the
     * meld board's width, and its top edge is at half the hand height. Example: board width 300
     * and scaled card width 60 give x from 119 to 179. Without a meld board it is Rect.Zero.
     */
    fun getTopBounds(): Rect {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        val meldBoard = deal.meldBoard ?: return Rect.Zero
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        val centerX = meldBoard.boardRect.width - width
        val startX = (centerX/2) - 1
        val startY = getHandHeight()/2
        return Rect(startX, startY, startX + width, startY + height)
    }

    fun getCardSizeAnchor(): Animatable<Size, AnimationVector2D> {
        return cardSizeAnimation
    }

    /**
     * Rect used as drawBounds: the same size and centring as getTopBounds but one unit further
     * right, ending at half the hand height, where getTopBounds begins.
     */
    fun getBottomBounds(): Rect {
        val session = GameManager.instance
        val deal = session.deal as GameDeal
        val meldBoard = deal.meldBoard ?: return Rect.Zero
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        val centerX = meldBoard.boardRect.width - width
        val startX = centerX/2
        val startY = getHandHeight()/2 - height
        return Rect(startX, startY, startX + width, startY + height)
    }

    fun findCardViewModel(from: Card): CardViewModel? {
        for (card in getCards()) {
            // A match needs suit, rank and deck all equal; returns null when no card matches.
            if (card.card.suit == from.suit && card.card.rank  == from.rank && card.card.copy == from.copy)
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

    /**
     * Same ordering step as in resumeDidEnd, followed by a direct re-arrangement of the hand
     * rather than one launched in a coroutine. The deal must be an OnlineGameDeal.
     */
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

    public override fun onCleared() {

    }

    override fun reset() {
        super.reset()
    }
    /**
     * Ends the draw phase, presenting the final state of the screen.
     */
    fun endDrawPhase() {
        // DealPlacement hides Draw-zone cards and compute's reveal step skips them, so they are
        // shown only here. After that, drawPhaseActive and the view model's dealing flag are both
        // set.
        val drawCards = getCards().filter { it.position == CardZone.Draw }
        for (card in drawCards) {
            card.setVisible(true)
        }
        drawPhaseActive.value = true
        GameManager.instance.viewModel?.dealing?.value = true
    }

    // ====== Companion State & Constants ======

    companion object Scale {
        /**
         * Seat positions per player count: row 0 for 2 players, row 1 for 3 and row 2 for 4. Each
         * pair is (x, y) as a fraction of the board; -0.2 and 1.2 put a seat past the left or top
         * and the right or bottom edge.
         */
        private val cardThrowPositions = arrayListOf(
            arrayListOf(Pair(0.5, 1.2), Pair(0.5, -0.2)),
            arrayListOf(Pair(0.5, 1.2), Pair(0.5, -0.2), Pair(1.2, 0.5)),
            arrayListOf(Pair(0.5, 1.2), Pair(-0.2, 0.5), Pair(0.5, -0.2), Pair(1.2, 0.5)),
        )
        /**
         * Hand cards take zIndex pileIndexBase + slot, and didDrag and shiftCards subtract it to
         * get the slot back.
         */
        val pileIndexBase = 1000
        val deckTopValue = 750
        /**
         * Thrown cards start just above 2000, which stays clear of the hand slots while a hand has
         * fewer than 1000 cards.
         */
        val baseZIndex = 1000 * 2
        val moveDelay = 500
        val cardGap = 250f
        /** Above every card and pile: the pass button. */
        val topZIndex = 3f * baseZIndex
        /**
         * Fraction of the hand width that arrangeCards and didDrag add to every slot's x, moving
         * the whole hand right; 0.06 of 800 is 48.
         */
        val spreadFactorValue = 0.06f
        /**
         * Set once, when the companion is first initialised, so a later change of UiScale's factor
         * does not reach it; only this class can assign it.
         */
        var cardSpacing = 40f * UiScale.instance.scaleFactor()
            private set

        /** The layer order of the melds not laid by the player. */
        fun tintDefault() = 1
    }
    
    /**
     * Opening sequence in one coroutine: wait 1 s, deal with distributeTiles, wait 0.5 s, then
     * reveal all cards outside Waiting and Draw. It then arranges the hand, waits 2.1 s, ends the
     * draw phase and reports through onComputeFinished. A finished deal skips the dealing,
     * arranging and waits, but still reveals cards, ends the draw phase and reports.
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

    /**
     * Lays the hand cards out in a centred row in zIndex order and rewrites each zIndex to
     * pileIndexBase + slot, which is the rule that didDrag and shiftCards rely on. Example: 5
     * cards, spacing 40 and spread 0 give x -80, -40, 0, 40, 80. It does nothing once the deal is
     * over.
     */
    override fun arrangeCards(replay: Boolean, delayValue: Int) {
        if (GameManager.instance.deal.isOver()) return
        // === Layout constants ===
        val spreadFactor = getHandWidth() * spreadFactorValue
        val cards = getCards().filter { it.position == CardZone.Hand }.sortedBy { it.zIndex }

        // Start x position of the first card (center the hand)
        val offsetX = -(cards.size.toFloat() * cardSpacing / 2) + cardSpacing / 2 + spreadFactor
        // baseY works out to handHeight / 2 + cardHeight / 2 - cardInset, the same row for every
        // card.
        val cardTop = GameBoard.cardSize.height - GameBoard.cardInset
        val baseY = getHandHeight() / 2 - GameBoard.cardSize.height / 2 + cardTop

        var index = 0
        for (card in cards) {
            // Cards that are being dragged keep their place
            if (card.dragState.dragOffset == IntOffset.Zero) {
                val targetX = offsetX + index * cardSpacing
                // Per-card start delay, applied only when replay is true: with delayValue 150,
                // slot 3 starts 450 ms late.
                val replayDelay = delayValue * index

                // Put hand cards above other card groups
                card.setZIndex(index + pileIndexBase)
                // Every card laid out here leaves the dragging state, so the next didDrag on it
                // counts as a new drag.
                card.setDragging(false)
                // delayValue 0 snaps rotation to 0, scale to 1, size to the base card size and the
                // offset to the slot. Any other value animates them over delayValue ms.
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

    /**
     * Moves cards into zone to, each in its own coroutines. While replay is on and the deal is
     * still running, cards tween over secondsToMillis(0.5); otherwise they snap. Discard and Draw
     * only animate and leave position as it is, Hand only sets the position, and the player zones
     * also set zIndex to pileIndexBase. Nothing moves when the list is empty or there is no meld
     * board.
     */
    override fun move(cards: List<CardViewModel>, to: CardZone, replay: Boolean) {
        if (cards.isEmpty()) return
        val position = cards.first().position
        // The hand is re-arranged at the end only when cards leave it or enter it; the source zone
        // is read from the first card alone.
        val shifting = if (position == CardZone.Hand || to == CardZone.Hand) 1 else 0
        val delay = secondsToMillis(0.5).toInt()
        val meldBoard = (GameManager.instance.deal as GameDeal).meldBoard
        val width = GameBoard.cardSize.width * BoardScale.cardScale
        val height = GameBoard.cardSize.height * BoardScale.cardScale
        if (meldBoard == null) return
        for (card in cards) {
            when (to) {
                CardZone.Discard -> {
                    // offsetX centres a card on the meld board: (300 - 60) / 2 = 120 for board
                    // width 300 and card width 60.
                    val offsetX = (meldBoard.boardRect.width - width) / 2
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
                    // All player-zone cards share zIndex pileIndexBase, the same value as hand
                    // slot 0.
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
                // Player3 passes the card width where Player1 and Player2 pass the height, because
                // animateSlow and animateFast route Player3 to the centre moves, which take a
                // width.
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
        // Re-arranges with the same delay as the move, so the remaining hand animates over the
        // same duration.
        if (shifting == 1 &&
            !GameManager.instance.deal.isOver()) {
            coroutineScope.launch {
                arrangeCards(false, delay)
            }
        }
    }

    /**
     * Resets the card's size to the unscaled GameBoard.cardSize; arrangeCards reaches it through
     * snapSize.
     */
    class SnapToCardSize(private val card: CardViewModel) {
        suspend operator fun invoke() {
            card.motion.cardSizeAnimatable.snapTo(Size(GameBoard.cardSize.width, GameBoard.cardSize.height))
        }
    }

    /**
     * Snaps one card to where the deal leaves it in its zone. Current-player cards go to the hand
     * entry point and join the Hand zone, and Player1 and Player2 cards go a quarter of
     * cardSizeAnchor left and right. Player3 cards go half the anchor plus half a card to the
     * right, and Draw cards are hidden at the draw place. Every card then takes the given width
     * and height.
     */
    class DealPlacement(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val cardWidth: Float,
        private val boardViewModel: MeldBoard?
    ) {
        suspend operator fun invoke() {
            when (card.position) {
                CardZone.CurrentPlayer -> {
                    card.motion.offsetAnimatable.snapTo(
                        targetValue = Offset(
                            0f,
                            board.handHeight / 2 +  GameBoard.cardSize.height / 2
                        )
                    )
                    // Only the current player's cards are moved into the hand
                    card.zone = CardZone.Hand
                }

                CardZone.Player1 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            -board.cardSizeAnchor / 4,
                            -board.handHeight / 2 -  cardHeight / 2
                        )
                    )

                CardZone.Player2 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            board.cardSizeAnchor / 4,
                            -board.handHeight / 2 -  cardHeight / 2
                        )
                    )

                CardZone.Player3 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            board.cardSizeAnchor / 2 + cardWidth / 2,
                            0f,
                        )
                    )

                CardZone.Draw -> run {
                    // boardViewModel must be non-null whenever a card is in the Draw zone, or the
                    // !! throws. Here height is the board rect width minus one card width.
                    val height = boardViewModel!!.boardRect.width - cardWidth
                    // This is a shared divisor that halves every term. For example, with anchor
                    // 400, cardWidth 60, boardRect width 300 and cardHeight 90, x = -200 + 30 +
                    // 120 = -50 and y = -45.
                    val width = 2f
                    // Draw cards stay hidden and marked isReturned until endDrawPhase shows them.
                    card.isVisible = false
                    card.isReturned = true
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            -(board.cardSizeAnchor / width) +
                                    cardWidth / width +
                                    height / width,
                            -(cardHeight / width)
                        )
                    )
                }

                else -> {}
            }
            // Runs after the when, so Center and other unlisted zones still get their size set
            // even though their offset is left alone.
            card.motion.cardSizeAnimatable.snapTo(
                Size(
                    cardWidth,
                    cardHeight
                )
            )
        }
    }

    /**
     * Tweens a card to the Player3 target of DealPlacement: half the anchor plus half a card width
     * to the right, at y 0.
     */
    class MoveCenterDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardWidth: Float,
        private val tweenMillis: Int,
    ) {
        suspend operator fun invoke() {
            // animateTo suspends until the tween of tweenMillis ms ends, while the Immediate
            // variants jump at once.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    board.cardSizeAnchor / 2 + cardWidth / 2f,
                    0f,
                ),
                tween(tweenMillis)
            )
        }
    }

    /**
     * Same target as MoveCenterDelayed, reached by a snap.
     */
    class MoveCenterImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardWidth: Float,
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                Offset(
                    board.cardSizeAnchor / 2 + cardWidth / 2F,
                    0f,
                )
            )
        }
    }

    /**
     * The tween lasts animDuration ms. Example: anchor 400, hand height 600 and card height 90
     * give (-100, -345).
     */
    class MoveLeftDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val animDuration: Int
    ) {
        suspend operator fun invoke() {
            // This is the same target as the Player1 branch in DealPlacement.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    -(board.cardSizeAnchor / 4F),
                    -board.handHeight / 2F + -cardHeight / 2f
                ), tween(animDuration)
            )
        }
    }

    /**
     * Snap version of MoveLeftDelayed with the same (-cardSizeAnchor / 4, -handHeight / 2 -
     * cardHeight / 2) target.
     */
    class MoveLeftImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                Offset(
                    -(board.cardSizeAnchor / 4F),
                    -(board.handHeight / 2F) + -cardHeight / 2f
                )
            )
        }
    }

    /**
     * Mirror of MoveLeftDelayed across x: with anchor 400 the card goes to x +100 instead of -100.
     */
    class MoveRightDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val tweenMillis: Int
    ) {
        suspend operator fun invoke() {
            // This is the same target as the Player2 branch in DealPlacement.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    board.cardSizeAnchor / 4F,
                    -(board.handHeight / 2F) + -cardHeight / 2f
                ), tween(tweenMillis)
            )
        }
    }
    /**
     * Snap version of MoveRightDelayed with the same target.
     */
    class MoveRightImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                targetValue = Offset(
                    board.cardSizeAnchor / 4,
                    -board.handHeight / 2 + -cardHeight / 2f
                )
            )
        }
    }

    /**
     * Fades the card to fully transparent; delay is the tween's duration, not a wait before it.
     */
    class ResetAlphaDelayed(private val card: CardViewModel, private val delay : Int) {
        suspend operator fun invoke() { card.motion.alphaAnimatable.animateTo(0f, tween(delay)) }
    }

    /**
     * Orders by the model card's displayOrder. ComparatorByZIndex, CardOrderComparator and
     * HandTileComparator all give the same zIndex order.
     */
    object ComparatorByDisplayOrder : Comparator<CardViewModel> {
        override fun compare(o1: CardViewModel, o2: CardViewModel): Int =
            compareValues(o1.card.displayOrder, o2.card.displayOrder)
    }

    object ComparatorByZIndex : Comparator<CardViewModel> {
        override fun compare(o1: CardViewModel, o2: CardViewModel): Int =
            compareValues(o1.zIndex, o2.zIndex)
    }

    /**
     * Comparator to sort cards based on their `zIndex`.
     * Z-index ordering controls which cards visually overlap others.
     */
    class CardOrderComparator<T> : Comparator<T> {
        /**
         * Both arguments must be CardViewModel instances; anything else fails the cast with
         * ClassCastException.
         */
        override fun compare(a: T, b: T): Int {
            return compareValues((a as CardViewModel).zIndex, (b as CardViewModel).zIndex)
        }
    }

    // ── Dimensions ────────────────────────────────────────────────────────────

    val screenWidth get() = getHandWidth()
    val screenHeight get() = getHandHeight()
    /**
     * The draw and discard piles' places.
     */
    val drawBounds get() = getBottomBounds()
    /**
     * The draw pile uses getBottomBounds and the discard pile getTopBounds; dropAt tests discards
     * against getTopBounds, the same rect as discardBounds.
     */
    val discardBounds get() = getTopBounds()

    // ── Anims ─────────────────────────────────────────────────────────────────

    // Brings a card into the hand, either at once or with a tween of the given duration.
    private fun computeHand(
        card: CardViewModel,
        x: Float,
        y: Float,
        animated: Boolean,
        duration: Int,
        delayed: Boolean,
        delay: Int,
    ) {
        // Unanimated: rotation 0, scale 1, and the offset snapped to (x, y), raised by
        // GameBoard.selectedOffset for a selected card. Animated: size, rotation and scale tween
        // over duration, with the delay used only when delayed is true; x and y are not used on
        // this path.
        if (!animated) {
            modelCoroutineScope.launch {
                card.animations.rotation.snapTo(0f)
            }
            modelCoroutineScope.launch {
                card.animations.scale.snapTo(1f)
            }
            modelCoroutineScope.launch {
                // Selected cards sit a little higher than the rest of the hand.
                card.animations.offset.snapTo(
                    Offset(x, y + (if (card.isSelected) -GameBoard.selectedOffset else 0f))
                )
            }
        } else {
            modelCoroutineScope.launch {
                card.animations.size.animateTo(
                    Size(GameBoard.cardSize.width, GameBoard.cardSize.height),
                    tween(duration, if (delayed) delay else 0),
                )
            }
            modelCoroutineScope.launch {
                card.animations.rotation.animateTo(0f, tween(duration, if (delayed) delay else 0))
            }
            modelCoroutineScope.launch {
                card.animations.scale.animateTo(1f, tween(duration, if (delayed) delay else 0))
            }
        }
    }

    // Flies a card to the hand position at full scale.
    private fun move(card: CardViewModel, duration: Int) {
        // Scale and offset tween together to (0, screenHeight / 2 + cardHeight / 2), the same
        // formula that snapToHandEntry and DealPlacement's CurrentPlayer branch use with
        // handHeight.
        modelCoroutineScope.launch {
            card.animations.scale.animateTo(1f, tween(duration))
        }
        modelCoroutineScope.launch {
            card.animations.offset.animateTo(
                Offset(0f, screenHeight / 2 + GameBoard.cardSize.height / 2),
                tween(duration),
            )
        }
    }

    // Puts a card back at the place of its zone without animation.
    fun resumeDidEnd(card: CardViewModel, width: Float, height: Float) {
        // One coroutine per card. Player1 and Player2 sit one card height above the top edge,
        // centred at a quarter and three quarters of screenWidth, and Player3 sits just past the
        // right edge. Example: screenWidth 800 and width 60 give lefts 170 and 570.
        modelCoroutineScope.launch {
            when (card.zone) {
                // Current-player cards snap to the hand entry point and join the Hand zone; the
                // arrangeCards call in the board-level resumeDidEnd then puts them into slots.
                CardZone.CurrentPlayer -> {
                    card.animations.offset.snapTo(
                        Offset(0f, screenHeight / 2 + GameBoard.cardSize.height / 2)
                    )
                    card.zone = CardZone.Hand
                }
                CardZone.Player1 -> {
                    val left = screenWidth / 4 - width / 2
                    val top = -height
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardZone.Player2 -> {
                    val left = 3 * (screenWidth / 4) - width / 2
                    val top = -height
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardZone.Player3 -> {
                    val left = screenWidth
                    val top = height / 2
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardZone.Draw -> card.moveTo(this@GameBoardViewModel, drawBounds, false, 0)
                CardZone.Discard -> {
                    // Discard cards clear isReturned before snapping onto discardBounds; Draw
                    // cards keep it.
                    card.isReturned = false
                    card.moveTo(this@GameBoardViewModel, discardBounds, false, 0)
                }
                else -> {}
            }
        }
    }

    // Moves a hand card vertically to the given height to show its selection state.
    fun select(card: CardViewModel, y: Float) {
        // Keeps x and tweens only y, over 200 ms; toggleSelection reaches this through animateToY.
        modelCoroutineScope.launch {
            card.animations.offset.animateTo(
                Offset(card.animations.offset.value.x, y),
                tween(200),
            )
        }
    }

	suspend fun CardViewModel.slideToSlot(tx: Float, offset: Float, duration: Int, sequence: Boolean, Index: Int) {
		// Index is the start delay in ms and applies only when sequence is true; a selected card
		// ends GameBoard.cardSpacing above the slot's y.
		motion.offset.animateTo(Offset(tx, offset + (if (this.isSelected) -GameBoard.cardSpacing else 0f)), tween(duration, delayMillis = if(sequence) Index else 0))
	}

	suspend fun CardViewModel.snapRotationTo(rot: Double) {
		motion.rotation.snapTo(rot.toFloat())
	}

	/**
	 * The drag size is the base card size times BoardScale.cardScale, so 60 × 90 at scale 0.8
	 * gives 48 × 72.
	 */
	suspend fun CardViewModel.snapToDragSize() {
		val s = GameBoard.cardSize
		motion.size.snapTo(
			Size(s.width*BoardScale.cardScale,s.height*BoardScale.cardScale)
		)
	}

	/**
	 * Applies a drag delta to the offset. When didScale differs from the card's own didScale, the
	 * offset also moves back by half the size difference; for example, width 60 and cardScale 0.8
	 * give dx (60 - 48) / 2 = 6.
	 */
	suspend fun CardViewModel.snapByDrag(didScale: Boolean, dragx: Int, dragy: Int) {
		var dx = 0f
		var dy = 0f
		if (didScale != this.didScale) {
			dx = (GameBoard.cardSize.width-GameBoard.cardSize.width*BoardScale.cardScale)/2
			dy = (GameBoard.cardSize.height-GameBoard.cardSize.height*BoardScale.cardScale)/2
		}
		val mx = motion.offset.value.x + dragx - dx
		val my = motion.offset.value.y + dragy - dy
		motion.offset.snapTo(Offset(mx, my))
	}

	class HandTileComparator : Comparator<CardViewModel> {
		override fun compare(o1: CardViewModel, o2: CardViewModel): Int = compareValues(o1.zIndex, o2.zIndex)
	}

	// A drop over the top area discards the card if allowed; anywhere else it is laid off onto the melds.
	private fun dropAt(placement: Ref.ObjectRef<Rect>, game: OnlineGameDeal, card: CardViewModel) {
		when {
			// discardCard is called only when canDiscard is true; a refused or failed discard just
			// clears the drag offset.
			placement.element.overlaps(getTopBounds()) -> {
				if (game.canDiscard() && game.discardCard(card.card)) {
					card.setPosition(CardViewModel.CardZone.Discard)
				} else {
					card.motion.dragOffset = IntOffset.Zero
				}
			}
			else ->
				if (!game.tryLayOffCards(arrayListOf(card), placement.element)) game.meldBoard?.setLocked(false)
		}
		(GameManager.instance.viewModel as GameViewModel).drawHighlight.value = false
		// Every outcome clears drawHighlight and the drag offset, then re-arranges the hand over
		// 150 ms, so a card still in the Hand zone slides back to a slot.
		card.motion.dragOffset = IntOffset.Zero
		arrangeCards(false, 150)
	}

	suspend fun CardViewModel.snapOpaque() {
		motion.alpha.snapTo(1f)
	}

	suspend fun CardViewModel.snapUpright() {
		motion.rotation.snapTo(0f)
	}

	/**
	 * Hand entry point: x 0, and half the hand height plus half a card below y 0.
	 */
	suspend fun CardViewModel.snapToHandEntry() {
		motion.offset.snapTo(Offset(0f, handHeight/2 + GameBoard.cardSize.height/2))
	}

	/**
	 * Here Index is the tween's duration in ms. Example: anchor 400, pWidth 60, xAdj 120 and
	 * centerReduction 90 give (-50, -45), the same point as DealPlacement's Draw branch.
	 */
	suspend fun CardViewModel.slideToDrawPlace(pWidth: Float, xAdj: Float, centerReduction: Float, Index: Int) {
		motion.offset.animateTo(Offset(-(cardSizeAnchor/2) + pWidth / 2 + xAdj, -(centerReduction/ 2)),
			tween(Index))
	}

	suspend fun CardViewModel.snapToDrawPlace(pWidth: Float, xAdj: Float, centerReduction: Float) {
		motion.offset.snapTo(Offset(-(cardSizeAnchor/2) + pWidth / 2 + xAdj, -(centerReduction / 2)))
	}

    /**
     * Snaps a card to the discard place, which has the draw place's x but y +cardHeight / 2
     * instead of -cardHeight / 2. Example: anchor 400, width 60, offsetX 120 and height 90 give
     * (-50, 45).
     */
    class MoveAnimation(
        private val cardViewModel: CardViewModel,
        private val gameBoardViewModel: GameBoardViewModel,
        private val cardWidth: Float,
        private val offsetX: Float,
        private val cardHeight: Float

    ) {
        suspend operator fun invoke() {
            val deltaOffset = Offset(
                (gameBoardViewModel.cardSizeAnchor / 2) * -1 + (cardWidth / 2)
                        + offsetX,
                cardHeight / 2
            )
            val cardOffset =
                cardViewModel.motion.offsetAnimatable()
            cardOffset.snapTo(deltaOffset)
        }
    }

    /**
     * Tween version of MoveAnimation, lasting durationMillis.
     */
    class MoveAnimationWithSpec(
        private val cardViewModel: CardViewModel,
        private val gameBoardViewModel: GameBoardViewModel,
        private val cardWidth: Float,
        private val offsetX: Float,
        private val cardHeight: Float,
        private val durationMillis: Int
        ) {
        suspend operator fun invoke() {
            val deltaOffset = Offset(
                (gameBoardViewModel.cardSizeAnchor / 2) * -1 + (cardWidth / 2)
                        + offsetX,
                cardHeight / 2
            )
            val cardOffset =
                cardViewModel.motion.offsetAnimatable()
            val spec = tween<Offset>(durationMillis)
            cardOffset.animateTo(
                deltaOffset,
                spec
            )
        }
    }

    // ====== Card animations under the names the board calls them by ======

    suspend fun CardViewModel.snapSize() = SnapToCardSize(this)()

    /** A card already laid on a meld (a continued game's moves are played before the deal) keeps the meld's place and size. */
    suspend fun CardViewModel.dealFromDeck(board: GameBoardViewModel, height: Float, width: Float, meldBoard: MeldBoard?) {
        // height and width go to DealPlacement in that order, matching its cardHeight and
        // cardWidth parameters.
        if (position != CardZone.Center) DealPlacement(this, board, height, width, meldBoard)()
    }

    /** Player1 and Player2 cards go above the board, to the left and right; Player3 cards past its right edge. */
    suspend fun CardViewModel.animateSlow(board: GameBoardViewModel, size: Float, duration: Int) = when (position) {
        // size is a card height for Player1 and Player2 and a card width for every other zone.
        CardZone.Player1 -> MoveLeftDelayed(this, board, size, duration)()
        CardZone.Player2 -> MoveRightDelayed(this, board, size, duration)()
        else -> MoveCenterDelayed(this, board, size, duration)()
    }

    suspend fun CardViewModel.animateFast(board: GameBoardViewModel, size: Float) = when (position) {
        CardZone.Player1 -> MoveLeftImmediate(this, board, size)()
        CardZone.Player2 -> MoveRightImmediate(this, board, size)()
        else -> MoveCenterImmediate(this, board, size)()
    }

    suspend fun CardViewModel.animateDiscard(board: GameBoardViewModel, width: Float, offsetX: Float, height: Float, duration: Int) =
        MoveAnimationWithSpec(this, board, width, offsetX, height, duration)()

    suspend fun CardViewModel.animateDiscardFast(board: GameBoardViewModel, width: Float, offsetX: Float, height: Float) =
        MoveAnimation(this, board, width, offsetX, height)()

    /**
     * board is not used; the draw place comes from this board's cardSizeAnchor.
     */
    suspend fun CardViewModel.animateDraw(board: GameBoardViewModel, width: Float, offsetX: Float, height: Float, duration: Int) =
        slideToDrawPlace(width, offsetX, height, duration)

    suspend fun CardViewModel.animateDrawFast(board: GameBoardViewModel, width: Float, offsetX: Float, height: Float) =
        snapToDrawPlace(width, offsetX, height)

    suspend fun CardViewModel.animateTo(x: Float, y: Float, duration: Int, replay: Boolean, replayDelay: Int) =
        slideToSlot(x, y, duration, replay, replayDelay)

    /**
     * Snaps rather than tweens, so thrown cards turn at once while animateToRect moves them.
     */
    suspend fun CardViewModel.rotateTo(rotation: Double) = snapRotationTo(rotation)

    suspend fun CardViewModel.liftForDrag() = snapToDragSize()

    /**
     * The board-unit deltas are rounded to whole units before snapByDrag.
     */
    suspend fun CardViewModel.followDrag(wasDragging: Boolean, deltaX: Float, deltaY: Float) =
        snapByDrag(wasDragging, deltaX.roundToInt(), deltaY.roundToInt())

    /**
     * Wraps the anchor in a Ref.ObjectRef for dropAt; board is not used.
     */
    fun CardViewModel.animateDrop(board: GameBoardViewModel, anchor: Rect, deal: OnlineGameDeal) =
        dropAt(Ref.ObjectRef<Rect>().also { it.element = anchor }, deal, this)

    fun CardViewModel.animateIntoHand(board: GameBoardViewModel, width: Float, height: Float) = resumeDidEnd(this, width, height)

    fun CardViewModel.animateToY(y: Float) = select(this, y)

    /**
     * Sets offset, rotation and scale only; arrangeCards pairs it with snapSize for the size.
     */
    fun CardViewModel.snapTo(x: Float, y: Float) = computeHand(this, x, y, false, 0, false, 0)

    suspend fun CardViewModel.snapRotation() = motion.rotation.snapTo(0f)

    suspend fun CardViewModel.snapScale() = motion.scale.snapTo(1f)

    /**
     * Animates size, rotation and scale back; the slot's offset comes from animateTo.
     */
    fun CardViewModel.animateSizeBack(duration: Int, replay: Boolean, delay: Int) = computeHand(this, 0f, 0f, true, duration, replay, delay)

    suspend fun CardViewModel.animateRotationBack(duration: Int, replay: Boolean, delay: Int) =
        motion.rotation.animateTo(0f, tween(duration, if (replay) delay else 0))

    suspend fun CardViewModel.animateScaleBack(duration: Int, replay: Boolean, delay: Int) =
        motion.scale.animateTo(1f, tween(duration, if (replay) delay else 0))

    suspend fun CardViewModel.animateCurrentRotation(duration: Int) = motion.rotation.animateTo(0f, tween(duration))

    suspend fun CardViewModel.animateCurrentScale(duration: Int) = motion.scale.animateTo(1f, tween(duration))

    fun CardViewModel.animateCurrent(board: GameBoardViewModel, duration: Int) = move(this, duration)

    suspend fun CardViewModel.snapCurrentRotation() = snapUpright()

    suspend fun CardViewModel.snapCurrentScale() = snapOpaque()

    suspend fun CardViewModel.animateCurrentFast(board: GameBoardViewModel) = snapToHandEntry()

    /** Puts the cards back in their places after the melds changed. */
    fun refreshBoard() {
        // The view model refreshes card positions first, then the hand is laid out again with the
        // one-argument arrangeCards.
        GameManager.instance.viewModel?.refreshCardPositions()
        arrangeCards(false)
    }
}
