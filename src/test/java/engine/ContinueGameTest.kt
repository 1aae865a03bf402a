package engine

import app.rummy.GameState as GameSave
import app.viewmodel.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

@RunWith(RobolectricTestRunner::class)
class ContinueGameTest {
    /** Plays on for [seconds], seat 0 playing through its idle autoplay, until [done] holds. */
    private fun Table.play(seconds: Int, done: () -> Boolean = { false }) {
        var ticked: GameState? = null
        repeat(seconds) {
            if (done()) return
            idle(1000)
            val state = deal.stateMachine.state
            if ((state is GameStatePioche && state.player.seat == 0 || state is GameStatePlay && state.player.seat == 0) && state !== ticked) {
                ticked = state
                state.tick()
            }
        }
    }

    /** The hands, melds, stock, discard pile and turn of the table. */
    private fun Table.snapshot() = listOf(
        deal.players.map { p -> p.hand.cards.map { it.getCode() } },
        meldBoard.melds.map { m -> m.cards.map { it.card.getCode() } }.filter { it.isNotEmpty() },
        deal.drawnCards.map { it.getCode() },
        gameVM.discardPile.map { it.card.getCode() },
        deal.stateMachine.state!!.describe(), deal.currentTurn
    )

    @Test
    fun aGameLeftMidDealContinuesWithTheSameTableThenPlaysOn() {
        val first = Table(seed = 5)
        first.play(600) { first.meldBoard.melds.count { it.cards.isNotEmpty() } >= 2 }
        // Back to seat 0, which waits for the player: the table as the player leaves it.
        first.idleUntil { (first.deal.stateMachine.state as? GameStatePioche)?.player?.seat == 0 }
        val left = first.snapshot()
        val moves = GameSave.load().eventHistory.size
        assertTrue(moves > 8)
        first.deal.finishDeal()

        // Continue: a new game screen, the game dealt again from its save and its moves played again.
        val second = Table(seed = 0) { continueRunningGame() }
        assertEquals(AppViewModel.AppScreen.Game, AppViewModel.getInstance().screen.value)
        assertNull(AppViewModel.getInstance().getOverlay().value)
        assertEquals(left, second.snapshot())
        assertEquals(moves, (second.gm.save as GameSave).eventHistory.size)

        // It plays on, and is saved again as it goes.
        second.play(20)
        assertTrue(GameSave.load().eventHistory.size > moves)
    }
}
