/*
 * Holds rummy settings with defaults of four players, 500 points, four jokers and 51 opening
 * points. fastRules and standardRules each return a fresh GameRule whose only change is maxPoints
 * 300 or 500, and resetGame only clears GameStats' local stats.
 */
package app.rummy

import game.board.Hand
import game.board.Rules

class GameRule : Rules {
    private var nbPlayers: Int = 4
    private var maxPoints: Int = 500
    private var maxJokers: Int = 4
    @JvmField var openingPoints: Int = 51

    override val nb_players: Int
        get() {
            return nbPlayers
        }

    override fun resetGame() {
        GameStats.instance.resetLocalStats()
    }

    fun getMaxJokers() : Int { return maxJokers }
    fun getMaxPoints() : Int { return maxPoints }
    /** The points that end the game, as the score screens read them. */
    val scoreLimit get() = maxPoints
    /**
     * Gives the same value as scoreLimit; both read maxPoints on each access.
     */
    val targetScore get() = maxPoints
    override fun fastRules(): GameRule {
        val r = GameRule()
        r.maxPoints = 300
        return r
    }
    fun minOpeningPoints() : Int { return openingPoints }

    /** One empty hand per player, filled by the deal. */
    fun createHands(): ArrayList<Hand> {
        val hands = ArrayList<Hand>()
        for (i in 0 until nbPlayers) hands.add(RummyGame())
        return hands
    }

    override fun standardRules(): GameRule {
        val r = GameRule()
        r.maxPoints = 500
        return r
    }
}
