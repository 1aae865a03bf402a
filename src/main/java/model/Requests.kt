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

/** Coins added to the player's (the daily bonus), or paid when negative (the paywall); refused when too few. */
class PlayerStatsRequest(val coins: Int)

/** The reaction the player chose in the shop. */
class PlayerInfoRequest(val reaction: String)

/** Buys an avatar at its price, which becomes the player's; refused when the coins don't cover it. */
class AvatarRequest(val avatar: String, val price: Int)

// A body of PUT /player that no screen sends yet.
class SettingsRequest
