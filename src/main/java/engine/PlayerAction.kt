package engine

/** What a tap of the player answers while a deal ends: nothing, the end-of-deal tap, or ready. */
enum class PlayerAction { None, SimpleTap, PlayerReady }
