/*
 * Runs a rummy deal for the local player, both offline against named AI seats and online against
 * server-supplied players, on top of GameDeal. Player input arrives through handleTap,
 * handleQuickPlay and tryLayOffCards. Those checks use getPlayError, validateFirstLayoff,
 * canDrawFromStock and canDiscard, and any move that passes becomes a GameEvent handed to
 * applyEvent, which records it in the save for non-local modes before the base class applies it.
 * Outgoing events pass the type filter in submitEvent and are turned into message maps by
 * sendEvent. Setup goes through loadFromSave offline or startFromServer online, and
 * startGlobalTurn and onAfkTick share a 20 ms countdown that switches the local seat to autoplay
 * when time runs out.
 */
package app.rummy

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import app.card.CardViewModel
import engine.ActionType
import engine.GameConstants
import app.game.GameDeal
import engine.GameEvent
import engine.GameManager
import engine.GameMode
import engine.GameState
import engine.PlayerAction
import services.LogLevel
import services.Logger
import model.GameInfo
import app.name.NameList
import app.network.EventType
import app.network.NetworkClient
import stateMachine.GameStatePioche as DrawState
import app.statemachine.GameStateDeal
import stateMachine.GameStatePlay as PlayState
import app.rummy.GameState as GameSave
import app.rummy.RummyGame as HandImpl
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import game.board.Card
import game.board.GameSaveBase
import game.board.PlayerType
import meld.MeldBoard
import meld.MeldViewModel
import rummy.ui.GameBoardViewModel
import rummy.ui.GamePlayerViewModel
import rummy.ui.GameViewModel
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

/**
 * Seat 0 is treated throughout as the local player: hand sorting, play checks, the AFK progress
 * bar and discards all read players[0].
 */
class OnlineGameDeal : GameDeal() {

    /**
     * The repeating task created by startGlobalTurn; its cancel also cancels the Timer that owns
     * it.
     */
    private var afkTask: TimerTask? = null
    /**
     * Gates onAfkTick. startGlobalTurn sets it, and stopGlobalTurn or an AFK timeout clears it.
     */
    private var globalTurnRunning = false
    /**
     * Remaining turn time in milliseconds. It is reset to GameConfig.timeoutMs and lowered by 20
     * on each tick.
     */
    private var globalTurnTime = 0.0
    var sortMode: SortMode = SortMode.Color
        private set
    /**
     * Point total of the unopened local player's melds, filled by updateMeldPoints or
     * setMeldPointsValue and compared with minOpeningPoints.
     */
    private var meldPoints = 0
    /**
     * While zero, getPlayError skips the opening checks and updateMeldPoints hides the counter.
     */
    var meldCount = 0
    /**
     * Chooses the PIOCHE wording over the JOKER wording in getPlayError, but only for the first
     * mustPlay entry.
     */
    var pioche = false
    var selectedCard: Card? = null
    var infoText: String? = null
    var meldBoard: MeldBoard? = null

    var suspended = false
    var orderHistory = ArrayList<ArrayList<Int>>()
        private set

    private var playerCount = 3
    var drawnCards = ArrayList<Card>()
    /**
     * Cards that block other plays while any of them is still in the local hand; see getPlayError.
     */
    var mustPlay = ArrayList<Card>()

    /**
     * cancelLastEvent pops from the end and accepts only Play and Draw entries.
     */
    var eventHistory = ArrayList<GameEvent>()
        private set
    private var defaultDelay = GameConstants.defaultDelay()

    override fun variantId(tournament: Boolean): String {
        return "1"
    }

    /**
     * Offline tables can be left at any time, and online tables only once the game is over.
     */
    fun canLeaveTable(): Boolean {
        return !isOnline || isGameOver
    }

    /**
     * Returns a rank delta, not a place. With scores [10, 20, 20, 30] and playerIndex 1, lower is
     * 1 and equal is 1, giving 1 - 1 = 0. A lone lowest score gives 3, and three or more lower
     * scores give -3. sendEndEvent uses it for the rank change and the tournament bonus.
     */
    override fun getPlayerRank(playerIndex: Int): Int {
        val playerScore = players[playerIndex].score
        var lower = 0
        var equal = 0
        for (index in 0 until players.size) {
            if (index != playerIndex) {
                val p = players[index]
                if (p.score < playerScore) {
                    lower++
                } else if (p.score == playerScore) {
                    equal++
                }
            }
        }
        // fewer players with a lower score is better; each tie lowers the result by one
        return when (lower) {
            0 -> 3 - equal
            1 -> 1 - equal
            2 -> -1 - equal
            else -> -3
        }
    }

