/*
 * A card for this game that sets its rank and suit order at construction from the two lookup
 * functions in its companion.
 */
package app.rummy

import game.board.Card
import game.board.Card.CardKind
import game.board.Card.Suit

class PlayingCard(color: Suit, value: CardKind) : Card(color, value) {
    init {
        setRank(rankValue(value))
        setSuitOrder(suitRank(color))
    }

    companion object {
        fun suitRank(color: Suit) : Int {
            return when (color) {
                Suit.Spade -> 2
                Suit.Diamond -> 1
                Suit.Heart -> 3
                else -> 0
            }
        }

        /**
         * Joker ranks 13 and One ranks 12; every other kind ranks at its ordinal minus 2.
         */
        fun rankValue(value: CardKind) : Int {
            return when (value) {
                CardKind.Joker -> 13
                CardKind.One -> 12
                else -> value.ordinal - 2
            }
        }
    }
}
