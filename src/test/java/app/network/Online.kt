package app.network

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.GameServer

/** Starts the stand-in server on 127.0.0.1 and points a new app state and REST client at it. */
fun startOnline(server: GameServer = GameServer()): Pair<AppViewModel, MockWebServer> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val web = server.start()
    ApiClient.current = ApiClient(context, web.url("/").toString())
    return Pair(AppViewModel(context), web)
}

/** Runs the main looper until the condition holds (the answers of the server come back there). */
fun waitFor(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met")
}

/** Loads the profile and waits for it. */
fun AppViewModel.loaded() = apply {
    gameInfo.value = null
    loadGameInfo()
    waitFor { gameInfo.value != null }
}
