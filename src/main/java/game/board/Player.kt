package game.board

/** A seat at the table: the player's hand, name and type, and the points of the game. */
interface Player {
    var seat: Int
    /** The running total of the game's points. */
    var totalPoints: Int
    val ready: Boolean
    var nameColor: String
    /** The points of the deal just scored. */
    var dealPoints: Int
    var hand: Hand
    var playerType: PlayerType
    var name: String

    val id: Int get() = seat
    /** The game's total, as the score screens and ranks read it. */
    var score: Int
        get() = totalPoints
        set(value) { totalPoints = value }

    fun getIndex() = seat
    fun changeType(newType: PlayerType)
    fun updateTurnProgress(timeout: Double)
    fun showReaction(type: String)
    fun reset()
}
