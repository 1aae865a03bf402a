/*
 * Represents one seat in a rummy game: it holds the hand, points and flags, and moves card view
 * models between the hand and the board. Cards that arrive through receiveCard or receiveCards go
 * to the front of the hand, animate to the seat's zone, and then post ExchangeAnimDone to the
 * current deal, either at once while exchanging or after a delay. startDrawPhase and
 * startTurnPhase start the timers and, on the host, schedule RummyBot calls for AI seats other
 * than 0. Every method reaches the game through GameManager.current(), and delayed work runs in
 * the view model scope, holding only a WeakReference to the player.
 */
package app.rummy

import androidx.lifecycle.viewModelScope
import app.card.CardViewModel
import app.card.CardViewModel.CardZone
import engine.ActionType
import engine.GameConstants
import engine.GameEvent
import engine.GameManager
import engine.GameMode
import services.Logger
import stateMachine.GameStatePlay as PlayState
import game.board.Card
import game.board.Card.CardKind
import game.board.Hand
import game.board.Player
import game.board.PlayerType
import java.lang.ref.WeakReference
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import rummy.ui.GameBoardViewModel
import rummy.ui.GamePlayerViewModel
import rummy.ui.GameViewModel

/**
 * index becomes seat. Seat 0 gets the Hand zone, face-up received cards and the draw highlights,
 * and seats 1 to 3 map to the Player1 to Player3 zones.
 */
