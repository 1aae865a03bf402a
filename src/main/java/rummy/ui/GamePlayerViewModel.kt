/*
 * Holds one player's Compose UI state: a card overlay and a reaction bubble that hide themselves
 * after fixed delays, plus a turn countdown and a global countdown. Each countdown keeps its
 * milliseconds left, and a task on the shared timer thread subtracts 50 ms per tick and writes a
 * 0.0–1.0 progress fraction that the UI observes. The timer methods do nothing until GameManager
 * reports the table ready. A call with isResume true restarts a countdown from full; false cancels
 * it and marks it inactive.
 */
package rummy.ui

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.rummy.GameConfig
import app.viewmodel.AppViewModel
import engine.GameConstants
import engine.GameManager
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GamePlayerViewModel : ViewModel() {

    val cardVisible = mutableStateOf(false)
    val pileVisible = mutableStateOf(false)
    val handCount = mutableStateOf(0)

    // Turn Timer
    val turnTimerActive = mutableStateOf(false)
    /**
     * Fraction of the turn left: 1.0 is full and 0.0 means time is up.
     */
    val turnProgress = mutableStateOf(1.0)
    val globalTimerActive = mutableStateOf(false)
    val globalProgress = mutableStateOf(1.0)

    /**
     * Milliseconds left in the turn, counted down on the timer thread rather than the main thread.
     */
    var turnRemaining = GameConstants.turnTimeoutMs()
    var globalRemaining = GameConfig.timeoutMs
    var turnTotal = GameConstants.turnTimeoutMs()
        private set
    var globalTotal = GameConfig.timeoutMs
        private set

    var turnTimer: TimerTask? = null
    var globalTurnTimer: TimerTask? = null
    /**
     * Last isResume applied to the global timer. It starts false, so a stop request sent before
     * any start is ignored.
     */
    private var globalTurnFlag: Boolean = false

    // Reaction
    val reactionVisible = mutableStateOf(false)
    val reactionText = mutableStateOf<String?>(null)

    private var reactionJob: Job? = null
    private var cardJob: Job? = null

    /**
     * Passing false hides the card at once, but any pending hide job keeps running.
     */
    fun showCard(show: Boolean, isReverse: Boolean) {
        cardVisible.value = show
        if (show) {
            // Hide the card again after a short delay; an earlier pending hide is cancelled first.
            cardJob?.cancel()
            cardJob = viewModelScope.launch {
                delay(2000L)
                cardVisible.value = false
            }
        }
    }

    fun showReaction(text: String) {
        // Reactions stay hidden while the settings hide emoji.
        if (AppViewModel.instance.settingsViewModel.hideEmoji().value) return
        // Cancelling the older job stops its delay from hiding this newer reaction early.
        reactionJob?.cancel()
        reactionJob = null

        reactionText.value = text
        reactionVisible.value = true

        reactionJob = viewModelScope.launch {
            delay(3000L)
            reactionVisible.value = false
        }
    }

    /**
     * Unlike the global timer, every resume call restarts the countdown, even if one is already
     * running. When withProgress is 0, the timer is marked active but no progress ticks are
     * scheduled.
     */
    fun updateTurnTimer(isResume: Boolean, withProgress: Int, defaultTime: Double = GameConstants.turnTimeoutMs()) {
        if (!GameManager.instance.isTableReady()) return

        if (isResume) {
            turnTimer?.cancel();
            turnTimer = null
            turnProgress.value = 1.0
            turnTotal = defaultTime
            turnRemaining = turnTotal
            if (withProgress != 0) {
                val refreshTime = 50
                turnTimer =
                    progressTimer.schedule(refreshTime.toLong(), refreshTime.toLong()) {
                        turnRemaining -= refreshTime
                        // With defaultTime 10000, twenty ticks leave 9000 ms, giving progress 0.9;
                        // maxOf keeps the value at 0.0 if the last tick overshoots.
                        turnProgress.value = maxOf(turnRemaining / defaultTime, 0.0)
                        if (turnProgress.value <= 0.0) {
                            // This cancels only this task; the shared timer thread keeps running
                            // for the other countdowns.
                            cancel()
                        }
                    }
            }
            turnTimerActive.value = true
        } else {
            turnTimer?.cancel()
            turnTimer = null
            turnTimerActive.value = false
        }
    }

    fun updateGlobalTimer(isResume: Boolean, withProgress: Int, defaultTime: Double = GameConfig.timeoutMs) {
        // Nothing changes until the table is ready; then repeated calls with the same isResume are
        // ignored.
        if (!GameManager.instance.isTableReady()) return

        if (globalTurnFlag == isResume) return
        globalTurnFlag = isResume

        if (isResume) {
            globalTurnTimer?.cancel();
            globalTurnTimer = null
            globalProgress.value = 1.0
            globalTotal = defaultTime
            globalRemaining = globalTotal
            if (withProgress != 0) {
                val refreshTime = 50
                globalTurnTimer =
                    progressTimer.schedule(refreshTime.toLong(), refreshTime.toLong()) {
                        globalRemaining -= refreshTime
                        // If globalTotal is 1020, the 21st tick leaves -30, which is clamped to
                        // 0.0 and ends the task.
                        globalProgress.value = maxOf(globalRemaining / globalTotal, 0.0)
                        if (globalProgress.value <= 0.0) {
                            cancel()
                        }
                    }
            }
            globalTimerActive.value = true
        } else {
            globalTurnTimer?.cancel()
            globalTurnTimer = null
            globalTimerActive.value = false
        }
    }

    companion object {
        /** One daemon thread runs every player's countdowns; a cancelled task leaves it. */
        private val progressTimer = Timer("TURN_PROGRESS_TIMER", true)
    }
}
