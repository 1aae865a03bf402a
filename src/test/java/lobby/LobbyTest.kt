/*
 * Drives the online lobby against GameServer, which keeps rooms and players in memory: a private
 * room is created, listed and opened, two other devices ask for seats over HTTP, and the host
 * accepts one and refuses the other. The accepted player then joins the table by WebSocket, the
 * game starts with bots at the room's level, and its end leaves the host's rank unchanged. The
 * composed content switches from LobbyView to GameView when the app screen becomes Game, so one
 * composition covers both.
 */
package lobby

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import app.network.loaded
import app.network.startOnline
import app.network.waitFor
import app.rummy.GamePlayer
import app.rummy.OnlineGameDeal
import app.ui.online.PrivateGameViewModel
import app.viewmodel.AppViewModel.AppScreen
import engine.GameManager
import game.board.PlayerType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rummy.ui.GameView
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class LobbyTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits up to 5 s for at least one node with this text.
     */
    private fun shows(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Another player, on another device, asks for a seat in the room. */
    private fun join(web: MockWebServer, gameId: String): String {
        // The call is synchronous; GameServer answers 400 when Platform, Game or App-Version is
        // missing, so every request carries all three.
        fun post(path: String, json: String, token: String = "") = OkHttpClient().newCall(Request.Builder().url(web.url(path))
            .header("Platform", "android").header("Game", "rummy").header("App-Version", "1.0.32").header("Authorization", token)
            .post(json.toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()
        // Registering needs no token and creates a new account, a player other than the app's own;
        // the regex takes the session token out of the JSON answer.
        val token = Regex("\"token\":\"([^\"]+)").find(post("/auth/register", "{\"country\":\"FR\"}"))!!.groupValues[1]
        // A request with only gameId puts the player in the room's seats and in its pending set,
        // so the host sees them as offline until answering.
        post("/game/match-making", "{\"gameId\":\"$gameId\"}", token)
        return token
    }

    @Test fun roomCreatedListedSelectedAndPlayersAnswered() {
        val server = GameServer()
        val (app, web) = startOnline(server)
        val me = app.loaded().gameInfo.value!!
        app.navigateTo(AppScreen.Home)
        app.navigateTo(AppScreen.Online)
        val rooms = PrivateGameViewModel()
        rule.setContent { if (app.screen.value == AppScreen.Game) GameView(app, viewModel()) else LobbyView(app, rooms) }
        // The create panel's close (the image without text) goes back to the room list.
        rule.onNodeWithText("Create a private room").performClick()
        rule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and !hasSetTextAction()).performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Create").fetchSemanticsNodes().isEmpty() }
        assertEquals(AppScreen.Online, app.screen.value)

        rule.onNodeWithText("Create a private room").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Friday night")
        // Normal is stored as AI level 1 in the room the server keeps.
        rule.onNodeWithText("Normal").performClick()
        rule.onNodeWithText("Create").performClick()
        waitFor { app.screen.value == AppScreen.PrivateGamePlayers }
        assertEquals(1, rooms.games.value.single().aiLevel)

        app.navigateTo(AppScreen.Online)
        // One seat is taken, the host's.
        shows("1 / 4")
        rule.onNodeWithText("Friday night").performClick()
        shows(me.name)
        val game = rooms.selectedGame().value!!
        val token = join(web, game.id)
        // The second joiner's token is not kept, because that player is refused.
        join(web, game.id)
        // The seats screen shows who asks for a seat within seconds.
        rule.mainClock.advanceTimeBy(3000)
        // The host plus two pending players.
        rule.waitUntil(5000) { rooms.selectedGame().value!!.players.size == 3 }
        // Seats keep their join order, so the host comes first and the joiners follow in the order
        // they asked.
        val (first, second) = rooms.selectedGame().value!!.players.drop(1).map { it.name }
        shows(second)
        rule.onAllNodes(hasClickAction())[0].performClick() // accept the first
        // Accepting takes the first player out of pending; only the second still shows as offline.
        rule.waitUntil(5000) { rooms.selectedGame().value!!.players.count { it.isOffline } == 1 }
        rule.onAllNodes(hasClickAction())[1].performClick() // refuse the second
        // Refusing removes the player from the seats as well as from pending.
        rule.waitUntil(5000) { rooms.selectedGame().value!!.players.size == 2 }
        assertEquals(listOf(me.name, first), rooms.selectedGame().value!!.players.map { it.name })

        // Both accepted players go to the table: the game starts, a friendly one.
        rule.onNodeWithText("Start").performClick()
        // The server starts the table only once every accepted player's device has opened its
        // socket, so without this connection the game would never begin.
        OkHttpClient().newWebSocket(Request.Builder().url(web.url("/game/${game.id}")).header("Platform", "android")
            .header("Game", "rummy").header("App-Version", "1.0.32").header("Authorization", token).build(), object : WebSocketListener() {})
        waitFor { app.screen.value == AppScreen.Game }
        val deal = GameManager.instance.deal as OnlineGameDeal
        // The bots play at the room's level (normal), not hard.
        assertEquals(listOf(14, 14), deal.players.filter { it.playerType == PlayerType.AI }.map { (it as GamePlayer).controller!!.drawThreshold })
        shows(deal.players[1].name)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        shows("Do you really want to leave this private game?")
        // Its end sends no rank scores, so the player's rank stays.
        deal.sendEndEvent()
        // The end event travels over the socket, so the test waits until the server has stored the
        // scores.
        waitFor { server.scores(game.id) != null }
        // The list holds no entry for the host, so the server moves no rank.
        assertEquals(emptyList<Any>(), server.scores(game.id))
        assertEquals(me.rank, app.loaded().gameInfo.value!!.rank)
    }
}
