package engine

import game.board.Card

/**
 * One move of a game: its [type], the seat that makes it, the position it targets (a meld index,
 * -1 for the discard pile, or the pile drawn from) and the cards it moves. [returnCards] are the
 * cards a play pushes out of a meld (a freed joker).
 */
class GameEvent(
    type: ActionType,
    @JvmField val seat: Int = 0,
    @JvmField val position: Int = 0,
    @JvmField val cards: ArrayList<Card> = ArrayList(),
    @JvmField val returnCards: ArrayList<Card>? = null
) {
    constructor(type: ActionType, seat: Int, position: Int, card: Card) : this(type, seat, position, arrayListOf(card))

    @JvmField var type = type
    /** The state machine's turn the event belongs to. */
    var turnId = 0

    val action get() = type
    val name get() = type.name
    val playerIndex get() = seat
    val index get() = position
    val playedCards get() = cards
    val exchangeCards get() = returnCards

    fun getType() = type
    fun getPlayer() = seat
    fun getPosition() = position
    fun getCards() = cards
    fun getExtraCards() = returnCards

    fun describe() = "$type seat $seat at $position ${cards.joinToString { it.label() }}"
    fun summary() = describe()
}
