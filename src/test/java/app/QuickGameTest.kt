package app

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.card.CardViewModel.CardZone
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import engine.GameManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A quick game from the home screen, left for the local menu and continued, in the app as it starts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class QuickGameTest {
    private val web = serve()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = web.shutdown()

    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Plays the main looper's clock on until [done] holds. */
    private fun until(done: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    @Test fun aQuickGameLeftThenContinued() {
        val gm = GameManager.instance
        shows("Single player")
        rule.onNodeWithText("Claim").performClick()
        rule.onNodeWithText("Single player").performClick()
        rule.onNodeWithText("Quick game").performClick()
        until { gm.board?.getCards()?.count { it.position == CardZone.Hand } == 14 }
        shows("Me")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Yes").performClick()
        shows("Continue game")
        val left = gm.deal.players.map { p -> p.hand.cards.map { it.getCode() } }

        rule.onNodeWithText("Continue game").performClick()
        until { AppViewModel.getInstance().getOverlay().value == null && gm.board?.getCards()?.count { it.position == CardZone.Hand } == 14 }
        assertEquals(AppScreen.Game, AppViewModel.getInstance().screen.value)
        assertEquals(left, gm.deal.players.map { p -> p.hand.cards.map { it.getCode() } })
    }
}
