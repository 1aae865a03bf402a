package game.board

/** The rules a game is played by. */
interface Rules {
    val nb_players: Int

    fun resetGame()
    fun fastRules(): Rules
    fun standardRules(): Rules
}
