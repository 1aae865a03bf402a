/*
 * Runs the play step after a draw: melding or laying off cards, cancelling the play or the draw,
 * and ending the turn. A Play event records the cards and index. Index -1 is treated by advance as
 * the end of the turn: it resets per-turn deal state, marks opening and a rummy, and passes the
 * turn on. Any other index starts a fresh play state for the same player. When exchangeCards is
 * set, advance waits until both PlayDone and ExchangeAnimDone have arrived. Cancel events store a
 * replacement state in pendingState, which advance switches to, and they flip getTurnDirection to
 * -1.
 */
package stateMachine

import androidx.lifecycle.viewModelScope
import com.summitgames.rummy.R
import game.board.Card
import game.board.PlayerType
import services.LogLevel
import services.Logger
import engine.ActionType
import engine.GameConstants
import engine.GameEvent
import engine.GameManager
import engine.GameState
import app.viewmodel.AppViewModel
import app.statemachine.GameStateFinishDeal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rummy.GamePlayer
import app.rummy.GameStats
import app.rummy.OnlineGameDeal as GameDeal
import rummy.ui.GameViewModel
import java.lang.ref.WeakReference

/**
 * The state where the player needs to play after having drawn a card.
 */
class GameStatePlay(val player: GamePlayer, ) : GameState() {

    /**
     * Cards of the last Play event; describe lists them.
     */
    private var playedCards: ArrayList<Card>? = null
    /**
     * A non-null value makes advance wait for both PlayDone and ExchangeAnimDone.
     */
    var exchangeCards: ArrayList<Card>? = null
    /**
     * Once true, acceptsEvent refuses Play and both cancel events for this state.
     */
    var playedThisTurn = false
        private set
    /**
     * Set only by the cancel events; advance switches to it instead of the normal end-of-turn
     * logic.
     */
    private var pendingState: GameState? = null
    /**
     * This stays -1 if advance runs without a Play, so that path is handled as the end of the
     * turn.
     */
    private var playIndex = -1
    /**
     * playDone and exchangeDone record which of the two completion events has arrived, so the
     * second one triggers advance.
     */
    private var playDone = false
    private var exchangeDone = false
    private var cancelled = false


    private  fun nextPlayer() {
        val deal = GameManager.instance.deal as GameDeal
        // The turn wraps around the table; for example, currentTurn 3 with 4 seats becomes 0.
        deal.currentTurn = (deal.currentTurn + 1) % deal.seatCount
        if (player.hand.cards.isEmpty()) {
            stateMachine?.changeState(this, GameStateFinishDeal())
        } else {
            // With an empty pile the next draw state starts at once. Otherwise it starts after 200
            // ms, and currentTurn is read again when the delay ends.
            if(deal.isPiocheEmpty()) {
                stateMachine?.changeState(
                    this,
                    GameStatePioche(deal.players[deal.currentTurn] as GamePlayer)
                )
            } else {
                // Only a weak reference is held, so if this state is no longer referenced when the
                // delay ends, no change is made.
                val weakThis = WeakReference(this)
                GameManager.instance.viewModel?.viewModelScope?.launch {
                    delay(200)
                    weakThis.get()?.let { state ->
                        state.stateMachine?.changeState(
                            state,
                            GameStatePioche(deal.players[deal.currentTurn] as GamePlayer)
                        )
                    }
                }
            }
        }
    }

    override fun afkAutoplay() {
        // Auto-play covers only seat 0, and only before anything was played this turn.
        if(player.seat == 0 && !playedThisTurn) {
            if(GameConstants.isDebug()) print("DEBUG_MULTI: afk play autoplay")
            Logger.instance.log("AFK autoplay",
                LogLevel.Normal)
            player.autoPlay()
        }
    }


    /**
     * Play and the two cancels from this seat pass only while playedThisTurn is false. PlayDone
     * and ExchangeAnimDone from the seat always pass.
     */
    override fun acceptsEvent(event: GameEvent): Boolean =
        (event.action == ActionType.Play || event.action == ActionType.PlayDone || event.action == ActionType.CancelDraw || event.action == ActionType.CancelPlay || event.action == ActionType.ExchangeAnimDone ) && event.seat == player.seat && ((event.action!=ActionType.Play &&  event.action!=ActionType.CancelDraw && event.action!=ActionType.CancelPlay) || !playedThisTurn)

    override fun describe(): String {
        var s = "State: GameStatePlay - ${player.name}"
        for(card in playedCards?: arrayListOf()) {
            s+=" - ${card.label()}"
        }
        return s
    }

