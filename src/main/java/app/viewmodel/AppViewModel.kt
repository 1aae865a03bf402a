package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import bonus.DailyBonusViewModel
import model.GameInfo
import services.GameConfigs
import settings.SettingsViewModel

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

    /** The player's profile as the server last sent it; set again after a change to its coins or items. */
    val gameInfo: MutableState<GameInfo?> = mutableStateOf(null, neverEqualPolicy())

    /** The paywall over the screens, and the shop opened to buy the ad removal (purchase mode). */
    val isPaywallVisible = mutableStateOf(false)
    val isPurchasing = mutableStateOf(false)

    /** The remove-ads offer, shown while its data is set; its text, null for the default one. */
    private val proposalViewData = mutableStateOf<Boolean?>(null)
    val removeAdsMessage = mutableStateOf<String?>(null)

    /** The black background behind an ad, and whether a tap closes it (once the ad is gone). */
    val isAdBackgroundVisible = mutableStateOf(false)
    val adBackgroundClickable = mutableStateOf(false)

    /** The daily bonus, shown while today's is not claimed. */
    val isDailyBonusVisible = mutableStateOf(DailyBonusViewModel.isDue(context))

    /** The player's settings, kept across restarts; the settings screen and the game share it. */
    val settingsViewModel by lazy { SettingsViewModel(context) }

    private val theme = derivedStateOf { settingsViewModel.themeColor().value.color() }
    /** The overlay shown over the screen, if any. */
    private val overlay: MutableState<AppScreen?> = mutableStateOf(null)

    init {
        current = this
    }

    val application: Context get() = context

    fun getAppContext() = context
    fun getApp() = context.applicationContext as Application
    fun getContext() = context
    fun getMyPlayerInfo() = gameInfo
    fun getOverlay() = overlay

    /** The colour of the theme chosen in the settings, which the themed controls draw with. */
    fun themeColor(): State<Color> = theme

    fun navigateTo(appScreen: AppScreen) {
        screen.value = appScreen
    }

    fun navigate(appScreen: AppScreen) = navigateTo(appScreen)
    fun displayThisScreen(appScreen: AppScreen) = navigateTo(appScreen)
    fun setScreen(appScreen: AppScreen) = navigateTo(appScreen)

    fun getProposalViewData() = proposalViewData

    /** The remove-ads offer's Buy opens the shop in purchase mode. */
    fun getShowTournamentView() = isPurchasing

    /** Pays GameConfigs' paywallEscapeCoins from the player's coins to play on past the paywall. */
    suspend fun purchaseCoins() {
        val info = gameInfo.value ?: return
        val price = GameConfigs.get().paywallEscapeCoins
        if (info.coins < price) return
        info.coins -= price
        gameInfo.value = info
        isPaywallVisible.value = false
    }

    companion object {
        private lateinit var current: AppViewModel

        fun getInstance() = current
        fun instance() = current
        val instance: AppViewModel @JvmName("instanceValue") get() = current
    }
}
