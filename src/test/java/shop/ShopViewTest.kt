/*
 * Launches the app as it starts and checks that avatars bought in the shop and the reaction chosen
 * there are still the player's after the activity is closed and launched again. Coins come from
 * the daily bonus, and each purchase is followed by the coins left; the data survives because the
 * server from serve() keeps it between launches.
 */
package shop

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.MainActivity
import app.network.waitFor
import app.serve
import app.shows
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shop in the app as it starts, against the stand-in server, which keeps what is bought and chosen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class ShopViewTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A new server for each test, shut down after it.
     */
    private val web = serve()

    @After fun stop() = web.shutdown()

    private fun openShop(app: ActivityScenario<MainActivity>) {
        rule.shows("Single player")
        app.onActivity { AppViewModel.getInstance().navigateTo(AppScreen.Shop) }
        rule.shows("Avatars")
    }

    @Test fun avatarsBoughtAndTheReactionChosenAreKeptAfterARestart() {
        var app = ActivityScenario.launch(MainActivity::class.java)
        rule.shows("Claim")
        rule.onNodeWithText("Claim").performClick() // the daily bonus: 1050 coins
        openShop(app)
        rule.shows("1050")
        // The four avatars' prices and those of the reactions unlocked at rank 0.
        listOf("100", "200", "300", "500", "10", "20").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("30").assertDoesNotExist()
        // 1050 - 500 = 550, 550 - 300 = 250, 250 - 200 = 50 coins left.
        listOf("500" to "550", "300" to "250", "200" to "50").forEach { (price, left) ->
            rule.onNodeWithText(price).performClick()
            rule.shows(left)
        }
        rule.onNodeWithText("100").performClick() // too few coins: refused
        // The reaction may lie outside the visible part of the shop, so it is scrolled to first.
        rule.onNodeWithText("20").performScrollTo().performClick()
        // The choice reaches the app's state asynchronously.
        waitFor { AppViewModel.getInstance().gameInfo.value!!.reaction == "reaction_2" }

        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        openShop(app)
        rule.shows("50")
        // Bought avatars no longer show a price.
        listOf("200", "300", "500").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        app.onActivity {
            val info = AppViewModel.getInstance().gameInfo.value!!
            // Listed in the order bought, so the 500-coin avatar is avatar_4.
            assertEquals(listOf("avatar_4", "avatar_3", "avatar_2"), info.avatars)
            assertEquals("reaction_2", info.reaction)
        }
    }
}
