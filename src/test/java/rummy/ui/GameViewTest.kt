/*
 * Plays a local game on the game screen through taps, drags and buttons, and checks what is shown:
 * names, card labels, refused and accepted melds, undo, discarding, the deal's end and the leave
 * prompt. Compose's clock is stepped by hand and the main looper by Robolectric, so play()
 * advances both 100 ms at a time until a condition holds or the test fails. give() rigs seat 0's
 * hand, so the melds played are known whatever the deal was.
 */
package rummy.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import app.card.CardViewModel
import app.card.CardViewModel.CardZone
import app.rummy.GamePlayer
import app.rummy.GameRule
import app.rummy.GameStats
import app.rummy.OnlineGameDeal
import app.viewmodel.AppViewModel
import cards.Deck.CardSelection
import com.summitgames.rummy.R
import engine.GameManager
import game.board.Card
import game.board.Card.CardKind.*
import game.board.Card.Suit.*
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

/** The card's face label in [deck], by default the French one the settings start with. */
fun label(c: Card, deck: CardSelection = CardSelection.French) = (mapOf(One to "A", Joker to "★") + if (deck == CardSelection.French)
    mapOf(Jack to "V", Queen to "D", King to "R") else mapOf(Jack to "J", Queen to "Q", King to "K"))
    .let { it[c.kind] ?: "${c.kind.ordinal}" } + mapOf(Club to "♣", Diamond to "♦", Spade to "♠", Heart to "♥")[c.suit]

