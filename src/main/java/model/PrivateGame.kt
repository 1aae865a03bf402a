package model

/** A private room: its host, its seats and the level of the AI that fills the empty ones. */
class PrivateGame(
    val id: String = "",
    val name: String = "",
    val hostId: String = "",
    val maxPlayers: Int = 4,
    val aiLevel: Int = 0,
    val players: List<GameInfo> = emptyList(),
)

/**
 * A room request: a name creates a room; a gameId alone joins it; with accept or refuse (a
 * player's id) the host answers a player who asked to join. Without name or gameId, matchmaking:
 * a game to play now.
 */
class MatchMakingRequest(
    val name: String? = null,
    val aiLevel: Int? = null,
    val gameId: String? = null,
    val accept: String? = null,
    val refuse: String? = null,
)

/** The room the request led to. */
class MatchMakingResult(val game: PrivateGame? = null)