    /**
     * Returns false after showing a message and refreshing the status line, so callers only need
     * to stop the lay-off.
     */
    fun validateFirstLayoff(meld: MeldViewModel): Boolean {
        val ctx = AppViewModel.instance().getAppContext()
        var message = ctx.getString(R.string.FIRST_LAYOFF_NEEDED)
        // An empty meld or the player's own meld (ownerSeat 0) is always accepted. Laying off on
        // another seat's meld needs the player to be opened, or to have enough points and a first
        // meld that no longer reports canAdd.
        if (meld.cards.isNotEmpty() && meld.ownerSeat != 0) {
            if ((players[0] as GamePlayer).isOpened) {
                return true
            }
            if (meldPoints >= GameManager.instance().rules.minOpeningPoints()) {
                // Only the first meld on the board is checked here, while getPlayError checks
                // every meld owned by seat 0.
                val m0 = meldBoard?.melds?.firstOrNull()
                if (m0 != null && !m0.canAdd) {
                    return true
                }
                message = ctx.getString(R.string.FIRST_LAYOFF_NEEDED_VALID)
            }
            (GameManager.instance().viewModel as GameViewModel).messageText.value = message
            (GameManager.instance().viewModel as GameViewModel).refreshStatus()
            return false
        }
        return true
    }

    /**
     * Undoes the newest history entry by relabelling the same event as CancelPlay or CancelDraw
     * and sending it back through applyEvent. It refuses, returning false, once a card was played
     * or exchanged this turn, while events are pending, or when the history is empty.
     */
    fun cancelLastEvent(): Boolean {
        // Constant true; every failure path returns its negation, false.
        val canceled = true
        val ps = stateMachine.state as? PlayState
        if (ps != null) {
            if (ps.playedThisTurn || !ps.exchangeCards.isNullOrEmpty()) {
                Logger.instance().warn("cancel failed 1", true)
                return !canceled
            }
        }
        if (stateMachine.pendingEvents.isNotEmpty()) {
            Logger.instance().warn("cancel failed 2", true)
            return !canceled
        }
        val event = eventHistory.lastOrNull()
        if (event != null) {
            GameManager.instance().viewModel?.passEnabled?.value = false
            eventHistory.removeLast()
            if (event.type == ActionType.Play) {
                event.type = ActionType.CancelPlay
            } else if (event.type == ActionType.Draw) {
                event.type = ActionType.CancelDraw
            } else {
                print("----BUG : wrong event in history")
                Logger.instance().warn("cancel failed 3", true)
                return !canceled
            }
            // With nothing left to cancel, the drop control is switched off.
            if (eventHistory.isEmpty()) {
                GameManager.instance().viewModel?.dropEnabled?.value = false
            }
        } else {
            Logger.instance().warn("cancel failed 4", true)
            return !canceled
        }
        Logger.instance().warn("canceling :" + event.describe(), true)
        // The event is restamped with the state machine's current turn id rather than the one it
        // was first applied under.
        event.turnId = stateMachine.turnId
        applyEvent(event)
        return canceled
    }

    /**
     * Toggles sort mode and applies it immediately.
     */
    fun toggleSortMode() {
        // Sorts only seat 0's hand, then resets the board's card indices so the drawn hand follows
        // the new order.
        if (players.isEmpty()) return
        sortMode = if (sortMode == SortMode.Color) SortMode.Rank else SortMode.Color
        (players[0].hand as HandImpl).sort(sortMode)
        (GameManager.instance().boardViewModel as GameBoardViewModel).resetCardIndices()
    }

    /**
     * The event is stored in the save before the base class applies it, so a resume can replay it;
     * local modes record nothing.
     */
    override fun applyEvent(event: GameEvent) {
        val gm = GameManager.instance()
        if (!gm.mode.isLocal) {
            (gm.save as? GameSave)?.recordEvent(event)
        }
        super.applyEvent(event)
    }

