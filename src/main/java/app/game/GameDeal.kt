package app.game

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import app.network.EventType
import app.network.ScheduledEvent
import app.statemachine.GameStateDeal
import app.statemachine.GameStateFinishDeal
import engine.ActionType
import engine.BaseDeal
import engine.GameConstants
import engine.GameEvent
import engine.GameManager
import engine.GameState
import engine.PlayerAction
import game.board.Card
import game.board.GameSaveBase
import game.board.Hand
import game.board.Player
import game.board.PlayerType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.GameInfo

/**
 * A game at the table: its players and hands, the dealer and the turn, the state machine the
 * events go through, and the flags of the deal and of the game. OnlineGameDeal adds the rules of
 * the game played and the server messages.
 */
open class GameDeal : BaseDeal<Player>() {
    @JvmField val players = ArrayList<Player>()
    @JvmField val stateMachine = GameState()
    @JvmField var isOnline = false
    @JvmField var action = PlayerAction.None
    @JvmField var round = 0
    @JvmField var hands = ArrayList<Hand>()
    /** The last deal's scores are in: the game is over once its scores are shown. */
    @JvmField var isFinished = false
    var isGameOver = false
    var canAutoPlay = true
    var turnTimer: Job? = null
    var afkTime = 0.0
    var playerInfos = ArrayList<GameInfo>()
    var myself = GameInfo()
    @JvmField var master = ""
    var isMaster = false
    var localIndex = 0
    var isAIAllowed = true
    var dealerSeat = 0
    var turnSeat = 0
    var isAutoDeal = true
    /** A game continued from its save rather than a new one. */
    var started = false
    /**
     * Saved events, or online the missed ones, are being played again to rebuild the table; a
     * state, so that the board is drawn again once they are played.
     */
    @set:JvmName("resumingValue") var resuming by mutableStateOf(false)
    /** The state machine's turn when missed events began to be played again. */
    var resumeTurn = 0
    var gameId: String? = null
    var lastCard: Card? = null
    /** A player went out on the turn he opened: the deal's points count double. */
    var rummy = false
    val turnTime = GameConstants.turnDuration()
    private var dealNumber = 0
    /** Online: the events as the server relayed them, and ours it has not relayed back yet. */
    val eventQueue = EventQueue(this)
    val sentEvents = ArrayList<ScheduledEvent>()
    val turnId get() = stateMachine.turnId

    /** The hands just dealt are the players' hands. */
    var dealCards: ArrayList<Hand>
        get() = hands
        set(value) { hands = value }
    var currentTurn: Int
        get() = turnSeat
        set(value) { turnSeat = value }
    var isLastDeal: Boolean
        get() = isFinished
        set(value) { isFinished = value }
    val isFinalDeal get() = isFinished
    var gameIdentifier: String
        get() = gameId ?: ""
        set(value) { gameId = value }
    val totalPlayers get() = hands.size
    val seatCount get() = totalPlayers
    val savedIds get() = playerInfos

    fun getPlayers() = players
    fun getHands() = hands
    fun getRound() = round
    fun isOnline() = isOnline
    fun isFinished() = isFinished
    fun setAction(playerAction: PlayerAction) { action = playerAction }
    fun getAction() = action
    fun getNbPlayers() = totalPlayers
    fun currentTurn() = turnSeat
    fun getTurnIndex() = turnSeat
    fun getCurrentPlayerIndex() = turnSeat
    fun getDealNumber() = dealNumber
    fun setDealNumber(number: Int) { dealNumber = number }
    fun setFinalDeal(finalDeal: Boolean) { isFinished = finalDeal }
    fun isDoubleDeal() = rummy
    override fun isLocal() = !isOnline
    override fun dispatch(event: GameEvent) = applyEvent(event)
    fun isLocalPlay() = isLocal()
    fun isOver() = isGameOver
    // While saved moves are replayed, the states play them at once: no timers, delays, messages or animations.
    fun isExchanging() = resuming
    fun isPiocheEmpty() = resuming
    fun isActive() = resuming
    fun shouldSkipAnimations() = resuming
    fun getMode() = if (isAutoDeal) 0 else 1
    fun hasAiPlayers() = players.any { it.playerType == PlayerType.AI }
    fun resetAfkTime(time: Double) { afkTime = time }
    fun setResuming(value: Boolean) {
        if (value) resumeTurn = turnId
        resuming = value
    }

