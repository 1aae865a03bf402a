/*
 * Holds one meld on the table: an ordered list of card view models forming either a run of
 * consecutive ranks in one suit or a group of one rank, together with its on-screen frame,
 * highlight and score. tryAddCard is the entry point. It sends an incoming card either down the
 * run path (tryPlaceCard, which may call moveJoker) or down the group path (tryAddToGroup), and
 * every accepted card is inserted through insertCard, which keeps jokerCount, emptyFlag and canAdd
 * in step. Adding returns null when the card is taken, the same card when it is refused, or a
 * joker that the new card has freed. A reversible removeCard records the index so that the next
 * tryAddCard puts a card back there, and the layout methods read a frame that setRect snaps into
 * two Animatables once a board is set.
 */
package meld

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import rummy.ui.GameBoardViewModel
import app.card.CardVectorConverters
import app.card.CardViewModel
import game.board.Card
import game.board.Card.CardKind
import game.board.GameBoard
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

class MeldViewModel() : ViewModel() {
    private var tint: Int = GameBoardViewModel.tintDefault()
    @JvmField var cardIndex: Int = 0
    private var cardGap: Size = Size.Zero
    /**
     * Stays -1 until setOwnerSeat is called; only seat 0 makes updateCanAdd drive canAddFlag and
     * the green or black highlight.
     */
    @JvmField var ownerSeat: Int = -1
    /**
     * Black at 0.5 alpha while empty and 0.3 once a card is inserted; for seat 0 it turns green
     * while cards can still be added.
     */
    private var highlight: MutableState<Color> = mutableStateOf<Color>(Color.Black.copy(alpha = 0.5f))

    companion object {
        // Sums card values in list order, so a joker's value depends on its neighbours; e.g. ranks
        // [12, 0, 1] give 11, then 2 - 10 for the low card after the ace, then 3, for a total of
        // 6.
        fun countPoints(cards: ArrayList<Card>): Int {
            var points = 0
            var aceVal = 0
            for ((i, c) in
            cards.withIndex()) {
                // Ranks 0..7 score rank + 2, ranks 8..11 score 10, and rank 12 scores 11 and arms
                // aceVal so that a following rank 0 takes 10 back.
                if (c.rank < 8) {
                    points += c.rank + 2
                    // an ace followed by a low card counts as one
                    if (c.rank == 0 && aceVal != 0) {
                        points -= 10
                        aceVal = 0
                    }
                }
                else if (c.rank < 12) points += 10
                else if (c.rank == 12) {
                    points += 11
                    aceVal = 1
                } else if (c.rank == 13 && cards.size >= 3) {
                    // a joker scores as the rank it stands in for
                    val rank = if (i == 0) {
                        if (cards[1].rank == cards[2].rank) cards[1].rank else cards[1].rank - 1
                    } else if (i < cards.size - 1) {
                        if (cards[i - 1].rank == cards[i + 1].rank) cards[i - 1].rank
                        else if (cards[i - 1].rank != 12) cards[i - 1].rank +
                                1 else 0
                    } else {
                        if (cards[i - 2].rank == cards[i - 1].rank) cards[i - 1].rank
                        else cards[i - 1].rank + 1
                    }
                    if (rank < 8) {
                        points += rank + 2
                        if (rank == 0 && aceVal != 0) {
                            points -= 10
                            aceVal = 0
                        }
                    } else if (rank < 12) points += 10
                    else if (rank == 12) points += 11
                }
            }
            return points
        }

        // Skips jokers; a non-joker equal in rank to the last non-joker seen returns false at
        // once. Three non-jokers in a row, each differing from the one before, return true. A
        // joker resets the count but not the remembered rank, so [5, joker, 5] is false and a meld
        // of fewer than three cards is never a run.
        fun isRun(cards: ArrayList<Card>): Boolean {
            var rank = -2
            var occurrence = 0
            for (c in cards) {
                if (c.kind == CardKind.Joker) {
                    occurrence = 0
                    continue
                }
                if (c.rank == rank) return false
                rank = c.rank
                occurrence++
                if (occurrence >= 3) return true
            }
            return false
        }
    }

