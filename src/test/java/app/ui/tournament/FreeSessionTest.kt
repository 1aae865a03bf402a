package app.ui.tournament

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.MainActivity
import app.serve
import app.shows
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import engine.GameManager
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import services.GameConfigs

/** The paywall in a local game played from the home screen, in the app as it starts, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class FreeSessionTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Plays both clocks on (the screen's and the main looper's) until [done] holds; a deal takes about 20 minutes. */
    private fun play(done: () -> Boolean) {
        repeat(100_000) {
            if (done()) return
            rule.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fail("not reached")
    }

    @Test fun showsOnceTheFreeSessionIsPlayedAndIsPaidWithCoinsKeptByTheServer() {
        val web = serve()
        try {
            val started = ActivityScenario.launch(MainActivity::class.java)
            rule.shows("Claim")
            rule.onNodeWithText("Claim").performClick() // the daily bonus: 1050 coins
            rule.shows("1050")
            rule.onNodeWithText("Single player").performClick()
            rule.onNodeWithText("Quick game").performClick()
            val app = AppViewModel.getInstance()
            val scores = context.getString(R.string.SCORE_LIMIT, 500)
            val start = SystemClock.elapsedRealtime()
            play { // deals played, their scores closed, until the paywall shows
                if (!app.isPaywallVisible.value && rule.onAllNodesWithText(scores).fetchSemanticsNodes().isNotEmpty()) rule.onNodeWithText(scores).performClick()
                app.isPaywallVisible.value
            }
            assertTrue(SystemClock.elapsedRealtime() - start >= GameConfigs.get().freeSessionMinutes * 60_000L)
            val pay = context.getString(R.string.PAYWALL_BUTTON_PAY, 100)
            rule.onNodeWithText(pay).performClick()
            // Paid on the server; the paywall is gone from over the scores
            play { app.gameInfo.value?.coins == 950 && rule.onAllNodesWithText(pay).fetchSemanticsNodes().isEmpty() }
            rule.onNodeWithText(scores).performClick()
            // The next deal, unless the game's points ended it with this one (its seed is the time of day)
            play { GameManager.instance.deal.let { it.players[0].hand.cards.size == 14 || it.isFinished } }

            started.close()
            ActivityScenario.launch(MainActivity::class.java)
            rule.shows("Single player")
            rule.shows("950")
        } finally {
            web.shutdown()
        }
    }
}
