package game.board

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

/**
 * The state a game screen shows besides the cards: the turn flags, the message to the player, the
 * deal and game score overlays and the reactions panel.
 */
open class BaseViewModel : ViewModel() {
    /** The reactions panel a player opens to send a reaction. */
    class Reactions {
        val visible = mutableStateOf(false)
        fun hide() { visible.value = false }
    }

    private val rankNames = mutableListOf<String>()
    private val discarding = mutableStateOf(false)
    private val drawing = mutableStateOf(false)
    private val selecting = mutableStateOf(false)
    private val playing = mutableStateOf(false)
    private val reacting = mutableStateOf(false)
    private val confirming = mutableStateOf(false)
    private val turnIndex = mutableStateOf(0)
    private val reactions = Reactions()
    private val messageState: MutableState<String?> = mutableStateOf(null)
    private val roundOver = mutableStateOf(false)
    private val readyState = mutableStateOf(false)
    val autoPlayFlag = mutableStateOf(false)
    val shouldArrangeCards = mutableStateOf(false)

    /** The message shown to the player, under the names the game sets it by. */
    val message get() = messageState
    val messageText get() = messageState
    val statusMessage get() = messageState

    fun getRankNames() = rankNames
    fun discarding() = discarding
    fun drawing() = drawing
    fun selecting() = selecting
    fun playing() = playing
    fun reacting() = reacting
    fun confirming() = confirming
    fun turnIndex() = turnIndex
    fun reactions() = reactions
    fun message() = messageState

    /** True while the end-of-game scores are shown. */
    fun getRoundOver() = roundOver

    /** True while the scores of the deal just ended are shown. */
    fun getReadyState() = readyState

    open fun refreshTurn() {}
    open fun showReaction(reaction: String) {}
    open fun clearMessage() {}
    open fun loadCards() {}

    /** Shows the turn and lets the message fade after its time. */
    fun refresh() {
        refreshTurn()
        clearMessage()
    }

    fun refreshStatus() = refresh()
    fun update() = refresh()
    fun onResume() = refresh()
}
