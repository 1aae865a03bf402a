package app.ui.online

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.network.ApiClient
import app.viewmodel.AppViewModel
import model.GameInfo
import model.MatchMakingRequest
import model.PrivateGame

/** The private rooms of the lobby: the list, the room being created and the room selected. */
class PrivateGameViewModel : ViewModel() {
    private val roomName = mutableStateOf("")
    private val aiLevel = mutableStateOf(AppViewModel.getInstance().settingsViewModel.aiLevel().value)
    private val loading = mutableStateOf(false)
    private val selectedGame = mutableStateOf<PrivateGame?>(null)
    private var selectedGameId: String? = null
    val games = mutableStateOf(emptyList<PrivateGame>())
    val creating get() = AppViewModel.getInstance().creatingRoom

    fun getRoomName(): MutableState<String> = roomName
    fun getAILevel(): State<Int> = aiLevel
    fun setAILevel(level: Int) {
        aiLevel.value = level
    }
    fun isLoading(): State<Boolean> = loading
    fun selectedGame() = selectedGame
    fun setSelectedGameId(id: String) {
        selectedGameId = id
    }

    /** The room's host among its players. */
    fun findGameInfo(game: PrivateGame) = game.players.find { it.id == game.hostId }

    fun isHost(game: PrivateGame) = game.hostId == AppViewModel.getInstance().gameInfo.value?.id

    /** The room's players, then empty seats up to its size. */
    fun seats(game: PrivateGame) = game.players + List(game.maxPlayers - game.players.size) { GameInfo() }

    /** Loads the rooms, keeping the selected one up to date. */
    suspend fun loadGames() {
        ApiClient.getInstance().call { getPrivateGames() }?.let { list ->
            games.value = list
            selectedGame.value = list.find { it.id == selectedGameId }
        }
    }

    /** Creates a room with the name and AI level given, and shows its players. */
    suspend fun createRoom() {
        if (loading.value || roomName.value.isBlank()) return
        loading.value = true
        val game = send(MatchMakingRequest(name = roomName.value.trim(), aiLevel = aiLevel.value))
        loading.value = false
        if (game != null) {
            creating.value = false
            AppViewModel.getInstance().navigateTo(AppViewModel.AppScreen.PrivateGamePlayers)
        }
    }

    suspend fun join(game: PrivateGame) = send(MatchMakingRequest(gameId = game.id))
    suspend fun accept(game: PrivateGame, player: GameInfo) = send(MatchMakingRequest(gameId = game.id, accept = player.id))
    suspend fun refuse(game: PrivateGame, player: GameInfo) = send(MatchMakingRequest(gameId = game.id, refuse = player.id))

    /** Sends a room request; the room it answers becomes the selected one. */
    private suspend fun send(request: MatchMakingRequest): PrivateGame? {
        val game = ApiClient.getInstance().call { requestMatchMaking(request) }?.game ?: return null
        setSelectedGameId(game.id)
        loadGames()
        return game
    }
}
