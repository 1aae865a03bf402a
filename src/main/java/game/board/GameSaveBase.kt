package game.board

/** The saved game a local game can be continued from. */
interface GameSaveBase {
    var hasCurrentGame: Boolean
    var gameType: String
    var nbRandomAsked: Int
    var seed: Long

    /** A game is saved that Continue can resume. */
    val isRunning: Boolean get() = hasCurrentGame

    fun saveGame()
    fun clearCurrentGame()
    fun deleteSave()
}
