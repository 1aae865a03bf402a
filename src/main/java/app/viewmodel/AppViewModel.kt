package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import app.rummy.GameStats
import bonus.DailyBonusViewModel
import model.GameInfo
import services.GameConfigs
import settings.SettingsViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import kotlinx.coroutines.launch
import model.PlayerStatsRequest
import model.PlayerUpdateRequest

/**
 * The app's state shared by every screen: the screen shown, the player's profile and the
 * application context. There is one instance, created when the app starts.
 */
class AppViewModel(@JvmField val context: Context) : ViewModel() {

    /** The screens of the app, and the overlays the home screen shows over its tiles. */
    enum class AppScreen {
        Start, Home, Local, Online, Game, Resume, Settings, Shop, Link, About, ReleaseNotes,
        TournamentResult, PrivateGamePlayers, Profile, Loading
    }

    /**
     * The screen shown, with the screens left to reach it, latest last, which back returns to.
     * Moving to one of those goes back to it; the start screen is not returned to.
     */
    private class ScreenState : MutableState<AppScreen> {
        private val shown = mutableStateOf(AppScreen.Start)
        val history = mutableStateListOf<AppScreen>()

        override var value: AppScreen
            get() = shown.value
            set(next) {
                val i = history.lastIndexOf(next)
                if (i >= 0) history.removeRange(i, history.size)
                else if (shown.value != AppScreen.Start && shown.value != next) history.add(shown.value)
                shown.value = next
            }

        fun back() = history.removeLastOrNull()?.let { shown.value = it }

        override fun component1() = value
        override fun component2(): (AppScreen) -> Unit = { value = it }
    }

    private val screens = ScreenState()

    /** The screen shown; the screens read and write it under these three names. */
    val screen: MutableState<AppScreen> = screens
    val currentScreen get() = screen
    val currentAppScreen get() = screen

    /** The player's profile as the server last sent it; set again after a change to its coins or items. */
    val gameInfo: MutableState<GameInfo?> = mutableStateOf(null, neverEqualPolicy())

    /** True while the profile loads. */
    val isLoading = mutableStateOf(false)

    /** The paywall over the screens, and the shop opened to buy the ad removal (purchase mode). */
    val isPaywallVisible = mutableStateOf(false)
    val isPurchasing = mutableStateOf(false)

    /** The remove-ads offer, shown while its data is set; its text, null for the default one. */
    private val proposalViewData = mutableStateOf<Boolean?>(null)
    val removeAdsMessage = mutableStateOf<String?>(null)

    /** The black background behind an ad, and whether a tap closes it (once the ad is gone). */
    val isAdBackgroundVisible = mutableStateOf(false)
    val adBackgroundClickable = mutableStateOf(false)

    /** The daily bonus, shown over a loaded profile while today's is not claimed. */
    val isDailyBonusVisible = mutableStateOf(DailyBonusViewModel.isDue(context))

    /** The player's settings, kept across restarts; the settings screen and the game share it. */
    val settingsViewModel by lazy { SettingsViewModel(context) }

    private val theme = derivedStateOf { settingsViewModel.themeColor().value.color() }
    /** The overlay shown over the screen, if any. */
    private val overlay: MutableState<AppScreen?> = mutableStateOf(null)

    /** Set when a reward ad comes before the quick game; the game starts once the ad is closed. */
    private val rewardEnteringGame = mutableStateOf(false)

    init {
        current = this
        GameStats.instance.initPreferences(context)
    }

    val application: Context get() = context

    fun getAppContext() = context
    fun getApp() = context.applicationContext as Application
    fun getContext() = context
    fun getMyPlayerInfo() = gameInfo
    fun getOverlay() = overlay

    /** The colour of the theme chosen in the settings, which the themed controls draw with. */
    fun themeColor(): State<Color> = theme

    /** Moves to [appScreen]; the resume screen is an overlay over the screen shown, until the game has resumed. */
    fun navigateTo(appScreen: AppScreen) {
        if (appScreen == AppScreen.Resume) overlay.value = appScreen else screen.value = appScreen
    }

    fun showSettings() = navigateTo(AppScreen.Settings)

    fun showRewardEnteringGame() = rewardEnteringGame

    /** The private room being created: its panel shows over the online menu, and back closes it first. */
    val creatingRoom = mutableStateOf(false)

    /** Back: the room panel closes, or the screen left to reach this one shows. */
    fun onBackPressed() {
        if (creatingRoom.value) creatingRoom.value = false else screens.back()
    }

    fun canGoBack() = screens.history.isNotEmpty()

    /**
     * The single-player tile opens the local menu, the multiplayer tile the lobby (quick game and
     * private rooms).
     */
    fun startGame(appScreen: AppScreen) = navigateTo(appScreen)

    /** Loads the profile (GET /player), first registering a new player when there is no session yet. */
    fun loadGameInfo() = viewModelScope.launch {
        isLoading.value = true
        val client = ApiClient.getInstance()
        if (client.getCredentials().getAuthorization() == null) client.register()
        client.call { getPlayer() }?.let { gameInfo.value = it }
        isLoading.value = false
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

    fun getProposalViewData() = proposalViewData

    /** The remove-ads offer's Buy opens the shop in purchase mode. */
    fun getShowTournamentView() = isPurchasing

    /** Pays GameConfigs' paywallEscapeCoins from the player's coins on the server to play on past the paywall. */
    suspend fun purchaseCoins() {
        ApiClient.getInstance().call { updatePlayerStats(PlayerStatsRequest(-GameConfigs.get().paywallEscapeCoins)) }?.let {
            gameInfo.value = it
            isPaywallVisible.value = false
        }
    }

    companion object {
        private lateinit var current: AppViewModel

        fun getInstance() = current
        fun instance() = current
        val instance: AppViewModel @JvmName("instanceValue") get() = current
    }
}
