/*
 * Keeps the melds on the table, places dropped or dealt cards into them, and lays them out in rows
 * inside boardRect. attach must run first: it stores the GameBoard, computes boardRect, the card
 * size and the starting scale, and adds the first meld. Until then, most methods return early. A
 * player's drop goes through tryPlayAtRect and tryPlayCards, which test the cards on
 * MeldViewModel(meld) in tryPlaceCards and send a Play event to the deal on success. playCard and
 * playCards put cards into the listed melds directly. addMeld and takeCardsFromMeld end in
 * layoutMelds, which rewrites each meld's scale, row and frame.
 */
package meld

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.lifecycle.ViewModel
import app.viewmodel.AppViewModel
import game.board.Card
import game.board.GameBoard
import app.card.CardViewModel
import com.summitgames.rummy.R
import engine.ActionType
import engine.GameEvent
import engine.GameManager
import app.display.ScreenScale as LayoutConfig
import services.Logger
import app.rummy.OnlineGameDeal as GameDeal
import app.rummy.GamePlayer
import rummy.ui.GameBoardViewModel

class MeldBoard : ViewModel() {
    /**
     * Melds in row order. groupId matches the list index, because addMeld uses the size and
     * takeCardsFromMeld renumbers after a removal.
     */
    @JvmField val melds = mutableStateListOf<MeldViewModel>()
    /**
     * Set only by attach, and stays Rect.Zero before it.
     */
    var boardRect : Rect = Rect.Zero
        private set
    /**
     * Default card size times BoardScale.cardScale, set in attach. It is zero before attach, so
     * layout heights come out as margins only.
     */
    private var cardSize = Size.Zero
    /**
     * Stays null until attach. addMeld, playCard, playCards and getCardBounds do nothing useful
     * without it.
     */
    private var viewModel: GameBoard? = null
    /**
     * layoutMelds resets this to 1 and lowers it in steps of 0.05. addMeld copies it to each new
     * meld.
     */
    private var scale = 1.0f
    /**
     * True when the rows still exceed the board height after shrinking, so layoutMelds overlaps
     * them.
     */
    private var overflow = false
    /**
     * Changed only through setLocked. takeCardsFromMeld reads it to reopen the last meld.
     */
    private var locked = false

    /**
     * Compares rank only, so sortedWith, being stable, keeps equal ranks in their input order.
     */
    private class CardComparator : Comparator<CardViewModel> {
        override fun compare(cardA: CardViewModel, cardB: CardViewModel): Int {
            return compareValues(cardA.card.rank, cardB.card.rank)
        }
    }

    fun getMelds() = melds

    /** The index a new meld is laid at. */
    val nextMeldIndex: Int @JvmName("nextIndex") get() = getNextMeldIndex()

    /**
     * The new meld takes its list index as groupId, the current card size as its gap, and the
     * current scale. The whole board is then laid out again.
     */
    fun addMeld() {
        if(viewModel == null) {
            return
        }
        val meld = MeldViewModel()
        meld.groupId = melds.size
        meld.setCardGap(Size(cardSize.width, cardSize.height))
        meld.scale = scale
        meld.boardVM = viewModel!!
        melds.add(meld)
        layoutMelds()
    }

    fun getAllCards(): ArrayList<CardViewModel> {
        val cards = ArrayList<CardViewModel>()
        for(meld in melds) {
            cards.addAll(meld.cards)
        }
        return cards
    }

    /**
     * Returns false with no message when the cards miss the board. Melds are checked from last to
     * first, so where frames overlap the later meld gets the drop.
     */
    fun tryPlayAtRect(cards: ArrayList<CardViewModel>, cardsRect: Rect) : Boolean {
        if(! boardRect.overlaps(cardsRect)) {
            return false
        }
        for(meld in melds.reversed()) {
            if(meld.getFrame().overlaps(cardsRect)) {
                return tryPlayCards(cards, meld)
            }
        }
        return false
    }