    /**
     * Returns a localized reason the card may not be played, or null when it may; with no meld
     * board it always returns null.
     */
    fun getPlayError(card: Card): String? {
        val meldBoard = meldBoard ?: return null

        // Before opening, the player's own melds (ownerSeat 0) must reach minOpeningPoints and
        // include a run. Once melds exist, any own meld that still reports canAdd blocks the play.
        if (meldCount > 0) {
            if (!(players[0] as GamePlayer).isOpened) {
                if (meldPoints < GameManager.instance().rules.minOpeningPoints()) {
                    return AppViewModel.instance().getAppContext().getString(R.string.CANT_PLAY_SCORE)
                }
                if (!meldBoard.melds.any { it.ownerSeat == 0 && it.isRunMeld() }) {
                    return AppViewModel.instance().getAppContext().getString(R.string.CANT_PLAY_FRANK_RUN)
                }
            }
            if (meldBoard.melds.any { m -> m.ownerSeat == 0 && m.canAdd }) {
                return AppViewModel.instance().getAppContext().getString(R.string.CANT_PLAY_INVALID_MELD)
            }
        }

        // Local copy so the field is left unchanged; after the first mustPlay entry it is set
        // false. For example, with mustPlay [A, B], pioche true, the played card B and A no longer
        // in hand, the second pass returns MUST_PLAY_THIS_JOKER.
        var pioche = pioche
        // check if blocked by pioche
        for (c in mustPlay) {
            if (c == card) {
                return if (pioche) AppViewModel.instance().getAppContext().getString(R.string.MUST_PLAY_THIS_PIOCHE)
                else AppViewModel.instance().getAppContext().getString(R.string.MUST_PLAY_THIS_JOKER)
            }
            // Another mustPlay card still in hand blocks this one, whichever card is being played.
            for (c1 in players[0].hand.cards) {
                if (c1 == c) {
                    return if (pioche) AppViewModel.instance().getAppContext().getString(R.string.MUST_PLAY_OTHER_PIOCHE)
                    else AppViewModel.instance().getAppContext().getString(R.string.MUST_PLAY_OTHER_JOKER)
                }
            }
            pioche = false
        }

        return null
    }

    /**
     * Only strictly higher scores from other seats count, so ties do not add to the count.
     */
    override fun hasTwoHigherScores(playerSeat: Int): Boolean {
        val playerScore = players[playerSeat].score
        var count = 0
        for (p in players) {
            if (p.score > playerScore && p.seat != playerSeat) count++
        }
        return count >= 2
    }

    /**
     * Builds a Play event for seat 0 with position -1. On a play error it shows the message and
     * applies nothing.
     */
    fun discardCard(card: Card): Boolean {
        val error = getPlayError(card)
        val viewModel = GameManager.instance().viewModel as GameViewModel
        if (error != null) {
            viewModel.messageText.value = error
            viewModel.refreshStatus()
            return false
        }
        val event = GameEvent(ActionType.Play, 0, -1, card)
        Logger.instance().warn("discard " + event.describe(), true)
        applyEvent(event)
        return true
    }

    /**
     * Handles a drop of hand cards. A single card dropped near the deck is discarded, and anything
     * else is tried as a lay-off on the meld board.
     */
    fun tryLayOffCards(cards: ArrayList<CardViewModel>, cardsRect: Rect): Boolean {
        val gm = GameManager.instance()
        // Dropping is refused outside seat 0's play turn or before the board and meld board exist.
        if (gm.boardViewModel == null || meldBoard == null || !canDiscard()) return false
        val deckPosition: Offset = (gm.boardViewModel as GameBoardViewModel).getDeckPosition().value
        val cardSize: Size = (gm.boardViewModel as GameBoardViewModel).getCardSizeAnchor().value
        // handle discard
        do {
            if (cards.size != 1) break
            // The window is measured from the card rect's top-left corner and is wider toward the
            // top and left. With a deck x of 500 and a card width of 100, left must lie within 410
            // to 560.
            if (cardsRect.left < deckPosition.x - cardSize.width / 2f - 40) break
            if (cardsRect.left > deckPosition.x + cardSize.width / 2f + 10) break
            if (cardsRect.top < deckPosition.y - cardSize.height / 2f - 40) break
            if (cardsRect.top > deckPosition.y + cardSize.height / 2f + 10) break
            return discardCard(cards[0].card)
        } while (false)

        // handle layoff
        if (meldBoard!!.tryPlayAtRect(cards, cardsRect)) {
            (gm.deal as OnlineGameDeal).meldBoard!!.setLocked(false)
            return true
        }
        return false
    }

