/*
 * Drives the local screen through a quick game and then a continued game. After each click it
 * checks the app's screen and the deal that the Table's game manager holds. The Table built first
 * supplies the game view models and a context for string lookups. Consent is answered yes before
 * the content is set.
 */
package app.ui.local

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R
import engine.Table
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import services.GameSessionManager
import stubs.consent.ConsentForm

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LocalViewTest {
    @get:Rule val rule = createComposeRule()

    @Test fun quickGameAfterTheRewardAdThenContinueThenSettings() {
        // The game screen's view models are there from an earlier game.
        val table = Table(seed = 3)
        val app = AppViewModel.getInstance()
        ConsentForm.answerGivenForTest(true)
        GameSessionManager.shared.googleConsent()
        rule.setContent { LocalView(app) }

        // A quick game replaces the Table's deal with a new one holding four hands of 14 cards.
        rule.onNodeWithText(table.context.getString(R.string.QUICK_GAME)).performClick()
        rule.waitForIdle()
        assertEquals(AppScreen.Game, app.screen.value)
        val quick = table.gm.deal
        assertNotSame(table.deal, quick)
        assertEquals(listOf(14, 14, 14, 14), quick.players.map { it.hand.cards.size })

        rule.onNodeWithText(table.context.getString(R.string.CONTINUE_GAME)).performClick()
        table.idle(200)
        assertNotSame(quick, table.gm.deal)
        // Continuing builds another deal object, but its hands match the quick game's card for
        // card, so the game is dealt again from what it kept.
        assertEquals(quick.players.map { p -> p.hand.cards.map { it.getCode() } }, table.gm.deal.players.map { p -> p.hand.cards.map { it.getCode() } })

        // In tree order, the first clickable node is the one that opens settings here.
        rule.onAllNodes(hasClickAction())[0].performClick()
        assertEquals(AppScreen.Settings, app.screen.value)
    }
}
