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

    /** A screen shown, by its analytics name and its class. */
    fun logScreen(name: String, screenClass: String) = log("screen $name ($screenClass)")

    /** A new game's log starts here. */
    fun reset() = log("----")

    companion object {
        private const val TAG = "Rummy"
        @JvmField val instance = Logger()

        fun getInstance() = instance
        fun instance() = instance
        fun current() = instance
    }
}
