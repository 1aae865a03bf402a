/*
 * Holds one player's hand and the cards they are laying on the table, and keeps per-kind counts of
 * the hand. sort orders the hand with isOrderedBefore, removes duplicate cards and rebuilds
 * pileCounts, which removeCards then lowers as cards leave, so sort has to run before removeCards.
 * canAdd checks a card against the table before addToTable, and removeFromTable takes a card back
 * off.
 */
package app.rummy

import game.board.Card
import game.board.Hand
import game.board.Player
import app.rummy.PlayingCard as CardOrderedGame
import java.util.Collections
import kotlin.math.max

class RummyGame : Hand {

    private var state: Player? = null

    override var hand: ArrayList<Card> = ArrayList()

    /**
     * Filled only by sort; nbCardsByOrder hands out this same list.
     */
    var pileCounts: ArrayList<Int> = ArrayList()
        private set

    override var table: ArrayList<Card> = ArrayList()

    override val nbCardsByOrder get() = pileCounts

    /**
     * Every card must be a PlayingCard for the casts below to succeed. The pass swaps a pair
     * whenever the earlier card is ordered before the later one, then restarts, so it ends with
     * the hand descending; the reverse then leaves it ascending, with jokers first.
     */
    fun sort(mode: SortMode) {
        var i = 0
        while (i < hand.size) {
            val index = max(i - 1, 0)
            val card1 = hand[index] as CardOrderedGame
            val card2 = hand[i] as CardOrderedGame
            if (RummyGame.isOrderedBefore(card1, card2, mode)) {
                Collections.swap(hand, index, i)
                // Restart the scan after every swap
                i = 0
                continue
            }
            i++
        }
        hand.reverse()

        i = 0
        while (i < hand.size - 1) {
            var j = i + 1
            while (j < hand.size) {
                val card1 = hand[i]
                val card2 = hand[j]
                // Cards match on id, kind and copy. Later matches are removed and j stays put, so
                // the card that shifts into slot j is checked as well.
                if (card1.id == card2.id && card1.kind == card2.kind && card1.copy == card2.copy) {
                    hand.removeAt(j)
                } else {
                    j++
                }
            }

            ++i
        }
        // Count the cards of each kind index, walking the hand from its end
        pileCounts = ArrayList()
        // For each kind index from 0 up to the CardKind count inclusive, this counts the run of
        // cards at the current end that have that index. A hand ending with kind indices 1, 0, 0
        // gives 2 for index 0 and then 1 for index 1.
        i = hand.size - 1
        val kindCount = Card.CardKind.values().size
        if (kindCount >= 0) {
            for (kindIndex in 0..kindCount) {
                var count = 0

                while (i >= 0 && hand[i].kindIndex == kindIndex) {
                    ++count
                    --i
                }

                pileCounts.add(count)
            }
        }
    }

    override fun setState(gameState: Player?) {
        state = gameState
    }

    /**
     * Each listed card removes only its first match in the hand and lowers the pile count for its
     * kind index, and cards not in the hand are skipped. pileCounts must already have an entry for
     * that kind index.
     */
    override fun removeCards(cardsToRemove: ArrayList<Card>) {
        for (card1 in cardsToRemove) {
            var index = 0

            for (card2 in hand) {
                if (card1.id == card2.id && card1.kind == card2.kind && card1.copy == card2.copy) {
                    hand.removeAt(index)
                    pileCounts[card1.kindIndex] = pileCounts[card1.kindIndex] - 1
                    // Stopping right after removeAt keeps the for-each over hand from continuing
                    // over the changed list.
                    break
                }
                index++
            }
        }
    }

    /**
     * An empty table takes any card, and a joker is taken only if no joker is on the table.
     * Otherwise every non-joker table card must either share the new card's kindIndex with a
     * different id, or have the same id and a different kind; once a card of the first sort has
     * been seen, any other card fails. So 5 and 6 of one kind index accept a 7 of that index, and
     * a 5 already of the new card's kind is refused.
     */
    fun canAdd(newCard: Card): Boolean {
        if (table.size == 0) {
            return true
        } else if (newCard.kind == Card.CardKind.Joker) {
            for (card in table) {
                if (card.kind == Card.CardKind.Joker) {
                    return false
                }
            }

            return true
        } else {
            var foundSeries = false

            for (next in table) {
                if (next.kind == Card.CardKind.Joker) {
                    continue
                }

                if (next.kindIndex == newCard.kindIndex && next.id != newCard.id) {
                    foundSeries = true
                } else {
                    if (foundSeries) {
                        return false
                    }

                    if (next.id != newCard.id) {
                        return false
                    }

                    if (next.id == newCard.id && next.kind == newCard.kind) {
                        return false
                    }
                }
            }

            return true
        }
    }

    /**
     * Adds the card without calling canAdd.
     */
    fun addToTable(card: Card) {
        table.add(card)
    }

    /**
     * Removes only the first card matching id, kind and copy, and leaves the table unchanged when
     * nothing matches.
     */
    fun removeFromTable(card: Card) {
        var i = 0

        while (i < table.size) {
            if (table[i].id == card.id && table[i].kind == card.kind && table[i].copy == card.copy) {
                table.removeAt(i)
                break
            }

            ++i
        }
    }

    companion object {
        /**
         * A joker comes before any non-joker and never before another joker. Otherwise Color mode
         * compares order first and kind index on ties, and Rank mode does the reverse. For two
         * cards of order 3 with kind indices 2 and 1, Color puts the index-1 card first.
         */
        fun isOrderedBefore(card1: Card, card2: Card, mode: SortMode): Boolean {
            val order1 = card1.order
            val order2 = card2.order
            val kindIndex1 = card1.kindIndex
            val kindIndex2 = card2.kindIndex
            return if (card1.kind == Card.CardKind.Joker && card2.kind != Card.CardKind.Joker) {
                true
            } else if (card2.kind == Card.CardKind.Joker) {
                false
            } else if (mode == SortMode.Color) {
                if (order1 == order2) kindIndex1 < kindIndex2 else order1 < order2
            } else {
                if (kindIndex1 == kindIndex2) order1 < order2 else kindIndex1 < kindIndex2
            }
        }
    }
}