    /**
     * While null, setRect does nothing and getFrame returns Rect.Zero; the copy constructor leaves
     * it null.
     */
    @JvmField var boardVM: GameBoard? = null

    @JvmField var canAddFlag: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Holds the frame's top-left corner as an Offset; getFrame reads x and y as left and top.
     */
    private val sizeAnimatable: Animatable<Offset, AnimationVector2D> = Animatable<Offset, AnimationVector2D>(
        Offset.Zero,
        CardVectorConverters.offsetConverter,
        Offset.Zero
    )
    /**
     * Holds the frame's width and height as a Size.
     */
    private val offsetAnimatable: Animatable<Size, AnimationVector2D> = Animatable<Size, AnimationVector2D>(
        Size.Zero,
        CardVectorConverters.sizeConverter,
        Size.Zero
    )
    /**
     * Order is significant: runs read in ascending rank from index 0, and joker handling looks at
     * the first and last entries.
     */
    @JvmField var cards: ArrayList<CardViewModel> = ArrayList()
    /**
     * True only while the meld holds one or two cards; insertCard and removeCard keep it current
     * through updateCanAdd.
     */
    @JvmField var canAdd: Boolean = false
    private var emptyFlag: MutableState<Boolean> = mutableStateOf(true)

    /**
     * When false, a card that takes a joker's place never frees that joker; the joker is moved to
     * an end of the run instead.
     */
    @JvmField var allowJokerMove: Boolean = true

    var groupId: Int = 0

    /**
     * Indices recorded by reversible removals; while it is non-empty, the next tryAddCard restores
     * the card and then clears it.
     */
    private var removedIndices: ArrayList<Int> = ArrayList()

    /**
     * Raised by insertCard and lowered by removeCard; while it is above zero, tryAddCard refuses
     * another joker.
     */
    @JvmField var jokerCount: Int = 0

    /**
     * Multiplies every MeldSpacing distance and the card size in all layout calculations.
     */
    @JvmField var scale = 1f

    fun isRunMeld(): Boolean {
        val cInfo = ArrayList<Card>()
        for (c in cards) cInfo.add(c.card)
        return isRun(cInfo)
    }

    /**
     * Makes a new list holding the same CardViewModel instances. allowJokerMove, ownerSeat,
     * boardVM and removedIndices keep their defaults, so a trial on the copy never takes the
     * restore path and never touches a frame.
     */
    constructor(from: MeldViewModel) : this() {
        cards.addAll(from.cards)
        jokerCount = from.jokerCount
        groupId = from.groupId
    }