    override fun runTurn() {
        val deal = GameManager.instance.deal as GameDeal

        // An AI in an unfinished deal whose table can be left is handed to autoTurn, and
        // scheduleNext is skipped.
        if (!deal.isFinished() && deal.canLeaveTable() && player.playerType==PlayerType.AI) {
            autoTurn(true)
            return
        }

        // With an empty draw pile there is no turn phase or timer, but seat 0 can still pass.
        if(!deal.isPiocheEmpty()) {
            if (player.seat == 0) {
                val viewModel = GameManager.instance.viewModel as GameViewModel
                viewModel.passEnabled.value = true
                deal.startTurnTimer()
                player.startTurnPhase(deal.turnTime, deal.canLeaveTable())

            } else {
                player.startTurnPhase(
                    GameConstants.turnDuration(),
                    deal.canLeaveTable() || deal.isMaster
                )
            }
        } else {
            if (player.seat == 0) {
                val viewModel = GameManager.instance.viewModel as GameViewModel
                viewModel.passEnabled.value = true
            }
        }
        scheduleNext()
    }


    override fun executeEvent(event: GameEvent) {
        val deal = GameManager.instance.deal as GameDeal
        val viewModel = GameManager.instance.viewModel ?: return
        // A status message equal to the non-null gameId triggers one refresh, then gameId is
        // cleared so it does not repeat.
        if(deal.gameId == viewModel.statusMessage.value && deal.gameId!=null) {
            viewModel.refresh()
            deal.gameId = null
        }

        print("state ${describe()} - execute event: ${event.summary()}" )
        if(event.action == ActionType.Play) {
            viewModel.passEnabled.value = false
            // Setting this flag here makes acceptsEvent refuse a second Play or a cancel.
            playedThisTurn = true
            var s =""
            for(card in event.playedCards) {
                s+=" - ${card.label()}"
            }
            playedCards = event.playedCards
            exchangeCards = event.exchangeCards
            playIndex = event.index
            if(GameConstants.isDebug()) print("DEBUGMULTI: receivedPlay $s from ${player.name} current = ${player.name}")
            Logger.instance.log("receivedPlay$s from ${player.name} current = ${player.name}",
                LogLevel.Normal)

            // The last argument tells playCards whether this play carries exchange cards.
            player.playCards(playedCards!!, playIndex, exchangeCards!=null)

            if(player.seat == 0) {
                // For seat 0, an end-of-turn play (-1) disables drop and empties the event
                // history. Other indexes enable drop and append the event.
                if(playIndex==-1) {
                    viewModel.dropEnabled.value = false
                    deal.eventHistory.clear()
                } else {
                    viewModel.dropEnabled.value = true
                    deal.eventHistory.add(event)
                }
                deal.clearPending()
            }

            // Meld plays add their card count to meldCount. The last exchange card joins mustPlay,
            // and CancelPlay removes it again with removeLast.
            if(playIndex!=-1) {
                deal.meldCount+=playedCards?.size ?: 0
                val card = (exchangeCards?.lastOrNull())
                if (card != null) { //La pioche n'est ajoutée que si on a ajouté une carte
                    deal.mustPlay.add(card)
                }
                //If player went out and did not place pioche card, he must discard
                if (player.hand.cards.isEmpty() && !deal.isPiocheEmpty()) {
                    viewModel.statusMessage.value =
                        AppViewModel.instance.context.getString(R.string.MUST_DISCARD_LAST)
                }
            } else {
                // On the -1 path seat 0 stops the global turn, and every seat's global timer
                // display is updated.
                if(player.seat == 0) {
                    deal.stopGlobalTurn()
                }
                player.viewModel.updateGlobalTimer(false, player.seat)
            }
            deal.setDiscardEnabled(player.seat==0 || (player.playerType == PlayerType.AI && deal.isActive()))
        } else if(event.action == ActionType.PlayDone) {
            playDone = true
            // If this play has exchange cards and ExchangeAnimDone has not arrived yet, advance
            // waits for that event instead.
            if(exchangeCards!=null && !exchangeDone)
                return
            advance()
        } else if(event.action == ActionType.CancelPlay) {
            // CancelPlay marks the turn as played and cancelled. It queues a fresh play state for
            // the same player and undoes the mustPlay and meldCount changes made by the Play.
            playedThisTurn = true
            cancelled = true
            viewModel.refresh()
            pendingState = GameStatePlay(player)
            val card = event.exchangeCards?.lastOrNull()
            if(card!=null) {
                deal.mustPlay.removeLast()
            }
            if(player.seat == 0) {
                deal.clearPending()
            }
            deal.meldCount-=event.playedCards.size
            // The cards to return are worked out from the event before the exchange card is picked
            // back up.
            val cards = deal.getValidMeldCards(event.playedCards, event.index, card!=null)
            if(card!=null) {
                // The picked-up exchange card is placed back at the event's index after a 400 ms
                // (other seats) or 300 ms (seat 0) delay. Setting exchangeCards makes advance wait
                // for both completion events.
                player.pickUpCard(card)?.run {
                    exchangeCards = event.playedCards
                    viewModel.placeCards(arrayListOf(this),
                        event.index,
                        if (player.seat != 0) 400 else 300, player, false)
                }
            }
            player.receiveCards(cards, true)

        } else if(event.action == ActionType.CancelDraw) {
            // CancelDraw puts the drawn card (lastCard) back on the discard pile. It queues a new
            // draw state for the same player and clears the pioche flag and mustPlay.
            playedThisTurn = true
            cancelled = true
            val card = deal.lastCard
            if(card!=null) {
                player.removeFromHand(card)?.run {
                    viewModel.addDiscard(this)
                }
            }
            pendingState = GameStatePioche(player)
            deal.pioche = false
            deal.mustPlay = arrayListOf()
            if(player.seat == 0) {
                deal.clearPending()
            }
            // The state then moves on through its own ExchangeAnimDone: at once when the pile is
            // empty, otherwise after 150 ms if this state is still referenced.
            if(deal.isPiocheEmpty()) {
                deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, player.seat))
            } else {
                val weakThis = WeakReference(this)
                GameManager.instance.viewModel?.viewModelScope?.launch {
                    delay(150)
                    weakThis.get()
                        ?.let { deal.applyEvent(GameEvent(ActionType.ExchangeAnimDone, it.player.seat)) }
                }
            }
        } else if(event.action == ActionType.ExchangeAnimDone) {
            if(!playedThisTurn) {
                print("bug exchangeAnimDone")
            }
            exchangeDone = true
            // If exchange cards are pending, advance waits for PlayDone.
            if(exchangeCards!=null && !playDone) {
                return
            }
            advance()
        }
    }

    override fun checkAutoPlay(event: GameEvent) {
        if (GameManager.instance.deal.isActive()) {
            if ((player.seat == event.seat || event.index==0 && player.playerType == PlayerType.AI)) {
                runTurn()
            }
        }

    }

    override fun getPlayerIds(): ArrayList<Int> =
            arrayListOf(player.seat)

    fun advance() {
        val deal = GameManager.instance.deal as GameDeal
        // With no players, advance does nothing.
        if(deal.players.isEmpty())
            return
        deal.checkTurnState()
        deal.updateMeldPoints(player)
        val state = pendingState
        // After a cancel, advance switches to the queued state and skips the end-of-turn logic.
        if (state != null) {
            deal.updateMeldPoints(player)
            stateMachine?.changeState(this, state)
        } else {
            if (playIndex == -1) {
                deal.setMeldPointsValue(0)
                // A player becomes opened on the first turn that ends with meldCount above zero.
                if (deal.meldCount > 0 && !player.opened) {
                    player.opened = true
                    // The player went out on the very turn he opened
                    if (player.hand.cards.isEmpty()) {
                        // b stays true only if no other player has opened. Going out on the
                        // opening turn then sets rummy, and seat 0 also counts the stat.
                        var b = true
                        for(p in deal.players) {
                            if(player != p && (p as GamePlayer).opened) {
                                b = false
                            }
                        }
                        if(b) {
                            deal.rummy = true
                            val viewModel = GameManager.instance.viewModel
                            val statusMessage = viewModel?.statusMessage
                            if(player.seat==0) {
                                GameStats.instance.incrementStat("NUMBER_OF_RUMMY")
                            }
                            statusMessage?.value =
                                AppViewModel.instance.context.getString(R.string.RUMMY)
                            viewModel?.refresh()

                        }
                    }
                }
                // When exactly one card is left and the pile is not empty, showCard is called on
                // the player's view model.
                if (player.hand.cards.size == 1 && !deal.isPiocheEmpty()) {
                    player.viewModel.showCard(true, true)
                }
                // These per-turn values are reset before the turn passes on.
                deal.mustPlay = arrayListOf()
                deal.meldCount = 0
                deal.pioche = false
                val viewModel = GameManager.instance.viewModel as GameViewModel
                viewModel.showCounter.value = false
                deal.meldBoard?.setLocked(false)
                viewModel.drawHighlight.value = false
                if (player.seat == 0)
                    deal.stopGlobalTurn()

                // An empty hand finishes the deal; otherwise the turn rotates through nextPlayer.
                if (player.hand.cards.isEmpty()) {
                    stateMachine?.changeState(this, GameStateFinishDeal())
                } else {
                    nextPlayer()
                }
            } else {
                // A play at an index other than -1 keeps the turn with the same player. The new
                // instance starts with playedThisTurn false, so the player can play again.
                stateMachine?.changeState(this, GameStatePlay(player))
            }
        }
    }

    /**
     * This returns -1 after either cancel and 1 otherwise.
     */
    override fun getTurnDirection(): Int =
        if(cancelled) {
            -1
        } else {
            1
        }


}
