/*
 * Orders card view models ascending by their card's view model index, throwing on null arguments.
 */
package game.board

import app.card.CardViewModel

import java.util.Comparator

class CardRankComparator : Comparator<CardViewModel> {
    override fun compare(o1: CardViewModel?, o2: CardViewModel?): Int {
        return compareValues(o1!!.card.getViewModelIndex(), o2!!.card.getViewModelIndex())
    }
}
