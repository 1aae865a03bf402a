package engine

import android.os.Handler
import android.os.Looper
import app.game.GameDeal
import app.network.EventType
import app.network.NetworkClient
import app.rummy.Deck
import app.rummy.GameRule
import app.rummy.GameState as GameSave
import app.rummy.OnlineGameDeal
import app.viewmodel.AppViewModel
import game.board.GameBoard
import game.board.GameSaveBase
import kotlin.random.Random
import rummy.ui.GameViewModel

/**
 * The game being played: its deal, rules, dealer and seeded random numbers, its mode and save,
 * and the view models of the game screen and board.
 */
class GameManager {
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

    /** The saved game, which Continue resumes; it is running while the save holds one. */
    val gps: GameSaveBase get() = GameSave.load()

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

    /** The game is over: its save goes and the player goes back to the local menu. */
    fun finish(gameOver: Boolean) {
        deal.setFinalDeal(true)
        if (gameOver) save.deleteSave()
        AppViewModel.getInstance().navigate(AppViewModel.AppScreen.Local)
    }

    /** A score screen was closed: the next deal starts, or the finished game ends. */
    fun onScoreViewClosed(finished: Boolean) {
        viewModel?.getReadyState()?.value = false
        if (finished) finish(true) else deal.sendReadyIfNeeded()
    }

    fun sendMessage(type: EventType, data: HashMap<String, Any>) {
        NetworkClient.instance.send(type, data)
    }

    fun sendEvent(type: EventType, data: Map<String, Any>) = sendMessage(type, HashMap(data))

    companion object {
        @JvmField val instance = GameManager()

        @JvmField val shared = instance

        fun getInstance() = instance
        fun instance() = instance
        fun current() = instance
    }
}
