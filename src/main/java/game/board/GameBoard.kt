/*
 * Holds the table's card view models in a Compose state list and places them on screen with
 * coroutine-launched snaps and animations. Subclasses supply the move, tap, arrange and compute
 * hooks. setCards resets the indices, stores a copy sorted by view model index and then calls
 * compute. onComputeFinished leads to dispatchDealReady, which hands control back to the current
 * game through onDealReady. coroutineScope and configuration are lateinit, so coroutineScope has
 * to be assigned before resumeDidEnd, throwHand or dispatchDealReady run, and handWidth and
 * handHeight set the distances used to reach each seat.
 */
package game.board

import android.content.res.Configuration

import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel

import app.card.CardViewModel
import app.card.CardViewModel.CardZone

import app.display.ScreenScale as ScreenMetrics

import engine.GameManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A subclass must implement move, onCardTapped, arrangeCards and compute.
 */
abstract class GameBoard : ViewModel() {

    /** A state, so that the table is drawn again when a deal's cards are set. */
    @get:JvmName("cardList") @set:JvmName("cardList")
    private var cards by mutableStateOf(ArrayList<CardViewModel>())

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var coroutineScope: CoroutineScope
    @JvmField var handWidth = 0f
    @JvmField var handHeight = 0f
    /**
     * Both indices are zeroed by reset before a new set of cards is stored.
     */
    private var currentIndex = 0
    private var dealIndex = 0
    lateinit var configuration: Configuration

    /**
     * These values are computed once, from the screen scale at the time the companion initialises;
     * at scale 2 a card is 204 by 300.
     */
    companion object {
        var cardSize = Size(
            ScreenMetrics.getInstance().getScale() * 102f, ScreenMetrics.getInstance().getScale() * 150f
        )
            private set
        var cardWidth = ScreenMetrics.getInstance().getScale() * 96f
            private set
        /**
         * In throwHand, 0.8 of this value is the step between overlapping cards at a seat.
         */
        private var cardHeight = ScreenMetrics.getInstance().getScale() * 44f
        private var handPadding = ScreenMetrics.getInstance().getScale() * 24f
        /**
         * At scale 1 this gives a cardInset of 150 × 0.9 = 135.
         */
        private var cardScale = 0.9f
        val cardSpacing = ScreenMetrics.getInstance().getScale() * 24f
        private val tinySpacing = ScreenMetrics.getInstance().getScale() * 12f

        /** How far a picked card rises above the hand. */
        val selectOffset get() = cardSpacing
        /**
         * This has the same value as selectOffset, which is cardSpacing.
         */
        val selectedOffset get() = selectOffset
        /** How much of a hand card shows above the bottom edge. */
        val cardInset get() = cardSize.height * cardScale

        fun defaultCardSize() = cardSize
    }

    abstract fun move(
        cards: List<CardViewModel>, position: CardZone, with: Boolean = true
    )

    abstract fun onCardTapped(card: CardViewModel)

    /**
     * The default delayValue of 150 matches the per-card wait used in dispatchDealReady.
     */
    abstract fun arrangeCards(replay: Boolean = true, delayValue: Int = 150)

    /**
     * setCards calls this right after storing the sorted list.
     */
    abstract fun compute()

    /** The game screen clears the board it takes over (GameBoardView). */
    public override fun onCleared() = super.onCleared()

    /**
     * Player1 cards are only hidden; they stay in the list with their zone unchanged.
     */
    open fun dismissPlayer1Cards() {
        cards.forEach { card: CardViewModel ->
            if (card.position == CardZone.Player1) {
                card.setVisible(false)
            }
        }
    }

    /**
     * Each card is snapped in its own coroutine to a point just past its seat's edge, at half the
     * hand size plus half a card. With handHeight 800 and a card height of 150, that is y = 475
     * for CurrentPlayer and Waiting, and −475 for Player2. CurrentPlayer cards that have not been
     * played return to the Hand zone. Cards in other zones are not moved.
     */
    open fun resumeDidEnd() {
        cards.forEach { card ->
            coroutineScope.launch {
                when (card.position) {
                    CardZone.CurrentPlayer -> {
                        val destination = Offset(0f, handHeight / 2 + cardSize.height / 2)
                        card.motion.offset.snapTo(destination)
                        if (card.isPlayed.not()) {
                            card.setPosition(CardZone.Hand)
                        }
                    }
                    CardZone.Waiting -> {
                        val destination = Offset(0f, handHeight / 2 + cardSize.height / 2)
                        card.motion.offset.snapTo(destination)
                    }
                    CardZone.Player2 -> {
                        val destination = Offset(0f, -(handHeight / 2 + cardSize.height / 2))
                        card.motion.offset.snapTo(destination)
                    }
                    CardZone.Player3 -> {
                        val destination = Offset(handWidth / 2 + cardSize.width / 2, 0f)
                        card.motion.offset.snapTo(destination)
                    }
                    CardZone.Player1 -> {
                        val destination = Offset(-(handWidth / 2 + cardSize.width / 2), 0f)
                        card.motion.offset.snapTo(destination)
                    }
                    else -> {}
                }
            }
        }
    }


