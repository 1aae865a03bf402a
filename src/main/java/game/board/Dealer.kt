package game.board

/** Deals the hands of a deal and hands the rest of the cards to the stock. */
interface Dealer {
    fun getCard(i: Int): Card? = null

    fun deal(nbPlayers: Int, dealer: Int, nbJokers: Int): ArrayList<Hand>
}