    /**
     * Places a card in a run and returns null, the same card if it does not fit, or a joker it
     * freed. cardIndex only steers where a joker goes, and moveJokerReEval false stops moveJoker
     * from recursing back in here.
     */
    private fun tryPlaceCard(
        cardVM: CardViewModel,
        cardIndex: Int,
        moveJokerReEval: Boolean = true
    ): CardViewModel? {
        // Thirteen cards fill a run, so a card can only go further when a joker may be displaced.
        if (cards.size == 13 && (jokerCount == 0 || !allowJokerMove)) {
            return cardVM
        }

        if (cardVM.card.kind == CardKind.Joker) {
            // Reads as (cardIndex <= 0 and first is not an ace) or last is an ace. With the
            // cards.size index that tryAddCard passes, a joker goes to the front only when the run
            // already ends in an ace.
            if (cardIndex <= 0 && cards.first().card.rank != 12 || cards.last().card.rank == 12) {
                insertCard(cardVM, 0)
            } else {
                insertCard(cardVM, cards.size)
            }
            return null
        }

        val nextRank = cardVM.card.rank

        // A lone ace accepts rank 0 after it or rank 11 before it, a lone rank 0 or 11 accepts an
        // ace on the matching side, and a lone joker accepts any card after it.
        if (cards.size == 1) {
            val rank = cards[0].card.rank
            if (rank == 13) {
                insertCard(cardVM, 1)
                return null
            }
            if (rank == 12) {
                if (nextRank == 0) {
                    insertCard(cardVM, 1)
                    return null
                }
                if (nextRank == 11) {
                    insertCard(cardVM, 0)
                    return null
                }
            } else {
                if (nextRank == 12) {
                    if (rank == 0) {
                        insertCard(cardVM, 0)
                        return null
                    }
                    if (rank == 11) {
                        insertCard(cardVM, 1)
                        return null
                    }
                } else {
                    if (nextRank == rank + 1) {
                        insertCard(cardVM, 1)
                        return null
                    } else if (nextRank == rank - 1) {
                        insertCard(cardVM, 0)
                        return null
                    }
                }
            }
            return cardVM
        } else {
            // rank and endRank are the ranks the two ends stand for: a leading ace counts as -1
            // and an end joker takes its neighbour's rank plus or minus one, e.g. [10, 11, joker]
            // gives (11 + 1) % 13 = 12, an ace.
            var rank = cards.first().card.rank
            var endRank = cards.last().card.rank

            var jokerI = -1
            var jokerMin = 0
            var jokerMax = 0
            var jokerRank = -11

            if (rank == 12) rank = -1
            else if (rank == 13) {
                jokerI = 0
                jokerMin = 1
                rank = cards[1].card.rank - 1
                jokerRank = rank
            }
            if (endRank == 13) {
                jokerI = cards.size - 1
                jokerMax = 1
                endRank = (cards[cards.size - 2].card.rank + 1) % 13
                jokerRank = endRank
            }

            // joker somewhere inside the run: it stands for the rank at its position
            if (jokerI == -1 && jokerCount > 0) {
                var placeI = 0
                for (c in cards) {
                    if (c.card.kind == CardKind.Joker) break
                    placeI++
                }
                jokerI = placeI
                jokerRank = rank + placeI
            }

            // The real card is inserted beside the joker so that it sits at the rank the joker
            // held; inserting before the joker shifts the joker's index by one.
            if (jokerI != -1) {
                if (nextRank == jokerRank || (nextRank == 12 && jokerRank == -1)) {
                    if (jokerI == 0) {
                        insertCard(cardVM, jokerI + 1)
                    } else {
                        insertCard(cardVM, jokerI)
                        ++jokerI
                    }
                    // With more than three cards and joker moves allowed, the joker, still in the
                    // list, is returned for the caller to take; otherwise it is kept and moved.
                    if (cards.size > 3 && allowJokerMove) return cards[jokerI]
                    else {
                        // A joker that stood for a low ace moves from the front to the end, one
                        // that stood for a high ace moves to the front, and a middle joker goes to
                        // the end unless the run already ends in an ace.
                        if (jokerRank == -1) {
                            val jokerCard = cards[0]
                            cards.removeAt(0)
                            cards.add(jokerCard)
                        } else if (jokerRank == 12) {
                            val jokerCard = cards[cards.size - 1]
                            cards.removeAt(cards.size - 1)
                            cards.add(0, jokerCard)
                        } else if (jokerI != 0 && jokerI != cards.size - 1) {
                            val jokerCard = cards[jokerI]
                            if (endRank == 12) {
                                cards.removeAt(jokerI)
                                cards.add(0, jokerCard)
                            } else {
                                cards.removeAt(jokerI)
                                cards.add(jokerCard)
                            }
                        }
                        return null
                    }
                }
            }
            // Because a leading ace is -1 and 12 + 1 is 13, no card can extend a run past an ace
            // at either end.
            if (nextRank == rank - 1 || (nextRank == 12 && rank == 0)) {
                insertCard(cardVM, 0)
            } else if (nextRank == endRank + 1) {
                insertCard(cardVM, cards.size)
            } else return if ((jokerMin != 0 || jokerMax != 0) && moveJokerReEval) moveJoker(cardVM, cardIndex)
            else cardVM
            // After extending a run of more than three cards that has a joker at an end, that
            // joker is returned as freed.
            if (cards.size > 3 && (jokerMin != 0 || jokerMax != 0) && allowJokerMove) {
                if (cards.first().card.kind == CardKind.Joker) return cards.first()
                if (cards.last().card.kind == CardKind.Joker) return cards.last()
            } else return null
        }
        return null
    }