    /**
     * Regular cards are sorted by rank, and only the first joker is passed on to tryPlaceCards.
     */
    fun tryPlayCards(cards: ArrayList<CardViewModel>, meld: MeldViewModel) : Boolean {
        val regularCards = ArrayList<CardViewModel>()
        for(card in cards) {
            if(card.card.kind != Card.CardKind.Joker) {
                regularCards.add(card)
            }
        }
        val cardsSorted = regularCards.sortedWith(CardComparator())
        val jokers = ArrayList<CardViewModel>()
        for(card in cards) {
            if(card.card.kind == Card.CardKind.Joker) {
                jokers.add(card)
            }
        }
        val joker = if(jokers.isNotEmpty()) jokers.first() else null

        // A refused first layoff returns false without the invalid-drop message.
        val deal = GameManager.instance.deal as GameDeal
        if(! deal.validateFirstLayoff(meld)) {
            return false
        }

        var placed = false
        val originalMeld = meld
        // The trial runs on MeldViewModel(meld), not on meld itself. Joker moves are allowed only
        // when the meld already holds at least three cards.
        val testMeld = MeldViewModel(meld)
        testMeld.allowJokerMove = testMeld.cards.size >= 3
        placed = tryPlaceCards(testMeld, ArrayList(cardsSorted), joker)
        // Second try, made only when no joker was dropped and the meld holds one: retry with joker
        // moves off. If the retry succeeds, the original meld keeps allowJokerMove false;
        // otherwise it is set back to true.
        if(!placed && testMeld.allowJokerMove && originalMeld.jokerCount > 0) {
            if(joker == null) {
                originalMeld.allowJokerMove = false
                val tempMeld = MeldViewModel(originalMeld)
                tempMeld.allowJokerMove = false
                placed = tryPlaceCards(tempMeld, ArrayList(cardsSorted), joker)
                if(!placed) {
                    originalMeld.allowJokerMove = true
                }
            }
        }
        // The message is shown only when every attempt failed.
        if(!placed) {
            showInvalidDrop()
        }
        return placed
    }

    /**
     * tryAddCard answers the card itself when it refuses it, null when it accepts it, and another
     * card when that card is pushed out. Passes run over the remaining cards until a pass places
     * nothing. The joker is held back until then, so it fills a spot only when regular cards
     * cannot. Success needs every card plus the joker moved, and then sends one Play event for
     * meld.groupId.
     */
    fun tryPlaceCards(meld: MeldViewModel, cardsSorted: ArrayList<CardViewModel>, joker: CardViewModel?) : Boolean
    {
        val movedCards = ArrayList<Card>()
        val remaining = ArrayList(cardsSorted)

        val jokerCount = if(joker == null) 0 else 1
        val totalLength = cardsSorted.size + jokerCount

        // A meld that already has a joker takes no second one.
        if(meld.jokerCount > 0 && joker != null) {
            return false
        }

        var testJoker = joker

        // Only the most recent pushed-out card is kept and sent back.
        var testRejoinCard : CardViewModel? = null
        loop@ while (true) {
            var index = 0
            var removedCards = false
            while (index < remaining.size) {
                val testCard = remaining[index]
                val rejoinCard = meld.tryAddCard(testCard)

                // A refused card stays, and the pass moves on to the next one.
                if(rejoinCard == testCard) {
                    index ++
                } else {
                    if(rejoinCard != null) {
                        meld.removeCard(rejoinCard, false)
                        testRejoinCard = rejoinCard
                    }
                    // Removing without advancing the index lets the next card slide into this
                    // slot.
                    remaining.removeAt(index)
                    movedCards.add(testCard.card)

                    removedCards = true
                }
                // End of a pass: start over while cards were placed or the joker may open new spots
                if(index == remaining.size && (removedCards || testJoker != null)) {
                    // A pass that placed nothing spends the joker, and the play fails if the meld
                    // refuses it. The joker is recorded in movedCards before it is tried.
                    if(!removedCards && testJoker != null) {
                        movedCards.add(testJoker.card)
                        val rejoinJoker = meld.tryAddCard(testJoker)
                        if(rejoinJoker == testJoker) {
                            return false
                        }
                        testJoker = null
                    }
                    continue@loop
                }
            }
            // Reached when a pass placed nothing and no joker is held, or when a pass found
            // nothing left to try.
            break@loop
        }
        // A joker still held here, after every pass placed a card, is added last.
        if(testJoker != null) {
            val rejoinCard = meld.tryAddCard(testJoker)
            if(rejoinCard == testJoker) {
                return false
            }
            movedCards.add(testJoker.card)
        }
        // Example: two regular cards and a joker give totalLength 3. Any card left in remaining
        // makes the counts differ, and no event is sent.
        if(movedCards.size == totalLength) {
            val returnCards = if(testRejoinCard != null) arrayListOf(testRejoinCard.card) else null
            GameManager.instance.deal.applyEvent(GameEvent(ActionType.Play,0,meld.groupId,movedCards,returnCards))
            return true
        }
        return false
    }

