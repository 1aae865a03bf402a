package engine

import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import app.rummy.GameRule
import app.rummy.GameStats
import app.rummy.OnlineGameDeal
import app.score.ScoreViewModel
import app.statemachine.GameStateFinishDeal
import app.viewmodel.AppViewModel
import game.board.Card
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import meld.MeldBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rummy.ui.GameBoardViewModel
import rummy.ui.GameViewModel
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

@RunWith(RobolectricTestRunner::class)
class LocalGameTest {
    @Test
    fun aLocalGameAgainstThreeBotsPlaysToTheEnd() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        AppViewModel(context)
        GameStats.instance.initPreferences(context)
        val gm = GameManager.instance
        val gameVM = GameViewModel()
        val board = GameBoardViewModel()
        board.coroutineScope = CoroutineScope(AndroidUiDispatcher.Main)
        board.setHandWidth(800f)
        board.setHandHeight(480f)
        board.configuration = context.resources.configuration
        gm.rules = GameRule().fastRules()
        gm.startGame(seed = 7)
        val deal = gm.deal as OnlineGameDeal
        val meldBoard = MeldBoard()
        deal.meldBoard = meldBoard
        meldBoard.attach(board)

        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf(14, 14, 14, 14), deal.players.map { it.hand.cards.size })
        val stock = deal.drawnCards.size
        var ticked: GameState? = null
        var scored: GameState? = null
        var deals = 0
        var minutes = 0
        while (gm.viewModel != null && minutes++ < 600 * 60) {
            looper.idleFor(Duration.ofSeconds(1))
            val state = deal.stateMachine.state
            if ((state is GameStatePioche && state.player.seat == 0 || state is GameStatePlay && state.player.seat == 0) && state !== ticked) {
                ticked = state
                state.tick()
            }
            if (state is GameStateFinishDeal && state !== scored) {
                scored = state
                deals++
                for (meld in meldBoard.melds.filter { it.cards.isNotEmpty() }) assertTrue(meld.getCardInfos().toString(), isMeld(meld.getCardInfos()))
            }
            if (gameVM.getReadyState().value) {
                val scores = ScoreViewModel()
                scores.computeScores()
                if (deal.isFinished) {
                    val totals = deal.players.map { it.score }
                    assertTrue(totals.max() >= 300)
                    assertEquals(deal.players.first { it.score == totals.min() }.name, scores.winnerName.value)
                    scores.dismissEndScore()
                    break
                }
                scores.dismissEndScore()
            }
        }
        assertTrue(deal.isFinished)
        assertTrue(stock != deal.drawnCards.size || deals > 1)
        assertEquals(AppViewModel.AppScreen.Local, AppViewModel.getInstance().screen.value)
        assertEquals(1, GameStats.instance.localGamePlayed)
        assertEquals(deals, GameStats.instance.localNumberDealPlayed)
    }

    private fun isMeld(cards: List<Card>): Boolean {
        val natural = cards.filter { it.kind != Card.CardKind.Joker }
        val group = natural.all { it.rank == natural[0].rank } && natural.map { it.suit }.distinct().size == natural.size
        return cards.size >= 3 && cards.size - natural.size <= 1 && (group && cards.size <= 4 || natural.all { it.suit == natural[0].suit })
    }
}
