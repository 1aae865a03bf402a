/*
 * Scores a finished deal and then waits for every seat in waitingPlayers to send Ready before
 * moving on. update (or settleScores, once the game is over) adds each hand's value to the running
 * totals, flags the final deal and sets dealFinished. The first SimpleTap, or onIdle, consumes
 * dealFinished through markReady. Each Ready accepted by handleEvent removes its seat, and an
 * empty list calls endDeal. Delayed coroutines hold only a WeakReference to this state and check
 * it again before acting.
 */
package app.statemachine

import androidx.lifecycle.viewModelScope
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import game.board.PlayerType
import engine.ActionType
import engine.GameConstants
import engine.GameEvent
import engine.GameManager
import engine.GameState
import engine.PlayerAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.rummy.GamePlayer
import app.rummy.GameStats
import app.rummy.OnlineGameDeal
import app.network.NetworkClient
import services.GameSessionManager
import services.LogLevel
import services.Logger
import rummy.ui.GameViewModel
import util.secondsToMillis
import java.lang.ref.WeakReference

class GameStateFinishDeal : GameState() {
    /**
     * True from scoring until the first tap or idle pass; while it is set, canHandle accepts
     * SimpleTap and handleEvent routes the tap to markReady instead of removing a waiting seat.
     */
    private var dealFinished = false
    /**
     * Seat indices that still owe a Ready event; handleEvent removes only the first matching entry
     * per event.
     */
    val waitingPlayers = ArrayList<Int>()
    /** The bots readied in this deal: each is readied once, though it waits until its Ready is handled. */
    private val readiedBots = HashSet<Int>()

    init {
        val deal = GameManager.getInstance().getDeal()
        if (deal.isOnline()) {
            // Online, one entry per saved id, taken from savedId(index) and not from the loop
            // index itself.
            for (index in deal.savedIds.indices) {
                waitingPlayers.add(deal.savedId(index))
            }
        } else {
            // Offline, only the local seat 0 has to confirm.
            waitingPlayers.add(0)
        }
    }

    /**
     * Idle does what a tap would: a pending dealFinished goes to markReady, and a still-waiting
     * seat 0 is readied automatically after its action is reset to None.
     */
    override fun onIdle() {
        if (dealFinished) {
            dealFinished = false
            markReady()
        }

        if (waitingPlayers.contains(0)) {
            Logger.getInstance().log("AFK autoready", LogLevel.Normal)
            val manager = GameManager.getInstance()
            manager.getDeal().setAction(PlayerAction.None)
            manager.getDeal().applyEvent(GameEvent(ActionType.Ready, 0))
        }
    }

    /**
     * Ready is accepted only from a seat still in waitingPlayers; SimpleTap only while
     * dealFinished is set; every other event type is refused.
     */
    override fun canHandle(event: GameEvent): Boolean {
        if (event.type == ActionType.Ready) {
            return waitingPlayers.contains(event.playerIndex)
        }

        return event.type == ActionType.SimpleTap
                && dealFinished
    }

    /**
     * Returns a new list, so callers cannot change this state's waiting set.
     */
    override fun copyWaitingPlayers(): ArrayList<Int> {
        val result = ArrayList<Int>()
        result.addAll(waitingPlayers)
        return result
    }

    override fun describe(): String {
        var message =  "State: GameStateFinishDeal - waiting"
        // Each waiting entry is used directly as an index into getPlayers.
        for (index in waitingPlayers) message += " - ${GameManager.getInstance().getDeal().getPlayers()[index].name}"
        return message
    }

    /**
     * Scoring used when the game is already over: same arithmetic as update, but no stats, no
     * ready flags and no turn check. Example: hand value 15 in a double deal gives 30 deal points,
     * and a total of 90 becomes 120, which makes this the final deal if maxPoints is 100.
     */
    private fun settleScores() {
        val manager = GameManager.getInstance()
        val deal = manager.getDeal() as OnlineGameDeal
        val model = manager.getViewModel() as GameViewModel
        for (index in deal.getPlayers().indices) {
            val player = deal.getPlayers()[index] as GamePlayer
            player.dealPoints = player.calculateHandValue()

            if (deal.isDoubleDeal()) {
                player.dealPoints = player.dealPoints * 2
            }

            // totalPoints holds the running total of points; any player reaching maxPoints makes
            // this the final deal.
            player.totalPoints = player.totalPoints + player.dealPoints
            if (player.totalPoints >= manager.getRules().getMaxPoints()) {
                deal.setFinalDeal(true)
            }

            player.hand.cards.clear()
        }

        if (deal.isOnline()) {
            deal.startTimer()
        }

        dealFinished = true

        model.redealTable(0)
        // On the final deal the online session is torn down (end event, counter hidden, state
        // cleared, room reset, disconnect), and the round-over flag and state change follow two
        // seconds later.
        if (deal.isFinalDeal) {
            deal.sendEndEvent()
            model.showCounter.value = false
            deal.clearState()
            RoomManager.getInstance().setRoom(null)
            RoomManager.getInstance().setRoomId(null)
            NetworkClient.getInstance().disconnect()

            // Weak so the pending coroutine does not keep this state alive; if it has been
            // collected, the state change is skipped.
            val currentState = WeakReference(this)
            manager.getViewModel()?.viewModelScope?.launch {
                delay(2000)

                val timer = GameSessionManager.getInstance()
                if (!timer.isPaused && timer.isActive()) {
                    timer.start()
                }

                manager.getViewModel()?.getRoundOver()?.value = true

                val state = currentState.get()
                if (state != null) {
                    stateChanger?.changeState(state, null)
                }
            }
        }

        // Offline the deal ends at once; online endDeal waits until handleEvent has emptied
        // waitingPlayers.
        endRound()
        if (!deal.isOnline()) {
            endDeal()
        }
    }