    /**
     * Uses the frame of the meld that holds the card, or else the card's own computeRect. Returns
     * Rect.Zero before attach.
     */
    fun getCardBounds(card: CardViewModel) : Rect {
        if(viewModel == null) {
            return Rect.Zero
        }
        for(meld in melds) {
            if(meld.cards.contains(card)) {
                return meld.getCardRect(card)
            }
        }
        return card.computeRect(viewModel!!)
    }

    /**
     * A trailing empty meld is reused. Example: melds [three cards, empty with groupId 1] gives 1.
     * Otherwise the result is melds.size, the index addMeld would create.
     */
    fun getNextMeldIndex() : Int {
        val meld = melds.lastOrNull()
        if(meld == null) {
            return melds.size
        }
        if(meld.cards.isEmpty()) {
            return meld.groupId
        }
        return melds.size
    }

    /**
     * Adds empty melds until meldIndex exists, and gives a new or empty meld the player's seat as
     * its ownerSeat. A card pushed out goes back to the player's hand.
     */
    fun playCard(card: CardViewModel, meldIndex: Int, player: GamePlayer) : Boolean {
        if(viewModel == null) {
            return false
        }
        // A large meldIndex creates every missing meld in between, each one empty.
        while(meldIndex >= melds.size) {
            addMeld()
        }
        if(melds[meldIndex].ownerSeat == -1 || melds[meldIndex].cards.isEmpty()) {
            melds[meldIndex].ownerSeat = player.seat
        }
        // null means the card was accepted. The same card means it was refused. Any other card was
        // pushed out, so it leaves the meld and returns to the player's hand.
        val returnCard = melds[meldIndex].tryAddCard(card)
        if(returnCard != null) {
            if(returnCard == card) {
                return false
            }
            melds[meldIndex].removeCard(returnCard, false)

            player.receiveCards(arrayListOf(returnCard), true)
        }
        // Keeps an open meld at the end: when the last meld has cards and cannot take more, an
        // empty one is added.
        val testMeld = melds.lastOrNull()
        val lastMeldEmpty = testMeld == null || testMeld.cards.isEmpty()
        val lastMeldCanAdd = melds.lastOrNull()?.canAdd ?: false
        if((!lastMeldEmpty) && (!lastMeldCanAdd)) {
            addMeld()
        }
        return true
    }

