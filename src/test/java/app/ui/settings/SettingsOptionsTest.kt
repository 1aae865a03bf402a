/*
 * Sets each kind of option on the settings screen through its nodes. It then builds a new
 * SettingsViewModel from the same context to show that the choices were stored and not only held
 * by the live model.
 */
package app.ui.settings

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import cards.Deck.CardSelection
import com.summitgames.rummy.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import settings.SettingsViewModel
import theme.ThemeColor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h2000dp")
class SettingsOptionsTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun choicesShowAndAreKeptAcrossARestart() {
        val app = AppViewModel(context)
        rule.setContent { SettingsOptions(app, app.settingsViewModel) }
        rule.onNodeWithText(context.getString(R.string.SETTINGS)).assertExists()
        // These indices follow the order of the clickable nodes in the tree, so moving or adding a
        // control changes which option each index hits.
        val clickable = rule.onAllNodes(hasClickAction())
        clickable[1].performClick() // Blue swatch
        clickable[12].performClick() // Simple deck
        // The third text field is the third AI name, read back below as aiNames()[2].
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("Zoe")
        for (label in listOf(R.string.AI_HARD, R.string.SPEED_FAST)) {
            rule.onNodeWithText(context.getString(label)).performClick().assertIsSelected()
        }
        // The first No and the second Yes are the choices read back below as playSound false and
        // hideEmoji true.
        rule.onAllNodesWithText(context.getString(R.string.NO))[0].performClick().assertIsSelected()
        rule.onAllNodesWithText(context.getString(R.string.YES))[1].performClick().assertIsSelected()
        rule.onNodeWithText("Zoe").assertExists()
        assertEquals(ThemeColor.Blue.color(), app.themeColor().value)

        val again = SettingsViewModel(context)
        assertEquals(ThemeColor.Blue, again.themeColor().value)
        assertEquals(CardSelection.Simple, again.cardSelection().value)
        assertEquals("Zoe", again.aiNames().value[2])
        // AI_HARD and SPEED_FAST are stored as level 2 and speed 2.
        assertEquals(listOf(2, 2, false, true),
            listOf(again.aiLevel().value, again.speed().value, again.playSound().value, again.hideEmoji().value))
    }
}
