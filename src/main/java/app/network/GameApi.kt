/*
 * Retrofit declaration of the game server's HTTP endpoints for player profile and ranking,
 * match-making, private games, tournaments, account registration and session refresh. The suspend
 * methods return Response, so HTTP error statuses come back as values to inspect, while network
 * failures still throw. Paths start with a slash, so they resolve against the host root of the
 * base URL.
 */
package app.network

import model.LinkPlayerRequest
import model.MatchMakingRequest
import model.MatchMakingResult
import model.AvatarRequest
import model.GameInfo
import model.PlayerInfoRequest
import model.PlayerRanking
import model.PlayerStatsRequest
import model.PlayerUpdateRequest
import model.PrivateGame
import model.RefreshRequest
import model.RegisterRequest
import model.RegisterResponse
import model.SettingsRequest
import model.Session
import model.Tournament
import model.TournamentRanking
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface GameApi {

  @GET("/player")
  suspend fun getPlayer(): Response<GameInfo>

  @POST("/player/link")
  suspend fun linkPlayer(@Body linkPlayerRequest: LinkPlayerRequest): Response<GameInfo>

  /**
   * Five methods PUT to /player; they differ only in which body type Retrofit serializes.
   */
  @PUT("/player")
  suspend fun updatePlayer(@Body playerUpdateRequest: PlayerUpdateRequest): Response<GameInfo>

  @GET("/player/ranking")
  suspend fun getPlayerRanking(@Query(value = "size") size: Int): Response<PlayerRanking>

  @GET("/player/ranking")
  suspend fun getPlayerRankingById(
    @Query(value = "size") size: Int,
    @Query(value = "player_id") playerId: String
  ): Response<PlayerRanking>

  @PUT("/player")
  suspend fun updatePlayerStats(@Body playerStatsRequest: PlayerStatsRequest): Response<GameInfo>

  @PUT("/player")
  suspend fun updatePlayerInfo(@Body playerInfoRequest: PlayerInfoRequest): Response<GameInfo>


  @PUT("/player")
  suspend fun updatePlayerAvatar(@Body avatarRequest: AvatarRequest): Response<GameInfo>

  @PUT("/player")
  suspend fun updatePlayerSettings(@Body settingsRequest: SettingsRequest): Response<GameInfo>

  @DELETE("/player")
  suspend fun createPlayer(): Response<GameInfo>


  @POST("/game/match-making")
  suspend fun requestMatchMaking(@Body matchmakingRequest: MatchMakingRequest): Response<MatchMakingResult>

  /**
   * The mm=1 query is fixed into the path, so every call sends it.
   */
  @GET("/game/private?mm=1")
  suspend fun getPrivateGames(): Response<List<PrivateGame>>


  @GET("/tournament")
  suspend fun getTournaments(): Response<List<Tournament>>

  @GET("/tournament/ranking")
  suspend fun getTournamentRanking(
    @Query(value = "size") size: Int,
    @Query(value = "tournament_id") tournamentId: String?
  ): Response<TournamentRanking>

  @GET("/tournament/ranking")
  suspend fun getTournamentRankingForPlayer(
    @Query(value = "size") size: Int,
    @Query(value = "player_id") playerId: String?,
    @Query(value = "tournament_id") tournamentId: String
  ): Response<TournamentRanking>

  @POST("/tournament/register")
  suspend fun registerForTournament(@Query(value = "tournament_id") tournamentID: String): Response<Tournament>

  @POST("/auth/register")
  suspend fun registerAccount(@Body registerRequest: RegisterRequest): Response<RegisterResponse>

  /**
   * Returns a Call instead of suspending, so a caller outside a coroutine can run it synchronously
   * with execute().
   */
  @POST("/auth/refresh-session")
  fun refreshSession(@Body refresh: RefreshRequest): Call<Session>
}
