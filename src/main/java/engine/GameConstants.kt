package engine

import app.rummy.GameConfig

/** Timing values of a game and the debug switch. */
object GameConstants {
    /** A player's time for one turn, in milliseconds. */
    fun turnDuration() = 30_000.0
    fun turnTimeoutMs() = turnDuration()

    /** The delay, in seconds, the server waits before the next player moves. */
    fun defaultDelay() = 1.0

    /** How long a bot thinks before it moves, in milliseconds. */
    const val botDelayMs = 400L

    fun isDebug() = GameConfig.isDebugMode
    fun isDebugMode() = isDebug()
}
