/*
 * Pairs a game event with the next and nextDelay values sent with it.
 */
package app.network

import engine.GameEvent

class ScheduledEvent(val event: GameEvent, val next: ArrayList<Int>, val nextDelay: Double)
