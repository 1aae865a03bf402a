package model

/** A tournament; registered tells whether the player asking takes part in it. */
class Tournament(
    val id: String = "",
    val name: String = "",
    val totalGames: Int = 0,
    val registered: Boolean = false,
)

/** Where the player ended in a tournament, and the coins it gives. */
class TournamentResult(val rank: Int = 0, val tournament: Tournament = Tournament(), val score: Int = 0, val reward: Int = 0)

/** The players of a tournament, best first, with their score and games played. */
class TournamentRanking(val players: List<GameInfo> = emptyList())

/** The players with the most coins, best first. */
class PlayerRanking(val players: List<GameInfo> = emptyList())
