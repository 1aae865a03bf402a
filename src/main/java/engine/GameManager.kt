package engine

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.viewModelScope
import app.game.GameDeal
import app.network.ApiClient
import app.network.AutoResumeManager
import app.network.ConnectionListener
import app.network.EventType
import app.network.NetworkClient
import app.rummy.Deck
import app.rummy.GameRule
import app.rummy.GameState as GameSave
import app.rummy.OnlineGameDeal
import app.statemachine.RoomManager
import app.viewmodel.AppViewModel
import com.google.gson.Gson
import game.board.GameBoard
import game.board.GameSaveBase
import kotlin.random.Random
import kotlinx.coroutines.launch
import model.GameInfo
import model.MatchMakingRequest
import rummy.ui.GameViewModel

/**
 * The game being played: its deal, rules, dealer and seeded random numbers, its mode and save,
 * and the view models of the game screen and board. Online, it listens to the game server's
 * connection.
 */
class GameManager : ConnectionListener {
    /** Random numbers from a seed, counted so that a save can draw the same ones again. */
    class SeededRandom(val seed: Long) {
        private val random = Random(seed)
        var nbRandomAsked = 0
            private set

        fun nextInt(until: Int): Int {
            nbRandomAsked++
            return random.nextInt(until)
        }
    }

    /** Options of the running game; a tutorial game is left out of the statistics. */
    class GameOptions {
        var isTutorial = false
    }

    @JvmField var deal: GameDeal = OnlineGameDeal()
    @JvmField var rules = GameRule()
    @JvmField var viewModel: GameViewModel? = null
    @JvmField var board: GameBoard? = null
    @JvmField var save: GameSaveBase = GameSave()
    var mode = GameMode.Quick
    var random = SeededRandom(System.currentTimeMillis())
    val dealer = Deck()
    val handSize = 14
    val gameOptions = GameOptions()
    /** The table of the online game on the game server. */
    private var gameUrl = ""

    val rule get() = rules
    val currentRule get() = rules
    val currentGame: GameDeal @JvmName("currentGameValue") get() = deal
    val currentViewModel get() = viewModel
    val boardViewModel get() = board
    val onlineState get() = deal

    fun getDeal() = deal
    fun getCurrentDeal() = deal
    fun getCurrentGame() = deal
    fun getRules() = rules
    fun getViewModel() = viewModel
    fun getBoard() = board
    fun getGameType() = mode
    fun getGameViewModel() = viewModel
    fun getGameModel() = deal

    /** The saved game, which Continue resumes; it is running while the save holds one. */
    val savedGame: GameSaveBase get() = GameSave.load()

    fun setRunningGame(gameMode: GameMode) {
        mode = gameMode
    }

    fun register(gameViewModel: GameViewModel) {
        viewModel = gameViewModel
        startWhenReady()
    }

    fun attachBoard(gameBoard: GameBoard) {
        board = gameBoard
        startWhenReady()
    }

    /** A deal waiting for the game screen starts once the screen's code has run. */
    private fun startWhenReady() {
        Handler(Looper.getMainLooper()).post { deal.stateMachine.startWhenReady() }
    }

    fun setBoardViewModel(gameBoard: GameBoard?) {
        board = gameBoard
    }

    /** The board and the game view model are there, so the table can be played on. */
    fun isTableReady() = board != null && viewModel != null

    fun nextInt(until: Int) = random.nextInt(until)

    /** A random seat of [nbPlayers]: the first deal's dealer. */
    fun firstSeat(nbPlayers: Int) = nextInt(nbPlayers)

    /**
     * Starts a new local game of [mode] against bots. Its first deal starts once the game
     * screen's board and view model are registered.
     */
    fun startGame(seed: Long = System.currentTimeMillis()) {
        random = SeededRandom(seed)
        deal = OnlineGameDeal()
        val newSave = GameSave()
        newSave.seed = seed
        save = newSave
        deal.loadFromSave(save)
    }

    /**
     * Continues the saved game: it is dealt again from its seed and its moves are played again
     * behind the resume screen, with the game screen under it.
     */
    fun continueRunningGame() {
        val saved = GameSave.load()
        if (!saved.hasCurrentGame) return
        save = saved
        mode = GameMode.valueOf(saved.gameType)
        random = SeededRandom(saved.seed)
        deal = OnlineGameDeal()
        deal.started = true
        AppViewModel.getInstance().navigate(AppViewModel.AppScreen.Game)
        deal.loadFromSave(save)
    }

