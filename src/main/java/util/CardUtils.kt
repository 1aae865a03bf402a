package util

import game.board.Card

/** Helpers on lists of cards. */
object CardUtils {
    /** Turns the order the hand sort leaves (last card first) round, so the first card leads. */
    fun reorder(cards: ArrayList<Card>) {
        cards.reverse()
    }
}