    override fun onEvent(event: GameEvent) {
        readyAiPlayers()
    }

    /**
     * Sends Ready on behalf of every waiting AI seat other than 0. readiedBots stops a bot from
     * being readied twice while its entry is still in waitingPlayers.
     */
    private fun readyAiPlayers() {
        val deal = GameManager.getInstance().getDeal() as OnlineGameDeal
        if (!deal.hasAiPlayers()) return

        for (index in waitingPlayers) {
            if (index != 0 &&  deal.getPlayers()[index].playerType == PlayerType.AI) {
                // HashSet.add returns false for a seat already readied, so repeated calls from
                // onEvent and handleEvent skip it.
                if (!readiedBots.add(index)) continue
                deal.applyEvent(GameEvent(ActionType.Ready, index))
            }
        }
    }

    /**
     * Bumps the deal number before anything else, so markReady's even/odd timer check sees the new
     * number.
     */
    override fun update() {
        val deal = GameManager.getInstance().getDeal() as OnlineGameDeal
        deal.setDealNumber(deal.getDealNumber() + 1)
        if (GameConstants.isDebug()) {
            println("DEBUG_MULTI: finish deal")
        }

        if (deal.isGameOver) {
            settleScores()
            return
        }

        if (deal.isOnline()) {
            readyAiPlayers()
        }

        // Same scoring as settleScores: hand value, doubled in a double deal, added to
        // totalPoints, and setFinalDeal(true) once any total reaches the rules' maximum.
        for (index in deal.getPlayers().indices) {
            val player = deal.getPlayers()[index] as GamePlayer
            player.dealPoints = player.calculateHandValue()
            if (deal.isDoubleDeal()) {
                player.dealPoints = player.dealPoints * 2
            }

            player.totalPoints = player.totalPoints + player.dealPoints
            if (player.totalPoints >= GameManager.getInstance().getRules().getMaxPoints()) {
                deal.setFinalDeal(true)
            }

            // Only seat 0's deal points feed the TOTAL_SCORE stat; every other seat is marked
            // ready directly.
            if (player.seat == 0) {
                GameStats.instance.incrementStat("TOTAL_SCORE", player.dealPoints)
            } else {
                player.ready = true
            }

            // Clears each hand only after its value has been scored.
            player.hand.cards.clear()
        }

        deal.checkTurnState()
        if (deal.isOnline()) {
            deal.startTimer()
        }

        // SimpleTap action together with dealFinished lets a tap on the score display move on to
        // markReady.
        deal.setAction(PlayerAction.SimpleTap)
        dealFinished = true

        // Auto-tap: after 4 s, if the action is still SimpleTap because no tap changed it, a
        // SimpleTap for seat 0 is applied as if the player had tapped.
        val currentState = WeakReference(this)
        GameManager.getInstance().getViewModel()?.viewModelScope?.launch {
            delay(secondsToMillis(4.0))
            if (currentState.get() != null) {
                val manager = GameManager.getInstance()
                if (manager.getDeal().getAction() == PlayerAction.SimpleTap) {
                    manager.getDeal().setAction(PlayerAction.None)
                    manager.getDeal().applyEvent(GameEvent(ActionType.SimpleTap, 0))
                }
            }
        }

        endRound()
    }

