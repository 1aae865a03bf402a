package app.network

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.platform.AndroidUiDispatcher
import app.rummy.GamePlayer
import app.rummy.GameRule
import app.score.ScoreViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import app.statemachine.GameStateFinishDeal
import app.ui.online.PrivateGameViewModel
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import engine.GameManager
import engine.GameState
import engine.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay
import stubs.GameServer

/**
 * The table of an online game once the server started it; [join] finds it, by default through
 * matchmaking (the multiplayer tile's path). The board's animations run on the test's clock.
 */
fun onlineTable(join: GameManager.() -> Unit = { startOnlineGame() }) = Table(0, GameRule().fastRules()) {
    board!!.coroutineScope = CoroutineScope(Dispatchers.Main + AndroidUiDispatcher.Main[MonotonicFrameClock]!!)
    AppViewModel.getInstance().loaded()
    val before = deal
    join()
    waitFor { deal !== before }
}

/** The table of a private room's game, where [other]'s device asked for a seat and was accepted. */
fun roomTable(other: Device) = onlineTable {
    val rooms = PrivateGameViewModel()
    rooms.getRoomName().value = "duel"
    runBlocking { rooms.createRoom() }
    val room = rooms.selectedGame().value!!
    other.post("/game/match-making", "{\"gameId\":\"${room.id}\"}")
    runBlocking { rooms.loadGames(); rooms.accept(room, rooms.selectedGame().value!!.players[1]) }
    joinGame(room.id)
    other.connect(room.id)
}

/** Plays seat 0 by its idle autoplay when its turn comes, as a player who lets the clock run. */
fun Table.autoplay(handled: GameState?): GameState? {
    val state = deal.stateMachine.state
    if (state !== handled && (state is GameStatePioche && state.player.seat == 0 || state is GameStatePlay && state.player.seat == 0)) {
        state.tick()
        return state
    }
    return handled
}

@RunWith(RobolectricTestRunner::class)
class OnlineGameTest {
    @Test fun aMatchedGameIsPlayedThroughTheServerToItsEnd() {
        val server = GameServer()
        startOnline(server)
        val table = onlineTable()
        val deal = table.deal
        val id = deal.gameIdentifier
        val me = AppViewModel.getInstance().gameInfo.value!!
        assertEquals(AppScreen.Game, AppViewModel.getInstance().screen.value)
        assertEquals(listOf(me.id, false, true, true, true), listOf(deal.playerInfos[0].id) + deal.playerInfos.map { it.isBot })
        assertTrue(deal.isMaster)

        var handled: GameState? = null
        var firstDeal = emptyList<Map<String, Any?>>()
        var seconds = 0
        var deals = 0
        var tookDiscard = false
        val panels = HashSet<Int>()
        while (server.scores(id) == null && seconds++ < 3600) {
            table.idle(1000)
            Thread.sleep(2)
            val state = deal.stateMachine.state
            if (deals == 1 && !tookDiscard && state is GameStatePioche && state.player.seat == 0) {
                // The discard taken in deal 2, then the turn left to the clock: the autoplay gives it back.
                deal.handleQuickPlay(1)
                tookDiscard = true
                handled = state
            }
            handled = table.autoplay(handled)
            // The deal's scores show until the player taps them (deal 1) or the timeout readies him; never in the next deal.
            val panel = table.gameVM.getReadyState().value
            if (panel) panels += deals
            if (panel && deals == 0) ScoreViewModel().dismissEndScore()
            if (state is GameStatePioche || state is GameStatePlay) assertFalse(panel)
            if (deal.orderHistory.size > deals) {
                // Every seat readied once per deal.
                deals = deal.orderHistory.size
                waitFor { deal.sentEvents.isEmpty() }
                assertEquals(deal.playerInfos.associate { it.id to deals },
                    server.moves(id).filter { it["event"] == "ready" }.groupingBy { it["player"] }.eachCount())
            }
            if (deal.stateMachine.state is GameStateFinishDeal && firstDeal.isEmpty()) {
                // Every move of the deal went to the server with its index and came back.
                waitFor { deal.sentEvents.isEmpty() }
                firstDeal = server.moves(id)
                val indexes = firstDeal.map { (it["index"] as Number).toInt() }
                assertEquals((1..indexes.max()).toList(), indexes.distinct())
                assertEquals(indexes.max(), deal.eventQueue.getLastIndex())
                assertEquals(deal.playerInfos.map { it.id }.toSet(), firstDeal.map { it["player"] }.toSet())
            }
        }
        val mine = server.moves(id).filter { it["player"] == me.id }
            .map { if (it["event"] != "play") it["event"] else if ((it["pos"] as Number).toInt() < 0) "discard" else "meld" }
        assertTrue(mine.containsAll(listOf("draw", "meld", "discard", "ready")))
        assertTrue(deal.isFinished)
        assertTrue(deals >= 2 && server.moves(id).any { it["player"] == me.id && it["cancel"] == true })
        assertEquals((0 until deals).toSet(), panels)
        val scores = (server.scores(id) as List<*>).map { it as Map<*, *> }
        assertEquals(deal.playerInfos.indices.map { listOf(deal.playerInfos[it].id, deal.getPlayerRank(deal.toLocalIndex(it))) },
            scores.map { listOf(it["player_id"], (it["score"] as Number).toInt()) })
        assertEquals(maxOf(0, deal.getPlayerRank(0)), AppViewModel.getInstance().loaded().gameInfo.value!!.rank)
    }

    @Test fun aReactionShowsAtTheOtherDevicesTables() {
        // The other player's device joins this player's room
        val other = Device(startOnline().second)
        val table = roomTable(other)
        table.gameVM.showReaction("reaction_2")
        waitFor { other.reactions.isNotEmpty() }
        assertEquals(listOf(table.deal.playerInfos[0].id, "reaction_2"), other.reactions.single().let { listOf(it["player"], it["reaction"]) })
        other.react("reaction_1")
        waitFor { (table.deal.players[1] as GamePlayer).viewModel.reactionText.value == "reaction_1" }
    }
}