    /** The server names the player whose device plays the bots. */
    fun setMaster(id: String?) {
        master = id ?: ""
        isMaster = master == myself.id
    }
    fun setAutoPlaying(playing: Boolean) { canAutoPlay = !playing }

    /** Seat i of this device is seat toServerIndex(i) on the server; seat 0 is this player. */
    fun toServerIndex(index: Int) = (index + localIndex) % totalPlayers
    fun toLocalIndex(index: Int) = (index - localIndex + totalPlayers) % totalPlayers
    fun savedId(index: Int) = toLocalIndex(index)
    fun indexOfPlayer(id: Int) = if (isOnline) toServerIndex(id) else -1
    fun rankVariation(index: Int) = getPlayerRank(index)

    /** The seats a state waits a move from, as the server numbers them. */
    fun getValidMoves(seats: ArrayList<Int>) = ArrayList(seats.map { toServerIndex(it) })

    /** Takes an event into the game: it goes to the server when online, then to the states. */
    open fun applyEvent(event: GameEvent) {
        if (isOnline && !resuming) submitEvent(event)
        stateMachine.post(event)
    }

    open fun submitEvent(event: GameEvent) {
        sendEvent(event, stateMachine.state?.getPlayerIds() ?: ArrayList(), GameConstants.defaultDelay())
    }

    /**
     * A move made here is numbered after the last one known and kept, as it is now, until the
     * server relays it back; a move numbered already is sent again as it was.
     */
    open fun sendEvent(event: GameEvent, next: ArrayList<Int>, delay: Double) {
        if (event.isNumbered()) return
        event.setIndex(maxOf(eventQueue.getLastIndex(), sentEvents.maxOfOrNull { it.event.getIndex() ?: 0 } ?: 0) + 1)
        sentEvents.add(ScheduledEvent(event.copy(), next, delay))
    }

    /** The events of the server's messages: kind, player's seat, position, cards and index. */
    fun parseEvents(history: ArrayList<HashMap<String, Any>>): List<GameEvent> {
        val board = GameManager.instance.board?.getCards()?.map { it.card } ?: listOf()
        fun cards(codes: List<*>) = ArrayList(codes.mapNotNull { code -> board.find { it.getCode() == (code as Number).toInt() } })
        return history.mapNotNull { map ->
            val cancel = map["cancel"] == true
            val type = when (map["event"]) {
                "draw" -> if (cancel) ActionType.CancelDraw else ActionType.Draw
                "play" -> if (cancel) ActionType.CancelPlay else ActionType.Play
                "ready" -> ActionType.Ready
                else -> return@mapNotNull null
            }
            val seat = toLocalIndex(playerInfos.indexOfFirst { it.id == map["player"] })
            GameEvent(type, seat, (map["pos"] as? Number)?.toInt() ?: 0, cards(map["cards"] as? List<*> ?: listOf<Any>()),
                map["return_card"]?.let { cards(listOf(it)) }).apply { setIndex((map["index"] as Number).toInt()) }
        }
    }

    /** Passes an event on to the server with the seats that move next, unless it went there numbered already. */
    fun processEvent(event: GameEvent, next: ArrayList<Int>, delay: Double) {
        if (isOnline && !event.isNumbered()) sendEvent(event, next, delay)
    }

    fun sendReaction(reaction: String, seat: Int) {
        players[seat].showReaction(reaction)
        // Online, the other devices show it at this player's seat
        if (isOnline) GameManager.instance.sendEvent(EventType.React, mapOf("reaction" to reaction))
    }