    /**
     * A joker joins while there are fewer than four cards. A non-joker may only pass jokers and
     * same-rank cards of other suits; any other card refuses it, so in [7♥, 7♠] a 7♣ joins but a
     * 7♥ is refused.
     */
    private fun tryAddToGroup(cardVM: CardViewModel, index: Int) : CardViewModel? {
        if (cardVM.card.kind == CardKind.Joker) {
            return if (cards.size < 4) {
                insertCard(cardVM, index)
                null
            } else cardVM
        } else {
            for (c in cards) {
                if (c.card.rank == 13 || c.card.rank == cardVM.card.rank) {
                    if (c.card.kind == CardKind.Joker ||
                        c.card.suit != cardVM.card.suit
                    ) continue
                    return cardVM
                }
                return cardVM
            }
            insertCard(cardVM, index)
            // Once four cards are present, the first joker found is handed back as freed while it
            // stays in the list.
            if (cards.size >= 4 && allowJokerMove) {
                for (c in cards) if (c.card.kind == CardKind.Joker) return c
            }
            return null
        }
    }

    /**
     * An index at or past the end appends the card.
     */
    private fun insertCard(cardVM: CardViewModel, index: Int) {
        if (index < cards.size) cards.add(index, cardVM)
        else cards.add(cardVM)
        emptyFlag.value = false
        tint = GameBoardViewModel.tintDefault()
        // Resets the highlight to the non-empty shade before updateCanAdd possibly turns it green
        // for seat 0.
        highlight.value = Color.Black.copy(alpha = 0.3f)
        if (cardVM.card.kind == CardKind.Joker) jokerCount++
        if (cards.size < 3 && cards.size > 0) updateCanAdd(true)
        else updateCanAdd(false)
    }

    /**
     * Puts a card back where the reversible removal left a rank gap, tracking in last the rank
     * expected so far; e.g. after 6 is removed from [4, 5, 7], the 7 is two above 5, so the card
     * goes in at index 2.
     */
    private fun restoreRemovedCard(cardVM: CardViewModel) {
        var last = 13
        var index = 0
        for (i in cards) {
            var rank = i.card.rank
            // The sentinel 13 marks that no rank has been read yet; a leading ace counts as -1 and
            // leading jokers keep the sentinel.
            if (last == 13) {
                if (rank == 12) rank = -1
            } else if (rank == 13) {
                ++last
                ++index
                continue
            } else {
                // A repeated rank means the meld is a group, so the card returns to the first
                // recorded removal index.
                if (rank == last) {
                    insertCard(cardVM, removedIndices[0])
                    return
                } else {
                    last += 2
                    if (rank == last) {
                        insertCard(cardVM, index)
                        return
                    }
                }
            }
            last = rank
            index++
        }
        // With no gap found, the card returns to the front if a removal was at index 0, otherwise
        // to the end.
        if (removedIndices.contains(0)) insertCard(cardVM, 0) else insertCard(cardVM, cards.size)
    }

    fun jokerCount(): Int = jokerCount

    /**
     * Packs two lengths into an IntRange: first is the width, and the exclusive end is a second
     * length with max(2, size - 1) maxCardSpacing steps. At least three card slots are counted,
     * and compact spacing applies only to four or more cards with no joker.
     */
    fun getMeldSize(): IntRange {
        val size = max(cards.size, 3)
        val width: Int = if (size < 4 || jokerCount > 0)
            ((2 * MeldSpacing.sidePadding() + cardGap.width + (size - 1) * MeldSpacing.cardSpacing()) * scale).toInt()
        else
            ((2 * MeldSpacing.sidePadding() + cardGap.width + MeldSpacing.cardSpacing() + (size - 2) * MeldSpacing.compactCardSpacing()) * scale).toInt()

        val height: Int =
            ((2 * MeldSpacing.sidePadding() + cardGap.width + max(2, size - 1) *
                    MeldSpacing.maxCardSpacing()) * scale).toInt()
        return width until height
    }

