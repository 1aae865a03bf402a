package game.board

/** The saved game a local game can be continued from. */
interface GameSaveBase {
    var hasCurrentGame: Boolean
    var gameType: String
    var nbRandomAsked: Int
    var seed: Long

    fun saveGame()
    fun clearCurrentGame()
    fun deleteSave()
}
