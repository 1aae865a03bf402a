package shop

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import model.GameInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShopViewTest {
    @get:Rule val rule = createComposeRule()

    @Test fun buysAvatarsWithCoinsAndSelectsAnUnlockedReaction() {
        val app = AppViewModel(ApplicationProvider.getApplicationContext<Context>())
        val info = GameInfo(coins = 250, rank = 5)
        app.gameInfo.value = info
        rule.setContent { ShopView(app, viewModel()) }
        // The balance, the four avatars' prices and the prices of the reactions unlocked at rank 5.
        listOf("250", "100", "200", "300", "500", "10", "20", "30").forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("50").assertDoesNotExist()
        rule.onAllNodes(hasClickAction()).assertCountEquals(7)

        rule.onNodeWithText("200").performClick()
        rule.onNodeWithText("50").assertExists()
        rule.onNodeWithText("200").assertDoesNotExist()
        rule.onAllNodes(hasClickAction()).assertCountEquals(6)
        rule.runOnIdle { assertEquals(listOf("avatar_2"), info.avatars); assertEquals("avatar_2", info.avatar) }

        // Too few coins: refused.
        rule.onNodeWithText("100").performClick()
        rule.runOnIdle { assertEquals(50, info.coins); assertEquals(listOf("avatar_2"), info.avatars) }

        rule.onNodeWithText("20").performClick()
        rule.runOnIdle { assertEquals("reaction_2", info.reaction); assertEquals(50, info.coins) }
    }
}
