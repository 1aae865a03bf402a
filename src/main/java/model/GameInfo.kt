package model

/** The player's profile as the server sends it; the online players of a game have the same shape. */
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
) {
    /** The codes of the ranks the player holds. */
    fun getRankCodes(): List<String> = ranks
}
