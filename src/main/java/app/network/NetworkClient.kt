package app.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The real-time connection to the game server: a WebSocket (OkHttp, with [NetworkProxy]'s
 * headers) whose JSON messages carry "event" and the payload. Each news of the connection goes to
 * its listener on the main thread, the messages as maps.
 */
class NetworkClient {
    /** Where the news go: the game, or the resume under way. */
    var listener: ConnectionListener? = null
    private var socket: WebSocket? = null
    private val client = OkHttpClient.Builder().addInterceptor(NetworkProxy()).build()
    private val gson = Gson()
    private val main = Handler(Looper.getMainLooper())

    /** Opens the connection to [url], telling the server the last event index this device has. */
    fun connect(listener: ConnectionListener, url: String, lastIndex: Int) {
        socket?.cancel()
        this.listener = listener
        socket = client.newWebSocket(Request.Builder().url("$url?last_index=$lastIndex").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = post(webSocket) { it.onConnected() }

            @Suppress("UNCHECKED_CAST")
            override fun onMessage(webSocket: WebSocket, text: String) =
                post(webSocket) { it.onMessage(value(JsonParser.parseString(text)) as HashMap<String, Any>) }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = post(webSocket) { it.onDisconnected(true) }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = post(webSocket) { it.onDisconnected(false) }
        })
    }

    /** News of the connection in use only; a closed one gets no more. */
    private fun post(webSocket: WebSocket, news: (ConnectionListener) -> Unit) {
        main.post {
            if (webSocket !== socket) return@post
            listener?.let(news)
        }
    }

    /** A JSON value as the listeners take it: objects as HashMaps, arrays as ArrayLists, numbers as Doubles. */
    private fun value(json: JsonElement): Any? = when {
        json.isJsonObject -> HashMap(json.asJsonObject.entrySet().mapNotNull { (key, v) -> value(v)?.let { key to it } }.toMap())
        json.isJsonArray -> ArrayList(json.asJsonArray.map { value(it) })
        json.isJsonNull -> null
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        json.asJsonPrimitive.isNumber -> json.asDouble
        else -> json.asString
    }

    fun sendMessage(type: EventType, data: HashMap<String, Any>) {
        val message = HashMap<String, Any>(data)
        message["event"] = type.value
        socket?.send(gson.toJson(message))
    }

    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    fun isDebugEnabled() = false

    companion object {
        @JvmField val instance = NetworkClient()

        fun getInstance() = instance
        fun instance() = instance
    }
}
