package app.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import model.GameInfo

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

    /** The overlay shown over the screen, if any. */
    private val overlay: MutableState<AppScreen?> = mutableStateOf(null)

    /** The player's profile as the server last sent it. */
    val gameInfo: MutableState<GameInfo?> = mutableStateOf(null)

    init {
        current = this
    }

    val application: Context get() = context

    fun getAppContext() = context
    fun getApp() = context.applicationContext as Application
    fun getContext() = context
    fun getMyPlayerInfo() = gameInfo
    fun getOverlay() = overlay

    fun navigateTo(appScreen: AppScreen) {
        screen.value = appScreen
    }

    fun navigate(appScreen: AppScreen) = navigateTo(appScreen)
    fun displayThisScreen(appScreen: AppScreen) = navigateTo(appScreen)
    fun setScreen(appScreen: AppScreen) = navigateTo(appScreen)

    companion object {
        private lateinit var current: AppViewModel

        fun getInstance() = current
        fun instance() = current
        val instance: AppViewModel @JvmName("instanceValue") get() = current
    }
}
