package services

import app.network.NetworkClient

/** The play session: its timer, which runs while the app is in front, and the server link. */
class GameSessionManager {
    var isPaused = false
    private var startedAt = 0L

    fun isActive() = startedAt != 0L

    /** The session's timer starts again from now. */
    fun start() {
        startedAt = System.currentTimeMillis()
    }

    fun disconnect() {
        startedAt = 0L
        NetworkClient.instance.disconnect()
    }

    companion object {
        @JvmField val instance = GameSessionManager()

        fun getInstance() = instance
    }
}
