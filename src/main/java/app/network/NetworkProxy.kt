package app.network

import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.launch
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import app.viewmodel.AppViewModel

class NetworkProxy : Interceptor, Authenticator {

  override fun authenticate(route: Route?, response: Response): Request? {

    // Give up when the failing request is the refresh request itself
    val requestPath = response.request.url.toString()
    // A failed refresh request returns null so OkHttp stops retrying instead of looping.
    if (requestPath.contains("/auth/refresh-session")) {
      AppViewModel.getInstance().viewModelScope.launch {
        AppViewModel.getInstance().handleSessionExpired()
      }
      return null
    }

    // The token was refused: ask the server for a new one before retrying.
    ApiClient.getInstance().refreshSession()
    val authData = ApiClient.getInstance().getLastRefreshResponse()
    // A 404 on the last refresh counts as an expired session.
    if (authData?.code() == 404) {
      AppViewModel.getInstance().viewModelScope.launch {
        AppViewModel.getInstance().handleSessionExpired()
      }
      return null
    }

    val builder = response.request.newBuilder()
    val token = ApiClient.getInstance().getCredentials().getAuthorization()
    // Without a new token the retry would fail the same way until OkHttp's 20 follow-ups run out.
    if (token == null || token == response.request.header("Authorization")) return null
    if (token != null) {
      // header() replaces the stale Authorization, unlike addHeader in intercept.
      builder.header("Authorization", token)
    }
    return builder.build()
  }

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val builder = chain.request().newBuilder()
    val token = ApiClient.getInstance().getCredentials().getAuthorization()
    if (token != null) {
      builder.addHeader("Authorization", token)
    }
    builder.addHeader("Platform", "android")
    builder.addHeader("Game", "RUMMY".lowercase(Locale.ROOT))
    // Any .dev or .prod suffix is stripped from the version sent.
    builder.addHeader("App-Version", "1.0.32".replace(".dev", "").replace(".prod", ""))
    return chain.proceed(builder.build())
  }
}