    /**
     * Sets allowJokerMove on the target meld, then adds the cards one at a time through playCard.
     * Refusals are only logged, and the caller gets no result.
     */
    fun playCards(cards: ArrayList<CardViewModel>, meldIndex: Int, player: GamePlayer, allowJokerMove: Boolean) {
        if(viewModel == null) {
            return
        }
        while(meldIndex >= melds.size) {
            addMeld()
        }
        if(melds[meldIndex].ownerSeat == -1 || melds[meldIndex].cards.isEmpty()) {
            melds[meldIndex].ownerSeat = player.seat
        }
        melds[meldIndex].allowJokerMove = allowJokerMove
        for(card in cards) {
            if(! playCard(card, meldIndex, player)) {
                Logger.instance.log("BUG playCards failed FROM: ${player.name} CARDS: $cards IN MELD: $meldIndex ${melds[meldIndex].cards} ON CARD ${card.card.label()}")
            }
        }
    }

    /**
     * Returns an empty list for a position past the last meld. The scan runs from the meld's end
     * and stops once as many cards as requested are taken.
     */
    fun takeCardsFromMeld(cards: ArrayList<Card>, position: Int, returnCard: Boolean) : ArrayList<CardViewModel> {
        val takenCards = ArrayList<CardViewModel>()
        if(position > (melds.size - 1)) {
            return takenCards
        }

        val meld = melds[position]
        for(card in meld.cards.reversed()) {
            if(cards.contains(card.card)) {
                takenCards.add(card)
                meld.removeCard(card, returnCard)
                if(takenCards.size == cards.size) {
                    break;
                }
            }
        }

        // An emptied meld that is not the last is released and removed, and the later melds are
        // renumbered. Example: removing meld 1 of 4 turns melds 2 and 3 into 1 and 2.
        if(meld.cards.isEmpty() && position != melds.size - 1) {
            meld.release()
            melds.removeAt(position)
            for(index in position .. melds.size - 1) {
                melds[index].groupId = index
            }
        } else {
            // If the changed meld can take cards and the last meld is empty, that trailing meld is
            // released and dropped. When locked, the last meld is reopened through canAddFlag
            // instead.
            val lastMeldEmpty = if (meld.canAdd) {
                melds.lastOrNull()?.cards?.isEmpty() ?: false
            } else false
            if (lastMeldEmpty) {
                melds.lastOrNull()?.release()
                melds.removeLast()
            } else if(locked) {
                melds.lastOrNull()?.canAddFlag?.value = true
            }
        }
        // Rearranging, layout and the board refresh happen only when the cards are not being
        // returned. The refresh expects viewModel to be a GameBoardViewModel.
        if(! returnCard) {
            meld.rearrangeJoker()
        }
        if(! returnCard) {
            layoutMelds()
        }

        if(! returnCard) {
            (viewModel as GameBoardViewModel).refreshBoard()
        }

        return takenCards
    }

