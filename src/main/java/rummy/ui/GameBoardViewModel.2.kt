package rummy.ui

import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import game.board.GameBoard
import app.card.CardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Comparator

/**
 * GameBoardViewModel.kt
 *
 * Animates cards between the zones of the board (Draw, Discard, the other players and the hand).
 */

class GameBoardViewModel(private val modelCoroutineScope: CoroutineScope) {

    /**
     * Comparator to sort cards based on their `zIndex`.
     * Z-index ordering controls which cards visually overlap others.
     */
    class CardOrderComparator<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            // Throws ClassCastException for any element that is not a CardViewModel; equal zIndex
            // values compare as 0.
            return compareValues((a as CardViewModel).zIndex, (b as CardViewModel).zIndex)
        }
    }

    // ── Dimensions ────────────────────────────────────────────────────────────

    var screenWidth = 0f
    var screenHeight = 0f
    /**
     * These stay Rect.Zero until set, so Draw and Discard moves before that target Rect.Zero.
     */
    var drawBounds = Rect.Zero
    var discardBounds = Rect.Zero

    // ── Anims ─────────────────────────────────────────────────────────────────

    // Brings a card into the hand, either at once or with a tween of the given duration.
    private fun computeHand(
        card: CardViewModel,
        x: Float,
        y: Float,
        animated: Boolean,
        duration: Int,
        delayed: Boolean,
        delay: Int,
    ) {
        if (!animated) {
            // Each property gets its own coroutine so the snaps do not wait on one another.
            modelCoroutineScope.launch {
                card.animations.rotation.snapTo(0f)
            }
            modelCoroutineScope.launch {
                card.animations.scale.snapTo(1f)
            }
            modelCoroutineScope.launch {
                // Selected cards sit a little higher than the rest of the hand.
                card.animations.offset.snapTo(
                    Offset(x, y + (if (card.isSelected) -GameBoard.selectedOffset else 0f))
                )
            }
        } else {
            modelCoroutineScope.launch {
                // The delay is used only when delayed is true; otherwise all three tweens start at
                // once.
                card.animations.size.animateTo(
                    Size(GameBoard.cardSize.width, GameBoard.cardSize.height),
                    tween(duration, if (delayed) delay else 0),
                )
            }
            modelCoroutineScope.launch {
                card.animations.rotation.animateTo(0f, tween(duration, if (delayed) delay else 0))
            }
            modelCoroutineScope.launch {
                card.animations.scale.animateTo(1f, tween(duration, if (delayed) delay else 0))
            }
        }
    }

    // Flies a card to the hand position at full scale.
    private fun move(card: CardViewModel, duration: Int) {
        modelCoroutineScope.launch {
            card.animations.scale.animateTo(1f, tween(duration))
        }
        modelCoroutineScope.launch {
            card.animations.offset.animateTo(
                Offset(0f, screenHeight / 2 + GameBoard.cardSize.height / 2),
                tween(duration),
            )
        }
    }

    // Puts a card back at the place of its zone without animation.
    fun resumeDidEnd(card: CardViewModel, width: Float, height: Float) {
        modelCoroutineScope.launch {
            when (card.zone) {
                CardViewModel.Zone.CurrentPlayer -> {
                    card.animations.offset.snapTo(
                        Offset(0f, screenHeight / 2 + GameBoard.cardSize.height / 2)
                    )
                    // After the snap the zone becomes Hand, so a later call for this card falls
                    // into the else branch and leaves it where it is.
                    card.zone = CardViewModel.Zone.Hand
                }
                CardViewModel.Zone.Player1 -> {
                    // Centres the card on the first quarter of the width, just above the top edge;
                    // e.g. screenWidth 800, width 100 gives left 150, top -height.
                    val left = screenWidth / 4 - width / 2
                    val top = -height
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardViewModel.Zone.Player2 -> {
                    // Same as Player1 but centred on the third quarter; screenWidth 800, width 100
                    // gives left 550.
                    val left = 3 * (screenWidth / 4) - width / 2
                    val top = -height
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardViewModel.Zone.Player3 -> {
                    // Starts just past the right edge, half a card height down.
                    val left = screenWidth
                    val top = height / 2
                    card.moveTo(this@GameBoardViewModel, Rect(left, top, width + left, height + top), false, 0)
                }
                CardViewModel.Zone.Draw -> card.moveTo(this@GameBoardViewModel, drawBounds, false, 0)
                CardViewModel.Zone.Discard -> {
                    // Discard cards are shown face up, so the flag is set before the move.
                    card.isFaceDown = false
                    card.moveTo(this@GameBoardViewModel, discardBounds, false, 0)
                }
                else -> {}
            }
        }
    }

    // Moves a hand card vertically to the given height to show its selection state.
    fun select(card: CardViewModel, y: Float) {
        modelCoroutineScope.launch {
            card.animations.offset.animateTo(
                Offset(card.animations.offset.value.x, y),
                tween(200),
            )
        }
    }
}
