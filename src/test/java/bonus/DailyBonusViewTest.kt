/*
 * Launches the app against the server from serve() and claims the daily bonus. It then relaunches
 * to check that the coins still include the bonus and that the bonus is not offered a second time.
 */
package bonus

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.MainActivity
import app.serve
import app.shows
import com.summitgames.rummy.R
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class DailyBonusViewTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val web = serve()

    /**
     * The server is shut down after each test, whether it passes or fails.
     */
    @After fun stop() = web.shutdown()

    @Test fun theBonusIsClaimedOnceADayAndKeptByTheServer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.shows(context.getString(R.string.DAILY_BONUS_TEXT, 50))
        rule.onNodeWithText("Claim").performClick()
        // The claimed bonus shows in the coin total of 1050.
        rule.shows("1050")

        // The app started again the same day: the coins still include it, and it is not offered again.
        app.close()
        // A second launch in the same run, read against the same server.
        ActivityScenario.launch(MainActivity::class.java)
        rule.shows("Single player")
        rule.shows("1050")
        rule.onNodeWithText("Claim").assertDoesNotExist()
    }
}
