package app.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.GameServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test fun profileLoadsWithTheHeaders() {
        val (app, web) = startOnline()
        assertEquals(GameServer.START_COINS, app.loaded().gameInfo.value!!.coins)
        assertEquals("ok", app.gameInfo.value!!.status.code)
        // Registration comes first; the second request is the profile GET whose headers are
        // checked.
        assertEquals("/auth/register", web.takeRequest().path)
        val get = web.takeRequest()
        assertEquals(listOf("GET", ApiClient.getInstance().getCredentials().getAuthorization(), "android", "rummy", "1.0.32"),
            listOf(get.method, get.getHeader("Authorization"), get.getHeader("Platform"), get.getHeader("Game"), get.getHeader("App-Version")))
    }

    @Test fun oldAppVersionIsAskedToUpdate() {
        // The client sends App-Version 1.0.32, which is below 1.0.40, so the profile answers with
        // status update_required.
        val (app, _) = startOnline(GameServer(minAppVersion = "1.0.40"))
        assertEquals("update_required", app.loaded().gameInfo.value!!.status.code)
    }

    @Test fun expiredTokenIsRefreshedAndTheCallRetried() {
        val server = GameServer()
        val (app, web) = startOnline(server)
        val id = app.loaded().gameInfo.value!!.id
        val token = ApiClient.getInstance().getCredentials().getAuthorization()
        // After the token's life has passed, the next load first fails with the old token. It then
        // refreshes the session and retries with a new token, keeping the same player id.
        server.advance(GameServer.TOKEN_LIFE)
        assertEquals(id, app.loaded().gameInfo.value!!.id)
        // drop(2) skips the registration and first profile. Each remaining path is paired with
        // whether it still carried the first token.
        val paths = (1..web.requestCount).map { web.takeRequest() }.drop(2).map { "${it.path} ${it.getHeader("Authorization") == token}" }
        assertEquals(listOf("/player true", "/auth/refresh-session true", "/player false"), paths)
    }

    @Test fun failedRefreshStartsANewSession() {
        val server = GameServer()
        val (app, web) = startOnline(server)
        val id = app.loaded().gameInfo.value!!.id
        // Once even the refresh has expired, the refresh fails and the client registers again, so
        // the player id changes. loadGameInfo leaves the old profile in place, so the wait is on
        // the id changing rather than on a non-null value.
        server.advance(GameServer.REFRESH_LIFE)
        app.loadGameInfo()
        waitFor { app.gameInfo.value?.id.let { it != null && it != id } }
        assertNotEquals(id, app.gameInfo.value!!.id)
        val paths = (1..web.requestCount).map { web.takeRequest().path }.drop(2)
        assertEquals(listOf("/player", "/auth/refresh-session", "/auth/register", "/player"), paths)
    }
}
