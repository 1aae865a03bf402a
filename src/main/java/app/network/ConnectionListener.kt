package app.network

/** What the real-time connection tells: it opened, it closed (cleanly or not), a message came. */
interface ConnectionListener {
  fun onConnected()

  fun onDisconnected(clean: Boolean)

  fun onMessage(message: HashMap<String, Any>)
}