    /**
     * Rows are filled left to right, and a meld starts a new row when it would pass
     * containerWidth. The first try uses full widths at scale 1. If the rows are too tall, compact
     * widths are used and scale drops by 0.05 down to BoardScale.meldScale. If they are still too
     * tall, the rows overlap by overflowSize.
     */
    fun layoutMelds() {
        var layoutBreaks = ArrayList<Float>()

        var rowIndex : Int
        scale = 1.0f
        var containerWidth = boardRect.width
        var meldHeight = cardSize.height * scale + MeldSpacing.margin() * 2
        var containerHeight = boardRect.height
        var testSize = 0.0f
        var layoutIndex = 0
        // meldBreaks counts the melds per row, and layoutBreaks holds each row's used width.
        var meldBreaks = ArrayList<Int>()
        // Height each row gives up when the rows overlap
        var overflowSize = 0.0f

        meldBreaks.add(0)
        overflow = false

        for(meld in melds) {
            meld.scale = scale
            val meldFullSize = meld.meldSize.full
            // Example: width 1000 and melds of 400, 400 and 300 give rows [400, 400] and [300], so
            // meldBreaks is [2, 1] and layoutBreaks is [800, 300].
            if(testSize + meldFullSize > containerWidth) {
                layoutBreaks.add(testSize)
                layoutIndex ++
                meldBreaks.add(0)
                testSize = 0.0f
            }
            meldBreaks[layoutIndex] = meldBreaks[layoutIndex] + 1
            testSize += meldFullSize
            meld.cardIndex = layoutIndex
        }
        layoutBreaks.add(testSize)

        // The number of rows times the height of one row.
        var lastTestSize = (layoutIndex + 1) * meldHeight

        var compactLayout = false
        while(lastTestSize > containerHeight && scale > BoardScale.meldScale) {
            scale -= 0.05f
            layoutBreaks.clear()
            meldBreaks.clear()
            meldBreaks.add(0)
            meldHeight = cardSize.height * scale + MeldSpacing.margin() * 2
            testSize = 0.0f
            layoutIndex = 0
            for(meld in melds) {
                meld.scale = scale
                val meldCompactSize = meld.meldSize.compact
                if(testSize + meldCompactSize > containerWidth) {
                    layoutBreaks.add(testSize)
                    layoutIndex ++
                    meldBreaks.add(0)
                    testSize = 0.0f
                }
                meldBreaks[layoutIndex] = meldBreaks[layoutIndex] + 1
                testSize += meldCompactSize
                meld.cardIndex = layoutIndex
            }
            layoutBreaks.add(testSize)
            compactLayout = true
            lastTestSize = (layoutIndex + 1) * meldHeight
        }
        if(lastTestSize > containerHeight) {
            overflow = true

            val rowGaps = layoutIndex.toFloat()
            // overflowSize is the overlap per row gap, measured on card height without margins.
            // Example: 3 rows, card height 100, scale 0.85 and board height 200 give (255 - 200) /
            // 2 = 27.5.
            val meldHeightMax = (layoutIndex + 1) * cardSize.height * scale
            overflowSize = (meldHeightMax - containerHeight) / rowGaps

            // Shrinks further while the overlap exceeds 60% of the scaled card height. The same
            // formula is recomputed at each smaller scale.
            while(overflowSize > cardSize.height * scale * 0.60f) {
                scale -= 0.05f
                val maxHeight = cardSize.height * rowGaps * scale
                overflowSize = (maxHeight + cardSize.height * scale - containerHeight) / rowGaps
            }

            // Rows are rebuilt at the final scale, because shrinking changes the compact widths.
            layoutBreaks.clear()
            meldBreaks.clear()
            meldBreaks.add(0)
            layoutIndex = 0
            testSize = 0.0f
            for(meld in melds) {
                meld.scale = scale
                val meldCompactSize = meld.meldSize.compact
                if(testSize + meldCompactSize > containerWidth) {
                    layoutBreaks.add(testSize)
                    layoutIndex ++
                    meldBreaks.add(0)
                    testSize = 0.0f
                }
                meldBreaks[layoutIndex] = meldBreaks[layoutIndex] + 1
                testSize += meldCompactSize
                meld.cardIndex = layoutIndex
            }
            layoutBreaks.add(testSize)
            compactLayout = true
        }

        var top = boardRect.top
        var left = boardRect.left

        // The unused width of each row, shared out among that row's melds.
        var layoutBreakGaps = ArrayList<Float>()
        for(layoutBreak in layoutBreaks) {
            layoutBreakGaps.add(containerWidth - layoutBreak)
        }

        rowIndex = 0
        for(meld in melds) {
            if(meld.cardIndex != rowIndex) {
                rowIndex = meld.cardIndex
                left = boardRect.left
                // Each new row moves down by a row height, less the overlap.
                top += meldHeight - overflowSize
            }

            val meldWidth : Float
            if(!compactLayout) {
                meldWidth = meld.meldSize.full
            } else {
                // Share the row's free width among the melds still to be placed in it
                meldWidth = Math.min(meld.meldSize.compact + layoutBreakGaps[rowIndex] / meldBreaks[rowIndex], meld.meldSize.full)
            }

            // fitFrame returns the width it used, and the next meld starts there.
            val savedSize = meld.fitFrame(Rect(left,top,left + meldWidth,top + meldHeight))

            // Takes this meld's extra width out of the row's gap and count, so the melds after it
            // share only what is left. Example: gap 120 and three compact melds give the first
            // +40. If it uses all of that, 80 remains for two melds, so the next also gets +40.
            layoutBreaks[rowIndex] = layoutBreaks[rowIndex] - meld.meldSize.compact
            layoutBreakGaps[rowIndex] = layoutBreakGaps[rowIndex] - (savedSize - meld.meldSize.compact)
            meldBreaks[rowIndex] = meldBreaks[rowIndex] - 1
            left += savedSize
        }
    }