    /**
     * After the base class handles the event, serializes it into a map for
     * GameManager.sendMessage. Cancels reuse the Play and Draw message types with cancel set to
     * true, and any type other than the five handled ones is not sent.
     */
    override fun sendEvent(event: GameEvent, next: ArrayList<Int>, delay: Double) {
        super.sendEvent(event, next, delay)
        println("DEBUG_MULTI performSendEvent: " + event.describe())
        val ids = ArrayList<Int>()
        for (c in event.cards) ids.add(c.getCode())
        // -1 when there are no return cards, and return_card is added only for a code of 0 or
        // more.
        val rcId = event.returnCards?.lastOrNull()?.getCode() ?: -1
        val data = hashMapOf<String, Any>(
            "index" to (event.getIndex() ?: 0),
            "next" to next
        )
        // nextDelay is sent only when the delay differs from the default, so the receiver's
        // default applies otherwise.
        if (delay != GameConstants.defaultDelay()) {
            data["nextDelay"] = delay.toInt()
        }
        // An event for another seat is one this client plays for an AI, so it carries that
        // player's server id as "ia".
        if (event.playerIndex != 0) {
            val serverIndex = toServerIndex(event.playerIndex)
            data["ia"] = playerInfos[serverIndex].id
        }
        if (event.type == ActionType.Play) {
            data["cards"] = ids
            data["pos"] = event.position
            if (rcId >= 0) data["return_card"] = rcId
            Logger.instance().log("send play" + data, LogLevel.Normal)
            if (GameConstants.isDebugMode()) print("send play " + players[event.playerIndex].name)
            GameManager.instance().sendMessage(EventType.Play, data)
        } else if (event.type == ActionType.Draw) {
            data["pos"] = event.position
            Logger.instance().log("send draw" + data, LogLevel.Normal)
            if (GameConstants.isDebugMode()) print("send draw " + players[event.playerIndex].name)
            GameManager.instance().sendMessage(EventType.Draw, data)
        } else if (event.type == ActionType.Ready) {
            GameManager.instance().sendMessage(EventType.Ready, data)
            if (GameConstants.isDebugMode()) print("send ready " + players[event.playerIndex].name)
        } else if (event.type == ActionType.CancelPlay) {
            data["cards"] = ids
            data["pos"] = event.position
            if (rcId >= 0) data["return_card"] = rcId
            data["cancel"] = true
            Logger.instance().log("send cancel play" + data, LogLevel.Normal)
            if (GameConstants.isDebugMode()) print("send cancel play " + players[event.playerIndex].name)
            GameManager.instance().sendMessage(EventType.Play, data)
        } else if (event.type == ActionType.CancelDraw) {
            data["pos"] = event.position
            data["cancel"] = true
            Logger.instance().log("send cancel draw" + data, LogLevel.Normal)
            if (GameConstants.isDebugMode()) print("send draw " + players[event.playerIndex].name)
            GameManager.instance().sendMessage(EventType.Draw, data)
        }
    }

    /**
     * Only Play, Draw, Ready and the two cancel types reach the base class; every other type is
     * logged and dropped.
     */
    override fun submitEvent(event: GameEvent) {
        if (event.type != ActionType.Play &&
            event.type != ActionType.Draw &&
            event.type != ActionType.Ready &&
            event.type != ActionType.CancelPlay &&
            event.type != ActionType.CancelDraw
        ) {
            println("DEBUG_MULTI sendEvent not sent: " + event.describe())
        } else {
            println("DEBUG_MULTI sendEvent " + event.describe())
            super.submitEvent(event)
        }
    }

    fun canDrawFromStock(): Boolean {
        val drawState = stateMachine.state as? DrawState
            ?: return false
        // True only in the draw state, on seat 0's turn, before the draw has been made.
        return drawState.player.seat == 0 && !drawState.hasDrawn
    }

    fun canDiscard(): Boolean {
        val playState = stateMachine.state as? PlayState
            ?: return false
        // Online, play also needs canAutoPlay, which onAfkTick clears on timeout, so manual play
        // stops once autoplay takes over.
        return playState.player.seat == 0 && !playState.playedThisTurn
                && (canAutoPlay || !isOnline)
    }

    /**
     * Draws from pileIndex when a draw is allowed. Otherwise it discards the card, but only when
     * exactly one is selected, and closes up the hand even if the discard was rejected.
     */
    fun handleQuickPlay(pileIndex: Int) {
        if (canDrawFromStock()) {
            applyEvent(
                GameEvent(
                    ActionType.Draw,
                    0, pileIndex
                )
            )
        } else if (canDiscard()) {
            val selected = players[0].hand.selectedCards
            if (selected.size == 1) {
                discardCard(selected[0])
                val boardVM = GameManager.instance().boardViewModel as? GameBoardViewModel
                boardVM?.arrangeCards(false)
            }
        }
    }

