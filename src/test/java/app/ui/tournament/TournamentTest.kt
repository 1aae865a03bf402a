package app.ui.tournament

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.network.ApiClient
import app.network.loaded
import app.network.startOnline
import app.network.waitFor
import app.viewmodel.AppViewModel.AppScreen
import kotlinx.coroutines.runBlocking
import model.PlayerUpdateRequest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class TournamentTest {
    @get:Rule val rule = createComposeRule()

    private fun shows(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun tournamentsRegistrationAndRanking() {
        val (app, _) = startOnline()
        val me = app.loaded().gameInfo.value!!
        rule.setContent { TournamentView(app, TournamentViewModel()) }
        shows("Weekly cup")
        shows(me.name) // the player's cell and the ranking by coins
        rule.onNodeWithText("Register").performClick()
        shows("Registered")
        shows("Games played: 0 / 10") // the player's row in the tournament's ranking
        assertEquals(3, rule.onAllNodesWithText(me.name).fetchSemanticsNodes().size)
    }

    @Test fun resultShowsAndItsRewardIsClaimedOnce() {
        val server = GameServer()
        val (app, _) = startOnline(server)
        app.loaded()
        val cup = server.openTournament("Spring cup", 5)
        runBlocking { ApiClient.getInstance().api.registerForTournament(cup) }
        server.endTournament(cup)
        val result = app.loaded().gameInfo.value!!.tournaments.single()
        app.navigateTo(AppScreen.TournamentResult)
        rule.setContent { TournamentResultView(app, result) }
        shows("Rank: 1 / Spring cup")
        shows("500")
        rule.onNode(hasClickAction()).performClick()
        waitFor { app.gameInfo.value!!.coins == GameServer.START_COINS + 500 }
        assertEquals(AppScreen.Home, app.screen.value)
        runBlocking { ApiClient.getInstance().api.updatePlayer(PlayerUpdateRequest(cup)) }
        assertEquals(GameServer.START_COINS + 500, app.loaded().gameInfo.value!!.coins)
    }
}
