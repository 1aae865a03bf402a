package app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import app.network.ApiClient
import com.summitgames.rummy.R
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.GameServer

/**
 * Serves [server] on 127.0.0.1 at the port of the server_url setting, answering once [answer] is
 * open, for the app that a test starts next.
 */
fun serve(server: GameServer = GameServer(), answer: CountDownLatch = CountDownLatch(0)): MockWebServer {
    ApiClient.current = null
    val url = ApplicationProvider.getApplicationContext<Context>().getString(R.string.server_url)
    return MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer.await().let { server.dispatch(request) }
        }
        start(InetAddress.getByName("127.0.0.1"), URI(url).port)
    }
}

/** Waits until a node with [text] shows. */
fun ComposeTestRule.shows(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * The start command: the stand-in game server, then the app as its launcher starts it. It shows
 * the start screen while the player's profile loads, then the home screen; the screen goes to
 * target/start.png and its texts to the output.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land")
class StartAppTest {
    private val answer = CountDownLatch(1)
    private val web = serve(answer = answer)
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = web.shutdown()

    @Test fun startScreenThenHome() {
        rule.onNodeWithText("Loading…").assertExists()
        rule.onNodeWithText("Single player").assertDoesNotExist()
        answer.countDown()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Single player").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Multiplayer").assertExists()
        rule.onNodeWithText("Rummy").assertExists()

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
        println("Screen (target/start.png): " + texts.flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "))
    }
}
