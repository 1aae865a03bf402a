package engine

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.rummy.GamePlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A state of a deal (deal, draw, play, end of deal) and the state machine that runs them: the
 * deal's machine holds the current [state], the events no state has taken yet and the turn
 * count. A state starts in enter/update/runTurn, takes the events it accepts and hands over with
 * changeState. Events posted while one is handled wait their turn.
 */
open class GameState {
    /** The machine this state runs in. */
    var stateMachine: GameState? = null
    val stateChanger get() = stateMachine

    var state: GameState? = null
        private set
    val currentState get() = state
    val pendingEvents = ArrayList<GameEvent>()
    var turnId = 0
        private set
    private var busy = false
    private var started: GameState? = null
    private var autoTurnJob: Job? = null

    open fun accepts(event: GameEvent) = false
    open fun canHandle(event: GameEvent) = false
    open fun acceptsEvent(event: GameEvent) = false
    open fun onEvent(event: GameEvent) {}
    open fun handleEvent(event: GameEvent) {}
    open fun executeEvent(event: GameEvent) {}
    open fun enter() {}
    open fun update() {}
    open fun runTurn() {}
    open fun onIdle() {}
    open fun afkAutoplay() {}
    open fun checkAutoPlay(event: GameEvent) {}
    open fun getStateName() = describe()
    open fun describe() = javaClass.simpleName
    open fun priority() = 0
    open fun getPlayerIds() = ArrayList<Int>()
    open fun copyWaitingPlayers() = ArrayList<Int>()
    open fun getTurnDirection() = 1

    fun getListener() = stateMachine
    fun getStateType() = getPlayerIds()

    /** The idle timer ran out: the state plays for the player. */
    fun tick() {
        afkAutoplay()
        onIdle()
    }

    /** Sets the table of the deal about to start: the hands and the stock go on the board. */
    fun prepare() {
        GameManager.instance.deal.rummy = false
        GameManager.instance.viewModel?.loadCards()
    }

    /** The deal's scores are in: the turn timer stops and the screen shows the scores. */
    fun endRound() {
        GameManager.instance.deal.clearPending()
        GameManager.instance.viewModel?.refresh()
    }

    /** Runs the events that waited for this state. */
    fun scheduleNext() {
        stateMachine?.processPending()
    }

    /** The bot of this state's seat moves: it draws where the state takes a draw, else it plays. */
    fun autoTurn(delayed: Boolean) {
        val seat = getPlayerIds().firstOrNull() ?: return
        val bot = (GameManager.instance.deal.players[seat] as GamePlayer).controller ?: return
        autoTurnJob?.cancel()
        autoTurnJob = GameManager.instance.viewModel?.viewModelScope?.launch {
            if (delayed) delay(GameConstants.botDelayMs)
            if (stateMachine?.state !== this@GameState) return@launch
            if (acceptsEvent(GameEvent(ActionType.Draw, seat))) bot.drawCard() else bot.playTurn()
        }
    }

    /**
     * Installs the first state of a deal; it starts once the code running now has finished and the
     * game screen's board and view model are there.
     */
    fun setState(newState: GameState) {
        state = newState
        newState.stateMachine = this
        turnId++
        Handler(Looper.getMainLooper()).post { startWhenReady() }
    }

    fun startWhenReady() {
        val installed = state ?: return
        if (installed !== started && GameManager.instance.isTableReady()) start(installed)
    }

    fun changeState(from: GameState, to: GameState?) {
        if (state !== from) return
        state = to
        turnId++
        if (to != null) {
            to.stateMachine = this
            start(to)
        }
    }

    fun post(event: GameEvent) {
        pendingEvents.add(event)
        processPending()
    }

    private fun start(newState: GameState) {
        started = newState
        val wasBusy = busy
        busy = true
        try {
            newState.enter()
            newState.update()
            newState.runTurn()
        } finally {
            busy = wasBusy
        }
        processPending()
    }

    private fun processPending() {
        if (busy) return
        busy = true
        try {
            while (true) {
                val current = state ?: break
                val event = pendingEvents.firstOrNull {
                    current.accepts(it) || current.canHandle(it) || current.acceptsEvent(it)
                } ?: break
                pendingEvents.remove(event)
                current.onEvent(event)
                current.handleEvent(event)
                current.executeEvent(event)
            }
        } finally {
            busy = false
        }
    }
}
