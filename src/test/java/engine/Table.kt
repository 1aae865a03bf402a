package engine

import android.content.Context
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import app.card.CardViewModel
import app.rummy.GameRule
import app.rummy.OnlineGameDeal
import app.viewmodel.AppViewModel
import game.board.Card
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import meld.MeldBoard
import org.robolectric.Shadows.shadowOf
import rummy.ui.GameBoardViewModel
import rummy.ui.GameViewModel

/** What the game screen sets up around a new local game (app state, view models, meld board), for the tests to play on. */
class Table(seed: Long, rules: GameRule = GameRule(), start: GameManager.() -> Unit = { startGame(seed) }) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val gm = GameManager.instance
    val gameVM: GameViewModel
    val board: GameBoardViewModel
    val meldBoard = MeldBoard()
    val deal: OnlineGameDeal
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        AppViewModel(context)
        gameVM = GameViewModel()
        board = GameBoardViewModel()
        board.coroutineScope = CoroutineScope(AndroidUiDispatcher.Main)
        board.setHandWidth(800f)
        board.setHandHeight(480f)
        board.configuration = context.resources.configuration
        gm.rules = rules
        gm.start()
        deal = gm.deal as OnlineGameDeal
        deal.meldBoard = meldBoard
        meldBoard.attach(board)
        idle(100)
    }

    fun idle(ms: Long) = looper.idleFor(Duration.ofMillis(ms))

    /** Plays the clock on until [done] holds, 100 ms at a time. */
    fun idleUntil(done: () -> Boolean) {
        var steps = 0
        while (!done() && steps++ < 100_000) idle(100)
    }

    /** The card of the first deck on the board. */
    fun card(kind: Card.CardKind, suit: Card.Suit): CardViewModel =
        board.getCards().first { it.card.kind == kind && it.card.suit == suit && it.card.copy == 0 }

    /** Takes the cards out of the hands, the stock and the discard pile. */
    fun free(cards: List<CardViewModel>) = cards.onEach { c ->
        deal.players.forEach { it.hand.cards.remove(c.card) }
        deal.drawnCards.remove(c.card)
        gameVM.discardPile.remove(c)
    }

    /** Seat [seat] holds [cards] and nothing else. */
    fun give(seat: Int, cards: List<CardViewModel>) {
        free(cards)
        deal.players[seat].hand.cards.clear()
        deal.players[seat].hand.cards.addAll(cards.map { it.card })
        cards.forEach { it.position = CardViewModel.CardZone.Hand }
    }
}
