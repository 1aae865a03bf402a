package app.rummy

/**
 * A Double in milliseconds, so 60 000 ms is one minute.
 */
val TIMEOUT_MS = 60_000.0

val DEBUG_MODE = false

/** The values above under the names the game reads them by. */
object GameConfig {
    val timeoutMs get() = TIMEOUT_MS
    val isDebugMode get() = DEBUG_MODE
}
