package app.home.link

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.home.link.LinkViewModel.Status
import app.network.loaded
import app.network.startOnline
import app.network.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule val rule = createComposeRule()

    /**
     * The status is cleared before the action so that waitFor stops only on this call's answer,
     * not on the status left by the previous call.
     */
    private fun LinkViewModel.send(email: String, password: String, action: LinkViewModel.() -> Unit): Status? {
        this.email.value = email
        this.password.value = password
        status.value = null
        action()
        waitFor { status.value != null }
        return status.value
    }

    @Test fun linkThenRetrieveUpdateAndDelete() {
        val (app, web) = startOnline()
        val linked = app.loaded().gameInfo.value!!.id
        val link = LinkViewModel()
        rule.setContent { LinkContent(app, link) }
        // The two text fields are found by order: index 0 takes the email and index 1 the
        // password.
        val fields = rule.onAllNodes(hasSetTextAction())
        // The first two taps have empty or incomplete input, and only the third has a full
        // address. The request count of 3 below shows that just that last tap reached the server.
        rule.onNodeWithText("Link").performClick()
        fields[0].performTextInput("ann@")
        fields[1].performTextInput("secret")
        rule.onNodeWithText("Link").performClick()
        fields[0].performTextInput("mail.com")
        rule.onNodeWithText("Link").performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("Done!").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("ann@mail.com", app.gameInfo.value!!.accountName)
        assertEquals(3, web.requestCount) // register, profile, the one link sent

        // After expiry the app gets a fresh session, so its profile id differs from the linked one
        // until retrieve brings the linked id back.
        app.handleSessionExpired()
        waitFor { app.gameInfo.value?.id.let { it != null && it != linked } }
        assertEquals(Status.BAD_CREDENTIALS, link.send("ann@mail.com", "wrong") { retrieve() })
        assertEquals(Status.SUCCESS, link.send("ann@mail.com", "secret") { retrieve() })
        assertEquals(linked, app.gameInfo.value!!.id)

        // After update, the old password no longer retrieves the account.
        assertEquals(Status.SUCCESS, link.send("ann@mail.com", "secret2") { update() })
        assertEquals(Status.BAD_CREDENTIALS, link.send("ann@mail.com", "secret") { retrieve() })

        // Deleting leaves a new, unlinked profile, so the old credentials stop working.
        link.deleteAccount()
        waitFor { app.gameInfo.value!!.id != linked }
        assertNull(app.gameInfo.value!!.accountName)
        assertEquals(Status.BAD_CREDENTIALS, link.send("ann@mail.com", "secret2") { retrieve() })
        assertNotEquals(linked, app.gameInfo.value!!.id)
    }
}
