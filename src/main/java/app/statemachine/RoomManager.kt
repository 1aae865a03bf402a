package app.statemachine

/** The private-game room the player is in, if any. */
class RoomManager {
    private var room: String? = null
    private var roomId: String? = null

    fun setRoom(room: String?) { this.room = room }
    fun setRoomId(roomId: String?) { this.roomId = roomId }
    fun getRoomId() = roomId

    companion object {
        private val instance = RoomManager()

        fun getInstance() = instance
    }
}
