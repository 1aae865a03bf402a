package app.network

import android.content.Context
import android.util.Log
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import java.io.IOException
import java.util.Locale
import model.GameInfo
import model.LinkPlayerRequest
import model.RefreshRequest
import model.RegisterRequest
import model.Session
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The game server's REST client: OkHttp with [NetworkProxy] adding the headers and answering the
 * 401s, Retrofit (Gson) over [GameApi]. It keeps the session's credentials in the app's
 * preferences and the response of the last session refresh.
 */
class ApiClient(context: Context, val baseUrl: String = context.getString(R.string.server_url)) {

    /** The session's tokens: the authorization sent with each request and the refresh token. */
    class Credentials(context: Context) {
        private val preferences = context.getSharedPreferences("SESSION", Context.MODE_PRIVATE)

        fun getAuthorization(): String? = preferences.getString("authorization", null)
        fun getRefreshToken(): String? = preferences.getString("refresh_token", null)

        fun set(authorization: String?, refreshToken: String?) {
            preferences.edit().putString("authorization", authorization).putString("refresh_token", refreshToken).apply()
        }
    }

    /** A failed call: the HTTP code (0 when the server could not be reached) and its message. */
    class ApiError(val code: Int, val message: String) {
        fun report() {
            Log.w("ApiClient", "request failed: $code $message")
        }
    }

    private val credentials = Credentials(context)
    private var lastRefreshResponse: Response<Session>? = null
    private val proxy = NetworkProxy()

    val api: GameApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient.Builder().addInterceptor(proxy).authenticator(proxy).build())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(GameApi::class.java)

    fun getCredentials() = credentials

    fun getLastRefreshResponse() = lastRefreshResponse

    /** Makes a call; its answer, or null when it failed or the server could not be reached (reported). */
    suspend fun <T> call(request: suspend GameApi.() -> Response<T>): T? {
        val response = try {
            api.request()
        } catch (e: IOException) {
            ApiError(0, e.toString()).report()
            return null
        }
        if (!response.isSuccessful) ApiError(response.code(), response.message()).report()
        return response.body()
    }

    /** Asks the server for new tokens (on OkHttp's thread, as the authenticator does); kept when given. */
    fun refreshSession() {
        val response = api.refreshSession(RefreshRequest(credentials.getRefreshToken() ?: "")).execute()
        lastRefreshResponse = response
        response.body()?.let { credentials.set(it.token, it.refreshToken) }
    }

    /** Registers a new player when there is no session yet. */
    suspend fun register() {
        call { registerAccount(RegisterRequest(Locale.getDefault().country)) }?.let {
            credentials.set(it.token, it.refreshToken)
        }
    }

    /** Sends a link request; the profile it answers becomes the player's. */
    suspend fun submitLink(request: LinkPlayerRequest): Pair<GameInfo?, ApiError?> {
        val response = try {
            api.linkPlayer(request)
        } catch (e: IOException) {
            return Pair(null, ApiError(0, e.toString()))
        }
        val info = response.body() ?: return Pair(null, ApiError(response.code(), response.message()))
        AppViewModel.getInstance().gameInfo.value = info
        return Pair(info, null)
    }

    /** Deletes the player's account; the server answers with the new, empty profile. */
    suspend fun deleteAccount() {
        call { createPlayer() }?.let { AppViewModel.getInstance().gameInfo.value = it }
    }

    companion object {
        /** The one client, made on first use from the app's settings; a test may put its own. */
        var current: ApiClient? = null

        fun getInstance() = current ?: ApiClient(AppViewModel.getInstance().context).also { current = it }
        fun get() = getInstance()
    }
}
