/*
 * Deals rummy hands from one ordered pack, or from two packs when there are four or more players,
 * after removing jokers. Cards are picked at random through GameManager. The first fourteen per
 * player go round the table into hands, and the rest become the current OnlineGameDeal's
 * drawnCards.
 */
package app.rummy

import engine.GameManager

import game.board.Card
import game.board.Dealer
import game.board.Hand
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.RummyGame as HandImpl

class Deck : Dealer {
    /**
     * Filled suit by suit and kind by kind, so a card sits at suitIndex * kindCount +
     * kind.ordinal; the joker removals in deal rely on this layout.
     */
    private val cards: ArrayList<PlayingCard> = ArrayList()

    init {
        for (suit in Card.Suit.values()) {
            for (k in Card.CardKind.values()) {
                cards.add(PlayingCard(suit, k))
            }
        }
    }

    override fun getCard(i: Int): Card? {
        return super.getCard(i)
    }

    override fun deal(nbPlayers: Int, dealer: Int, nbJokers: Int): ArrayList<Hand> {
        // This is a copy, so the removals below leave this Deck's own list intact, though the card
        // objects themselves are shared.
        var cardsToDeal = cards.toMutableList()
        if (nbPlayers >= 4) {
            // Add a second deck without its jokers
            val moreCards = Deck().cards
            for (c in moreCards) c.setDeck(1)
            cardsToDeal.addAll(moreCards)
            // Second-pack jokers are removed from the highest index down, so each removal leaves
            // the lower indices still pointing at jokers.
            cardsToDeal.removeAt(Card.CardKind.values().size * Card.Suit.values().size + Card.CardKind.values().size * 3 + Card.CardKind.Joker.ordinal)
            cardsToDeal.removeAt(Card.CardKind.values().size * Card.Suit.values().size + Card.CardKind.values().size * 2 + Card.CardKind.Joker.ordinal)
            cardsToDeal.removeAt(Card.CardKind.values().size * Card.Suit.values().size + Card.CardKind.values().size + Card.CardKind.Joker.ordinal)
            cardsToDeal.removeAt(Card.CardKind.values().size * Card.Suit.values().size + Card.CardKind.Joker.ordinal)
        }
        // Keep only nbJokers jokers of the first deck
        if (nbJokers < 4) cardsToDeal.removeAt(Card.CardKind.values().size * 3 + Card.CardKind.Joker.ordinal)
        // The first pack uses the same descending order: nbJokers 2 removes the jokers of the
        // fourth and third suits and keeps the first two.
        if (nbJokers < 3) cardsToDeal.removeAt(Card.CardKind.values().size * 2 + Card.CardKind.Joker.ordinal)
        if (nbJokers < 2) cardsToDeal.removeAt(Card.CardKind.values().size + Card.CardKind.Joker.ordinal)
        if (nbJokers < 1) cardsToDeal.removeAt(Card.CardKind.Joker.ordinal)
        val rand = GameManager.getInstance()
        var hands = ArrayList<Hand>()
        for (i in 0 until nbPlayers) {
            hands.add(HandImpl())
        }
        var nbCardsInHands = 14
        var remainingCards = cardsToDeal.size
        var p = dealer
        var stockPile = ArrayList<PlayingCard>()
        nbCardsInHands *= nbPlayers
        while (remainingCards > 0) {
            // Advancing before each pick gives the first card to the player after the dealer: with
            // two players and dealer 0 the order is 1, 0, 1, 0. nbPlayers must be above zero for
            // the modulo.
            p = (p + 1) % nbPlayers
            val card = rand.nextInt(remainingCards)
            // Once 14 * nbPlayers cards are in hands, every further pick goes to the stock pile.
            if (nbCardsInHands > 0) {
                hands[p].cards.add(cardsToDeal[card])
                nbCardsInHands--
            } else stockPile.add(cardsToDeal[card])
            cardsToDeal.removeAt(card)
            remainingCards--
        }
        // Each hand takes the current deal's sort mode
        for (hand in hands) {
            val on = GameManager.getInstance().getCurrentDeal() as GameDeal
            (hand as HandImpl).sort(on.sortMode)
        }
        (GameManager.getInstance().getCurrentDeal() as GameDeal).drawnCards = ArrayList(stockPile)

        return hands
    }
}
