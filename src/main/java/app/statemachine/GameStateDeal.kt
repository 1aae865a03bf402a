/*
 * Runs the dealing phase. On entry, a local deal dispatches DealReady, and that event leads to
 * exit. Exit refreshes each player controller's known counts, moves the first drawn card to the
 * discard, and switches to a draw state for the current player. For a non-local deal, the switch
 * to the draw state happens after a delay.
 */
package app.statemachine

import androidx.lifecycle.viewModelScope
import engine.ActionType
import engine.BaseDeal
import engine.GameEvent
import engine.GameManager
import engine.GameState
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.GamePlayer
import stateMachine.GameStatePioche as DrawState
import app.network.EventType
import rummy.ui.GameViewModel
import util.secondsToMillis

class GameStateDeal : GameState() {
    override fun accepts(event: GameEvent): Boolean {
        return event.getType() == ActionType.DealReady
    }

    override fun getStateName(): String {
        return "State: GameStateDeal"
    }

    override fun enter() {
        prepare()
        val deal: BaseDeal<*> = GameManager.getInstance().getCurrentDeal()
        if (deal.isLocal()) deal.dispatch(GameEvent(ActionType.DealReady))
    }

    override fun onEvent(event: GameEvent) {
        exit()
    }

    override fun priority(): Int {
        return 0
    }

    fun exit() {
        val gameManager = GameManager
        val deal: GameDeal = gameManager
            .getInstance()
            .getCurrentDeal() as GameDeal
        val viewModel: GameViewModel = gameManager
            .getInstance()
            .getViewModel() as GameViewModel

        // With no players there is no current player to index, so the method stops before touching
        // the drawn cards or changing state.
        if (deal.getPlayers().isEmpty()) return

        for (item in deal.getPlayers()) {
            val player = item as GamePlayer
            if (player.controller != null) player.controller?.updateKnownCounts()
        }

        // Only the first drawn card is passed on; it leaves the stock.
        if (deal.drawnCards.size > 0) viewModel.drawCardToDiscard(deal.drawnCards.removeFirst())

        val gamePlayer = deal.getPlayers()[deal.getCurrentPlayerIndex()] as GamePlayer
        var currentState: GameState = DrawState(gamePlayer)

        // In mode 1, a non-local deal sends the draw state's valid moves as a Next event before
        // the state change.
        if (deal.getMode() == 1) {
            if (!deal.isLocal()) {
                val validMoves = deal.getValidMoves(currentState.getStateType())
                GameManager.getInstance().sendEvent(EventType.Next, mapOf("next" to validMoves))
            }
        }

        val self: GameStateDeal = this

        if (deal.isLocal()) getListener()?.changeState(
            self,
            currentState
        )
        else {
            // The weak reference lets the delayed coroutine skip the state change if this state
            // was collected during the 0.4 second wait.
            val reference = WeakReference<GameStateDeal>(self)
            val scope = GameManager.getInstance().getViewModel()
            scope?.viewModelScope?.launch {
                delay(secondsToMillis(0.4))
                val state = reference.get()
                if (state != null) state.getListener()?.changeState(
                    state,
                    currentState
                )
            }
        }
        // This runs right away, so for a non-local deal it comes before the delayed state change.
        deal.checkTurnState()
    }
}