    open fun throwHand(index: Int) {
        val gameManager = GameManager
        // When the game skips animations, the cards stay where they are.
        if (gameManager.getInstance().getCurrentGame().shouldSkipAnimations()) return
        // Player indices map onto the zones that follow the first two entries of CardZone
        val position = CardZone.values().toList()[index + 2]
        val result: List<CardViewModel> =
            gameManager.getInstance().getCurrentGame().players[index].hand.cards.map { findCard(it) }
        // At scale 1 the step is 44 × 0.8 = 35.2, so five cards span 176.
        val overlapOffset = cardHeight * 0.8f
        var totalHeight = (result.size * overlapOffset)
        var offset: Float
        // Player1's cards stack vertically at x = −handWidth/4. The span is halved, so five cards
        // start at −88 and step down by 35.2. The order is reversed, so the hand's last card gets
        // zIndex 0. Each card is rotated 90°, scaled to 0.8 and animated over 250 ms.
        when (position) {
            CardZone.Player1 -> {
                offset = -(handWidth * 0.5f / 2)
                totalHeight /= 2
                result.reversed().iterator().withIndex().forEach { (i, card) ->
                    card.zIndex = i
                    val destination = Offset(offset, -totalHeight + i * overlapOffset)
                    coroutineScope.launch { card.motion.rotation.snapTo(90f) }
                    coroutineScope.launch { card.motion.scale.snapTo(0.8f) }
                    coroutineScope.launch {
                        card.motion.offset.animateTo(
                            destination, tween(250)
                        )
                    }
                }
            }
            // This mirrors Player1 on the right, with a rotation of −90°.
            CardZone.Player3 -> {
                offset = handWidth * 0.5f / 2
                totalHeight /= 2
                result.reversed().iterator().withIndex().forEach { (i, card) ->
                    card.zIndex = i
                    val destination = Offset(offset, -totalHeight + i * overlapOffset)
                    coroutineScope.launch { card.motion.rotation.snapTo(-90f) }
                    coroutineScope.launch { card.motion.scale.snapTo(0.8f) }
                    coroutineScope.launch {
                        card.motion.offset.animateTo(
                            destination, tween(250)
                        )
                    }
                }
            }
            // Player2's cards form a row at y = −handHeight/4. For five cards at scale 1, x starts
            // at −88 + 22 = −66.
            CardZone.Player2 -> {
                offset = -(handHeight * 0.5f / 2)
                totalHeight = -totalHeight / 2 + cardHeight / 2
                result.reversed().iterator().withIndex().forEach { (i, card) ->
                    card.zIndex = i
                    val destination = Offset(totalHeight + i * overlapOffset, offset)
                    coroutineScope.launch { card.motion.rotation.snapTo(0f) }
                    coroutineScope.launch { card.motion.scale.snapTo(0.8f) }
                    coroutineScope.launch {
                        card.motion.offset.animateTo(
                            destination, tween(250)
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Assigning a fresh list to the state property causes the table to be drawn again.
     */
    open fun reset() {
        cards = ArrayList()
        currentIndex = 0
        dealIndex = 0
    }

    open fun setCards(cards: ArrayList<CardViewModel>) {
        // Reset runs first so the indices start from zero for the new set. The copy is sorted by
        // view model index before the compute hook sees it.
        reset()
        // sortedWith returns a new list, so the caller's list keeps its order.
        this.cards = ArrayList(cards.sortedWith(CardRankComparator()))
        compute()
    }

    fun setHandHeight(handHeight: Float) {
        this.handHeight = handHeight
    }

    fun setHandWidth(handWidth: Float) {
        this.handWidth = handWidth
    }

    fun dispatchDealReady() {
        // The hand is captured before the coroutine starts, which fixes the wait length; ten cards
        // give a wait of 1500 ms.
        val deck = cards.filter { it.position == CardZone.Hand }
        // If the game is collected during the wait, onDealReady is not called.
        val deal = WeakReference(GameManager.getInstance().getCurrentGame())
        coroutineScope.launch {
            deal.get()?.also {
                if (it.shouldSkipAnimations().not()) {
                    delay((deck.size * 150).toLong())
                }
            }
            deal.get()?.onDealReady()
        }
    }

    /**
     * A card is matched by suit, rank and deck. If nothing matches, the result is the entry at the
     * card's view model index, which throws if that index is out of range.
     */
    fun findCard(from: Card): CardViewModel {
        return cards.find {
            it.card.getSuit() == from.getSuit() && it.card.getRank() == from.getRank() && it.card.getDeck() == from.getDeck()
        } ?: cards[from.getViewModelIndex()]
    }

    /**
     * This returns the live state list, not a copy.
     */
    fun getCards(): ArrayList<CardViewModel> {
        return cards
    }

    fun getHandHeight(): Float {
        return handHeight
    }

    /**
     * The result is a new list of cards that are both in the Hand zone and selected; any exception
     * yields an empty list.
     */
    fun getSelectedHandCards(): ArrayList<CardViewModel> = try {
        ArrayList(
            cards.filter { it.position == CardZone.Hand && it.isSelected }
        ).run {
            ifEmpty { arrayListOf() }
        }
    } catch (e: Exception) {
        arrayListOf()
    }

    fun getHandWidth(): Float {
        return handWidth
    }

    fun getSelectedCards() = getSelectedHandCards()

    fun moveCards(cards: List<CardViewModel>, position: CardZone, with: Boolean = true) = move(cards, position, with)

    /** Lays a player's cards out at his seat. */
    open fun layoutPlayerHand(playerIndex: Int) = throwHand(playerIndex)

    /** The board has dealt the cards of the deal. */
    open fun onComputeFinished() {
        // An override that skips super must call dispatchDealReady itself for onDealReady to be
        // reached.
        dispatchDealReady()
    }

}
