package app.game

import engine.GameEvent

/**
 * The events of an online game as the server relayed them, the last the one of highest index: this device's own come
 * back as receipts (they were played when made); the others are played as they come.
 */
class EventQueue(private val deal: GameDeal) {
    private val events = ArrayList<GameEvent>()

    /** The index of the last event the server relayed; 0 before the first. */
    fun getLastIndex() = getLastEvent()?.getIndex() ?: 0

    fun getLastEvent() = events.maxByOrNull { it.getIndex() ?: 0 }

    /** An event of this device that the server relayed. */
    fun add(event: GameEvent) {
        events.add(event)
    }

    /** Plays an event of another device on the deal, unless it was played already. */
    fun play(event: GameEvent) {
        if (events.any { it.isSameAs(event) }) return
        events.add(event)
        deal.stateMachine.post(event)
    }
}
