/*
 * Runs the draw step of one seat's turn in a rummy deal. runTurn either hands an AI's whole turn
 * to autoTurn, or starts the draw phase: seat 0 uses the deal's timer and the other seats use the
 * constant duration. An accepted Draw event takes a card from the draw pile (index 0) or the
 * discard card selected in the view model. The hasDrawn flag stops a second draw. A later
 * ExchangeAnimDone event calls advance, which replaces this state with GameStatePlay for the same
 * player.
 */
package stateMachine

import game.board.PlayerType
import engine.ActionType
import engine.GameConstants
import engine.GameEvent
import engine.GameManager
import engine.GameState
import services.LogLevel
import services.Logger
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.GamePlayer
import rummy.ui.GameViewModel

/**
 * State where a player must draw a card
 */
class GameStatePioche(val player: GamePlayer, ) : GameState() {

    /**
     * Once true, acceptsEvent refuses further Draw events and afkAutoplay does nothing.
     */
    var hasDrawn = false
        private set


    /**
     * A timeout that fires after a draw has arrived has no effect, because autoDraw runs only for
     * seat 0 before a draw.
     */
    override fun afkAutoplay() {
        if(player.seat == 0 && !hasDrawn) {
            if(GameConstants.isDebug()) print("DEBUG_MULTI: afk play autoplay")
            Logger.instance.log("AFK autoplay",
                LogLevel.Normal)
            player.autoDraw()
        }
    }


    /**
     * Only Draw and ExchangeAnimDone from this player's seat pass. For example, with hasDrawn
     * true, a Draw from the same seat is refused but ExchangeAnimDone still passes.
     */
    override fun acceptsEvent(event: GameEvent): Boolean =
        (event.action == ActionType.Draw || event.action == ActionType.ExchangeAnimDone) && event.seat == player.seat  && (!hasDrawn || event.action!=ActionType.Draw)


    override fun describe(): String = "State: GameStatePioche - ${player.name}"
    override fun runTurn() {
        val deal = GameManager.instance.deal as GameDeal

        // An AI in an unfinished deal whose table can be left plays its turn through autoTurn and
        // returns without calling scheduleNext.
        if (!deal.isFinished() && deal.canLeaveTable() && player.playerType==PlayerType.AI) {
            autoTurn(true)
            return
        }

        // When the draw pile is empty no draw phase is started, but scheduleNext still runs.
        if(!deal.isPiocheEmpty()) {
            if (player.seat == 0) {
                deal.startGlobalTurn()
                deal.startTurnTimer()
                player.startDrawPhase(deal.turnTime, deal.canLeaveTable())

            } else {
                player.startDrawPhase(
                    GameConstants.turnDuration(),
                    deal.canLeaveTable() || deal.isMaster
                )
            }
        }
        scheduleNext()
    }


    override fun executeEvent(event: GameEvent) {
        if(event.action == ActionType.Draw) {
            // This is set before the empty-players early return, so even that path blocks a repeat
            // Draw.
            hasDrawn = true
            GameManager.instance.viewModel?.setHighlights(false)
            if(GameConstants.isDebug()) print("DEBUGMULTI: receivedPioche  from ${player.name} current = ${player.name}")
            Logger.instance.log("receivedPioche from ${player.name} current = ${player.name}",
                LogLevel.Normal)
            val deal = (GameManager.instance.deal as GameDeal)
            val viewModel = GameManager.instance.viewModel as GameViewModel
            if(deal.players.isEmpty())
                return
            if(player.seat == 0) {
                deal.clearPending()
            }
            // Index 0 draws from the pile: the first pre-drawn card becomes lastCard, and
            // resolveCard hands it to the player in its callback.
            if(event.index == 0) {
                val card = deal.drawnCards.removeFirst()
                deal.lastCard = card
                viewModel.resolveCard(card, player.seat!=0) {
                    player.receiveCard(it)

                }
            } else {
                // Any other index takes the discard card selected in the view model and adds it to
                // mustPlay. If nothing is selected, no card is received, but discard enabling
                // below still runs.
                val card2 = viewModel.selectedCard
                if(card2 != null) {
                    if (player.seat == 0) {
                        deal.eventHistory.add(event)
                        viewModel.dropEnabled.value = true
                        viewModel.passEnabled.value = false
                    }
                    deal.lastCard = card2.card
                    deal.pioche = true
                    deal.mustPlay.add(card2.card)
                    player.receiveCard(card2, fromDiscard = true)
                }
            }

            // Discarding is enabled for the local seat, or for an AI while the deal is active.
            deal.setDiscardEnabled(player.seat==0 || (player.playerType == PlayerType.AI && deal.isActive()))
        } else if(event.action == ActionType.ExchangeAnimDone) {
            // This is accepted whether or not a Draw executed, so this event alone moves the turn
            // on.
            advance()
        }
    }

    override fun checkAutoPlay(event: GameEvent) {
        if (GameManager.instance.deal.isActive()) {
            // && binds tighter than ||, so this is true for the same seat, or for an AI when the
            // event's index is 0.
            if ((player.seat == event.seat || event.index==0 && player.playerType == PlayerType.AI)) {
                runTurn()
            }
        }
    }

    override fun getPlayerIds(): ArrayList<Int> =
            arrayListOf(player.seat)

    /**
     * Leaves the draw state for the play state of the same player
     */
    fun advance() {
        // The deal's turn check runs only after the change to the play state has been requested.
        stateMachine?.changeState(this, GameStatePlay(player))
        val deal = GameManager.instance.deal
        deal.checkTurnState()
    }


}
