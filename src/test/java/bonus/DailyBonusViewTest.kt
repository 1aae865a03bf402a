package bonus

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import model.GameInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyBonusViewTest {
    @get:Rule val rule = createComposeRule()

    @Test fun theBonusIsClaimedOnceADay() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val app = AppViewModel(context)
        app.gameInfo.value = GameInfo(coins = 10)
        assertTrue(app.isDailyBonusVisible.value)
        lateinit var bonus: DailyBonusViewModel
        rule.setContent { DailyBonusView(app, viewModel<DailyBonusViewModel>().also { bonus = it }) }
        rule.onNodeWithText(context.getString(R.string.DAILY_BONUS_TEXT, 50)).assertExists()

        rule.onNodeWithText(context.getString(R.string.DAILY_BONUS_CLAIM)).performClick()
        rule.runOnIdle {
            assertEquals(60, app.gameInfo.value!!.coins)
            assertFalse(app.isDailyBonusVisible.value)
            assertFalse(bonus.claim())
            assertEquals(60, app.gameInfo.value!!.coins)
        }
        // A new start the same day does not show it again.
        assertFalse(AppViewModel(context).isDailyBonusVisible.value)
    }
}