    /**
     * The board sits inset by one card width and height at the top left, with reserves on the
     * right and bottom. Example: on a small screen, handWidth 1000 gives a width of 1000 - 100 -
     * 60 = 840.
     */
    fun attach(gameBoardViewModel: GameBoard) {
        this.viewModel = gameBoardViewModel
        val cardWidth : Float
        val cardHeight : Float
        val rightReserveSpace: Int
        val bottomReserveSpace: Float
        if(LayoutConfig.isLargeScreen(gameBoardViewModel.configuration)) {
            cardWidth = 180.0f
            cardHeight = 120.0f
            bottomReserveSpace = 290.0f
            rightReserveSpace = 120
        } else {
            cardWidth = 100.0f
            cardHeight = 60.0f
            bottomReserveSpace = 140.0f
            rightReserveSpace = 60
        }
        val meldWidth = gameBoardViewModel.handWidth - cardWidth - rightReserveSpace
        val meldHeight = gameBoardViewModel.handHeight - cardHeight - bottomReserveSpace
        val viewRect = Rect(Offset(cardWidth, cardHeight), Size(meldWidth, meldHeight))
        val sizeChanged = if(viewRect != boardRect) {
            boardRect = viewRect
            true
        } else {
            false
        }
        // On large screens these writes to shared spacing and BoardScale stay in effect for every
        // later layout.
        if(LayoutConfig.isLargeScreen(gameBoardViewModel.configuration)) {
            MeldSpacing.setCardGap(20.0f)
            MeldSpacing.setMeldGap(32.0f)
            MeldSpacing.setMargin(7.0f)
            BoardScale.cardScale = 0.60f
            BoardScale.meldScale = 0.75f
        }
        cardSize = GameBoard.defaultCardSize()
        cardSize = Size(cardSize.width * BoardScale.cardScale, cardSize.height * BoardScale.cardScale)
        if(boardRect.height != 0.0f) {
            // Fits two card rows and four margins in the board height, capped at 1. Example:
            // height 300, margin 5 and card height 100 give 280 / 200 = 1.4, so the scale is 1.
            val maxScale = ((viewRect.height - 4 * MeldSpacing.margin()) / (2 * cardSize.height)) * 10.0f / 10.0f
            scale = Math.min(1.0f, maxScale)
        }
        // The first attach adds the first meld. Later attaches lay out again only when boardRect
        // changed.
        if(melds.isEmpty()) {
            addMeld()
        } else {
            if(sizeChanged) {
                layoutMelds()
            }
        }
    }

    /**
     * Shows the invalid-drop text through the game's view model and refreshes it.
     */
    fun showInvalidDrop() {
        GameManager.instance.viewModel?.message?.value = AppViewModel.instance.application.getString(R.string.INVALID_DROP)
        GameManager.instance.viewModel?.update()
    }

    /**
     * Acts only on a change of state. Melds that cannot add get peekFirstCard and canAddFlag set
     * to the new value: only the empty ones when locking, and all of them when unlocking.
     */
    fun setLocked(locked: Boolean) {
        if(this.locked != locked) {
            this.locked = locked
            for(meld in melds) {
                if(!meld.canAdd && (meld.cards.isEmpty() || !locked)) {
                    meld.peekFirstCard()
                    meld.canAddFlag.value = this.locked
                }
            }
        }
    }
}
