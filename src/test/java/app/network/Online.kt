package app.network

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import model.RegisterResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.GameServer

/** Starts the stand-in server on 127.0.0.1 and points a new app state and REST client at it. */
fun startOnline(server: GameServer = GameServer()): Pair<AppViewModel, MockWebServer> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val web = server.start()
    ApiClient.current = ApiClient(context, web.url("/").toString())
    return Pair(AppViewModel(context), web)
}

/** Runs the main looper until the condition holds (the answers of the server come back there). */
fun waitFor(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met")
}

/** Loads the profile and waits for it. */
fun AppViewModel.loaded() = apply {
    gameInfo.value = null
    loadGameInfo()
    waitFor { gameInfo.value != null }
}

/** A player's device on another phone: its own session and connection to the game server, its moves sent by hand. */
class Device(private val web: MockWebServer) {
    private val http = OkHttpClient()
    private val gson = Gson()
    private var token = ""
    private lateinit var socket: WebSocket
    /** The moves the server relayed to this device. */
    val moves = CopyOnWriteArrayList<Map<*, *>>()
    /** The reactions of the other players the server relayed to this device. */
    val reactions = CopyOnWriteArrayList<Map<*, *>>()

    init {
        token = gson.fromJson(post("/auth/register", "{\"country\":\"FR\"}"), RegisterResponse::class.java).token
    }

    private fun request(path: String) = Request.Builder().url(web.url(path)).header("Platform", "android").header("Game", "rummy")
        .header("App-Version", "1.0.32").header("Authorization", token)

    fun post(path: String, json: String) =
        http.newCall(request(path).post(json.toRequestBody("application/json".toMediaType())).build()).execute().body!!.string()

    fun connect(gameId: String) {
        socket = http.newWebSocket(request("/game/$gameId").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                gson.fromJson(text, Map::class.java).let { if (it.containsKey("index")) moves.add(it) else if (it["event"] == "react") reactions.add(it) }
            }
        })
    }

    /** Sends a reaction, which is no move. */
    fun react(reaction: String) = socket.send(gson.toJson(mapOf("event" to "react", "reaction" to reaction)))

    fun lastIndex() = moves.maxOfOrNull { (it["index"] as Number).toInt() } ?: 0

    /** Sends a move after the last one relayed to this device, and waits until it comes back (this device's clock stands still). */
    fun send(move: Map<String, Any>) {
        val index = lastIndex() + 1
        socket.send(gson.toJson(move + ("index" to index)))
        repeat(250) { if (lastIndex() < index) Thread.sleep(20) }
    }
}
