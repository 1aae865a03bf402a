package app.network

/** The real-time connection to the game server; the game sends its moves through it. */
class NetworkClient {
    var isConnected = false
        private set
    /** Where the open connection writes a message. */
    var sender: ((EventType, HashMap<String, Any>) -> Unit)? = null

    fun send(type: EventType, data: HashMap<String, Any>) {
        if (isConnected) sender?.invoke(type, data)
    }

    fun disconnect() {
        isConnected = false
        sender = null
    }

    fun isDebugEnabled() = false

    companion object {
        @JvmField val instance = NetworkClient()

        fun getInstance() = instance
        fun instance() = instance
    }
}
