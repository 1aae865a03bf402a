package app.viewmodel

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import kotlinx.coroutines.launch
import model.GameInfo
import model.PlayerUpdateRequest

/**
 * The app's state shared by every screen: the screen shown, the player's profile and the
 * application context. There is one instance, created when the app starts.
 */
class AppViewModel(@JvmField val context: Context) : ViewModel() {

    /** The screens of the app, and the overlays the home screen shows over its tiles. */
    enum class AppScreen {
        Start, Home, Local, Online, Game, Resume, Settings, Shop, Link, About, ReleaseNotes,
        TournamentResult, PrivateGamePlayers
    }

    /** The screen shown; the screens read and write it under these three names. */
    val screen: MutableState<AppScreen> = mutableStateOf(AppScreen.Start)
    val currentScreen get() = screen
    val currentAppScreen get() = screen

    /** The player's profile as the server last sent it. */
    val gameInfo: MutableState<GameInfo?> = mutableStateOf(null)

    init {
        current = this
    }

    val application: Context get() = context

    fun getAppContext() = context
    fun getApp() = context
    fun getContext() = context
    fun getMyPlayerInfo() = gameInfo

    fun navigateTo(appScreen: AppScreen) {
        screen.value = appScreen
    }

    /** Back from a panel: the home screen. */
    fun onBackPressed() = navigateTo(AppScreen.Home)

    /** Loads the profile (GET /player), first registering a new player when there is no session yet. */
    fun loadGameInfo() = viewModelScope.launch {
        val client = ApiClient.getInstance()
        if (client.getCredentials().getAuthorization() == null) client.register()
        client.call { getPlayer() }?.let { gameInfo.value = it }
    }

    /** The server refused to refresh the session: forget it and start a new one. */
    fun handleSessionExpired() {
        ApiClient.getInstance().getCredentials().set(null, null)
        gameInfo.value = null
        loadGameInfo()
    }

    /** Claims the reward of the tournament result shown and goes home; the server credits it once. */
    fun claimReward() {
        val result = gameInfo.value?.tournaments?.firstOrNull() ?: return
        navigateTo(AppScreen.Home)
        viewModelScope.launch {
            ApiClient.getInstance().call { updatePlayer(PlayerUpdateRequest(result.tournament.id)) }?.let { gameInfo.value = it }
        }
    }

    fun navigate(appScreen: AppScreen) = navigateTo(appScreen)
    fun displayThisScreen(appScreen: AppScreen) = navigateTo(appScreen)
    fun setScreen(appScreen: AppScreen) = navigateTo(appScreen)

    companion object {
        private lateinit var current: AppViewModel

        fun getInstance() = current
        fun instance() = current
    }
}
