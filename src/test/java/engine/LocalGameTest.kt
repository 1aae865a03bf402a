/*
 * Plays a full local game on a seeded Table under fast rules, with seat 0 moved by its own
 * autoplay against three bots, until the game ends. It checks each finished deal's melds and the
 * final scores. It then checks the local statistics and that resetting the game clears them.
 */
package engine

import app.rummy.GameRule
import app.rummy.GameStats
import app.score.ScoreViewModel
import app.statemachine.GameStateFinishDeal
import app.viewmodel.AppViewModel
import game.board.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

@RunWith(RobolectricTestRunner::class)
class LocalGameTest {
    @Test
    fun aLocalGameAgainstThreeBotsPlaysToTheEnd() {
        val table = Table(seed = 7, rules = GameRule().fastRules())
        val gm = table.gm
        val gameVM = table.gameVM
        val deal = table.deal
        val meldBoard = table.meldBoard
        assertEquals(listOf(14, 14, 14, 14), deal.players.map { it.hand.cards.size })
        val stockTop = deal.drawnCards.first()
        val discardTop = gameVM.lastDiscard
        // ticked and scored hold the last state acted on, so each state is ticked or counted only
        // once while the loop polls every simulated second.
        var ticked: GameState? = null
        var scored: GameState? = null
        var deals = 0
        var seconds = 0
        // Stops when the game manager drops its view model, or after ten simulated hours so that a
        // game that never ends cannot hang the test.
        while (gm.viewModel != null && seconds++ < 10 * 3600) {
            table.idle(1000)
            val state = deal.stateMachine.state
            // Ticking seat 0's draw or play state lets its autoplay move in place of the player.
            if ((state is GameStatePioche && state.player.seat == 0 || state is GameStatePlay && state.player.seat == 0) && state !== ticked) {
                ticked = state
                state.tick()
            }
            if (state is GameStateFinishDeal && state !== scored) {
                scored = state
                deals++
                // The same cards are dealt again in later deals, so only the first deal's piles are compared.
                if (deals == 1) assertTrue(deal.drawnCards.first() !== stockTop && gameVM.lastDiscard !== discardTop)
                for (meld in meldBoard.melds.filter { it.cards.isNotEmpty() }) assertTrue(meld.getCardInfos().toString(), isMeld(meld.getCardInfos()))
            }
            // A ready state means a score screen is up; it is scored and dismissed so that the
            // next deal can start.
            if (gameVM.getReadyState().value) {
                val scores = ScoreViewModel()
                scores.computeScores()
                if (deal.isFinished) {
                    val totals = deal.players.map { it.score }
                    // The game ends with some total at 300 or more, and the seat with the lowest
                    // total is the winner.
                    assertTrue(totals.max() >= 300)
                    assertEquals(deal.players.first { it.score == totals.min() }.name, scores.winnerName.value)
                    scores.dismissEndScore()
                    break
                }
                scores.dismissEndScore()
            }
        }
        assertTrue(deal.isFinished)
        assertEquals(AppViewModel.AppScreen.Local, AppViewModel.getInstance().screen.value)
        val stats = GameStats.instance
        assertEquals(1, stats.localGamePlayed)
        assertEquals(deals, stats.localNumberDealPlayed)
        // Seat 0's points of every deal, their average per deal, and its one game won or lost.
        val me = deal.players[0].score
        assertEquals(me, stats.localTotalScore)
        assertEquals(me.toFloat() / deals, stats.getLocalAverageScore())
        // Seat 0 wins only with a strictly lowest total; a tie counts as a loss and gives 0%.
        assertEquals(if (deal.players.drop(1).none { it.score <= me }) 100f else 0f, stats.getLocalWinPercentage())
        assertEquals(listOf(0, 0, 0, 0, 0), listOf(stats.onlineGamePlayed, stats.onlineGameWon, stats.onlineNumberDealPlayed, stats.onlineNumberOfRummy, stats.onlineTotalScore))
        // resetGame clears the local statistics back to zero.
        gm.rules.resetGame()
        assertEquals(listOf(0, 0, 0, 0, 0), listOf(stats.localGamePlayed, stats.localGameWon, stats.localNumberDealPlayed, stats.localNumberOfRummy, stats.localTotalScore))
    }

    /**
     * Accepts three or more cards with at most one joker that either form a group or share one
     * suit. A group is one rank in distinct suits, with no more than four cards. For example, 9♥
     * 9♠ Joker passes as a group, and 5♥ Joker 7♥ passes as a same-suit set.
     */
    private fun isMeld(cards: List<Card>): Boolean {
        val natural = cards.filter { it.kind != Card.CardKind.Joker }
        val group = natural.all { it.rank == natural[0].rank } && natural.map { it.suit }.distinct().size == natural.size
        return cards.size >= 3 && cards.size - natural.size <= 1 && (group && cards.size <= 4 || natural.all { it.suit == natural[0].suit })
    }
}
