package model

/** Links the player to an e-mail; action is null, "override", "retrieve" or "update". */
class LinkPlayerRequest(val email: String, val password: String, val action: String?)

/** Claims the reward of an ended tournament. */
class PlayerUpdateRequest(val claimTournament: String)

/** A new player, from the device's country. */
class RegisterRequest(val country: String)

class RegisterResponse(val token: String = "", val refreshToken: String = "")

class RefreshRequest(val refreshToken: String)

/** The tokens of a refreshed session. */
class Session(val token: String = "", val refreshToken: String = "")

// Bodies of PUT /player that no screen sends yet.
class PlayerStatsRequest
class PlayerInfoRequest
class AvatarRequest
class SettingsRequest
