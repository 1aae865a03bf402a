package app.card

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.compose.ui.unit.IntOffset
import game.board.Card
import game.board.GameBoard
import engine.GameManager
import kotlinx.coroutines.launch

/**
 * ViewModel class of [Card] for placing it on the [GameBoard].
 *
 * @param id id of the card.
 * @param transformation card animation properties.
 * @property zIndex of the card on the game board.
 * @property isReturned if the card is returned.
 * @property position of the card.
 * @param canPlay if the card can be played.
 * @property isSelected if the card is selected.
 * @param isDisabled if the card should be disabled for selection.
 * @param isPlayed if the card has been played.
 * @property isVisible card visibility status.
 * @property didScale if card is scaled.
 * @param isAnimating if the card is animating.
 * @param darkViewColor color drawn over the card.
 * @param playCount play count of the card.
 * @param card to create the [CardViewModel].
 * @param set set of the [Card].
 */
class CardViewModel(
    private val id: Int,
    val transformation: CardMotion,
    @JvmField var zIndex: Int = 0,
    @JvmField var isReturned: Boolean = false,
    @JvmField var position: CardZone,
    private val canPlay: Boolean = false,
    @JvmField var isSelected: Boolean = false,
    val isDisabled: Boolean = false,
    val isPlayed: Boolean = false,
    @JvmField var isVisible: Boolean = true,
    var didScale: Boolean = false,
    private val isAnimating: Boolean = false,
    val darkViewColor: MutableState<Color?> = mutableStateOf(null),
    private val playCount: Int = 0,
    val card: Card,
    private val set: Int = -1
) : ViewModel() {

    // position areas to place the card
    enum class CardZone {
        Hand, Center,
        CurrentPlayer, Player1, Player2, Player3,
        Discard, Draw, Waiting
    }

    /**
     * Class that defines card movement animations.
     *
     * @param offset the animatable offset for the card.
     * @param size the animatable size for the card.
     * @param scale the animatable scale factor for the card.
     * @param alpha the animatable alpha transparency for the card.
     * @param rotation the animatable rotation of the card, in degrees.
     * @param dragOffset how far a drag has moved the card from its place.
     */
    class CardMotion(
        val offset: Animatable<Offset, AnimationVector2D> = Animatable(Offset.Zero, offsetConverter, Offset.Zero),
        val size: Animatable<Size, AnimationVector2D> = Animatable(GameBoard.cardSize, sizeConverter, GameBoard.cardSize),
        var scale: Animatable<Float, AnimationVector1D> = Animatable(1f),
        var alpha: Animatable<Float, AnimationVector1D> = Animatable(0f),
        val rotation: Animatable<Float, AnimationVector1D> = Animatable(0f),
        var dragOffset: IntOffset = IntOffset.Zero
    ) {
        /**
         * The same Animatables under the names the card animations use.
         */
        val offsetAnimation: Animatable<Offset, AnimationVector2D> get() = offset
        val sizeAnimation: Animatable<Size, AnimationVector2D> get() = size
        val scaleAnimation: Animatable<Float, AnimationVector1D> get() = scale
        val alphaAnimation: Animatable<Float, AnimationVector1D> get() = alpha
        val offsetAnimatable get() = offset
        fun offsetAnimatable() = offset
        val cardSizeAnimatable get() = size
        val alphaAnimatable get() = alpha
        /** Where the card is, as a drag reads it. */
        val position get() = offset

        fun dragBy(delta: IntOffset) {
            dragOffset += delta
        }
    }

    private var dragging = false

    /** The card's animations, under the names the board reads them by. */
    val motion get() = transformation
    val animations get() = transformation
    val dragState get() = transformation
    var zone: CardZone
        get() = position
        set(value) { position = value }

    fun setZIndex(value: Int) { zIndex = value }
    fun getZIndex() = zIndex
    fun setPosition(value: CardZone) { position = value }
    fun setVisible(value: Boolean) { isVisible = value }
    fun setReturned(value: Boolean) { isReturned = value }
    fun setSelected(value: Boolean) { isSelected = value }
    fun isSelected() = isSelected
    fun isDragging() = dragging
    fun setDragging(value: Boolean) { dragging = value }
    fun moveTo(gameBoardVM: GameBoard, rect: Rect, animate: Boolean, duration: Int) = animateToRect(gameBoardVM, rect, animate, duration)

    /**
     * Computes the rectangular bounds of the card.
     *
     * @param gameBoardVM the game board view model.
     * @return the computed [Rect].
     */
    fun computeRect(gameBoardVM: GameBoard): Rect {
        // The offset is measured from the centre of the hand area to the centre of the card. With
        // handWidth 400, card width 100 and offset.x 0, left is 200 - 50 + 0 = 150, so the card
        // sits centred.
        val left = gameBoardVM.handWidth / 2 - transformation.sizeAnimation.value.width / 2 + transformation.offsetAnimation.value.x
        val top = gameBoardVM.handHeight / 2 - transformation.sizeAnimation.value.height / 2 + transformation.offsetAnimation.value.y

        // Built from the current animated values, so a call made during an animation returns an
        // in-between rectangle.
        return Rect(
            left,
            top,
            left + transformation.sizeAnimation.value.width,
            top + transformation.sizeAnimation.value.height
        )
    }

    /**
     * Animates the card to a target rectangle.
     *
     * @param gameBoardVM the game board view model.
     * @param rect the target [Rect].
     * @param animate whether to animate the transition.
     * @param duration duration of the animation in milliseconds.
     */
    fun animateToRect(gameBoardVM: GameBoard, rect: Rect, animate: Boolean, duration: Int) {
        // Inverse of computeRect: converts the target's top-left corner back into an offset from
        // the centre of the hand area. With handWidth 400, rect.left 150 and width 100, the x
        // offset is 150 - 200 + 50 = 0, and computeRect then yields left 150 again once the
        // animations finish.
        val left = rect.left - (gameBoardVM.handWidth / 2) + (rect.size.width / 2)
        val top = rect.top - (gameBoardVM.handHeight / 2) + (rect.size.height / 2)
        val width = rect.width
        val height = rect.height

        if (animate) {
            // Size and offset run in separate coroutines because animateTo suspends until it ends;
            // awaiting both in one coroutine would play them one after the other.
            gameBoardVM.coroutineScope.launch {
                transformation.sizeAnimation.animateTo(
                    targetValue = Size(width, height),
                    animationSpec = tween(duration, 0)
                )
            }

            val viewModel = GameManager.instance.currentViewModel
            val result = viewModel?.shouldArrangeCards
            // Skipped when there is no current view model or the flag is unset.
            if (result?.value == true) gameBoardVM.arrangeCards(false)

            gameBoardVM.coroutineScope.launch {
                transformation.offsetAnimation.animateTo(
                    targetValue = Offset(left, top),
                    animationSpec = tween(duration, 0)
                )
            }
        }
        else {
            // snapTo is a suspend function, so even the jump without animation needs a coroutine.
            gameBoardVM.coroutineScope.launch {
                transformation.sizeAnimation.snapTo(Size(width, height))
            }

            gameBoardVM.coroutineScope.launch {
                transformation.offsetAnimation.snapTo(Offset(left, top))
            }
        }
    }


}
