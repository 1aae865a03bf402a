package rummy.ui

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import game.board.GameBoard
import app.card.CardViewModel
import app.card.CardViewModel.CardZone
import meld.MeldBoard
import java.util.Comparator

class GameBoardViewModel {
    /**
     * This snaps the size to GameBoard.cardSize and leaves the offset unchanged.
     */
    class ComputeHandSuspend(private val card: CardViewModel) {
        suspend operator fun invoke() {
            card.motion.rectAnimatable.snapTo(Size(GameBoard.cardSize.width, GameBoard.cardSize.height))
        }
    }

    class DistributeTilesSuspend(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val cardWidth: Float,
        private val boardViewModel: MeldBoard?
    ) {
        suspend operator fun invoke() {
            when (card.position) {
                CardZone.CurrentPlayer -> {
                    // The height comes from GameBoard.cardSize, not from this class's cardHeight
                    // parameter.
                    card.motion.offsetAnimatable.snapTo(
                        targetValue = Offset(
                            0f,
                            board.handHeight / 2 +  GameBoard.cardSize.height / 2
                        )
                    )
                    // Only the current player's cards are moved into the hand
                    card.zone = CardZone.Hand
                }

                // Player1 and Player2 mirror each other at x = ∓anchor/4, sharing y = -(handHeight
                // + cardHeight)/2.
                CardZone.Player1 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            -board.cardSizeAnchor / 4,
                            -board.handHeight / 2 -  cardHeight / 2
                        )
                    )

                CardZone.Player2 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            board.cardSizeAnchor / 4,
                            -board.handHeight / 2 -  cardHeight / 2
                        )
                    )

                // This is the same target that MoveCenterDelayed and MoveCenterImmediate use.
                CardZone.Player3 ->
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            board.cardSizeAnchor / 2 + cardWidth / 2,
                            0f,
                        )
                    )

                CardZone.Draw -> run {
                    // boardViewModel must be non-null whenever a card is in the Draw zone, or the
                    // !! throws. Here height is the board rect height minus one card width.
                    val height = boardViewModel!!.boardRect.height - cardWidth
                    // This is a shared divisor that halves every term. For example, with anchor
                    // 400, cardWidth 60, boardRect height 300 and cardHeight 90, x = -200 + 30 +
                    // 120 = -50 and y = -45.
                    val width = 2f
                    card.isVisible = false
                    card.isReturned = true
                    card.motion.offsetAnimatable.snapTo(
                        Offset(
                            -(board.cardSizeAnchor / width) +
                                    cardWidth / width +
                                    height / width,
                            -(cardHeight / width)
                        )
                    )
                }

                else -> {}
            }
            // This runs for every zone, including the unmatched ones that keep their offset, so
            // every card ends at cardWidth x cardHeight.
            card.motion.rectAnimatable.snapTo(
                Size(
                    cardWidth,
                    cardHeight
                )
            )
        }
    }

    class MoveCenterDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardWidth: Float,
        private val menuLangAnim: Int,
    ) {
        suspend operator fun invoke() {
            // animateTo suspends until the tween of menuLangAnim ms ends, while the Immediate
            // variants jump at once.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    board.cardSizeAnchor / 2 + cardWidth / 2f,
                    0f,
                ),
                tween(menuLangAnim)
            )
        }
    }

    class MoveCenterImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardWidth: Float,
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                Offset(
                    board.cardSizeAnchor / 2 + cardWidth / 2F,
                    0f,
                )
            )
        }
    }

    class MoveLeftDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val animDuration: Int
    ) {
        suspend operator fun invoke() {
            // This is the same target as the Player1 branch in DistributeTilesSuspend.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    -(board.cardSizeAnchor / 4F),
                    -board.handHeight / 2F + -cardHeight / 2f
                ), tween(animDuration)
            )
        }
    }

    class MoveLeftImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                Offset(
                    -(board.cardSizeAnchor / 4F),
                    -(board.handHeight / 2F) + -cardHeight / 2f
                )
            )
        }
    }

    class MoveRightDelayed(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float,
        private val menuLangAnim: Int
    ) {
        suspend operator fun invoke() {
            // This is the same target as the Player2 branch in DistributeTilesSuspend.
            card.motion.offsetAnimatable.animateTo(
                Offset(
                    board.cardSizeAnchor / 4F,
                    -(board.handHeight / 2F) + -cardHeight / 2f
                ), tween(menuLangAnim)
            )
        }
    }
    class MoveRightImmediate(
        private val card: CardViewModel,
        private val board: GameBoardViewModel,
        private val cardHeight: Float
    ) {
        suspend operator fun invoke() {
            card.motion.offsetAnimatable.snapTo(
                targetValue = Offset(
                    board.cardSizeAnchor / 4,
                    -board.handHeight / 2 + -cardHeight / 2f
                )
            )
        }
    }

    class ResetAlphaDelayed(private val card: CardViewModel, private val delay : Int) {
        /**
         * This fades alpha to 0 over delay ms and returns when the fade ends.
         */
        suspend operator fun invoke() { card.motion.alphaAnimatable.animateTo(0f, tween(delay)) }
    }

    /**
     * This sorts by ascending displayOrder, and ties return 0.
     */
    object ComparatorByDisplayOrder : Comparator<CardViewModel> {
        override fun compare(o1: CardViewModel, o2: CardViewModel): Int =
            compareValues(o1.card.displayOrder, o2.card.displayOrder)
    }

    /**
     * This sorts by ascending zIndex.
     */
    object ComparatorByPosition : Comparator<CardViewModel> {
        override fun compare(o1: CardViewModel, o2: CardViewModel): Int =
            compareValues(o1.zIndex, o2.zIndex)
    }
}