    /** The meld's width laid out compact and in full. */
    class MeldSize(val compact: Float, val full: Float)

    /**
     * Reads the range's first value as compact and last + 1, the exclusive end, as full.
     */
    val meldSize: MeldSize @JvmName("meldSizes") get() = getMeldSize().let { MeldSize(it.first.toFloat(), (it.last + 1).toFloat()) }

    fun setAllowJokerMove(b: Boolean) {
        allowJokerMove = b
    }

    fun getAllowJokerMove(): Boolean {
        return allowJokerMove
    }

    fun setScale(value: Float) {
        scale = value
    }

    fun setCardGap(gap: Size) {
        cardGap = gap
    }

    fun setOwnerSeat(mode: Int) {
        ownerSeat = mode
    }

    /**
     * Snaps the frame to area, then, if more than three cards would sit closer than cardSpacing,
     * narrows the frame to the compact width of one cardSpacing plus compactCardSpacing for the
     * rest, and returns the resulting width.
     */
    fun fitFrame(area: Rect): Float {
        setRect(area)
        val rect = getFrame()
        val cSize = cards.size
        val gap: Float = cardGap.width * scale
        val idealWidth = area.width - 2 * MeldSpacing.sidePadding() * scale - gap
        val gapSize: Float = idealWidth / (cSize - 1)
        var width = ((area.width)).toInt()
        if (cSize > 3 && gapSize < MeldSpacing.cardSpacing() * scale) {
            width = (2 * MeldSpacing.sidePadding() * scale + cardGap.width * scale + 1 * MeldSpacing.cardSpacing() *
                    scale + (cSize - 2) * MeldSpacing.compactCardSpacing() * scale).toInt()
            setRect(
                Rect(rect.left,
                    rect.top,
                    rect.left + width,
                    rect.bottom
                )
            )
        }
        return width.toFloat()
    }

    fun setBoardVM(boardVM: GameBoard) {
        this.boardVM = boardVM
    }

    /**
     * Only seat 0 changes the highlight and canAddFlag and sets tint to 0; every other seat just
     * gets the default tint.
     */
    fun updateCanAdd(canAdd: Boolean) {
        this.canAdd = canAdd
        if (ownerSeat == 0) {
            tint = 0
            highlight.value = (if (canAdd) Color.Green else Color.Black).copy(alpha = 0.3f)
            canAddFlag.value = canAdd
        } else tint = GameBoardViewModel.tintDefault()
    }

    fun getCanAdd(): Boolean {
        return canAdd
    }

    fun getCardIndex(): Int = cardIndex

    fun setCardIndex(cardIndex: Int) {
        this.cardIndex = cardIndex
    }

    /**
     * Each snapTo runs in its own coroutine in viewModelScope, one for the size and one for the
     * corner.
     */
    fun setRect(rect: Rect) {
        if (boardVM == null) return
        val x = rect.left
        val y = rect.top
        val sizeX = rect.width
        val sizeY = rect.height
        viewModelScope.launch {
            offsetAnimatable.snapTo(Size(sizeX, sizeY))
        }
        viewModelScope.launch {
            sizeAnimatable.snapTo(Offset(x, y))
        }
    }

    /**
     * Builds the rectangle from the corner in sizeAnimatable and the width and height in
     * offsetAnimatable.
     */
    fun getFrame(): Rect {
        if (boardVM == null) return Rect.Zero
        val l = sizeAnimatable.value.x
        val t = sizeAnimatable.value.y
        return Rect(l,
            t,
            l + offsetAnimatable.value.width,
            t + offsetAnimatable.value.height
        )
    }

    fun peekFirstCard() {
        if (cards.isEmpty()) return
        val firstCard = cards.first()
    }

    fun getSizeAnimatable(): Animatable<Offset, AnimationVector2D> {
        return sizeAnimatable
    }

