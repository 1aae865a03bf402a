/*
 * Checks that settings written before a game is dealt reach that game's bots: the AI names they
 * take, and how AI level and speed set their draw threshold and thinking delay. Each test changes
 * the settings first and only then builds a Table, whose constructor starts and deals the game.
 */
package engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.rummy.GamePlayer
import app.viewmodel.AppViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stateMachine.GameStatePioche

@RunWith(RobolectricTestRunner::class)
class SettingsInGameTest {
    private val settings = AppViewModel(ApplicationProvider.getApplicationContext<Context>()).settingsViewModel

    @Test fun theBotsOfANewGameTakeTheAiNamesOfTheSettings() {
        val names = listOf("Ada", "Bob", "Cy", "Dee", "Eve", "Flo")
        names.forEachIndexed { i, name -> settings.setAiName(name, i) }
        val bots = Table(seed = 2).deal.players.drop(1).map { it.name }
        // Seat 0 is this device's player, so the three bots each hold a different one of the six
        // names.
        assertTrue(bots.toString(), names.containsAll(bots) && bots.distinct().size == 3)
    }

    @Test fun hardLevelAndFastSpeedMakeBotsPlayHardAfterAShortThought() {
        settings.setAiLevel(2)
        settings.setSpeed(2)
        val table = Table(seed = 4)
        assertEquals(listOf(0, 100, 100, 100), table.deal.players.map { (it as GamePlayer).controller!!.drawThreshold })
        // A bot has the first turn: it draws 200 ms after it starts (400 at normal speed).
        val first = table.deal.stateMachine.state as GameStatePioche
        assertTrue(first.player.seat != 0)
        table.idle(50)
        assertFalse(first.hasDrawn)
        // Table's constructor already idled 100 ms, so 150 ms have passed at the first check and
        // 250 ms at this one, on either side of the 200 ms delay.
        table.idle(100)
        assertTrue(first.hasDrawn)
    }
}
