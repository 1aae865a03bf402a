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
    /** Online, the event's number in the game's history and the kind it was numbered as; null until sent or received. */
    private var number: Int? = null
    private var numbered: ActionType? = null

    val action get() = type
    val name @JvmName("typeName") get() = type.name
    val playerIndex get() = seat
    /** The position, as the states read it; [getIndex] is the number in the history. */
    val index @JvmName("positionIndex") get() = position
    val playedCards get() = cards
    val exchangeCards get() = returnCards

    fun getType() = type
    fun getPlayer() = seat
    fun getPosition() = position
    fun getCards() = cards
    fun getExtraCards() = returnCards

    fun getIndex() = number
    fun setIndex(value: Int) {
        number = value
        numbered = type
    }

    /** Numbered as the move it is: a cancel turns its move into a new one, to be numbered. */
    fun isNumbered() = number != null && numbered == type

    /** The move as it is now, kept apart from later changes. */
    fun copy() = GameEvent(type, seat, position, ArrayList(cards), returnCards?.let { ArrayList(it) }).also {
        it.number = number
        it.numbered = numbered
        it.turnId = turnId
    }

    fun getName() = type.name
    fun getKind() = type
    fun getContent() = cards.map { it.getCode() }
    fun getArgs() = listOf(position, returnCards?.lastOrNull()?.getCode() ?: -1)

    /** The same move at the same place of the history. */
    fun isSameAs(other: GameEvent) = getIndex() == other.getIndex() && seat == other.seat &&
        type == other.type && getContent() == other.getContent() && getArgs() == other.getArgs()

    /** The event takes the same place of the history as [other]. */
    fun matches(other: GameEvent) = getIndex() == other.getIndex()

    fun describe() = "$type seat $seat at $position ${cards.joinToString { it.label() }}"
    fun summary() = describe()
}
