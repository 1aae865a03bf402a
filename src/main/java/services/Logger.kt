package services

import android.util.Log

/** The app's log: game lines go to logcat under one tag; analytics events are logged there too. */
class Logger {
    fun log(message: String, level: LogLevel = LogLevel.Normal) {
        if (level == LogLevel.Warning) Log.w(TAG, message) else Log.i(TAG, message)
    }

    fun log(message: String, important: Boolean) = log(message, if (important) LogLevel.Warning else LogLevel.Normal)

    fun warn(message: String, important: Boolean) = log(message, LogLevel.Warning)

    fun logEvent(name: String) = log("event $name")

    /** A screen shown, for the analytics. */
    fun logScreen(name: String, screenClass: String) = log("screen $name $screenClass")

    /** A new game's log starts here. */
    fun reset() = log("----")

    /** The menu is left for a game or the settings: the log starts again. */
    fun cancel() = reset()

    companion object {
        private const val TAG = "Rummy"
        @JvmField val instance = Logger()
        @JvmField val shared = instance

        fun getInstance() = instance
        fun instance() = instance
        fun current() = instance
    }
}