    override fun handleEvent(event: GameEvent) {
        println("GameStateFinishDeal executeEvent ${event.name}")
        // The first tap after scoring only leads to markReady; it does not count as anyone's
        // Ready.
        if (event.type == ActionType.SimpleTap
            && dealFinished
        ) {
            dealFinished = false
            markReady()
            return
        }

        for (index in 0 until waitingPlayers.size) {
            if (waitingPlayers[index] == event.playerIndex) {
                waitingPlayers.removeAt(index)
                break
            }
        }

        val manager = GameManager.getInstance()
        val deal = manager.getDeal() as OnlineGameDeal
        // When the local seat readies online, it shows the waiting text if others remain and ends
        // its turn in the view model.
        if (event.playerIndex == 0 && deal.isOnline()) {
            if (waitingPlayers.size > 0) {
                manager.getViewModel()?.statusMessage?.value = AppViewModel.getInstance().getContext().getString(R.string.WAITING_OTHERS)
            }

            val model = manager.getViewModel()
            if (model != null) {
                model.endTurn(false)
            }
        }

        // seat opposite the current turn
        deal.processEvent(event, arrayListOf((deal.getTurnIndex() + 2) % deal.seatCount), 20.0)
        // Ends the deal when the last waiting seat has readied; this runs before the game-over
        // handling below.
        if (waitingPlayers.size == 0) {
            endDeal()
        }

        // Game over: with no drawn cards left the deal advances and seat 0 and the bots are
        // readied again; otherwise one drawn card is dropped for this event.
        if (deal.isGameOver) {
            if (deal.drawnCards.isEmpty()) {
                deal.advance()
                if (waitingPlayers.contains(0)) {
                    manager.getDeal().applyEvent(GameEvent(ActionType.Ready, 0))
                }

                readyAiPlayers()
            } else {
                deal.drawnCards.removeFirst()
            }
        }
    }

    /**
     * Four outcomes: online non-final waits up to 8 s for seat 0; online final tears the session
     * down; offline non-final shows the ready state at once; offline final that is not game over
     * shows it after 0.3 s. Offline final with game over only redeals the table.
     */
    fun markReady() {
        val manager = GameManager.getInstance()
        val deal = manager.getDeal() as OnlineGameDeal
        val model = manager.getViewModel() as GameViewModel
        model.redealTable(0)

        if (deal.isOnline()) {
            if (!deal.isFinalDeal) {
                deal.setAction(PlayerAction.PlayerReady)
                manager.getViewModel()?.getReadyState()?.value = true
                val currentState = WeakReference(this)
                manager.getViewModel()?.viewModelScope?.launch {
                    delay(8000)

                    val state = currentState.get()
                    // Stops if the state is gone or seat 0 has already readied within the 8
                    // seconds.
                    if (state == null || !state.waitingPlayers.contains(0)) {
                        return@launch
                    }

                    // Only if the action is still PlayerReady is seat 0 readied automatically,
                    // which also hides the ready display.
                    if (deal.getAction() == PlayerAction.PlayerReady) {
                        // Readied as by a tap on the scores: they close.
                        manager.getViewModel()?.getReadyState()?.value = false
                        deal.setAction(PlayerAction.None)
                        GameManager.getInstance().getDeal().applyEvent(GameEvent(ActionType.Ready, 0))
                    }
                }

                return
            }

            deal.sendEndEvent()
            model.showCounter.value = false
            deal.clearState()
            RoomManager.getInstance().setRoom(null)
            RoomManager.getInstance().setRoomId(null)
            NetworkClient.getInstance().disconnect()

            val currentState = WeakReference(this)
            manager.getViewModel()?.viewModelScope?.launch {
                delay(2000)
                val state = currentState.get()
                if (state == null) {
                    return@launch
                }

                val timer = GameSessionManager.getInstance()
                if (!timer.isPaused && timer.isActive()) {
                    timer.start()
                }

                GameManager.getInstance().getViewModel()?.getRoundOver()?.value = true
                stateChanger?.changeState(state, null)
            }

            return
        }

        if (!deal.isFinalDeal) {
            val timer = GameSessionManager.getInstance()
            if (!timer.isPaused && timer.isActive()) {
                // The session timer resumes only on even deal numbers: deal 4 resumes it, deal 3
                // does not.
                if (deal.getDealNumber() % 2 == 0) {
                    timer.start()
                }
            }

            deal.setAction(PlayerAction.PlayerReady)
            manager.getViewModel()?.getReadyState()?.value = true

            return
        }

        if (!deal.isGameOver) {
            val currentState = WeakReference(this)
            manager.getViewModel()?.viewModelScope?.launch {
                delay(0.3.let { secondsToMillis(it) })

                val state = currentState.get()
                if (state == null) {
                    return@launch
                }

                val timer = GameSessionManager.getInstance()
                if (!timer.isPaused && timer.isActive()) {
                    timer.start()
                }

                GameManager.getInstance().getViewModel()?.getReadyState()?.value = true
            }
        }
    }

    /**
     * Appends one row of deal points, in getPlayers order, to orderHistory and resets each
     * player's draw state. It then leaves this state, refreshes the view model and starts a new
     * deal unless this was the final one.
     */
    fun endDeal() {
        val deal = GameManager.getInstance().getDeal() as OnlineGameDeal
        val history = ArrayList<Int>()
        for (player in deal.getPlayers()) {
            history.add(player.dealPoints)
            (player as GamePlayer).resetDrawState()
        }
        deal.orderHistory.add(history)
        stateChanger?.changeState(this, null)
        val manager = GameManager.getInstance()
        manager.getViewModel()?.refresh()
        if (!manager.getDeal().isFinalDeal) {
            manager.getDeal().startNewDeal()
        }
    }
}
