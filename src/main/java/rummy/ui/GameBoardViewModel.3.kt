package rummy.ui

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import game.board.GameBoard
import app.card.CardViewModel
import app.rummy.OnlineGameDeal
import game.GameManager
import kotlin.jvm.internal.Ref
import meld.BoardScale

class GameBoardViewModel {


	suspend fun CardViewModel.computeHandContinuation(tx: Float, offset: Float, duration: Int, sequence: Boolean, Index: Int) {
		// A selected card sits raised by one card spacing; in sequence mode the delay in
		// milliseconds is the index itself, which staggers the cards.
		motion.offset.animateTo(Offset(tx, offset + (if (this.isSelected) -GameBoard.cardSpacing else 0f)), tween(duration, delayMillis = if(sequence) Index else 0))
	}

	suspend fun CardViewModel.throwHandContinuation(rot: Double) {
		motion.rotation.snapTo(rot.toFloat())
	}

	suspend fun CardViewModel.didDragContinuation() {
		val s = GameBoard.cardSize
		motion.size.snapTo(
			Size(s.width*BoardScale.cardScale,s.height*BoardScale.cardScale)
		)
	}

	suspend fun CardViewModel.didDragMoveContinuation(didScale: Boolean, dragx: Int, dragy: Int) {
		var dx = 0f
		var dy = 0f
		if (didScale != this.didScale) {
			// When the scale state differs from the card's own, shift by half the size lost to
			// scaling so the card stays centered; width 100 at scale 0.8 gives dx = 10.
			dx = (GameBoard.cardSize.width-GameBoard.cardSize.width*BoardScale.cardScale)/2
			dy = (GameBoard.cardSize.height-GameBoard.cardSize.height*BoardScale.cardScale)/2
		}
		val mx = motion.offset.value.x + dragx - dx
		val my = motion.offset.value.y + dragy - dy
		motion.offset.snapTo(Offset(mx, my))
	}

	class HandTileComparator : Comparator<CardViewModel> {
		/**
		 * Cards sort by ascending zIndex.
		 */
		override fun compare(o1: CardViewModel, o2: CardViewModel): Int = compareValues(o1.zIndex, o2.zIndex)
	}

	// A drop over the top area discards the card if allowed; anywhere else it is laid off onto the melds.
	private fun dragDidStopContinuation(placement: Ref.ObjectRef<Rect>, game: OnlineGameDeal, card: CardViewModel) {
		when {
			placement.element.overlaps(topBounds) -> {
				if (game.canDiscard() && game.discardCard(card.card)) {
					card.setPosition(CardViewModel.CardZone.Discard)
				} else {
					card.motion.setDragOffset(d2.l_2.b.a())
				}
			}
			else ->
				if (!game.tryLayOffCards(listOf(card), placement.element)) game.meldBoard?.setLocked(false)
		}
		(GameManager.instance.viewModel as GameViewModel).drawHighlight.value = false
		// The drag offset is reset on every path, including a successful discard or lay-off.
		card.motion.setDragOffset(d2.l_2.b.a())
		arrangeCards(animated = false, delay = 150)
	}

	suspend fun CardViewModel.move10Continuation() {
		motion.alpha.snapTo(1f)
	}

	suspend fun CardViewModel.move11Continuation() {
		motion.rotation.snapTo(0f)
	}

	suspend fun CardViewModel.move12Continuation() {
		motion.offset.snapTo(Offset(0f, handHeight/2 + GameBoard.cardSize.height/2))
	}

	suspend fun CardViewModel.move13Continuation(pWidth: Float, xAdj: Float, centerReduction: Float, Index: Int) {
		// Index is used as the tween duration in milliseconds here, not as a delay.
		motion.offset.animateTo(Offset(-(cardSizeAnchor/2) + pWidth / 2 + xAdj, -(centerReduction/ 2)),
			tween(Index))
	}

	suspend fun CardViewModel.move14Continuation(pWidth: Float, xAdj: Float, centerReduction: Float) {
		motion.offset.snapTo(Offset(-(cardSizeAnchor/2) + pWidth / 2 + xAdj, -(centerReduction / 2)))
	}

}