class GamePlayer(index: Int, nbPlayers: Int, name: String, nameColor: String, avatar: String,
                 country: String, rank: Int, type: PlayerType, viewModel: GamePlayerViewModel) :
    Player {

    override var seat: Int = index
    val viewModel: GamePlayerViewModel = viewModel
    /**
     * calculateHandValue returns 100 while this is false, and autoPlay uses it in the opening
     * check.
     */
    var opened: Boolean = false
    override var totalPoints: Int = 0
    override var ready: Boolean = false
    override var nameColor: String = nameColor
    override var dealPoints: Int = 0
    /**
     * autoPlay sets this when the next automatic move must be a discard, and its delayed step
     * reads and clears it before calling discardEasy.
     */
    var discardRequired: Boolean = false
    /**
     * Set by the delayed autoPlay step; while true, autoPlay skips the meld scan.
     */
    var autoPlayDisabled: Boolean = false
    /**
     * Several methods cast hand to RummyGame, and replaceHand only accepts one, so the hand stays
     * a RummyGame.
     */
    override var hand: Hand = RummyGame()
    override var playerType: PlayerType = type
    override var name: String = name

    val playerCount: Int = nbPlayers
    val avatar: String = avatar
    val country: String = country
    val rank: Int = rank
    val controller: RummyBot? = RummyBot(this)
    val isOpened get() = opened

    init {
        // Set AI draw threshold based on rank
        if (seat != 0) {
            val manager = GameManager.current()
            if (manager.mode == GameMode.Friendly) {
                // Friendly games: rank is used directly as threshold
                controller?.setDrawThreshold(rank)
            } else if (rank >= 0) {
                // Other modes: fixed threshold of 100
                controller?.setDrawThreshold(100)
            }
        } else {
            controller?.setDrawThreshold(0)
        }
    }

    override fun changeType(newType: PlayerType) {
        playerType = newType
    }

    /**
     * autoAnimate false suppresses this card's ExchangeAnimDone. isDealing makes an opponent
     * card's isReturned false, and true otherwise.
     */
    fun receiveCard(card: CardViewModel, autoAnimate: Boolean = true, isDealing: Boolean = false, fromDiscard: Boolean = false) {
        val gameBoardViewModel = GameManager.current().board as GameBoardViewModel
        val deal = GameManager.current().deal as OnlineGameDeal
        if (fromDiscard) {
            // The card leaves the discard pile; the one below it, which went back under the
            // stock, is the pile's top again.
            val discardPile = (GameManager.current().viewModel as GameViewModel).discardPile
            discardPile.remove(card)
            discardPile.lastOrNull()?.let { deal.drawnCards.remove(it.card) }
        }
        // New cards go to the front of the hand, and handCount mirrors the hand size.
        hand.cards.add(0, card.card)
        viewModel.handCount.value = hand.cards.size
        // The seat selects the board zone, and moveCards gets false as its last argument while the
        // deal is exchanging. Seats above 3 update the hand and handCount but move no card.
        if (seat == 0) {
            card.isReturned = false
            gameBoardViewModel.moveCards(arrayListOf(card), CardZone.Hand, !deal.isExchanging())
        } else if (seat == 1) {
            card.isReturned = !isDealing
            gameBoardViewModel.moveCards(arrayListOf(card), CardZone.Player1, !deal.isExchanging())
        } else if (seat == 2) {
            card.isReturned = !isDealing
            gameBoardViewModel.moveCards(arrayListOf(card), CardZone.Player2, !deal.isExchanging())
        } else if (seat == 3) {
            card.isReturned = !isDealing
            gameBoardViewModel.moveCards(arrayListOf(card), CardZone.Player3, !deal.isExchanging())
        }
        // While exchanging, the event fires at once. Otherwise it fires after 500 ms, after
        // clearing isReturned, and only if the player is still reachable.
        if (deal.isExchanging() && autoAnimate) {
            deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, seat))
        } else if (autoAnimate) {
            val selfRef = WeakReference(this)
            GameManager.current().viewModel?.viewModelScope?.launch {
                delay(500)
                if (selfRef.get() != null) {
                    card.isReturned = false
                    deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, seat))
                }
            }
        }
    }

    /**
     * Each card goes in with autoAnimate false, so the batch sends one ExchangeAnimDone instead of
     * one per card.
     */
    fun receiveCards(cardViewModels: ArrayList<CardViewModel>, isDealing: Boolean) {
        for (cvm in cardViewModels) {
            receiveCard(cvm, false, isDealing)
        }
        val manager = GameManager.current()
        val deal = manager.deal
        if (deal.isExchanging()) {
            deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, seat))
        } else {
            // Signal ExchangeAnimDone once the card animation has had time to finish
            val animDelay = if (seat == 0) 300L else 400L
            val selfRef = WeakReference(this)
            manager.viewModel?.viewModelScope?.launch {
                delay(animDelay)
                selfRef.get()?.let {
                    GameManager.current().deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, it.seat))
                }
            }
        }
    }

    /**
     * For a selected card, it is taken off the table first. drawHighlight becomes true only when
     * exactly one selected card remains, and the meld board unlocks when none remain. The card's
     * board view model, if found, is deselected and returned.
     */
    fun removeFromHand(card: Card): CardViewModel? {
        if (hand.selectedCards.contains(card)) {
            (hand as RummyGame).removeFromTable(card)
            val vm = GameManager.current().viewModel as GameViewModel
            vm.drawHighlight.value = hand.selectedCards.size == 1
            if (hand.selectedCards.isEmpty()) {
                (GameManager.current().deal as? OnlineGameDeal)?.meldBoard?.setLocked(false)
            }
        }
        hand.selectedCards.remove(card)
        hand.removeCards(arrayListOf(card))
        val boardViewModel = GameManager.current().board
        val cardViewModel = if (boardViewModel is GameBoardViewModel) boardViewModel.findCard(card) else null
        cardViewModel?.isSelected = false
        return cardViewModel
    }

    /**
     * Clearing opened makes calculateHandValue return 100 again.
     */
    fun resetDrawState() {
        opened = false
        if (dealPoints != 0) {
            dealPoints = 0
        }
    }

    fun pickUpCard(card: Card): CardViewModel? {
        hand.removeCards(arrayListOf(card))
        // handCount tracks the hand size after removal. Returns null when the board is not a
        // GameBoardViewModel.
        viewModel.handCount.value = hand.cards.size
        val boardViewModel = GameManager.current().board
        return if (boardViewModel is GameBoardViewModel) boardViewModel.findCard(card) else null
    }

    fun replaceHand(newHand: RummyGame) {
        hand = newHand
        // The new hand is bound to this player, and handCount is refreshed to its card count.
        hand.setOwner(this)
        viewModel.pileVisible.value = false
        viewModel.handCount.value = hand.cards.size
        GameManager.current().mode.isOnline()
    }

    /**
     * Only the host schedules a bot draw, and only for a non-zero AI seat. The human seat 0 gets
     * the draw highlights instead.
     */
    fun startDrawPhase(timeoutMs: Double, isHost: Boolean) {
        viewModel.updateTurnTimer(true, seat)
        viewModel.updateGlobalTimer(true, seat, GameConfig.timeoutMs)
        if (seat == 0) {
            (GameManager.current().viewModel as GameViewModel).setHighlights(true)
        }
        if (seat != 0 && controller != null && playerType == PlayerType.AI && isHost) {
            val manager = GameManager.current()
            if (manager.mode.isOnline()) {
                // Random 1-3 s thinking delay, with a 10% chance of 1.5 s extra (Online only)
                val base = Random.nextDouble(1.0, 3.0)
                val drawExtra = if ((0..9).random() == 0) 1.5 else 0.0
                // Example: base 2.3 plus the extra gives 3.8 s, so delay(3800), and 2300 ms
                // without it. The total stays between 1 s and just under 4.5 s.
                val totalDelay = drawExtra + base
                val selfRef = WeakReference(this)
                GameManager.current().viewModel?.viewModelScope?.launch {
                    delay((totalDelay * 1000).toLong())
                    val g = selfRef.get()
                    // playerType is checked again when the delay ends, so a seat that stopped
                    // being AI during the wait is not driven by the bot.
                    if (g != null && g.playerType == PlayerType.AI) {
                        g.controller?.drawCard()
                    }
                }
            } else {
                // Non-online modes wait the fixed GameConstants.botDelayMs and do not check
                // playerType again before drawing.
                val selfRef = WeakReference(this)
                GameManager.current().viewModel?.viewModelScope?.launch {
                    delay(GameConstants.botDelayMs)
                    selfRef.get()?.controller?.drawCard()
                }
            }
        }
    }

    /**
     * Same scheduling as startDrawPhase, but it calls playTurn and sets no highlights.
     */
    fun startTurnPhase(timeoutMs: Double, isHost: Boolean) {
        viewModel.updateTurnTimer(true, seat)
        viewModel.updateGlobalTimer(true, seat, GameConfig.timeoutMs)
        if (seat != 0 && controller != null && playerType == PlayerType.AI && isHost) {
            val manager = GameManager.current()
            if (manager.mode.isOnline()) {
                // Random 1-3 s thinking delay, with a 10% chance of 1.5 s extra (Online only)
                val base = Random.nextDouble(1.0, 3.0)
                val turnExtra = if ((0..9).random() == 0) 1.5 else 0.0
                val totalDelay = turnExtra + base
                val selfRef = WeakReference(this)
                GameManager.current().viewModel?.viewModelScope?.launch {
                    delay((totalDelay * 1000).toLong())
                    val g = selfRef.get()
                    if (g != null && g.playerType == PlayerType.AI) {
                        g.controller?.playTurn()
                    }
                }
            } else {
                val selfRef = WeakReference(this)
                GameManager.current().viewModel?.viewModelScope?.launch {
                    delay(GameConstants.botDelayMs)
                    selfRef.get()?.controller?.playTurn()
                }
            }
        }
    }

    fun refreshOnBoard(enabled: Boolean) {
        GameManager.current().board?.layoutPlayerHand(seat)
    }

    override fun updateTurnProgress(timeout: Double) {
        // Example: timeout 15 with turnTotal 30 gives 0.5.
        viewModel.turnProgress.value = timeout / viewModel.turnTotal
    }

    fun updateProgress(timeout: Double) {
        viewModel.globalProgress.value = timeout / viewModel.globalTotal
    }

    override fun showReaction(type: String) {
        viewModel.showReaction(type)
    }

    override fun reset() {
        // not implemented
    }

    /**
     * Calls the bot directly, with no delay and no host or type check.
     */
    fun autoDraw() {
        controller?.drawCard()
    }

    /**
     * Marks the deal as auto-playing and then decides between a discard and a play. When a discard
     * is needed, it tries cancelLastEvent and, if that fails, calls itself again after 1 s.
     * Otherwise a delayed step performs the move.
     */
    fun autoPlay() {
        val onlineGameDeal = GameManager.current().deal as OnlineGameDeal
        val meldBoard = onlineGameDeal.meldBoard ?: return
        onlineGameDeal.setAutoPlaying(true)

        // The meld scan runs only while auto play is enabled, melds exist and the event history is
        // not empty.
        if (!autoPlayDisabled && onlineGameDeal.meldCount > 0 && onlineGameDeal.eventHistory.isNotEmpty()) {
            var toLayoff = 0
            var meldCards = 0
            var toLayoffEmpty = false

            for (meld in meldBoard.melds) {
                // Only melds with this seat's ownerSeat count. The first addable meld stops the
                // scan and clears the layoff total.
                if (meld.ownerSeat == seat) {
                    if (meld.canAdd) {
                        meldCards = 1
                        toLayoff = 0
                        break
                    }
                    // Example: two owned melds worth 18 and 24, one a run, give toLayoff 42 and
                    // toLayoffEmpty true.
                    toLayoff += meld.getPoints()
                    toLayoffEmpty = toLayoffEmpty || meld.isRunMeld()

                }
            }

            // An empty hand, or a first card that getPlayError rejects, counts as needing a
            // discard.
            val discard = if (hand.cards.isNotEmpty()) onlineGameDeal.getPlayError(hand.cards[0]) != null else true
            // Example: with openingPoints 51 and toLayoff 42, an unopened player without an
            // addable meld fails to open even when a run is present.
            val openFail = meldCards == 0 && !opened && (GameManager.current().rule.openingPoints > toLayoff || !toLayoffEmpty)

            // Decide whether the next automatic move should be a discard
            if (meldCards != 0 || openFail || discard) {
                discardRequired = true
                // A successful cancel returns without retrying, and a failed one retries after 1
                // s.
                if (!onlineGameDeal.cancelLastEvent()) {
                    val selfRef = WeakReference(this)
                    GameManager.current().viewModel?.viewModelScope?.launch {
                        delay(1000)
                        selfRef.get()?.autoPlay()
                    }
                }
                return
            }
        }
        // With no melds and pioche set, a discard is required and the same cancel-or-retry path is
        // taken.
        if (onlineGameDeal.meldCount == 0 && onlineGameDeal.pioche) {
            discardRequired = true
            Logger.current().log("autoplay cancel 2",true)
            if (!onlineGameDeal.cancelLastEvent()) {
                val selfRef = WeakReference(this)
                GameManager.current().viewModel?.viewModelScope?.launch {
                    delay(1000)
                    selfRef.get()?.autoPlay()
                }
            }
            return
        }
        val selfRef = WeakReference(this)
        GameManager.current().viewModel?.viewModelScope?.launch {
            delay(1000)
            val g = selfRef.get() ?: return@launch
            val playState = onlineGameDeal.stateMachine.currentState as? PlayState
            // Acts only when the play state belongs to seat 0 and nothing was played this turn.
            // Acting sets autoPlayDisabled, so later calls skip the meld scan.
            if (playState?.player?.seat == 0 && playState.playedThisTurn == false) {
                g.autoPlayDisabled = true
                if (g.discardRequired) {
                    g.discardRequired = false
                    Logger.current().log("autoplay discard",true)
                    // An empty list is passed, so discardEasy receives no preselected cards.
                    g.controller?.discardEasy(arrayListOf())
                } else {
                    Logger.current().log("autoplay play",true)
                    g.controller?.playTurn()
                }
            }
            onlineGameDeal.setAutoPlaying(false)
        }
    }

    // Hand value used for scoring decisions.
    // Returns 100 until the player has opened, unless `noFirstLayoff = true` is passed.
    fun calculateHandValue(noFirstLayoff: Boolean = false): Int {
        if (!opened && !noFirstLayoff) return 100
        var t = 0
        for (card in hand.cards) {
            val k = card.kind
            // Example: One, Joker and Queen give 11 + 20 + 10 = 41. Other kinds add their enum
            // ordinal.
            when {
                k == CardKind.One -> t += 11
                k == CardKind.Joker -> t += 20
                k == CardKind.Jack || k == CardKind.Queen || k == CardKind.King -> t += 10
                else -> t += k.ordinal
            }
        }
        return t
    }

    /**
     * Removes the cards, clears the selection, stops the turn timer and updates handCount. It then
     * hands the found view models to placeCards, skipping cards without one, with a 0 ms delay
     * while exchanging and 300 ms otherwise.
     */
    fun playCards(cards: ArrayList<Card>, position: Int, finished: Boolean) {
        val isDealing = GameManager.current().deal.isExchanging()
        val gameViewModel = GameManager.current().viewModel as GameViewModel
        val boardViewModel = GameManager.current().board as GameBoardViewModel
        val delay = if (isDealing) 0 else 300
        hand.removeCards(cards)
        hand.setSelectedCards(ArrayList())
        viewModel.updateTurnTimer(false, seat)
        viewModel.handCount.value = hand.cards.size
        val viewModels = arrayListOf<CardViewModel>()
        for (card in cards) {
            val cardViewModel = boardViewModel.findCardViewModel(card)
            if (cardViewModel != null) {
                viewModels.add(cardViewModel)
            }
        }
        gameViewModel.placeCards(viewModels, position, delay, this, finished)
    }
}
