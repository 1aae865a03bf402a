package app.rummy

import game.board.Card

class RoundState(val index: Int) {
    private var roundNumber = 0

    private var hand = ArrayList<Int>()
    private var stock = ArrayList<Int>()
    private var discards = ArrayList<Card>()

    /**
     * Sets the round number, the hand and the stock to the given cards, and empties the discards.
     */
    fun startRound(round: Int, myCards: ArrayList<Int>, remainingCards: ArrayList<Int>) {
        roundNumber = round
        stock.clear()
        stock.addAll(remainingCards)

        hand.clear()
        hand.addAll(myCards)
        discards.clear()
    }
}
