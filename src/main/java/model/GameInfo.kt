package model

/**
 * The player's profile as the server sends it; the online players of a game, the rows of the
 * rankings and the seats of a private room have the same shape.
 */
class GameInfo(
    var id: String = "",
    var name: String = "",
    var nameColor: String = "",
    var country: String = "",
    var avatar: String = "",
    var rank: Int = 0,
    var isBot: Boolean = false,
    var coins: Int = 0,
    /** The avatars the player owns, and the reaction the player chose in the shop. */
    var avatars: List<String> = emptyList(),
    var reaction: String = "",
    var points: Int = 0,
    var ranks: ArrayList<String> = ArrayList(),
    var badge: String = "",
    /** The e-mail the profile is linked to, if any. */
    var accountName: String? = null,
    var status: Status = Status(),
    /** Results of ended tournaments whose reward is not claimed yet. */
    var tournaments: List<TournamentResult> = emptyList(),
    /** In a private room: not yet accepted by the host. */
    var isOffline: Boolean = false,
    var score: Int = 0,
    var gamesPlayed: Int = 0,
) {
    /** A seat no player has taken. */
    val isEmpty get() = id.isEmpty()

    /** The codes of the ranks the player holds. */
    fun getRankCodes(): List<String> = ranks
}

/** The server's word on the player: "update_required" when this version of the app is too old. */
class Status(val code: String = "")