    /**
     * Sums the points of melds owned by the player's seat and shows them against minOpeningPoints.
     * After opening, or with no melds, it hides the counter and leaves meldPoints as it was.
     */
    fun updateMeldPoints(player: GamePlayer) {
        val meldBoard = meldBoard ?: return
        val vm = GameManager.instance().viewModel
        if (!player.isOpened && meldCount > 0) {
            meldPoints = 0
            for (i in meldBoard.melds) {
                if (i.ownerSeat == player.seat) {
                    meldPoints += i.getPoints()
                }
            }
            if (vm != null) {
                vm.updateCounter(
                    show = true,
                    value = meldPoints,
                    goal = GameManager.instance().rules.minOpeningPoints()
                )
            }
        } else {
            if (vm != null) {
                vm.updateCounter(show = false)
            }
        }
    }

    fun getValidMeldCards(
        cards: ArrayList<Card>,
        position: Int,
        returnCard: Boolean
    ): ArrayList<CardViewModel> {
        // With no meld board, an empty list is returned and no cards are taken.
        val meldBoard = meldBoard ?: return ArrayList()
        return meldBoard.takeCardsFromMeld(cards, position, returnCard)
    }

    /**
     * The state machine is put in the Deal state before anything else, even when the last deal
     * ends the game here.
     */
    override fun startNewDeal() {
        if (players.isEmpty()) return
        val gm = GameManager.instance()
        stateMachine.setState(GameStateDeal())
        if (isLastDeal) {
            gm.finish(true)
            return
        }
        if (!started) {
            GameStats.instance.incrementStat("NUMBER_DEAL_PLAYED")
        }
        // The dealer moves one seat per deal and the turn starts left of the dealer. Scores keep
        // running over the deals.
        dealerSeat = (dealerSeat + 1) % totalPlayers
        // With 4 players and dealerSeat 3, the new dealer is seat 0 and the turn starts at seat 1.
        turnSeat = (dealerSeat + 1) % totalPlayers
        dealCards = gm.dealer.deal(totalPlayers, dealerSeat, gm.rules.getMaxJokers())
        // Each player's hand is replaced by the entry in hands at the same index.
        for (i in hands.indices) {
            val player = players[i] as GamePlayer
            player.replaceHand(hands[i] as HandImpl)
        }
        checkTurnState()
        GameManager.instance().viewModel?.refresh()
    }

    /**
     * Starts the local player's AFK countdown, online only. Any earlier task is cancelled first,
     * so ticks from one countdown at a time reach onAfkTick.
     */
    fun startGlobalTurn() {
        print("setGlobalTurn")
        if (!isOnline) return
        resetAfkTime(0.0)
        globalTurnRunning = true
        globalTurnTime = GameConfig.timeoutMs
        afkTask?.cancel()
        // The task runs on the java.util.Timer thread and posts each tick to the UI thread, where
        // the game is played. Each 20 ms tick removes 20 from globalTurnTime, so the countdown is in
        // milliseconds from timeoutMs.
        val timer = Timer("GLOBAL_AFK_TIMER", false)
        val task = object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post { onAfkTick() }
            }