    fun getOffsetAnimatable(): Animatable<Size, AnimationVector2D> {
        return offsetAnimatable
    }

    fun getTint(): Int = tint

    /**
     * After a reversible removal, any card is accepted and restored at the gap, and the jokers are
     * then re-sorted.
     */
    fun tryAddCard(cardVM: CardViewModel): CardViewModel? {
        if (!removedIndices.isEmpty()) {
            restoreRemovedCard(cardVM)
            removedIndices = ArrayList<Int>()
            rearrangeJoker()
            return null
        }

        // hit joker, cant add
        if (cardVM.card.kind == CardKind.Joker && jokerCount > 0) return cardVM

        // The first non-joker decides whether the meld is treated as a run or a group.
        var refCard: CardViewModel? = null
        for (c in cards) {
            if (c.card.kind == CardKind.Joker) continue
            refCard = c
            break
        }

        // no non-joker cards in meld, just add it
        if (refCard == null) {
            if (cardVM.card.kind == CardKind.Joker && jokerCount > 0) return cardVM
            insertCard(cardVM, cards.size)
            return null
        }

        // A second card with the same rank as refCard marks the meld as a group.
        var hasSecCard = false
        for (c in cards) {
            if (c == refCard || c.card.rank != refCard.card.rank) continue
            hasSecCard = true
            break
        }

        // Run path: a different rank needs refCard's suit (jokers are exempt) and a kind not
        // already held by a non-joker, e.g. adding 8♥ to [7♥]; adding 7♠ would take the group
        // path.
        return if (cardVM.card.rank != refCard.card.rank && !hasSecCard) {
            if (cardVM.card.suit != refCard.card.suit && cardVM.card.kind != CardKind.Joker) return cardVM
            for (c in cards)
                if (c.card.kind != CardKind.Joker && c.card.kind == cardVM.card.kind) return cardVM
            tryPlaceCard(cardVM, cards.size)
        } else {
            // Group path: a non-joker must match the rank of every non-joker already present.
            if (cardVM.card.kind != CardKind.Joker) {
                for (c in cards) {
                    if (c.card.kind != CardKind.Joker && cardVM.card.rank != c.card.rank) return cardVM
                }
            }
            tryAddToGroup(cardVM, cards.size)
        }
    }

    /**
     * Runs tryAddCard on a copy, so this meld's list, counts and flags stay untouched while the
     * caller learns whether the card would be taken, refused or would free a joker.
     */
    fun previewAdd(cardVM: CardViewModel): CardViewModel? {
        val dummyMeld = MeldViewModel(this)
        val test = dummyMeld.tryAddCard(cardVM)
        if (test != cardVM) return test
        else return cardVM
    }

    /**
     * A reversible removal records its index so that the next tryAddCard restores a card there.
     */
    fun removeCard(cardVM: CardViewModel, reversible: Boolean) {
        var foundInd = -1
        for ((i, c) in cards.withIndex())
            if (c == cardVM) {
                foundInd = i
                break
            }
        if (foundInd != -1) {
            if (reversible) removedIndices.add(foundInd)
            cards.removeAt(foundInd)
        }
        // The decrement follows the kind of the passed card.
        if (cardVM.card.kind == CardKind.Joker) jokerCount--
        updateCanAdd(cards.size < 3 && cards.isNotEmpty())
        if (cards.isEmpty()) {
            tint = GameBoardViewModel.tintDefault()
            highlight.value = Color.Black.copy(alpha = 0.5f)
            emptyFlag.value = true
        }
    }

    fun getHighlight(): MutableState<Color> {
        return highlight
    }

