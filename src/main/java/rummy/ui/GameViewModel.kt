/*
 * Drives a rummy table's UI. It holds Compose state flags for the table screen and a discard pile
 * list kept in stacking order. It moves card view models between hands, melds, the discard pile
 * and the draw zone by setting their zone, z-index and target bounds on the GameBoardViewModel
 * that GameManager supplies. For each move, local play passes false to animateToRect's flag and
 * other deals pass true. placeCards ends each play by applying a PlayDone event to the deal, and
 * loadCards rebuilds every card view model from the players' hands and the deal's drawn cards.
 */
package rummy.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.viewModelScope
import app.ui.sizing.SizeScale.scaleTextSize
import util.secondsToMillis
import model.GameInfo
import services.AdsManager
import services.GameSessionManager
import rummy.audio.SoundManager
import engine.ActionType
import engine.GameEvent
import engine.GameManager
import app.viewmodel.AppViewModel
import app.card.CardViewModel
import app.card.CardViewModel.CardMotion
import app.card.CardViewModel.CardZone
import app.rummy.GamePlayer
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.RummyGame as Hand
import game.board.BaseViewModel
import game.board.Card
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class GameViewModel : BaseViewModel() {
    
    companion object {
        val CARD_DELAY_MS: Size = Size(scaleTextSize(150), scaleTextSize(40))
        val TABLE_MARGIN: Float = scaleTextSize(30)
    }

    // UI state
    val loading: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val statusText: MutableState<String> = androidx.compose.runtime.mutableStateOf("")
    val showCounter: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val highlighted: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val discardPending: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val drawHighlight: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val sortPending: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val actionHighlight: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val passEnabled: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val dropEnabled: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    val dealing: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
    private val hands: MutableState<List<GameInfo>> = androidx.compose.runtime.mutableStateOf(emptyList<GameInfo>())
    var reactionActive: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)
        private set
    var discardPile: ArrayList<CardViewModel> = arrayListOf()
        private set

    /**
     * Registration with GameManager happens first, then the rank names get the fixed codes r0 to
     * r7, followed by any code from the current game info that starts with "r".
     */
    init {
        GameManager.instance.register(this)
        getRankNames().addAll(listOf("r0","r1","r2","r3","r4","r5","r6","r7"))
        AppViewModel.instance.gameInfo.value?.getRankCodes()?.forEach { code ->
            if (code.startsWith("r")) getRankNames().add(code)
        }
    }

    /**
     * Null on an empty pile, otherwise the most recently added card, which is the top of the
     * discard pile.
     */
    val lastDiscard: CardViewModel? get() = if (discardPile.isEmpty()) null else discardPile.last()
    /** The card a draw from the discard pile takes: its top. */
    val selectedCard: CardViewModel? get() = lastDiscard

    /**
     * Stops sound, clears the five phase flags and puts the turn index back to 1.
     */
    fun clearTable() { SoundManager.instance.stop(); discarding().value = false; drawing().value = false; selecting().value = false; playing().value = false; reacting().value = false; turnIndex().value = 1 }
    fun addDiscard(cardVM: CardViewModel) {
        val session = GameManager.instance; val board = session.getBoard() as GameBoardViewModel
        // The new card stacks one above the previous top, or at 0 on an empty pile. For example, a
        // top card at z-index 4 puts the new card at 5.
        val last = discardPile.lastOrNull(); discardPile.add(cardVM); cardVM.setZIndex(if (last != null) last.getZIndex() + 1 else 0)
        // Outside local play, the move takes 200 ms and the board's other cards are rearranged
        // over the same 200 ms.
        cardVM.setPosition(CardZone.Discard); if (session.getDeal().isLocalPlay()) cardVM.animateToRect(board, board.getTopBounds(), false, 0) else { cardVM.animateToRect(board, board.getTopBounds(), true, 200); board.arrangeCards(false, 200) }
    }
    fun drawCardToDiscard(card: Card) { resolveCard(card, false) { cardVM: CardViewModel ->
        val session = GameManager.instance; val board = session.getBoard() as GameBoardViewModel
        discardPile.add(cardVM)
        cardVM.setReturned(false)
        cardVM.setPosition(CardZone.Discard)
        // Here the z-index comes from the pile size after the add, not from the previous card. For
        // example, a third card gets 3 + 1 = 4.
        cardVM.setZIndex(discardPile.size + 1)
        if (session.getDeal().isLocalPlay()) cardVM.animateToRect(board, board.getTopBounds(), false, 0) else cardVM.animateToRect(board, board.getTopBounds(), true, 200)
    }}
    /**
     * The flip argument is not used. The view model is looked up with board.findCard and passed to
     * completion at once, before this returns.
     */
    fun resolveCard(card: Card, flip: Boolean, completion: (CardViewModel) -> Unit) {
        val session = GameManager.instance; val board = session.getBoard() as GameBoardViewModel
        completion(board.findCard(card))
    }
    /**
     * One value sets the action highlight, the highlight and the dealing flag together.
     */
    fun setHighlights(state: Boolean) { actionHighlight.value = state; highlighted.value = state; dealing.value = state }
    override fun refreshTurn() {
        val session = GameManager.instance
        turnIndex().value = session.getDeal().currentTurn()
    }

    // A meldIndex of -1 sends the cards to the discard pile instead of a meld.
    fun placeCards(cardsVM: ArrayList<CardViewModel>, meldIndex: Int, duration: Int, player: GamePlayer, refresh: Boolean) {
        val session = GameManager.instance
        val board = session.getBoard() as GameBoardViewModel
        val deal = session.getDeal() as GameDeal
        // With no meld board, the method returns before any card moves or any PlayDone event is
        // sent.
        val meldBoard = deal.meldBoard ?: return
        val localPlay = session.getDeal().isLocalPlay()
        val count = cardsVM.size
        // Cards go into the meld and the melds are laid out before the loop, so that getCardBounds
        // below returns positions from the new layout.
        if (meldIndex != -1) {
            meldBoard.playCards(cardsVM, meldIndex, player, refresh)
            meldBoard.layoutMelds()
        }
        var i = 0
        while (i < count) {
            val cardVM = cardsVM[i]
            // Only the local seat's selected cards are deselected and taken out of its hand. Other
            // seats' cards move without touching a hand.
            if (player.seat == 0 && cardVM.isSelected) {
                cardVM.setSelected(false)
                (player.hand as Hand).removeFromTable(cardVM.card)
            }
            val bounds: androidx.compose.ui.geometry.Rect
            if (meldIndex == -1) {
                val previous = discardPile.lastOrNull()
                discardPile.add(cardVM)
                // Only the top two discards stay on the pile. Once a third is added, the card two
                // below the top goes back face-down into the draw zone at pileIndexBase. For
                // example, when the size reaches 3, the card at index 0 is buried.
                if (discardPile.size >= 3) {
                    val buried = discardPile[discardPile.size - 3]
                    buried.setZIndex(GameBoardViewModel.pileIndexBase)
                    buried.setPosition(CardZone.Draw)
                    buried.setReturned(true)
                    board.moveCards(arrayListOf(buried), CardZone.Draw, false)
                }
                // The former top is recorded in the deal's drawnCards, so a discard onto an empty
                // pile records nothing.
                if (previous != null)
                    (session.getDeal() as GameDeal).drawnCards.add(previous.card)
                cardVM.setReturned(false)
                cardVM.setPosition(CardZone.Discard)
                // The z-index is offset by baseZIndex. For example, a pile that grows to 3 gives 3
                // + 1 + baseZIndex.
                cardVM.setZIndex(discardPile.size + 1 + GameBoardViewModel.baseZIndex)
                bounds = board.getTopBounds()
            } else {
                cardVM.setReturned(false)
                cardVM.setPosition(CardZone.Center)
                bounds = meldBoard.getCardBounds(cardVM)
            }

            if (localPlay) {
                cardVM.animateToRect(board, bounds, false, duration)
            } else {
                cardVM.animateToRect(board, bounds, true, duration)
            }
            i++
        }
        // After the loop, every meld card is re-laid out and re-stacked, not just the cards placed
        // here.
        refreshCardPositions()
        // Meld points are recalculated only for a player who has not yet opened.
        if (!player.isOpened) {
            if (session.getDeal() is GameDeal) deal.updateMeldPoints(player)
        }
        // The delayed finish holds only a weak reference to this view model. If it has been
        // collected by the time the delay ends, PlayDone is not applied.
        val reference = WeakReference(this)
        fun finish() {
            session.getDeal().applyEvent(GameEvent(ActionType.PlayDone, player.seat))
        }
        // In local play, PlayDone is applied before placeCards returns. Otherwise it is launched
        // on the session view model's scope after 0.15 seconds, and nothing is launched when that
        // view model is null.
        if (session.getDeal().isLocalPlay()) finish() else session.getViewModel()?.viewModelScope?.launch { delay(secondsToMillis(0.15)); if (reference.get() != null) finish() }
    }
    fun redealTable(seat: Int) {
        val deal = GameManager.instance.getDeal() as GameDeal
        val meldBoard = deal.meldBoard ?: return
        // Every meld is released and removed, leaving the board with one fresh empty meld.
        if (deal.isLocalPlay()) {
            meldBoard.getMelds().forEach { it.release() }; meldBoard.getMelds().clear(); meldBoard.addMeld()
        } else {
            meldBoard.getMelds().forEach { it.release() }; meldBoard.getMelds().clear(); meldBoard.addMeld()
        }
        discardPile.clear()
        val board = GameManager.instance.getBoard() as? GameBoardViewModel
        board?.getThrowInProgress()?.value = false
        // The target zone is picked by ordinal, so seat n maps to the CardZone constant declared
        // at position n + 2. This depends on the enum's declaration order.
        val zone = CardZone.values()[seat + 2]
        val cards = GameManager.instance.getBoard()?.getCards() ?: arrayListOf()
        // The interstitial is shown only outside local play, before all board cards move to the
        // seat's zone.
        if (!GameManager.instance.getDeal().isLocalPlay()) AdsManager.instance.showInterstitial()
        GameManager.instance.getBoard()?.moveCards(cards, zone)
    }
    fun refreshCardPositions() {
        val deal = GameManager.instance.getDeal() as GameDeal
        val meldBoard = deal.meldBoard ?: return
        val session = GameManager.instance
        val board = session.getBoard() as GameBoardViewModel
        val allCards = meldBoard.getAllCards()
        meldBoard.getMelds().forEach { meld -> meld.peekFirstCard() }
        // Each card's z-index is its position in getAllCards, so later cards draw above earlier
        // ones. Outside local play the move takes 300 ms.
        allCards.forEachIndexed { index, card ->
            val bounds = meldBoard.getCardBounds(card); card.setZIndex(index)
            if (GameManager.instance.getDeal().isLocalPlay()) card.animateToRect(board, bounds, false, 0) else card.animateToRect(board, bounds, true, 300)
        }
        GameManager.instance.getDeal().isLocalPlay()
    }
    /**
     * The text is rewritten only while showing, so hiding keeps the last text. For example, value
     * 30 with the default goal shows "30 / 51". The visibility flag is written only when it
     * changes.
     */
    fun updateCounter(show: Boolean, value: Int = 0, goal: Int = 51) {
        if (show) { statusText.value = "$value / $goal" }
        if (show != showCounter.value) showCounter.value = show
    }
    /**
     * While a reaction is active, further calls are ignored. The lock clears 3000 ms after the
     * reaction is sent.
     */
    override fun showReaction(reaction: String) {
        if (reactionActive.value) return
        reactions().hide(); reacting().value = false; reactionActive.value = true
        GameManager.instance.getDeal().sendReaction(reaction, 0)
        viewModelScope.launch { delay(3000); reactionActive.value = false }
    }
    /**
     * The message shown at call time is captured. After 2000 ms it is cleared only if it is still
     * the current message, so a newer message is not wiped.
     */
    override fun clearMessage() { val msg = message().value; viewModelScope.launch { delay(2000); if (msg == message().value) message().value = null } }
    /**
     * Confirming and selecting are always cleared. Only an exit finishes the deal.
     */
    fun endTurn(isExit: Boolean) {
        val session = GameManager.instance
        confirming().value = false; selecting().value = false
        if (isExit){
            val deal = session.getDeal() as GameDeal
            deal.finishDeal()
            // Disconnects the session only when the game is not online.
            if (!session.getDeal().isOnline()) GameSessionManager.instance.disconnect()
        }
    }
    /**
     * The action highlight is cleared on the session's view model, which may not be this instance.
     * handleQuickPlay(0) runs only when the deal is a GameDeal.
     */
    fun resetTurnState() {
        val session = GameManager.instance
        session.getViewModel()?.actionHighlight?.value = false
        (session.getDeal() as? GameDeal)?.handleQuickPlay(0)
    }
    /**
     * Z-indices run without gaps across seats in order, then across drawn cards. For example, two
     * players with 13 cards each take indices 0 to 25, and the drawn cards start at 26. Seats past
     * 3 fall back to CurrentPlayer.
     */
    override fun loadCards() {
        val deal = GameManager.instance.getDeal() as GameDeal
        val cardViewModels = arrayListOf<CardViewModel>(); var zIndex = 0
        for (i in 0 until deal.getPlayers().size) {
            val cards = deal.getPlayers()[i].hand.cards
            val zone = when(i) { 0 -> CardZone.CurrentPlayer; 1 -> CardZone.Player1; 2 -> CardZone.Player2; 3 -> CardZone.Player3; else -> CardZone.CurrentPlayer }
            val isFlipped = false
            for (card in cards) {
                cardViewModels.add(CardViewModel(zIndex, CardMotion(), zIndex, isFlipped, zone, card = card))
                zIndex++
            }
        }
        deal.drawnCards.forEach { card ->
            cardViewModels.add(CardViewModel(zIndex, CardMotion(), zIndex, false, CardZone.Draw, card = card))
            zIndex++
        }
        // The built list replaces the board's cards in a single call.
        GameManager.instance.getBoard()?.setCards(cardViewModels)
    }
}
