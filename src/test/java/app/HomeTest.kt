/*
 * Drives the whole app under Robolectric on a landscape screen of 800 by 400 dp. Each test either
 * launches MainActivity against a MockWebServer answering as a GameServer, or launches it with no
 * ApiClient set. One test uses a bare AppViewModel instead. The helpers wait up to ten seconds for
 * text to appear or disappear, tap at fractions of the root's size and send back through the
 * activity's dispatcher.
 */
package app

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.network.ApiClient
import app.network.waitFor
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import model.GameInfo
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GameServer
import theme.ThemeColor

/** The home screen and the moves from it, in the app as it starts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class HomeTest {
    /**
     * Only start() creates the web server, so tests that clear ApiClient.current never set this
     * field.
     */
    private lateinit var web: MockWebServer
    private lateinit var app: ActivityScenario<MainActivity>
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The isInitialized check skips shutdown for tests that never started a server.
     */
    @After fun stop() {
        if (::web.isInitialized) web.shutdown()
    }

    /**
     * The server is set up before the activity launches, so it is already listening for the app's
     * first requests.
     */
    private fun start(server: GameServer) {
        web = serve(server)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * The second argument, true, lets a partial text match count. waitUntil throws once 10,000 ms
     * pass with no match, so loading and screen changes get time to happen.
     */
    private fun shows(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text, true).fetchSemanticsNodes().isEmpty() }
    /**
     * percentOffset takes fractions of the root's size, so (0.94, 0.9) on 800 by 400 dp lands near
     * (752, 360) dp.
     */
    private fun tap(x: Float, y: Float) = rule.onRoot().performTouchInput { click(percentOffset(x, y)) }
    /**
     * Goes through the activity's OnBackPressedDispatcher, like a system back press.
     */
    private fun back() = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun tilesMenuAndBack() {
        start(GameServer())
        shows("Single player")
        rule.onNodeWithText("1000").assertExists() // the coin card: the profile's coins
        // Claiming adds GameConfigs' dailyBonusCoins of 50 to the 1000 coins, which gives the 1050
        // awaited next.
        rule.onNodeWithText("Claim").performClick()
        shows("1050")

        tap(0.94f, 0.9f) // info
        shows("Release notes")
        rule.onNodeWithText("Release notes").performClick()
        shows("Weekly tournaments")
        // The first back leaves the release notes and the second leaves the info screen, each
        // checked by its text going away.
        back()
        gone("Weekly tournaments")
        back()
        gone("Release notes")

        tap(0.88f, 0.09f) // the menu's shop icon
        shows("Avatars")
        back()
        gone("Avatars")
        tap(0.94f, 0.09f) // settings
        shows("Theme")
        // Home's tile disappearing shows that the settings replace the home screen rather than
        // covering it.
        gone("Single player")
        rule.onAllNodes(hasClickAction())[4].performClick() // the Yellow swatch, at the top right as the menu is
        assertEquals(ThemeColor.Yellow, AppViewModel.getInstance().settingsViewModel.themeColor().value)
        back()
        shows("Single player")

        rule.onNodeWithText("Single player").performClick()
        shows("Quick game")
        back()
        shows("Multiplayer")

        rule.onNodeWithText("Multiplayer").performClick()
        shows("Private rooms")
        rule.onNodeWithText("Quick game").performClick() // matchmaking: the game the server starts opens
        // Waits on the view model's screen rather than on text, since the game screen is reached
        // only once the server's game starts.
        waitFor { AppViewModel.getInstance().screen.value == AppScreen.Game }
    }

    @Test fun backReturnsToTheScreenLeft() {
        // A bare AppViewModel without an activity, so only its navigation state is tested.
        val app = AppViewModel(ApplicationProvider.getApplicationContext())
        listOf(AppScreen.Home, AppScreen.Local, AppScreen.Game, AppScreen.Local).forEach(app::navigateTo) // a game played to its end
        // One back press after this history is expected to land on Home, skipping both the game
        // and the earlier Local.
        app.onBackPressed()
        assertEquals(AppScreen.Home, app.screen.value)
        assertFalse(app.canGoBack()) // not back to the start screen
        // Setting screen.value directly skips navigateTo, yet back from the overlay is still
        // expected to land on Home.
        app.screen.value = AppScreen.Shop // as the paywall moves
        app.navigateTo(AppScreen.Resume) // an overlay: the screen stays
        assertEquals(AppScreen.Resume, app.getOverlay().value)
        app.onBackPressed()
        assertEquals(AppScreen.Home, app.screen.value)
    }

    @Test fun withTheServerOutOfReachOnAFreshInstallSinglePlayerOpensTheLocalMenu() {
        // Clears the current client before launch, so this test starts no web server.
        ApiClient.current = null
        app = ActivityScenario.launch(MainActivity::class.java)
        shows("Single player")
        rule.onNodeWithText("Single player").performClick()
        shows("Quick game")
    }

    @Test fun aMultiplayerTapBeforeTheProfileLoadsLeavesTheTileToTapAgain() {
        ApiClient.current = null
        app = ActivityScenario.launch(MainActivity::class.java)
        shows("Multiplayer")
        rule.onNodeWithText("Multiplayer").performClick() // no profile yet: nothing starts
        // On the UI thread once idle, this hides the daily bonus and sets an empty GameInfo as the
        // loaded profile.
        rule.runOnIdle { AppViewModel.getInstance().run { isDailyBonusVisible.value = false; gameInfo.value = GameInfo() } } // the profile loads
        rule.onNodeWithText("Multiplayer").performClick()
        shows("Private rooms")
    }

    @Test fun anUpdateRequiredStatusShowsTheUpdateScreen() {
        // The test expects this minimum version to be above the running app's own.
        start(GameServer(minAppVersion = "9.0.0"))
        shows("Update required")
        // The update screen replaces home, so no tile from home remains.
        rule.onNodeWithText("Single player").assertDoesNotExist()
    }
}