    /**
     * Moves an end joker to the opposite end, unless the other end holds a card of kind One in a
     * meld of more than two cards, and retries the placement; on refusal the saved order is put
     * back.
     */
    fun moveJoker(cardVM: CardViewModel, index: Int): CardViewModel? {
        val clone = ArrayList<CardViewModel>(cards)
        if (cards.first().card.kind == CardKind.Joker && (cards.last().card.kind != CardKind.One ||
                    cards.size == 2)
        ) {
            val jokerCard = cards.first()
            cards.removeAt(0)
            cards.add(jokerCard)
        } else if (cards.last().card.kind == CardKind.Joker && (cards.first().card.kind != CardKind.One ||
                    cards.size == 2)
        ) {
            val jokerCard = cards.last()
            cards.removeAt(cards.size - 1)
            cards.add(0, jokerCard)
        } else {
            return cardVM
        }

        // Passing false stops tryPlaceCard from calling moveJoker again.
        val result = tryPlaceCard(cardVM, index, false)

        // the card still does not fit: undo the joker move
        if (result == cardVM) {
            cards = clone
        }
        return result
    }

    /**
     * Moves a joker into the first rank gap it finds, e.g. [joker, 4, 6] becomes [4, joker, 6]; a
     * repeated rank marks a group and leaves the order unchanged.
     */
    fun rearrangeJoker() {
        if (cards.size < 3 || jokerCount == 0) return
        var index = 0
        var jokerIndex = -1
        var toLeft = -1
        var rank = -10
        for (c in cards) {
            // toLeft ends as the index of the last joker seen.
            if (c.card.rank == 13) toLeft = index
            if (rank == -10) {
                if (c.card.rank != 13) rank = if (c.card.rank == 12) -1 else c.card.rank
            } else if (c.card.rank == rank) return else if (c.card.rank != rank + 1) {
                if (c.card.rank == 13) ++rank
                else {
                    jokerIndex = index; rank = c.card.rank
                }
            } else rank = c.card.rank
            index++
        }
        if (jokerIndex != -1 && toLeft != jokerIndex) {
            val jokerCard = cards[toLeft]
            cards.removeAt(toLeft)
            // Removing an entry to the left of the gap shifts the gap's index down by one.
            cards.add(if (toLeft < jokerIndex) jokerIndex - 1 else jokerIndex, jokerCard)
        }
    }

    fun getPoints(): Int {
        val cInfo = ArrayList<Card>()
        for (c in cards) cInfo.add(c.card)
        return countPoints(cInfo)
    }

    fun release() {
    }

    fun getCanAddFlag(): MutableState<Boolean> {
        return canAddFlag
    }

    fun getEmptyFlag(): MutableState<Boolean> {
        return emptyFlag
    }

    /**
     * Places the card's box after the top and side padding, offset by one step for every card
     * before it in the list.
     */
    fun getCardRect(cardVM: CardViewModel): Rect {

        val box = getFrame()
        var top = box.top + MeldSpacing.topPadding() * scale
        var cBase = box.left + MeldSpacing.sidePadding() * scale
        val width = cardGap.width * scale
        val height = cardGap.height * scale

        if (cards.size > 1) {
            // Spreads the space left after padding and one card width evenly over the gaps; with
            // three or more cards, each step is capped at maxCardSpacing.
            var cGap = (box.width - 2 * MeldSpacing.sidePadding() * scale - width) / (cards.size - 1)
            // In compact mode the first step is cardSpacing and each later step is
            // compactCardSpacing.
            val compact = cGap < MeldSpacing.cardSpacing() * scale && cards.size >= 4
            if (compact) cGap = MeldSpacing.cardSpacing() * scale
            val targetGap = min(cGap, MeldSpacing.maxCardSpacing() * scale)

            var index = 0
            // A card that is not in the list gets a step for every card and lands past the last
            // one.
            for (c in cards) {
                if (cardVM != c) {
                    if (compact && index != 0) cBase += MeldSpacing.compactCardSpacing() * scale
                    else cBase += targetGap
                } else break
                index++
            }
        }

        return Rect(cBase, top, cBase + width, top + height)
    }

    fun getCards(): ArrayList<CardViewModel> = cards

    fun getCardInfos(): ArrayList<Card> {
        val cInfo = ArrayList<Card>()
        for (c in cards) cInfo.add(c.card)
        return cInfo
    }

    fun getOwnerSeat(): Int = ownerSeat
}
