package app.rummy

import game.board.Card

class RoundState(val index: Int) {
    private var roundNumber = 0

    private var hand = ArrayList<Int>()
    private var stock = ArrayList<Int>()
    private var discards = ArrayList<Card>()

    /**
     * Sets the round number and empties stock, hand and discards.
     */
    fun startRound(round: Int, myCards: ArrayList<Int>, remainingCards: ArrayList<Int>) {
        roundNumber = round
        stock.clear()

        hand.clear()
        discards.clear()
    }
}
