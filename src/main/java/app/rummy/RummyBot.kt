/*
 * Drives a computer rummy player: it chooses between stock and discard-pile draws, decides whether
 * to lay down an opening layout, play a meld or add to a table meld, and picks a discard. Each
 * turn rolls against drawThreshold to choose the easy or the hard path. Both paths build candidate
 * melds with buildMelds, combine card-disjoint ones with enumerateLayouts, and rate layouts by
 * total points and whether they hold a run. A chosen opening layout is kept in pendingMelds and
 * played one meld per playTurn call before anything else. Every move goes out as a GameEvent
 * applied to the current deal, and drawCount, which isSafeToLayDown reads, is reset only by
 * updateKnownCounts.
 */
package app.rummy

import app.card.CardViewModel
import app.viewmodel.AppViewModel
import engine.ActionType
import engine.GameEvent
import engine.GameManager
import game.board.Card
import kotlin.math.max
import meld.MeldViewModel
import rummy.ui.GameViewModel
import game.board.Hand
import app.rummy.OnlineGameDeal as GameDeal

class RummyBot(private val player: GamePlayer) {
    /**
     * One RoundState per other seat, filled by init; updateKnownCounts restarts each one.
     */
    private val opponents = ArrayList<RoundState>()
    /**
     * For each order 0..13, the total count held by all other players, rebuilt by
     * updateKnownCounts.
     */
    private val opponentCardCounts = ArrayList<Int>()
    /**
     * Draws made since the last updateKnownCounts; isSafeToLayDown stops holding back once this
     * passes 8.
     */
    private var drawCount = 0
    /**
     * Queue of melds to lay down, set by canUseCard, playEasy and playHard; playTurn drains it one
     * meld per call before any other move.
     */
    var pendingMelds = ArrayList<ArrayList<Card>>()
    /**
     * Compared with a roll of 0..100 inclusive; a roll above it draws from stock and plays easy. A
     * threshold of 14 gives 86 of 101 rolls.
     */
    // From the AI level of the settings: easy plays easy almost always, hard never.
    @JvmField var drawThreshold = intArrayOf(0, GameManager.instance.handSize, 100)[AppViewModel.instance.settingsViewModel.aiLevel().value]

    /**
     * Replaces the settings value; it governs both the stock or discard choice in drawCard and the
     * easy or hard choice in playTurn.
     */
    fun setDrawThreshold(threshold: Int) {
        drawThreshold = threshold
    }

    init {
        // Walks the seats after this one and wraps around, so seat 2 of 4 yields opponents 3, 0,
        // 1.
        var i = (player.seat + 1) % player.playerCount
        while (i != player.seat) {
            opponents.add(RoundState(i))
            i = (i + 1) % player.playerCount
        }
    }

    // Rates how well two cards combine: 0 = not at all, 4 = adjacent cards of the same suit
    fun scorePair(card1:Card, card2:Card):Int {
        // A card never pairs with itself, so callers can score a card against the whole hand,
        // itself included.
        if (card1==card2) {
            return 0
        }
        // Same rank: two rank-8 cards score 2, two rank-3 cards score 1.
        if (card1.rank()==card2.rank()) {
            return if (card1.rank()>6) 2 else 1
        }
        if (card1.suit()==card2.suit()) {
            // A rank 12 or rank 0 in either card halves a neighbour's value: same-suit ranks 4 and
            // 5 score 4, ranks 0 and 1 score 2.
            val wildCard = card1.rank() == 12 || card2.rank() == 12 ||
                    (card1.rank() == 0 || card2.rank() == 0)
            val sure = if (wildCard) 2 else 4
            if (card1.rank()==card2.rank()+1 || card1.rank()==card2.rank()-1) {
                return sure
            }
            // Ranks 12 and 0 count as neighbours, and 12 and 1 as a one-gap pair, both at 2.
            if ((card1.rank()==12 && card2.rank()==0) || (card1.rank()==0 && card2.rank()==12)) {
                return 2
            }
            // A one-rank gap in the same suit, such as 4 and 6, scores 2.
            if (card1.rank()==card2.rank()+2 || card1.rank()==card2.rank()-2) {
                return 2
            }
            if ((card1.rank()==12 && card2.rank()==1) || (card1.rank()==1 && card2.rank()==12)) {
                return 2
            }
        }
        // Different rank and suit, or the same suit more than two ranks apart, scores 0.
        return 0
    }

