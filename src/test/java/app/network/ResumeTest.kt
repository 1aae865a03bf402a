package app.network

import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import engine.ActionType
import engine.GameState
import engine.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    private val server = GameServer()
    private val web = startOnline(server).second
    private lateinit var table: Table

    /** Plays on, seat 0 by its idle autoplay and the bots by this device, until [done]. */
    private fun playUntil(done: () -> Boolean) {
        var handled: GameState? = null
        repeat(3000) {
            table.idle(200)
            Thread.sleep(5)
            if (done()) return
            handled = table.autoplay(handled)
        }
        fail("never reached")
    }

    private fun turnOf(seat: Int) = table.deal.stateMachine.state.let { it is GameStatePioche && it.player.seat == seat }

    @Test fun aDroppedConnectionIsResumedAndAConflictingHistoryEndsTheGame() {
        // The other player's device joins this player's room; this device plays the two bots.
        val other = Device(web)
        table = roomTable(other)
        val deal = table.deal
        val me = AppViewModel.getInstance().gameInfo.value!!.id
        assertEquals(listOf(false, false, true, true), deal.playerInfos.map { it.isBot })
        fun otherPlaysItsTurn(drop: Boolean) {
            if (!drop) waitFor { deal.sentEvents.isEmpty() && other.lastIndex() == deal.eventQueue.getLastIndex() }
            else server.drop(me)
            val discard = deal.players[1].hand.cards.first()
            other.send(mapOf("event" to "draw", "pos" to 0))
            other.send(mapOf("event" to "play", "cards" to listOf(discard.getCode()), "pos" to -1))
        }

        // Dropped while the other plays its turn: its moves are replayed, and the bot after it plays.
        playUntil { turnOf(1) }
        otherPlaysItsTurn(drop = true)
        val afterIt = other.lastIndex()
        playUntil { other.moves.any { (it["index"] as Number).toInt() > afterIt } }
        assertEquals(deal.playerInfos[2].id, other.moves.last()["player"])
        assertEquals(14, deal.players[1].hand.cards.size)

        // This player's draw made while the connection is down is sent again.
        playUntil { turnOf(0) }
        server.drop(me)
        deal.stateMachine.state!!.tick()
        val draw = deal.sentEvents.last().event
        assertEquals(ActionType.Draw, draw.type)
        playUntil { other.moves.any { it["player"] == me && (it["index"] as Number).toInt() == draw.getIndex() } }
        assertFalse(deal.isGameOver)

        // A history with another move of this player at the index of its move ends the game.
        playUntil { turnOf(1) }
        otherPlaysItsTurn(drop = false)
        playUntil { turnOf(0) }
        server.drop(me)
        other.send(mapOf("event" to "ready", "ia" to me))
        deal.stateMachine.state!!.tick()
        playUntil { deal.isGameOver }
        assertEquals(AppScreen.Home, AppViewModel.getInstance().screen.value)
    }

    @Test fun sixteenDropsEndTheGame() {
        table = onlineTable()
        table.idle(3000)
        web.shutdown()
        var seconds = 0.0
        playUntil { seconds += 0.2; table.deal.isGameOver }
        // 15 retries about a second apart, well before the resume's 30 s timeout.
        assertTrue(seconds in 10.0..20.0)
        assertEquals(AppScreen.Home, AppViewModel.getInstance().screen.value)
    }
}
