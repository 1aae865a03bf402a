/*
 * Covers tournaments end to end against a GameServer. The first test runs the whole MainActivity,
 * going from the home screen through the profile to the list, then registering and ranking. The
 * second test starts the app online, drives the server directly and composes only the result view,
 * checking that a finished tournament's reward is paid once.
 */
package app.ui.tournament

import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import app.MainActivity
import app.network.ApiClient
import app.network.loaded
import app.network.startOnline
import app.network.waitFor
import app.serve
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import kotlinx.coroutines.runBlocking
import model.PlayerUpdateRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class TournamentTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Waits up to five seconds for at least one node showing the text.
     */
    private fun shows(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test @Config(qualifiers = "w800dp-h400dp-land")
    fun fromHomeTheProfileListsTheTournamentsRegistersAndRanksThenBackReturns() {
        val web = serve(GameServer().apply { openTournament("Spring cup", 5) })
        try {
            val started = ActivityScenario.launch(MainActivity::class.java)
            shows("Claim")
            rule.onNodeWithText("Claim").performClick() // the daily bonus, over the home screen
            // The trophy is tapped by position, 94% across and 79% down the root, which only fits
            // the landscape 800 by 400 dp size set on this test.
            rule.onRoot().performTouchInput { click(percentOffset(0.94f, 0.79f)) } // the trophy
            shows("Weekly cup")
            shows("Spring cup")
            // gameInfo must be loaded by now; otherwise the !! makes the test fail.
            val me = AppViewModel.getInstance().gameInfo.value!!
            shows(me.name) // the player's cell and the ranking by coins
            rule.onAllNodesWithText("Register")[0].performClick()
            shows("Registered")
            shows("Games played: 0 / 10") // the player's row in the tournament's ranking
            // Once registered, the name shows three times: in the player's cell, in the coin
            // ranking and in the tournament ranking.
            assertEquals(3, rule.onAllNodesWithText(me.name).fetchSemanticsNodes().size)
            started.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            shows("Single player")
        } finally {
            web.shutdown()
        }
    }

    @Test fun resultShowsAndItsRewardIsClaimedOnce() {
        val server = GameServer()
        val (app, _) = startOnline(server)
        app.loaded()
        val cup = server.openTournament("Spring cup", 5)
        // Registers directly through the API, so the player is in the cup when the server ends it.
        runBlocking { ApiClient.getInstance().api.registerForTournament(cup) }
        server.endTournament(cup)
        val result = app.loaded().gameInfo.value!!.tournaments.single()
        app.navigateTo(AppScreen.TournamentResult)
        rule.setContent { TournamentResultView(app, result) }
        shows("Rank: 1 / Spring cup")
        shows("500")
        // The result view's only clickable node claims the reward and returns home.
        rule.onNode(hasClickAction()).performClick()
        waitFor { app.gameInfo.value!!.coins == GameServer.START_COINS + 500 }
        assertEquals(AppScreen.Home, app.screen.value)
        // The same update is sent again straight through the API, and the coins stay at
        // START_COINS + 500, so the reward counts once.
        runBlocking { ApiClient.getInstance().api.updatePlayer(PlayerUpdateRequest(cup)) }
        assertEquals(GameServer.START_COINS + 500, app.loaded().gameInfo.value!!.coins)
    }
}