    /** The game is over (its save goes when it ended): the player goes back to the local or online menu. */
    fun finish(gameOver: Boolean) {
        deal.setFinalDeal(true)
        if (gameOver) save.deleteSave()
        AppViewModel.getInstance().navigate(if (deal.isOnline) AppViewModel.AppScreen.Online else AppViewModel.AppScreen.Local)
    }

    /** A score screen was closed: the next deal starts, or the finished game ends. */
    fun onScoreViewClosed(finished: Boolean) {
        viewModel?.getReadyState()?.value = false
        if (finished) finish(true) else deal.sendReadyIfNeeded()
    }

    fun sendMessage(type: EventType, data: HashMap<String, Any>) {
        NetworkClient.instance.sendMessage(type, data)
    }

    fun sendEvent(type: EventType, data: Map<String, Any>) = sendMessage(type, HashMap(data))

    /** Matchmaking: the server finds a game with bots in the empty seats, then its table is joined. */
    fun startOnlineGame() {
        AppViewModel.getInstance().viewModelScope.launch {
            ApiClient.getInstance().call { requestMatchMaking(MatchMakingRequest()) }?.game?.let { joinGame(it.id) }
        }
    }

    /** Connects to the table of game [gameId]; the game starts when the server says. */
    fun joinGame(gameId: String) {
        gameUrl = ApiClient.getInstance().baseUrl.replaceFirst("http", "ws") + "game/" + gameId
        NetworkClient.instance.connect(this, gameUrl, 0)
    }

    override fun onConnected() {}

    /** The connection dropped while the online game goes on: it is resumed. */
    override fun onDisconnected(clean: Boolean) {
        if (deal.isOnline && !deal.isGameOver) AutoResumeManager(gameUrl, deal.eventQueue.getLastIndex())
    }

    override fun onMessage(message: HashMap<String, Any>) = handleMessage(message)

    /**
     * A message of the game server: the start of the game, or a move it relays with its index,
     * which is the receipt of one of ours or a move of another device to play, or another player's reaction.
     */
    fun handleMessage(message: HashMap<String, Any>) {
        when (message["event"]) {
            "start" -> {
                val gson = Gson()
                val players = (message["players"] as List<*>).map { gson.fromJson(gson.toJsonTree(it), GameInfo::class.java) }
                random = SeededRandom((message["seed"] as Number).toLong())
                // A private room's game is a friendly one.
                mode = if (message["game_id"] == RoomManager.getInstance().getRoomId()) GameMode.Friendly else GameMode.Multiplayer
                save = GameSave()
                deal = OnlineGameDeal()
                deal.startFromServer(AppViewModel.getInstance().gameInfo.value ?: GameInfo(), ArrayList(players),
                    (message["dealer"] as Number).toInt(), message["master"] as String, message["game_id"] as String)
                AppViewModel.getInstance().navigate(AppViewModel.AppScreen.Game)
            }
            "draw", "play", "ready" -> {
                val event = deal.parseEvents(arrayListOf(message)).first()
                val sent = deal.sentEvents.find { it.event.isSameAs(event) }
                if (sent == null) {
                    deal.eventQueue.play(event)
                } else {
                    deal.sentEvents.remove(sent)
                    deal.eventQueue.add(sent.event)
                }
            }
            // A reaction of another device's player shows at that player's seat
            "react" -> deal.players[deal.toLocalIndex(deal.playerInfos.indexOfFirst { it.id == message["player"] })].showReaction(message["reaction"] as String)
        }
    }

    /**
     * The connection is back: the messages come here again, and the game goes on; a state the
     * replayed moves led to, started without its turn, plays it.
     */
    fun onResumeSucceeded() {
        NetworkClient.instance.listener = this
        if (!deal.resuming) return
        deal.setResuming(false)
        if (deal.turnId != deal.resumeTurn) deal.stateMachine.state?.runTurn()
    }

    /** The game could not be resumed: it is over for this player, who goes back home. */
    fun onResumeFailed() {
        NetworkClient.instance.disconnect()
        deal.finishDeal()
        AppViewModel.getInstance().navigate(AppViewModel.AppScreen.Home)
    }

    companion object {
        @JvmField val instance = GameManager()

        @JvmField val shared = instance

        fun getInstance() = instance
        fun instance() = instance
        fun current() = instance
    }
}
