package game.board

/** Who moves for a seat: the person at the device (or the server's human) or the bot. */
enum class PlayerType { Human, AI }
