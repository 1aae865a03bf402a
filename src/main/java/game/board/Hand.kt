package game.board

/** The cards a player holds ([hand]) and the ones picked to play ([table]). */
interface Hand {
    var hand: ArrayList<Card>
    var table: ArrayList<Card>

    /** How many cards of each kind index the hand holds. */
    val nbCardsByOrder: ArrayList<Int>

    val cards: ArrayList<Card> get() = hand
    val selectedCards: ArrayList<Card> get() = table

    fun setCards(cards: ArrayList<Card>) { hand = cards }
    fun setSelectedCards(cards: ArrayList<Card>) { table = cards }
    fun setState(gameState: Player?)
    fun setOwner(owner: Player) = setState(owner)
    fun removeCards(cardsToRemove: ArrayList<Card>)
}
