package bonus

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.viewmodel.AppViewModel
import kotlinx.coroutines.launch
import model.PlayerStatsRequest
import services.GameConfigs
import java.util.Calendar

/**
 * The daily bonus: GameConfigs' dailyBonusCoins added to the player's coins once a day. The day of
 * the last claim is kept in the app's preferences.
 */
class DailyBonusViewModel : ViewModel() {
    private val appViewModel = AppViewModel.getInstance()

    val amount = GameConfigs.get().dailyBonusCoins

    /** Adds today's bonus to the player's coins on the server, which answers the profile; false when it was already claimed today. */
    fun claim(): Boolean {
        if (appViewModel.gameInfo.value == null || !isDue(appViewModel.context)) return false
        preferences(appViewModel.context).edit().putInt(LAST_DAY, today()).apply()
        viewModelScope.launch {
            ApiClient.getInstance().call { updatePlayerStats(PlayerStatsRequest(amount)) }?.let { appViewModel.gameInfo.value = it }
        }
        appViewModel.isDailyBonusVisible.value = false
        return true
    }

    companion object {
        private const val LAST_DAY = "last_day"

        private fun preferences(context: Context) =
            context.getSharedPreferences("daily_bonus", Context.MODE_PRIVATE)

        private fun today() = Calendar.getInstance().run { get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR) }

        /** Whether today's bonus is still to be claimed. */
        fun isDue(context: Context) = preferences(context).getInt(LAST_DAY, 0) != today()
    }
}
