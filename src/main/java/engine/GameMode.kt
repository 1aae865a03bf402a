package engine

/** The kind of game being played: the offline quick game or one of the online ones. */
enum class GameMode {
    Quick, Friendly, Tournament, Multiplayer;

    /** A mode whose games keep no save; every mode here keeps one. */
    val isLocal: Boolean get() = false

    fun isOnline() = this != Quick
    fun isTournament() = this == Tournament
}
