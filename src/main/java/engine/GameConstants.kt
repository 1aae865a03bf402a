package engine

import app.rummy.GameConfig
import app.viewmodel.AppViewModel

/** Timing values of a game and the debug switch. */
object GameConstants {
    /** A player's time for one turn, in milliseconds. */
    fun turnDuration() = 30_000.0
    fun turnTimeoutMs() = turnDuration()

    /** The delay, in seconds, the server waits before the next player moves. */
    fun defaultDelay() = 1.0

    /** How long a bot thinks before it moves, in milliseconds, at the settings' speed. */
    val botDelayMs get() = longArrayOf(800L, 400L, 200L)[AppViewModel.instance.settingsViewModel.speed().value]

    fun isDebug() = GameConfig.isDebugMode
    fun isDebugMode() = isDebug()
}