    /**
     * Takes the next queued meld and plays it as a new meld; the rest wait for later playTurn
     * calls. removeFirst throws on an empty list, which is why playTurn checks the queue before
     * calling.
     */
    fun playPendingMelds() {
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return
        }
        val cards = pendingMelds.removeFirst()
        // An empty meld is skipped: the next one is tried, or the turn ends in a discard once the
        // queue is spent.
        if (cards.isEmpty()) {
            if (pendingMelds.isEmpty()) {
                discardEasy(ArrayList())
            }
            else {
                playPendingMelds()
            }
            return
        }
        // Playing to nextMeldIndex, instead of an existing meld's groupId, lays the cards down as
        // a new meld.
        val meldIndex = deal.meldBoard!!.nextMeldIndex
        GameManager.instance.deal.applyEvent(GameEvent(ActionType.Play,
                player.seat, meldIndex, cards))
    }

    /**
     * Discards a random card from tiers of hand cards, passing to a weaker tier when a tier is
     * empty or a roll skips it. Cards found in allMelds are spared from tiers 0 to 2, and jokers
     * are never put in a tier. Tier 0 holds cards with a same kind and suit twin plus cards with
     * no link, tier 1 adds weakly linked cards, tier 2 holds every card outside allMelds and tier
     * 3 every non-joker.
     */
    fun discardEasy(allMelds:ArrayList<ArrayList<Card>>) {
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return
        }
        if (GameConfig.isDebugMode) {
            print("======== discard easy ========")
            print(player.hand.cards)
        }
        // A var because it is later replaced by whichever tier is chosen.
        var discardableCards0 = ArrayList<Card>()
        val discardableCards1 = ArrayList<Card>()
        val discardableCards2 = ArrayList<Card>()
        val discardableCards3 = ArrayList<Card>()
        for (card in player.hand.cards) {
            if (card.kind() == Card.CardKind.Joker) {
                continue
            }
            // A card is added once per matching twin, so a card with two twins is twice as likely
            // to be drawn from tier 0.
            for (card2 in player.hand.cards) {
                if (card2 != card && card2.kind() == card.kind() && card2.suit() == card.suit()) {
                    discardableCards0.add(card)
                }
            }
            var used = false
            for (melds in allMelds) {
                for (card2 in melds) {
                    if (card == card2) {
                        used = true
                        break
                    }
                }
                if (used) {
                    break
                }
            }
            if (!used) {
                discardableCards2.add(card)
                // Keeps the best single link and stops at a perfect 4; a same-rank partner of rank
                // 3 alone gives 1.
                var bestScore = 0
                for (card2 in player.hand.cards) {
                    val score = scorePair(card, card2)
                    if (score == 4) {
                        bestScore = 4
                        break
                    }
                    if (score > bestScore) {
                        bestScore = score
                    }
                }
                // A card without a perfect neighbour gains 2 for each table meld of 3+ cards that
                // would accept it, so any such fit keeps it out of tiers 0 and 1.
                if (bestScore != 4) {
                    val modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                        position = CardViewModel.CardZone.Waiting, card = card)
                    for (meld in deal.meldBoard!!.melds) {
                        // previewAdd returning the very card offered means the meld rejects it.
                        if (meld.cards.size >= 3 && meld.previewAdd(modelCard) != modelCard) {
                            bestScore += 2;
                        }
                    }
                }
                if (bestScore == 0) {
                    discardableCards0.add(card)
                    discardableCards1.add(card)
                }
                else if (bestScore == 1) {
                    discardableCards1.add(card)
                }
            }
            discardableCards3.add(card)
        }
        // Tier 0 is used unless it is empty or a 1-in-3 roll skips it; each later tier is taken
        // with a 2-in-3 roll if it has cards. The last resort is the whole hand, jokers included.
        if (discardableCards0.isEmpty() ||
            (0 until 3).random()==0) {
            if (GameConfig.isDebugMode) {
                print("0 empty")
            }
            if (!discardableCards1.isEmpty() &&
                (0 until 3).random()!=0) {
                discardableCards0 = discardableCards1
            }
            else {
                if (GameConfig.isDebugMode) {
                    print("1 empty")
                }
                if (!discardableCards2.isEmpty() &&
                    (0 until 3).random()!=0) {
                    discardableCards0 = discardableCards2
                }
                else {
                    if (GameConfig.isDebugMode) {
                        print("2 empty")
                    }
                    if (!discardableCards3.isEmpty() &&
                        (0 until 3).random()!=0) {
                        discardableCards0 = discardableCards3
                    }
                    else {
                        if (GameConfig.isDebugMode) {
                            print("3 empty")
                        }
                        discardableCards0 = player.hand.cards
                    }
                }
            }
        }
        // Only an empty hand gets here, since each tier is chosen only when it has cards.
        if (discardableCards0.size == 0) {
            return
        }
        val randomSelected = (0 until max(1, discardableCards0.size)).random()
        if (GameConfig.isDebugMode) {
            print("discarded card: " + discardableCards0[randomSelected].label())
        }
        // The -1 meld index marks this Play as the discard.
        GameManager.instance.deal.applyEvent(GameEvent(ActionType.Play,
                player.seat, -1, discardableCards0[randomSelected]))
    }

    /**
     * Unlike discardEasy there is no tier skipping: the lowest non-empty of five tiers is used,
     * then a random card among the first third of that tier sorted by rank. Tier 0 holds twins and
     * unlinked cards, tiers 1 to 3 hold cards by link score, and tier 4 holds cards used in
     * allMelds.
     */
    fun discardHard(allMelds:ArrayList<ArrayList<Card>>) {
        if (GameConfig.isDebugMode) {
            print("======== discard hard ========")
            print(player.hand.cards)
        }
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return
        }
        var discardableCards0 = ArrayList<Card>()
        val discardableCards1 = ArrayList<Card>()
        val discardableCards2 = ArrayList<Card>()
        val discardableCards3 = ArrayList<Card>()
        val discardableCards4 = ArrayList<Card>()
        val handPoints = player.calculateHandValue(true)
        for (card in player.hand.cards) {
            if (card.kind() == Card.CardKind.Joker) {
                continue
            }
            // For unopened hands of 14+ cards worth under openingPoints + 5 points, ranks 7 and up
            // skip the duplicate check. If they lie outside every meld, they are forced to score 4
            // and land in tier 3.
            val keepForOpening = handPoints < GameManager.instance.rule.openingPoints + 5 &&
                player.hand.cards.size >= 14 && card.rank() >= 7
            // A card with a same kind and suit twin goes to tier 0 and skips the rest of the
            // scoring.
            if (!keepForOpening) {
                var addedToDiscard0 = false
                for (card2 in player.hand.cards) {
                    if (card2==card) {
                        continue
                    }
                    if (card2.kind()==card.kind() && card2.suit()==card.suit()) {
                        discardableCards0.add(card)
                        if (GameConfig.isDebugMode) {
                            print(card.label() + " -> discardableCards0")
                        }
                        addedToDiscard0 = true
                        break
                    }
                }
                if (addedToDiscard0) {
                    continue
                }
            }
            var used = false
            for (melds in allMelds) {
                for (card2 in melds) {
                    // a joker ends the scan of this meld and drops any match found in it
                    if (card2.kind()==Card.CardKind.Joker) {
                        used = false
                        break
                    }
                    if (card == card2) {
                        used = true
                    }
                }
                if (used) {
                    break
                }
            }
            if (!used) {
                // Links are summed here rather than maximised: two 1-point partners give 2, and a
                // perfect neighbour still caps the score at 4.
                var bestScore = 0
                for (card2 in player.hand.cards) {
                    if (card2.kind()==Card.CardKind.Joker) {
                        continue
                    }
                    val score = scorePair(card, card2)
                    if (score == 4) {
                        bestScore = 4
                        break
                    }
                    bestScore += score
                }
                // Each table meld of 3+ cards that would accept the card adds 2, so a summed 3
                // plus one fit reaches tier 3.
                if (bestScore < 4) {
                    val modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                        position = CardViewModel.CardZone.Waiting, card = card)
                    for (meld in deal.meldBoard!!.melds) {
                        if (meld.cards.size >= 3 && meld.previewAdd(modelCard) != modelCard) {
                            bestScore += 2
                        }
                    }
                }
                if (keepForOpening) {
                    bestScore = 4
                }
                // Any score above 2, including those over 4, lands in tier 3.
                when (bestScore) {
                    0 -> {
                        discardableCards0.add(card)
                        if (GameConfig.isDebugMode) {
                            print(card.label() + " -> discardableCards0 - 2")
                        }
                    }
                    1 -> {
                        discardableCards1.add(card)
                        if (GameConfig.isDebugMode) {
                            print(card.label() + " -> discardableCards1")
                        }
                    }
                    2 -> {
                        discardableCards2.add(card)
                        if (GameConfig.isDebugMode) {
                            print(card.label() + " -> discardableCards2")
                        }
                    }
                    else -> {
                        discardableCards3.add(card)
                        if (GameConfig.isDebugMode) {
                            print(card.label() + " -> discardableCards3")
                        }
                    }
                }
            }
            else {
                discardableCards4.add(card)
                if (GameConfig.isDebugMode) {
                    print(card.label() + " -> discardableCards4")
                }
            }
        }
        // The first non-empty tier wins; the whole hand is used only when all five are empty.
        if (discardableCards0.isEmpty()) {
            if (GameConfig.isDebugMode) {
                print("discardableCards0 empty")
            }
            if (discardableCards1.isEmpty()) {
                if (GameConfig.isDebugMode) {
                    print("discardableCards1 empty")
                }
                if (discardableCards2.isEmpty()) {
                    if (GameConfig.isDebugMode) {
                        print("discardableCards2 empty")
                    }
                    if (discardableCards3.isEmpty()) {
                        if (GameConfig.isDebugMode) {
                            print("discardableCards3 empty")
                        }
                        if (discardableCards4.isEmpty()) {
                            if (GameConfig.isDebugMode) {
                                print("discardableCards4 empty")
                            }
                            discardableCards0 = player.hand.cards
                        }
                        else {
                            discardableCards0 = discardableCards4
                        }
                    }
                    else {
                        discardableCards0 = discardableCards3
                    }
                }
                else {
                    discardableCards0 = discardableCards2
                }
            }
            else {
                discardableCards0 = discardableCards1
            }
        }
        if (discardableCards0.size == 0) {
            return
        }
        val randomSelection: ArrayList<Card>
        // Opened or shorter hands sort high ranks first, so higher cards tend to be discarded; an
        // unopened hand of 14+ sorts low ranks first and keeps its higher cards.
        if (player.isOpened || player.hand.cards.size < 14) {
            randomSelection = ArrayList(discardableCards0.sortedWith { c1, c2 -> c1.rank() compareTo c2.rank() }.reversed())
        }
        else {
            randomSelection = ArrayList(discardableCards0.sortedWith { c1, c2 -> c1.rank() compareTo c2.rank() })
        }
        // Picks within the first third: 7 cards give index 0 or 1, and fewer than 6 cards give
        // only index 0.
        val randomSelected = (0 until max(1, randomSelection.size/3)).random()
        if (GameConfig.isDebugMode) {
            print("discarded card: " + randomSelection[randomSelected].label())
        }
        GameManager.instance.deal.applyEvent(GameEvent(ActionType.Play,
            player.seat, -1, randomSelection[randomSelected]))
    }

    /**
     * Decides whether the card on top of the discard pile is worth taking; for an unopened hand of
     * 14+ cards it may also fill pendingMelds.
     */
    fun canUseCard(card:Card?):Boolean {
        if (card == null) {
            return false
        }
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return false
        }
        // The card itself is not in pool; bestLayout receives it as the mandatory card.
        var pool = ArrayList(player.hand.cards)
        // An unopened hand of 14+ cards takes the card only if it completes a layout that has a
        // run, reaches openingPoints points and is rejected by isSafeToLayDown. That layout is stored
        // so the next playTurn lays it down.
        if (!player.isOpened && player.hand.cards.size >= 14) {
            val layouts = bestLayout(pool, card)
            var containsRun = false
            var pointSum = 0
            for (melds in layouts) {
                pointSum += MeldViewModel.countPoints(melds)
                containsRun = containsRun || MeldViewModel.isRun(melds)
            }
            if (containsRun && pointSum >= GameManager.instance.rule.openingPoints
                && !isSafeToLayDown(layouts)) {
                pendingMelds = layouts
                return true
            }
            return false
        }
        else {
            // An opened or shorter hand takes a card that any non-empty table meld would accept.
            for (meld in deal.meldBoard!!.melds) {
                if (meld.cards.isEmpty()) {
                    continue
                }
                val modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                    position = CardViewModel.CardZone.Waiting, card = card)
                if (meld.previewAdd(modelCard) != modelCard) {
                    return true
                }
            }
        }
        // Otherwise the card is taken only if it forms, with hand cards, a layout that holds a run
        // and scores points; bestLayout returns an empty list when none exists.
        var layouts = bestLayout(pool, card)
        return layouts.size != 0
    }

    /**
     * Lists every way to extend layout with melds from `from` that share no card with it, keeping
     * each result at maxCards cards or fewer. The input layout is the first result, and each
     * recursion sees only the candidates after the current one, so every combination appears once.
     * For candidates [A, B, C] where A and B share a card, the results are [], [A], [A,C], [B],
     * [B,C], [C]. The count grows exponentially with the number of disjoint candidates.
     */
    fun enumerateLayouts(layout:ArrayList<ArrayList<Card>>,
                         from:ArrayList<ArrayList<Card>>, maxCards:Int):ArrayList<ArrayList<ArrayList<Card>>> {
        val result = arrayListOf(layout)
        if (from.isEmpty()) {
            return result
        }
        val context = ArrayList(from)
        while (!context.isEmpty()) {
            val melds = context[0]
            context.removeAt(0)
            var canAdd = true
            // Only cards already in layout are compared, so overlapping candidates can both
            // appear, just never in the same result.
            for (cards in layout) {
                for (card1 in cards) {
                    for (card2 in melds) {
                        if (card2 == card1) {
                            canAdd = false
                            break
                        }
                    }
                    if (!canAdd) {
                        break
                    }
                }
                if (!canAdd) {
                    break
                }
            }
            if (canAdd) {
                var updatedLayout = ArrayList(layout)
                updatedLayout.add(melds)
                var selectedCards = 0
                for (melds in updatedLayout) {
                    selectedCards += melds.size
                }
                // A layout over the limit is dropped together with all its extensions, since
                // extending only adds cards.
                if (selectedCards <= maxCards) {
                    result.addAll(enumerateLayouts(updatedLayout, context, maxCards))
                }
            }
        }
        return result
    }

    /**
     * Depth-first search for melds of 3+ cards: each card of `from` is tried on a copy of meld,
     * and on success the search continues with the cards after it, so cards join in list order.
     * Every intermediate meld of 3+ cards is recorded as a list of Cards, so one long run yields
     * several nested candidates.
     */
    fun buildMelds(meld:MeldViewModel, from:ArrayList<Card>):ArrayList<ArrayList<Card>> {
        val result = ArrayList<ArrayList<Card>>()
        val context = ArrayList(from)
        while (!context.isEmpty()) {
            val card = context[0]
            context.removeAt(0)
            val updatedMeld = MeldViewModel(meld)
            val modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                position = CardViewModel.CardZone.Waiting, card = card)
            // Getting the offered card back means rejection; any other non-null result is a card
            // pushed out, which is taken off and offered again.
            val replacedCard = updatedMeld.tryAddCard(modelCard)
            if (replacedCard != modelCard) {
                if (replacedCard != null) {
                    updatedMeld.removeCard(replacedCard, false)
                    updatedMeld.tryAddCard(replacedCard)
                }
                if (updatedMeld.cards.size >= 3) {
                    result.add(updatedMeld.getCardInfos())
                }
                if (!context.isEmpty()) {
                    result.addAll(buildMelds(updatedMeld, context))
                }
            }
        }
        return result
    }

    /**
     * Returns the highest-point layout that contains a run, or an empty list if none. Cards are
     * tried from high rank down, and with a mandatoryCard every candidate meld grows from a meld
     * that already holds it. A layout may use at most cards.size - 1 cards, so at least one card
     * stays outside; ties keep the earlier layout and zero-point layouts are never chosen.
     */
    fun bestLayout(cards:ArrayList<Card>, mandatoryCard:Card?):ArrayList<ArrayList<Card>> {
        val sortedCards = ArrayList(cards.sortedWith
            { c1, c2 -> c1.rank() compareTo c2.rank() }.reversed())
        val meld = MeldViewModel()
        if (mandatoryCard != null) {
            meld.tryAddCard(CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                position = CardViewModel.CardZone.Waiting, card = mandatoryCard))
        }
        val layout = buildMelds(meld, sortedCards)
        val layouts = enumerateLayouts(ArrayList(), layout, cards.size - 1)
        var bestLayout = ArrayList<ArrayList<Card>>()
        var bestPoints = 0
        for (melds in layouts) {
            var containsRun = false
            var pointSum = 0
            for (melds in melds) {
                pointSum += MeldViewModel.countPoints(melds)
                containsRun = containsRun || MeldViewModel.isRun(melds)
            }
            if (containsRun && pointSum > bestPoints) {
                bestLayout = melds
                bestPoints = pointSum
            }
        }
        return bestLayout
    }

    /**
     * Rebuilds opponentCardCounts as the sum of every other player's nbCardsByOrder for orders
     * 0..13, then restarts each RoundState with that opponent's hand size, this player's own
     * counts and the totals. It also resets drawCount; nbCardsByOrder needs at least 14 entries.
     */
    fun updateKnownCounts() {
        opponentCardCounts.clear()
        drawCount = 0
        for(order in 0..13) {
            var count = 0
            for (otherPlayer in GameManager.instance.deal.players) {
                if (otherPlayer.seat == player.seat) {
                    continue
                }
                count += otherPlayer.hand.nbCardsByOrder[order]
            }
            opponentCardCounts.add(count)
        }
        for(opponent in opponents) {
            // opponent.index is the seat stored by init, used directly as an index into
            // getHands().
            val count = GameManager.instance.deal.getHands()[opponent.index].cards.size
            opponent.startRound(count, player.hand.nbCardsByOrder, opponentCardCounts)
        }
    }

    /**
     * A roll above drawThreshold takes from stock (source 0). Otherwise the top discard is taken
     * (source 1) only if canUseCard approves it, which may also queue an opening layout. drawCount
     * rises on every call.
     */
    fun drawCard() {
        if (GameConfig.isDebugMode) {
            print("draw")
        }
        val draw = IntRange(0,100).random() > drawThreshold
        drawCount++
        if (draw) {
            GameManager.instance.deal.applyEvent(GameEvent(ActionType.Draw, player.seat, 0))
        }
        else {
            // An empty pile gives null, which canUseCard rejects.
            val topDiscardedCard: CardViewModel? = (GameManager.instance.viewModel as GameViewModel).discardPile.lastOrNull()
            if (canUseCard(topDiscardedCard?.card)) {
                GameManager.instance.deal.applyEvent(GameEvent(ActionType.Draw, player.seat, 1))
            }
            else {
                GameManager.instance.deal.applyEvent(GameEvent(ActionType.Draw, player.seat, 0))
            }
        }
    }

    /**
     * Queued melds come first. Otherwise a new roll, separate from the one in drawCard, picks easy
     * or hard play, so one turn can draw one way and play the other.
     */
    fun playTurn() {
        if (!pendingMelds.isEmpty()) {
            playPendingMelds()
            return
        }
        if (IntRange(0,100).random()>drawThreshold)
            playEasy()
        else
            playHard()
    }

    /**
     * Follows the same move order as playHard, but each optional move happens only on a 2-in-3
     * roll unless a card in deal.mustPlay is in hand. If nothing is played, the turn ends with
     * discardEasy, which spares the cards of the candidate melds.
     */
    fun playEasy() {
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return
        }
        // With one card left the turn is only a discard.
        if (player.hand.cards.size == 1) {
            discardEasy(ArrayList())
            return
        }
        var sortedCards = ArrayList(player.hand.cards
            .sortedWith { c1, c2 -> c1.rank() compareTo c2.rank() }.reversed())
        val layouts = buildMelds(MeldViewModel(), sortedCards)
        // True when any card listed in deal.mustPlay is still in hand; it forces the optional
        // plays below.
        val mustPlay = deal.mustPlay.any { sortedCards.contains(it) }
        // An unopened hand of 14+ cards plays only a full opening layout with a run worth at least
        // openingPoints; otherwise it goes straight to the discard.
        if (!player.isOpened && player.hand.cards.size >= 14) {
            val list = enumerateLayouts(ArrayList(), layouts, player.hand.cards.size - 1)
            var bestLayout = ArrayList<ArrayList<Card>>()
            var bestPoints = 0
            for (melds in list) {
                var containsRun = false
                var pointSum = 0
                for (melds in melds) {
                    pointSum += MeldViewModel.countPoints(melds)
                    containsRun = containsRun || MeldViewModel.isRun(melds)
                }
                if (containsRun && pointSum > bestPoints) {
                    bestLayout = melds
                    bestPoints = pointSum
                }
            }
            if (bestPoints >= GameManager.instance.rule.openingPoints && !bestLayout.isEmpty() &&
                ((0 until 3).random()!=0 || mustPlay)) {
                pendingMelds = bestLayout
                playPendingMelds()
                return
            }
        }
        else {
            if ((0 until 3).random()!=0 || mustPlay) {
                var selectedMeld: ArrayList<Card>? = layouts.firstOrNull()
                // The first candidate is laid as a new meld only if at least one card stays in
                // hand.
                if (selectedMeld != null && selectedMeld.size < player.hand.cards.size) {
                    val meldIndex = deal.meldBoard!!.nextMeldIndex
                    deal.applyEvent(GameEvent(ActionType.Play, player.seat,
                        meldIndex, selectedMeld))
                    return
                }
                // Cards are tried from high rank down; the first table meld that accepts one gets
                // it, and any card it would push out is sent with the event as selectedMeld.
                for (card in sortedCards) {
                    var modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                        position = CardViewModel.CardZone.Waiting, card = card)
                    for (meld in deal.meldBoard!!.melds) {
                        if (meld.cards.isEmpty()) {
                            continue
                        }
                        val result = meld.previewAdd(modelCard)
                        if (result != modelCard) {
                            selectedMeld = if (result != null) arrayListOf(result.card) else null
                            val selectedCard = arrayListOf(card)
                            deal.applyEvent(
                                GameEvent(
                                    ActionType.Play, player.seat,
                                    meld.groupId, selectedCard, selectedMeld
                                )
                            )
                            return
                        }
                    }
                }
                if (GameConfig.isDebugMode) {
                    print("no card playable : " + sortedCards)
                }
            }
        }
        // Reached when nothing was played; layouts marks which cards to spare.
        discardEasy(layouts)
        return
    }

    /**
     * Deterministic counterpart of playEasy. An unopened hand of 14+ cards lays down its best
     * run-bearing layout of at least openingPoints only when isSafeToLayDown returns false.
     * Otherwise it plays the first candidate meld or the first table-meld fit, and discards with
     * discardHard when it can do neither.
     */
    fun playHard() {
        val deal = GameManager.instance.deal as GameDeal
        if (deal.meldBoard == null) {
            return
        }
        if (player.hand.cards.size == 1) {
            discardHard(ArrayList())
            return
        }
        var sortedCards = ArrayList(player.hand.cards
            .sortedWith { c1, c2 -> c1.rank() compareTo c2.rank() }.reversed())
        val layouts = buildMelds(MeldViewModel(), sortedCards)
        if (!player.isOpened && player.hand.cards.size >= 14) {
            val list = enumerateLayouts(ArrayList(), layouts, player.hand.cards.size - 1)
            var bestLayout = ArrayList<ArrayList<Card>>()
            var bestPoints = 0
            for (melds in list) {
                var containsRun = false
                var pointSum = 0
                for (melds in melds) {
                    pointSum += MeldViewModel.countPoints(melds)
                    containsRun = containsRun || MeldViewModel.isRun(melds)
                }
                if (containsRun && pointSum > bestPoints) {
                    bestLayout = melds
                    bestPoints = pointSum
                }
            }
            if (bestPoints >= GameManager.instance.rule.openingPoints && !isSafeToLayDown(bestLayout)) {
                pendingMelds = bestLayout
                playPendingMelds()
                return
            }
        }
        else {
            var selectedMeld: ArrayList<Card>? = layouts.firstOrNull()
            if (selectedMeld != null && selectedMeld.size < player.hand.cards.size) {
                val groupId = deal.meldBoard!!.nextMeldIndex
                deal.applyEvent(GameEvent(ActionType.Play, player.seat,
                    groupId, selectedMeld))
                return
            }
            for (card in sortedCards) {
                var modelCard = CardViewModel(id = 0, transformation = CardViewModel.CardMotion(),
                    position = CardViewModel.CardZone.Waiting, card = card)
                for (meld in deal.meldBoard!!.melds) {
                    if (meld.cards.isEmpty()) {
                        continue
                    }
                    val result = meld.previewAdd(modelCard)
                    if (result != modelCard) {
                        selectedMeld = if (result != null) arrayListOf(result.card) else null
                        val selectedCard = arrayListOf(card)
                        deal.applyEvent(GameEvent(ActionType.Play, player.seat,
                            meld.groupId, selectedCard, selectedMeld))
                        return
                    }
                }
            }
        }
        discardHard(layouts)
        return
    }

    // Scores the cards left outside the layout; cards without any link count double
    fun isSafeToLayDown(layout:ArrayList<ArrayList<Card>>):Boolean {
        // Returns true to hold the layout back, since callers lay down only on false. Once any
        // player has opened, it returns false.
        for (player in GameManager.instance.deal.players) {
            if ((player as GamePlayer).isOpened) {
                return false
            }
        }
        // After 8 draws since updateKnownCounts it stops holding back.
        if (drawCount > 8) {
            return false
        }
        // pool keeps only the hand cards that lie outside the layout.
        var pool = ArrayList(player.hand.cards)
        var i = 0
        while (i < pool.size) {
            var used = false
            val card = pool[i]
            for (cardList in layout) {
                used = used || cardList.contains(card)
                if (used) {
                    break
                }
            }
            if (used) {
                pool.removeAt(i)
                continue
            }
            i++
        }
        // A single leftover card returns false; an empty pool scores 0 and returns true.
        if (pool.size == 1) {
            return false
        }
        var score = 0
        for (card in pool) {
            var pairFound = pool.any { scorePair(card,it)!=0 }
            if (!pairFound) {
                for (meld in layout) {
                    // Each layout meld is checked at its first and last cards, and a card whose
                    // rank lies between them is skipped for that meld.
                    val minCard = meld[0]
                    val maxCard = meld[meld.size-1]
                    if (card.rank()>=minCard.rank() &&
                        card.rank()<=maxCard.rank())
                        continue
                    if (scorePair(card,minCard)!=0 ||
                        scorePair(card,maxCard)!=0) {
                        pairFound = true
                        break
                    }
                }
            }
            if (pairFound) {
                score++
            }
            else {
                score += 2
            }
        }
        // The limit shrinks with draws: at drawCount 3 it is 12, so five linked leftovers (score
        // 5) return true and six unlinked ones (score 12) return false; at drawCount 8 the limit
        // is 2, so two linked leftovers already return false.
        return score < (9 - drawCount) * 2
    }
}