    /** Seat 0 counts down its turn; when the time is up the state plays for the player. */
    fun startTurnTimer() {
        clearPending()
        val turnState = stateMachine.state
        turnTimer = GameManager.instance.viewModel?.viewModelScope?.launch {
            delay(turnTime.toLong())
            if (stateMachine.state === turnState) turnState?.tick()
        }
    }

    fun startTimer() = startTurnTimer()

    /** The player moved: the turn's countdown stops. */
    fun clearPending() {
        turnTimer?.cancel()
        turnTimer = null
    }

    fun clearState() {
        clearPending()
        stateMachine.pendingEvents.clear()
    }

    fun setDiscardEnabled(enabled: Boolean) {
        GameManager.instance.viewModel?.discardPending?.value = enabled
    }

    /** The turn goes on to the next seat. */
    fun advance() {
        currentTurn = (currentTurn + 1) % seatCount
    }

    /** The player leaves the game: it is over. */
    fun finishDeal() {
        isGameOver = true
        clearState()
    }

    /** The board has dealt the cards; an online deal tells the server. */
    fun onDealReady() {
        if (!isLocal()) sendDealReady()
    }

    /** The deal starts over from its first state; a continued game with no moves goes on from it. */
    fun startDeal() {
        started = false
        resuming = false
        stateMachine.setState(GameStateDeal())
    }

    /**
     * Plays the saved events of the game again behind the resume screen, deal after deal, once the
     * table is there; they are recorded again as they are played. Then the game goes on.
     */
    fun loadEvents(history: ArrayList<HashMap<String, Any>>) {
        resuming = true
        stateMachine.setState(GameStateDeal())
        val events = ArrayDeque(history)
        history.clear()
        Handler(Looper.getMainLooper()).post { replay(events) }
    }

    private fun replay(events: ArrayDeque<HashMap<String, Any>>) {
        val gm = GameManager.instance
        if (!gm.isTableReady()) {
            Handler(Looper.getMainLooper()).postDelayed({ replay(events) }, 100)
            return
        }
        while (events.isNotEmpty()) {
            stateMachine.startWhenReady()
            val state = stateMachine.state
            if (state is GameStateFinishDeal) {
                // The deal's scores are in: its score screen is passed and the next deal is dealt.
                applyEvent(GameEvent(ActionType.SimpleTap))
                gm.onScoreViewClosed(false)
                if (stateMachine.state === state) break
                continue
            }
            val map = events.removeFirst()
            val board = gm.board?.getCards()?.map { it.card } ?: listOf()
            fun cards(codes: Any?) = ArrayList((codes as List<*>).mapNotNull { code -> board.firstOrNull { it.getCode() == (code as Number).toInt() } })
            val seat = (map["p"] as Number).toInt()
            val position = (map["po"] as Number).toInt()
            applyEvent(if (map["e"] == "draw") GameEvent(ActionType.Draw, seat, position)
            else GameEvent(ActionType.Play, seat, position, cards(map["c"]), map["rc"]?.let { cards(listOf(it)) }))
        }
        resumeGame(stateMachine.state)
        started = false
        // The turn the moves led to starts again, now with its timers.
        stateMachine.state?.runTurn()
    }

    open fun variantId(tournament: Boolean) = "0"
    open fun getPlayerRank(playerIndex: Int) = 0
    open fun hasTwoHigherScores(playerSeat: Int) = false
    open fun startNewDeal() {}
    open fun sendDealReady() {}
    open fun sendReadyIfNeeded() {}
    open fun resumeGame(state: GameState?) {}
    open fun checkTurnState() {}
    open fun loadFromSave(save: GameSaveBase?) {}
    open fun startFromServer(myself: GameInfo, onlinePlayers: ArrayList<GameInfo>, dealer: Int, master: String, gameId: String) {}

    open fun resetDeal(): GameDeal {
        clearState()
        return this
    }

    /** No hand card stays picked. */
    open fun resetSelection() {
        GameManager.instance.board?.getCards()?.forEach { it.isSelected = false }
    }
}
