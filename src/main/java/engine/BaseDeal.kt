package engine

/** A deal of players of type P as its first state sees it: played on this device or not, and the events it takes. */
abstract class BaseDeal<P> {
    abstract fun isLocal(): Boolean

    abstract fun dispatch(event: GameEvent)
}
