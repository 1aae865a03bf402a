package rummy.ui

import app.card.CardViewModel
import p.a_2
import p.g1_2
import p.i
import p.o_2
import s0.a
import s0.f_2

class GameBoardViewModel{
    class MoveAnimation(
        private val cardViewModel: CardViewModel,
        private val gameBoardViewModel: GameBoardViewModel,
        private val cardWidth: Float,
        private val offsetX: Float,
        private val cardHeight: Float

    ) {
        suspend operator fun invoke() {
            // First value is minus half of cardSizeAnchor, plus half of cardWidth, plus offsetX;
            // second is half of cardHeight. E.g. anchor 100, width 60, offsetX 10, height 80 gives
            // (-10, 40).
            val deltaOffset: f_2 = a(
                (gameBoardViewModel.cardSizeAnchor / 2) * -1 + (cardWidth / 2)
                        + offsetX,
                cardHeight / 2
            )
            val cardOffset: a_2<f_2, o_2> =
                cardViewModel.motion.offsetAnimatable()
            cardOffset.u(deltaOffset)
        }
    }

    class MoveAnimationWithSpec(
        private val cardViewModel: CardViewModel,
        private val gameBoardViewModel: GameBoardViewModel,
        private val cardWidth: Float,
        private val offsetX: Float,
        private val cardHeight: Float,
        private val durationMillis: Int
        ) {
        suspend operator fun invoke() {
            // Same offset as in MoveAnimation; here it is passed on together with a spec built
            // from durationMillis.
            val deltaOffset: f_2 = a(
                (gameBoardViewModel.cardSizeAnchor / 2) * -1 + (cardWidth / 2)
                        + offsetX,
                cardHeight / 2
            )
            val cardOffset: a_2<f_2, o_2> =
                cardViewModel.motion.offsetAnimatable()
            val spec: g1_2<f_2> = i(durationMillis)
            cardOffset.f(
                deltaOffset,
                spec
            )
        }
    }

}
