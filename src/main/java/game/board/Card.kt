package game.board

/**
 * A playing card: its suit and kind, the rank and suit order the rules compare, and the deck it
 * comes from (0 for the first deck, 1 for the second).
 */
open class Card(@JvmField val suit: Suit, @JvmField val kind: CardKind) {
    enum class Suit { Club, Diamond, Spade, Heart }

    enum class CardKind { One, Joker, Two, Three, Four, Five, Six, Seven, Eight, Nine, Ten, Jack, Queen, King }

    /** 0..11 for Two..King, 12 for the ace and 13 for the joker. */
    @JvmField var rank = 0
    @JvmField var order = 0
    @JvmField var copy = 0

    /** Cards of one suit share it; with kind and copy it tells one card from another. */
    val id: Int get() = suit.ordinal
    val kindIndex: Int get() = kind.ordinal
    val displayOrder: Int get() = getCode()

    fun setRank(value: Int) { rank = value }
    fun setSuitOrder(value: Int) { order = value }
    fun setDeck(value: Int) { copy = value }
    fun getRank() = rank
    fun getSuit() = suit
    fun getDeck() = copy
    fun rank() = rank
    fun suit() = suit
    fun kind() = kind

    /** The card's place in the decks, suit-major as Deck builds them: the code a save stores. */
    fun getCode() = (copy * Suit.values().size + suit.ordinal) * CardKind.values().size + kind.ordinal
    fun getViewModelIndex() = getCode()

    fun label() = if (kind == CardKind.Joker) "Joker" else "$kind of ${suit}s"

    override fun toString() = label()
}
