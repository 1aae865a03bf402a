/*
 * Exercises the rummy rules: melds taking and refusing cards and swapping out a joker, a turn that
 * takes the discard and must play it, and the opening rules before a discard. It also covers a
 * rummy in one turn and the bots' choice between discard and stock. Meld tests use bare
 * MeldViewModels. Turn tests use a seeded Table: they wait for a given seat and phase, hand out
 * chosen cards, then idle the table so its state machine moves on.
 */
package engine

import app.card.CardViewModel
import app.rummy.GamePlayer
import app.rummy.PlayingCard
import com.summitgames.rummy.R
import game.board.Card.CardKind
import game.board.Card.CardKind.*
import game.board.Card.Suit
import game.board.Card.Suit.*
import meld.MeldViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche
import stateMachine.GameStatePlay

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A bare card view model in the waiting zone; only its playing card matters to the melds.
     */
    private fun vm(kind: CardKind, suit: Suit) =
        CardViewModel(0, CardViewModel.CardMotion(), position = CardViewModel.CardZone.Waiting, card = PlayingCard(suit, kind))

    /**
     * tryAddCard returns null when it takes the card and the card itself when it refuses, so every
     * card here must be accepted.
     */
    private fun meld(vararg cards: CardViewModel) = MeldViewModel().also { m -> cards.forEach { assertNull(m.tryAddCard(it)) } }

    @Test
    fun meldsTakeRunsAndGroupsAndGiveBackAReplacedJoker() {
        val run = meld(vm(Five, Heart), vm(Six, Heart), vm(Seven, Heart))
        assertTrue(run.isRunMeld())
        val spade = vm(Eight, Spade)
        assertSame(spade, run.tryAddCard(spade))
        // One counts as 1 point, so 1 + 2 + 3 gives 6.
        assertEquals(6, meld(vm(One, Club), vm(Two, Club), vm(Three, Club)).getPoints())

        val group = meld(vm(Nine, Heart), vm(Nine, Spade), vm(Nine, Diamond))
        val twin = vm(Nine, Heart)
        // A group refuses a second card of a suit it already holds.
        assertSame(twin, group.tryAddCard(twin))
        assertFalse(group.isRunMeld())

        val joker = vm(Joker, Spade)
        val withJoker = meld(vm(Five, Heart), joker, vm(Seven, Heart))
        assertFalse(withJoker.isRunMeld())
        // The joker counts as the Six it stands for: 5 + 6 + 7 = 18.
        assertEquals(5 + 6 + 7, withJoker.getPoints())
        // Adding the real Six takes the joker's place and hands the joker back.
        assertSame(joker, withJoker.tryAddCard(vm(Six, Heart)))
        withJoker.removeCard(joker, false)
        assertEquals(listOf(Five, Six, Seven), withJoker.getCardInfos().map { it.kind })

        // A card taken back out of a run returns to its place, past the run's joker.
        val six = vm(Six, Heart)
        val run5 = meld(vm(Three, Heart), vm(Joker, Club), vm(Five, Heart), six, vm(Seven, Heart))
        // After removing with true, adding the Six back puts it in its place after the joker, not
        // at an end of the run.
        run5.removeCard(six, true)
        assertNull(run5.tryAddCard(six))
        assertEquals(listOf(Three, Joker, Five, Six, Seven), run5.getCardInfos().map { it.kind })
    }

    @Test
    fun aTurnKeepsTheDiscardTakenAndTheOpeningRules() {
        val t = Table(seed = 3)
        val deal = t.deal
        t.idleUntil { (deal.stateMachine.state as? GameStatePioche)?.player?.seat == 0 }
        val me = deal.players[0] as GamePlayer
        val kings = listOf(t.card(King, Spade), t.card(King, Heart), t.card(King, Diamond))
        val jokerRun = listOf(t.card(Joker, Spade), t.card(Eight, Heart), t.card(Nine, Heart))
        val run = listOf(t.card(Three, Heart), t.card(Four, Heart), t.card(Five, Heart))
        val two = t.card(Two, Club)
        val seven = t.card(Seven, Club)
        // Seat 0 gets three kings, a run with a joker, a plain heart run, a Two to discard and a
        // Seven for a lay-off.
        t.give(0, kings + jokerRun + run + two + seven)
        val nine = t.card(Nine, Club)
        t.free(listOf(nine))
        t.gameVM.discardPile.add(nine)

        // Quick play 1 takes the Nine from the discard, as the asserts after it show.
        deal.handleQuickPlay(1)
        t.idle(600)
        assertTrue(deal.stateMachine.state is GameStatePlay && me.hand.cards.contains(nine.card))
        assertEquals(t.context.getString(R.string.MUST_PLAY_OTHER_PIOCHE), deal.getPlayError(two.card))
        // A taken discard must be played: both playing another card and discarding the Nine back
        // are refused with a message.
        assertFalse(deal.discardCard(nine.card))
        assertEquals(t.context.getString(R.string.MUST_PLAY_THIS_PIOCHE), t.gameVM.message().value)

        // Cancelling returns to the draw phase with the Nine back on top of the discard pile;
        // quick play 0 then takes the other pile.
        assertTrue(deal.cancelLastEvent())
        t.idle(300)
        assertTrue(deal.stateMachine.state is GameStatePioche && !me.hand.cards.contains(nine.card))
        assertSame(nine, t.gameVM.lastDiscard)
        deal.handleQuickPlay(0)
        t.idle(600)

        val clubs = t.free(listOf(t.card(Four, Club), t.card(Five, Club), t.card(Six, Club)))
        t.meldBoard.playCards(ArrayList(clubs), t.meldBoard.nextMeldIndex, deal.players[1] as GamePlayer, false)
        // Seat 0 has not opened yet, so it may not lay the Seven off on seat 1's clubs.
        assertFalse(t.meldBoard.tryPlayCards(arrayListOf(seven), t.meldBoard.melds[0]))
        assertEquals(t.context.getString(R.string.FIRST_LAYOFF_NEEDED), t.gameVM.message().value)
        assertEquals(100, me.calculateHandValue())

        // The Two can't be discarded after only the kings, nor after the joker run as well; once
        // the plain run is down it can be, and seat 0 counts as opened.
        for ((cards, error) in listOf(kings to R.string.CANT_PLAY_SCORE, jokerRun to R.string.CANT_PLAY_FRANK_RUN, run to null)) {
            assertTrue(t.meldBoard.tryPlayCards(ArrayList(cards), t.meldBoard.melds.last()))
            t.idle(400)
            assertEquals(error?.let { t.context.getString(it) }, deal.getPlayError(two.card))
        }
        assertTrue(deal.discardCard(two.card))
        t.idle(400)
        assertTrue(me.opened)
        assertEquals(me.calculateHandValue(true), me.calculateHandValue())
    }

    @Test
    fun openingAndGoingOutInOneTurnBeforeAnyOtherPlayerIsARummy() {
        val t = Table(seed = 5)
        val deal = t.deal
        t.idleUntil { (deal.stateMachine.state as? GameStatePlay)?.player?.seat == 0 }
        val kings = listOf(t.card(King, Spade), t.card(King, Heart), t.card(King, Diamond))
        val run = listOf(t.card(Ten, Heart), t.card(Jack, Heart), t.card(Queen, Heart))
        val two = t.card(Two, Club)
        t.give(0, kings + run + two)
        // mustPlay is emptied so that no leftover must-play card blocks the discard below.
        deal.mustPlay.clear()
        for (cards in listOf(kings, run)) {
            assertTrue(t.meldBoard.tryPlayCards(ArrayList(cards), t.meldBoard.melds.last()))
            t.idle(400)
        }
        assertTrue(deal.discardCard(two.card))
        t.idle(100)
        // Both melds and the discard in seat 0's first turn, before any other player, make the
        // deal a rummy.
        assertTrue(deal.rummy)
    }

    @Test
    fun aHardBotTakesTheDiscardItCanLayOffAndAnEasyBotDrawsFromTheStock() {
        val t = Table(seed = 5)
        val deal = t.deal
        t.idleUntil { (deal.stateMachine.state as? GameStatePlay)?.player?.seat == 0 }
        val seven = t.card(Seven, Club)
        t.give(0, listOf(seven, t.card(King, Spade)))
        val clubs = t.free(listOf(t.card(Four, Club), t.card(Five, Club), t.card(Six, Club)))
        t.meldBoard.playCards(ArrayList(clubs), t.meldBoard.nextMeldIndex, deal.players[1] as GamePlayer, false)
        val hard = deal.players[1] as GamePlayer
        val easy = deal.players[2] as GamePlayer
        hard.opened = true
        // The two bots get opposite extreme thresholds, and the hard bot is marked opened so that
        // it can lay the Seven off.
        hard.controller!!.drawThreshold = 100
        easy.controller!!.drawThreshold = -1
        deal.mustPlay.clear()
        assertTrue(deal.discardCard(seven.card))

        t.idleUntil { (deal.stateMachine.state as? GameStatePlay)?.player == hard }
        // pioche true with the Seven in hand means the hard bot took the discard.
        assertTrue(deal.pioche && hard.hand.cards.contains(seven.card))
        t.idleUntil { (deal.stateMachine.state as? GameStatePioche)?.player == easy }
        val top = deal.drawnCards.first()
        t.idleUntil { (deal.stateMachine.state as? GameStatePlay)?.player == easy }
        // The easy bot instead holds the stock's top card, read while it was still drawing, and
        // pioche is false.
        assertTrue(!deal.pioche && easy.hand.cards.contains(top))
    }
}