            // A cancelled task ends its timer's thread too.
            override fun cancel() = super.cancel().also { timer.cancel() }
        }
        // The first tick comes after 20 ms and later ticks follow with a 20 ms fixed delay, so
        // under load the countdown runs slower than wall time.
        timer.schedule(task, 20L, 20L)
        afkTask = task
    }

    /**
     * Cancels the ticks and refills the time, so a later startGlobalTurn begins from the full
     * timeout.
     */
    fun stopGlobalTurn() {
        print("stopGlobalTurn")
        afkTask?.cancel()
        globalTurnTime = GameConfig.timeoutMs
        afkTask = null
        globalTurnRunning = false
    }

    /**
     * Cancels the timer so no ticks are posted to this instance, then returns a fresh deal;
     * callers must switch to the returned object.
     */
    override fun resetDeal(): GameDeal {
        super.resetDeal()
        afkTask?.cancel()
        afkTask = null
        return OnlineGameDeal()
    }

    /**
     * DealReady is applied only before the deal has started.
     */
    override fun sendDealReady() {
        if (!started) {
            applyEvent(GameEvent(ActionType.DealReady))
        }
    }

    /**
     * Consumes a pending PlayerReady once and applies a Ready event for seat 0.
     */
    override fun sendReadyIfNeeded() {
        if (action == PlayerAction.PlayerReady) {
            action = PlayerAction.None
            applyEvent(
                GameEvent(
                    ActionType.Ready,
                    0
                )
            )
        }
    }

    /**
     * Does nothing until the deal has started. It then clears resuming, restores the saved hand
     * order, restarts the AFK timer on seat 0's play turn and tells the views the resume is done.
     */
    override fun resumeGame(state: GameState?) {
        if (started) {
            resuming = false

            println("DEBUG_MULTI end resume")
            val hand = players[0].hand
            val cards = hand.cards
            val ids = if (!isOnline) {
                (GameManager.instance().save as GameSave).playerCards
            } else {
                // Online, the saved order is used only when it was stored for the current round;
                // otherwise the hand keeps its dealt order.
                if (round != (GameManager.instance().save as GameSave).onlineRound) null
                else (GameManager.instance().save as GameSave).onlinePlayerCards
            }

            // restore the saved order of the hand
            if (ids != null) {
                // Insertion sort of hand.cards in place, keyed by each code's position in ids. For
                // ids [5, 2, 9] and a hand [2, 9, 5], two swaps give [5, 2, 9]. Codes missing from
                // ids get -1 and move ahead of listed ones while keeping their order among
                // themselves.
                var i = 1
                while (i < cards.size) {
                    val c0 = cards[i - 1]
                    val c1 = cards[i]
                    var idx0 = -1
                    for ((n, it) in ids.withIndex()) {
                        if (it == c0.getCode()) {
                            idx0 = n; break
                        }
                    }
                    var idx1 = -1
                    for ((n, it) in ids.withIndex()) {
                        if (it == c1.getCode()) {
                            idx1 = n; break
                        }
                    }
                    if (idx0 > idx1) {
                        Collections.swap(cards, i - 1, i)
                        // Steps back to recheck the moved card against its new left neighbour, but
                        // never below 1.
                        i = Math.max(1, i - 1)
                    } else {
                        i += 1
                    }
                }
            }

            // Only a PlayState for seat 0 counts as the local player's turn; the draw phase does
            // not restart the timer.
            val isMyTurn = (state as? PlayState)?.player?.seat == 0
            if (isMyTurn) {
                // Set turn message when resuming my turn
                GameManager.instance().viewModel?.messageText?.value =
                    AppViewModel.instance().getAppContext().getString(R.string.YOUR_TURN)
                GameManager.instance().viewModel?.refreshStatus()
                startGlobalTurn()
            }
            val gm = GameManager.instance()
            gm.viewModel?.onResume()
            gm.boardViewModel?.resumeDidEnd()
            AppViewModel.instance().getOverlay().value = null
        }
    }

    /**
     * Besides the base reset, it re-enables autoplay for seat 0 and clears that hand's selection.
     */
    override fun resetSelection() {
        super.resetSelection()
        if (players.isNotEmpty()) {
            val player0 = players[0] as? GamePlayer
            player0?.autoPlayDisabled = false
            player0?.hand?.setSelectedCards(ArrayList())
        }
    }

    /**
     * A pending SimpleTap or PlayerReady takes priority over a tap-to-lay-off. Without a meld
     * board, nothing happens, including the pending Ready.
     */
    fun handleTap(position: Offset? = null) {
        val meldBoard = meldBoard ?: return
        if (action == PlayerAction.SimpleTap) {
            action = PlayerAction.None
            applyEvent(
                GameEvent(
                    ActionType.SimpleTap,
                    0
                )
            )
        } else if (action == PlayerAction.PlayerReady) {
            action = PlayerAction.None
            applyEvent(
                GameEvent(
                    ActionType.Ready,
                    0
                )
            )
        } else if (position != null && canDiscard() && players[0].hand.selectedCards.size > 0) {
            val boardVM = GameManager.instance().boardViewModel as? GameBoardViewModel
            val cards = boardVM?.getSelectedHandCards()
            if (cards != null) {
                // A tap becomes a 1x1 rect so that tryPlayAtRect can treat it like a drop.
                val rect = Rect(position, Size(1f, 1f))
                if (meldBoard.tryPlayAtRect(cards, rect)) {
                    val vm = GameManager.instance().viewModel
                    vm?.drawHighlight?.value = false
                    vm?.sortPending?.value = false
                    // The hand closes up over the laid cards, as after a drag
                    boardVM?.arrangeCards(false)
                }
            }
        }
    }

    /**
     * Sets the points directly without refreshing the on-screen counter as updateMeldPoints does.
     */
    fun setMeldPointsValue(value: Int) {
        meldPoints = value
    }

    /**
     * Acts only before the deal starts. Offline non-local games are saved, and every other case
     * loads the stored online state.
     */
    override fun checkTurnState() {
        val gm = GameManager.instance()
        if (gm.deal.players.isEmpty()) return

        if (!isOnline &&
            !started && !gm.mode.isLocal
        ) {
            gm.save.saveGame()
        } else if (!started) {
            (gm.save as? GameSave)?.loadOnlineState()
        }
    }

    /**
     * Runs on the main thread, posted from the Timer task. Each call removes 20 ms and updates
     * seat 0's progress. At zero or below, and only while canAutoPlay is set, it switches to
     * autoplay once by stopping both timers and raising autoPlayFlag, then ticks the current state
     * so it can act.
     */
    fun onAfkTick() {
        if (!globalTurnRunning) return
        if (players.isEmpty()) return

        globalTurnTime -= 20.0

        // Update UI
        val gp = players[0] as GamePlayer
        gp.updateProgress(globalTurnTime)

        if (globalTurnTime > 0) return

        // Timeout hit
        if (!canAutoPlay) return

        // Activate Autoplay
        canAutoPlay = false
        globalTurnRunning = false
        afkTask?.cancel()
        afkTask = null
        turnTimer?.cancel()
        turnTimer = null

        if (GameManager.instance().viewModel?.autoPlayFlag?.value == false)
            GameManager.instance().viewModel?.autoPlayFlag?.value = true

        // Cap AFK
        if (afkTime > 1500.0) afkTime = 1500.0

        if (GameConstants.isDebugMode()) print("DEBUG_MULTI: afk play")
        stateMachine.state?.tick()
    }

    /**
     * Reports the final scores, online only. Each player gets a rank delta from getPlayerRank and
     * a tournament score of 650 - score + delta * 50; for example, a score of 120 with a delta of
     * 3 gives 680. In Friendly mode the list is sent empty.
     */
    fun sendEndEvent() {
        if (!isOnline) return
        val scores = ArrayList<Int>()
        val tournamentScores = ArrayList<Int>()
        for (i in players.indices) {
            val p = getPlayerRank(i)
            scores.add(p)
            tournamentScores.add(650 - players[i].score + p * 50)
        }

        val orderedScores = ArrayList<HashMap<String, Any>>()
        if (GameManager.instance().mode != GameMode.Friendly) {
            // Entries follow server order, with each value looked up at the matching local seat.
            for ((i, p) in playerInfos.withIndex()) {
                val score = scores[toLocalIndex(i)]
                val tScore = tournamentScores[toLocalIndex(i)]
                val hm = hashMapOf<String, Any>(
                    "player_id" to p.id,
                    "tournament_score" to tScore
                )
                hm["score"] = score
                orderedScores.add(hm)

                if (p.id == myself.id) {
                    // The local rank never goes below zero: a rank of 2 with a delta of -3 becomes
                    // 0.
                    val rank = max(0, p.rank + scores[toLocalIndex(i)])
                    val value = AppViewModel.instance().getMyPlayerInfo().value
                    value?.rank = rank
                }
            }
        }

        Logger.instance().log("send end: " + scores, LogLevel.Normal)
        GameManager.instance().sendMessage(EventType.End, hashMapOf<String, Any>("scores" to orderedScores))
    }

    /**
     * Offline setup. A valid save restores hands and player names and marks the deal as resuming,
     * while otherwise new hands are created and the save history is cleared. Once the deal has
     * started it either replays saved events or starts the deal; before that it runs
     * checkTurnState.
     */
    override fun loadFromSave(save: GameSaveBase?) {
        val gm = GameManager.instance()
        // The resuming flag and event replay act on the deal GameManager holds rather than on this
        // instance.
        val deal = gm.deal as OnlineGameDeal
        val s = save as? GameSave
        orderHistory = ArrayList()
        if (s != null && s.isValid()) {
            hands = s.savedHands
            deal.resuming = true
        } else {
            (gm.save as? GameSave)?.clearHistory()
            hands = gm.rules.createHands()
            if (!started) {
                GameStats.instance.incrementStat("GAME_PLAYED")
                GameStats.instance.incrementStat("NUMBER_DEAL_PLAYED")
            }
        }

        round = 1
        dealerSeat = gm.firstSeat(totalPlayers)
        turnSeat = (dealerSeat + 1) % totalPlayers
        if (!started) {
            stateMachine.setState(GameStateDeal())
        }

        dealCards = gm.dealer.deal(totalPlayers, dealerSeat, gm.rules.getMaxJokers())

        // create players

        val playerNames = NameList.instance().names().toMutableList()
        for ((i, h) in hands.withIndex()) {
            val type = if (i == 0) PlayerType.Human else PlayerType.AI
            val name = when {
                i == 0 -> AppViewModel.instance().getAppContext().getString(R.string.ME)
                else -> {
                    // Each name is removed after it is drawn, so AI names do not repeat. NameList
                    // must hold at least one name per AI seat, since random() on an empty range
                    // throws.
                    val idx = (0 until playerNames.size).random()
                    val n = playerNames[idx]
                    playerNames.removeAt(idx)
                    n
                }
            }
            val player = GamePlayer(
                i, hands.size, name, "", "",
                "", -1, type,
                GamePlayerViewModel()
            )
            if (s != null && s.isValid()) {
                val savePlayer = s.playerArray[player.seat]
                player.name = savePlayer.name
            }
            player.replaceHand(h as HandImpl)
            players.add(player)
        }

        if (deal.started) {
            val event = s?.eventHistory
            if (!event.isNullOrEmpty()) {
                AppViewModel.instance().navigate(AppViewModel.AppScreen.Resume)
                deal.loadEvents(event)
            } else {
                deal.startDeal()
            }
        } else {
            checkTurnState()
        }
    }

    /**
     * Online setup from the server's player list. It stores identity and master data, sets this
     * deal's local index, creates hands and deals. It then builds players in local seat order,
     * mapping each seat to its server entry.
     */
    override fun startFromServer(
        myself: GameInfo,
        onlinePlayers: ArrayList<GameInfo>,
        dealer: Int,
        master: String,
        gameId: String
    ) {
        isOnline = true
        this.gameIdentifier = gameId
        val gm = GameManager.instance()
        val msg = "start- seed: " + gm.random.seed +
                " - dealer: " + dealer + " - master: " + master
        Logger.instance().reset()
        Logger.instance().log(msg, LogLevel.Normal)

        this.playerInfos = onlinePlayers
        this.myself = myself
        this.master = master
        this.isMaster = master == myself.id

        if (!started) {
            GameStats.instance.incrementStat("GAME_PLAYED")
            GameStats.instance.incrementStat("NUMBER_DEAL_PLAYED")
        }
        // Adds one per entry before myself. For [A, B, me, C] this adds 2.
        for (p in onlinePlayers) {
            if (p.id != myself.id) {
                localIndex += 1
            } else break
        }
        // A single other non-bot player disables AI for the table.
        for (p in onlinePlayers) {
            if (!p.isBot && p.id != myself.id) {
                isAIAllowed = false
                break
            }
        }
        round = 1
        hands = gm.rules.createHands()
        // The dealer arrives as a server index and is converted to a local seat before the turn
        // seat is derived.
        dealerSeat = toLocalIndex(dealer)
        turnSeat = (dealerSeat + 1) % totalPlayers
        isAutoDeal = false
        playerCount = totalPlayers
        if (!started) stateMachine.setState(GameStateDeal())

        dealCards = gm.dealer.deal(totalPlayers, dealerSeat, gm.rules.getMaxJokers())
        for ((i, h) in hands.withIndex()) {
            val serverIdx = toServerIndex(i)
            // Seat 0 is Human, and any other seat is AI only when its server entry is a bot.
            val type = if (i == 0) PlayerType.Human else if (onlinePlayers[serverIdx].isBot) PlayerType.AI else PlayerType.Human
            val p = onlinePlayers[serverIdx]
            val pl = GamePlayer(
                i, hands.size, p.name, p.nameColor, p.avatar, p.country,
                p.rank, type, GamePlayerViewModel()
            )
            pl.replaceHand(h as HandImpl)
            players.add(pl)
            if (NetworkClient.instance().isDebugEnabled()) {
                if (type == PlayerType.AI) {
                    StringBuilder().append("").append("- AI -")
                }
                master == p.id
            }
        }
    }
}
