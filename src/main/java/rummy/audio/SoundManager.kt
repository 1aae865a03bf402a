package rummy.audio

import android.media.MediaPlayer

/** Plays the game's sounds; the table stops the one playing when it is cleared. */
class SoundManager {
    private var player: MediaPlayer? = null

    fun stop() {
        player?.stop()
        player = null
    }

    companion object {
        @JvmField val instance = SoundManager()
    }
}
