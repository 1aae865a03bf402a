package app

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import app.card.CardViewModel.CardZone
import app.rummy.GamePlayer
import app.rummy.OnlineGameDeal
import app.rummy.RummyGame
import app.rummy.SortMode
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import cards.Deck.CardSelection
import engine.GameManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rummy.ui.GameBoardViewModel
import rummy.ui.GameViewModel
import rummy.ui.label
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

/** A quick game from the home screen, left for the local menu and continued, in the app as it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class QuickGameTest {
    private val web = serve()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val gm = GameManager.instance

    @After fun stop() = web.shutdown()

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Plays the main looper's clock on until [done] holds. */
    private fun until(timeout: Long = 60_000, done: () -> Boolean) = rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun tap(at: Offset) = rule.onRoot().performTouchInput { click(at) }
    private fun handOnBoard() = gm.board?.getCards()?.count { it.position == CardZone.Hand }
    /** The player's hand is drawn: each of its cards shows its face in [deck]. */
    private fun handDrawn(deck: CardSelection = CardSelection.French) =
        gm.deal.players[0].hand.cards.all { rule.onAllNodesWithText(label(it, deck)).fetchSemanticsNodes().isNotEmpty() }
    private fun myTurn() = (gm.deal.stateMachine.state as? GameStatePioche)?.player?.seat == 0

    private fun quickGame() {
        shows("Single player")
        rule.onNodeWithText("Claim").performClick()
        rule.onNodeWithText("Single player").performClick()
        rule.onNodeWithText("Quick game").performClick()
        until { handOnBoard() == 14 }
    }

    @Test fun aQuickGameLeftThenContinued() {
        quickGame()
        shows("Me")
        // Left on the player's turn with four melds or more on the table, shrunk to fit its rows
        val melds = { (gm.deal as OnlineGameDeal).meldBoard!!.melds }
        until(300_000) { myTurn() && melds().count { it.cards.isNotEmpty() } >= 4 && melds()[0].scale < 1 }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Yes").performClick()
        shows("Continue game")
        val left = gm.deal.players.map { p -> p.hand.cards.map { it.getCode() } }

        rule.onNodeWithText("Continue game").performClick()
        until { AppViewModel.getInstance().getOverlay().value == null && handOnBoard() == left[0].size }
        assertEquals(AppScreen.Game, AppViewModel.getInstance().screen.value)
        assertEquals(left, gm.deal.players.map { p -> p.hand.cards.map { it.getCode() } })
        // Once the board has dealt the cards again, each meld's cards lie within its frame
        val board = gm.board as GameBoardViewModel
        until { board.getDrawPhaseActive().value }
        assertTrue(melds().all { m -> m.cards.all { m.getFrame().intersect(it.computeRect(board)) == it.computeRect(board) } })
        // The board draws the hand again; a tap on the stock draws, and the turn left alone times out into autoplay.
        until { myTurn() && handDrawn() }
        tap(board.getBottomBounds().center * rule.density.density)
        until { handOnBoard() == left[0].size + 1 }
        val turn = gm.deal.stateMachine.state
        until { turn !is GameStatePlay || gm.deal.stateMachine.state !== turn }
    }

    @Test fun theTablesUndoSortAndReactionControls() {
        quickGame()
        val board = gm.board as GameBoardViewModel
        val hand = gm.deal.players[0].hand.cards
        until { myTurn() && board.getDrawPhaseActive().value }
        // A card taken from the discard pile goes back with Undo, shown only while there is something to undo
        val top = (gm.viewModel as GameViewModel).lastDiscard!!
        rule.onNodeWithText("Undo").assertDoesNotExist()
        tap(board.getTopBounds().center * rule.density.density)
        until { handOnBoard() == 15 }
        rule.onNodeWithText("Undo").performClick()
        until { top.position == CardZone.Discard && handOnBoard() == 14 && rule.onAllNodesWithText("Undo").fetchSemanticsNodes().isEmpty() }
        // Sort orders the hand by rank, a second tap by colour; the board lays it out in that order
        for (mode in listOf(SortMode.Rank, SortMode.Color)) {
            rule.onNodeWithText("Sort").performClick()
            assertTrue(hand.zipWithNext().none { (a, b) -> RummyGame.isOrderedBefore(b, a, mode) })
            until { board.getCards().filter { it.position == CardZone.Hand }.sortedBy { it.computeRect(board).left }.map { it.card } == hand }
        }
        // The reaction control opens the panel of the reactions usable at rank 0; one chosen shows at the seat and closes it
        val seat = (gm.deal.players[0] as GamePlayer).viewModel
        rule.onNodeWithContentDescription("Reactions").performClick()
        rule.onNodeWithContentDescription("reaction_1").assertExists()
        rule.onNodeWithContentDescription("reaction_3").assertDoesNotExist()
        rule.onNodeWithContentDescription("reaction_2").performClick()
        rule.onNodeWithContentDescription("reaction_1").assertDoesNotExist()
        assertEquals(listOf(true, "reaction_2"), listOf(seat.reactionVisible.value, seat.reactionText.value))
        // Another within 3 seconds is ignored
        rule.onNodeWithContentDescription("Reactions").performClick()
        rule.onNodeWithContentDescription("reaction_1").performClick()
        assertEquals("reaction_2", seat.reactionText.value)
    }

    @Test fun settingsOpenedInAGameReturnToTheSameTable() {
        quickGame()
        val board = gm.board
        rule.onRoot().performTouchInput { click(percentOffset(0.94f, 0.09f)) } // the menu's settings icon
        shows("Deck")
        rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))[11].performClick() // the English deck
        assertEquals(CardSelection.English, AppViewModel.getInstance().settingsViewModel.cardSelection().value)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until { AppViewModel.getInstance().screen.value == AppScreen.Game && handDrawn(CardSelection.English) }
        assertSame(board, gm.board)
        val turn = gm.deal.stateMachine.turnId
        until { gm.deal.stateMachine.turnId > turn }
    }
}