/** A local game on the game screen, played through taps on the table (landscape phone). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameViewTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gm = GameManager.instance
    /**
     * Set while the content is composed, from the view model GameView receives.
     */
    private lateinit var gameVM: GameViewModel
    /**
     * These getters read GameManager on each use, so they follow the current game's deal and
     * board.
     */
    private val deal get() = gm.deal as OnlineGameDeal
    private val board get() = gm.board as GameBoardViewModel
    private val me get() = deal.players[0] as GamePlayer

    /** A new local game on the screen, played on until this device's player draws. */
    private fun start() {
        AppViewModel(context).navigateTo(AppViewModel.AppScreen.Game)
        GameStats.instance.initPreferences(context)
        gm.rules = GameRule()
        // A fixed seed fixes the deal and the bots' play.
        gm.startGame(7)
        // With auto-advance off, time moves only through play() and drag().
        rule.mainClock.autoAdvance = false
        rule.setContent { GameView(AppViewModel.getInstance(), viewModel<GameViewModel>().also { gameVM = it }) }
        play { myTurn<GameStatePioche>() && board.getDrawPhaseActive().value }
    }

    /** Plays both clocks on (the screen's and the main looper's) until [done] holds. */
    private fun play(done: () -> Boolean) {
        var steps = 0
        // At most 3000 steps of 100 ms, so a condition that never holds ends in the assertion
        // below instead of a hang.
        while (!done() && steps++ < 3000) {
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // One more frame, so the screen shows the last state before the check.
        rule.mainClock.advanceTimeByFrame()
        assertTrue(done())
    }

    /**
     * Gives -1 outside the draw and play states, so myTurn is false between turns.
     */
    private fun seat() = when (val s = deal.stateMachine.state) { is GameStatePioche -> s.player.seat; is GameStatePlay -> s.player.seat; else -> -1 }

    private inline fun <reified T> myTurn() = deal.stateMachine.state is T && seat() == 0

    /**
     * Offsets are in dp; touch input wants pixels.
     */
    private fun tap(at: Offset) = rule.onRoot().performTouchInput { click(at * rule.density.density) }

    /**
     * 10 dp inside the left edge hits the part of the card that stays visible when the hand
     * overlaps.
     */
    private fun tap(card: CardViewModel) = card.computeRect(board).let { tap(Offset(it.left + 10, it.center.y)) }

    /** A point of the empty meld at the end of the board, away from the piles. */
    private fun newMeld() = deal.meldBoard!!.melds.last().getFrame().let { Offset(it.right - 8, it.center.y) }

    /** Drags the card by its visible edge to [to], with a frame between the moves as a finger gives. */
    private fun drag(card: CardViewModel, to: Offset) {
        val from = card.computeRect(board).let { Offset(it.left + 10, it.center.y) } * rule.density.density
        // The small move after the press starts the drag before the card travels.
        rule.onRoot().performTouchInput { down(from); moveTo(from + Offset(0f, -30f)) }
        rule.mainClock.advanceTimeBy(100)
        rule.onRoot().performTouchInput { moveTo(to * rule.density.density) }
        rule.mainClock.advanceTimeBy(100)
        rule.onRoot().performTouchInput { up() }
    }

    private fun hand() = board.getCards().filter { it.position == CardZone.Hand }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun text(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Seat 0 holds these cards (its other cards leave the table), laid out in its hand. */
    private fun give(vararg cards: Pair<Card.CardKind, Card.Suit>): List<CardViewModel> {
        // The cards seat 0 held leave the table, hidden in Waiting.
        hand().forEach { it.position = CardZone.Waiting; it.isVisible = false }
        // Cards already on a meld are skipped, so a card is taken from the hand, stock or discard
        // pile.
        val given = cards.map { (kind, suit) -> board.getCards().first { it.card.kind == kind && it.card.suit == suit && it.position != CardZone.Center } }
        for (c in given) {
            // A card leaves every hand, the stock and the discard pile, so it is never in two
            // places.
            deal.players.forEach { it.hand.cards.remove(c.card) }
            deal.drawnCards.remove(c.card)
            gameVM.discardPile.remove(c)
            c.position = CardZone.Hand
            c.isReturned = false
            c.isVisible = true
        }
        me.hand.cards.clear()
        me.hand.cards.addAll(given.map { it.card })
        board.resetCardIndices()
        // Waits for the hand's animations to stop, so computeRect gives the final spots the taps
        // aim at.
        play { hand().all { !it.motion.offset.isRunning } }
        return given
    }

    @Test fun theTableIsShownAndPlayedWithTaps() {
        start()
        (listOf(text(R.string.ME)) + deal.players.drop(1).map { it.name }).forEach { rule.onNodeWithText(it).assertExists() }
        assertEquals(14, hand().size)
        (hand() + gameVM.lastDiscard!!).forEach { assertTrue(shown(label(it.card))) }
        val view = rule.activity.window.decorView
        // The screenshot is saved to target/game-table.png for a person to look at.
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, File("target/game-table.png").outputStream())

        // Drawing a card from the pile: the wait below expects a 15th card and the play state.
        tap(board.getBottomBounds().center)
        play { myTurn<GameStatePlay>() && hand().size == 15 }
        // Three hearts make a run, three kings a set; the king of clubs is added to the set by a
        // drag, the two of clubs is discarded and the nine of diamonds stays in the hand.
        val given = give(Ten to Heart, Jack to Heart, Queen to Heart, King to Spade, King to Heart, King to Diamond, Two to Club, Nine to Diamond, King to Club)
        val (ten, jack, queen) = given
        AppViewModel.getInstance().settingsViewModel.setCardSelection(CardSelection.English)
        // With English faces, K♠ takes the place of R♠.
        play { shown("K♠") && !shown("R♠") }
        // Ten and queen without the jack are no run, so the drop is refused and nothing is laid.
        tap(ten); tap(queen); tap(newMeld())
        play { gameVM.message().value != null }
        rule.onNodeWithText(text(R.string.INVALID_DROP)).assertExists()
        assertTrue(deal.meldBoard!!.getAllCards().isEmpty())

        // The ten stays selected after the refused drop, so these taps end with ten, jack and
        // queen selected and the meld takes three cards.
        tap(queen); tap(jack); tap(queen); tap(newMeld())
        play { deal.meldBoard!!.getAllCards().size == 3 }
        // The hand closes up over the laid cards as arrangeCards lays it out; undo takes the meld back into the hand
        val laid = { play { hand().all { !it.motion.offset.isRunning } }; hand().map { it.computeRect(board) } }
        // Arranging again after the meld must leave every card where it already is.
        laid().also { board.arrangeCards(false, 0); assertEquals(it, laid()) }
        rule.onNodeWithText(text(R.string.UNDO)).performClick()
        // Undo returns all 9 given cards to the hand and clears playedThisTurn.
        play { hand().size == 9 && deal.meldBoard!!.getAllCards().isEmpty() && (deal.stateMachine.state as? GameStatePlay)?.playedThisTurn == false }
        tap(ten); tap(jack); tap(queen); tap(newMeld())
        play { deal.meldBoard!!.getAllCards().size == 3 }
        given.slice(3..5).forEach { tap(it) }
        tap(newMeld())
        play { deal.meldBoard!!.getAllCards().size == 6 }
        // The second meld is the kings, laid after the run.
        val kings = deal.meldBoard!!.melds[1]
        drag(given[8], kings.getFrame().center)
        play { kings.cards.size == 4 }

        // A selected card tapped onto the discard pile is discarded, which ends seat 0's turn.
        tap(given[6]); tap(board.getTopBounds().center)
        play { given[6].position == CardZone.Discard }
        assertSame(given[6], gameVM.lastDiscard)
        assertTrue(me.opened)
        rule.onNodeWithText(text(R.string.CARD)).assertExists()
        // The bots play on until seat 0 draws again, with a new card on the discard pile.
        play { gameVM.lastDiscard !== given[6] && myTurn<GameStatePioche>() }
    }

    @Test fun theDealsEndShowsTheScoresAndLeavingAsksFirst() {
        start()
        // Seat 0 plays without the tap on the pile; the wait below checks for the same state a
        // draw gives.
        deal.handleQuickPlay(0)
        play { myTurn<GameStatePlay>() && hand().size == 15 }
        // Two melds and one discard empty these 7 cards, which ends the deal.
        val given = give(Ten to Heart, Jack to Heart, Queen to Heart, King to Spade, King to Heart, King to Diamond, Two to Club)
        val meldBoard = deal.meldBoard!!
        assertTrue(meldBoard.tryPlayCards(ArrayList(given.take(3)), meldBoard.melds.last()))
        play { meldBoard.getAllCards().size == 3 }
        assertTrue(meldBoard.tryPlayCards(ArrayList(given.slice(3..5)), meldBoard.melds.last()))
        play { meldBoard.getAllCards().size == 6 }
        // The last card discarded ends the deal; the ready state then shows the scores.
        assertTrue(deal.discardCard(given[6].card))
        play { gameVM.getReadyState().value }
        rule.onNodeWithText(text(R.string.SCORE_LIMIT, 500)).performClick()
        // The next deal starts once the prompt is answered, with 14 new cards for seat 0.
        play { !gameVM.getReadyState().value && me.hand.cards.size == 14 }
        play { !shown(text(R.string.SCORE_LIMIT, 500)) }

        val leaving = { shown(text(R.string.LEAVE_GAME)) }
        // A tap near the top-left corner brings up the leave prompt.
        tap(Offset(24f, 24f))
        play(leaving)
        rule.onNodeWithText(text(R.string.NO)).performClick()
        play { !leaving() }
        // The back button asks the same question.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        play(leaving)
        // Yes ends the deal and goes back to the local game screen.
        rule.onNodeWithText(text(R.string.YES)).performClick()
        assertTrue(deal.isOver())
        assertEquals(AppViewModel.AppScreen.Local, AppViewModel.getInstance().screen.value)
    }
}
