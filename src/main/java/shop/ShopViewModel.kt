package shop

import androidx.compose.runtime.derivedStateOf
import androidx.lifecycle.ViewModel
import app.network.ApiClient
import app.viewmodel.AppViewModel
import model.PlayerInfoRequest

/** The shop's reactions: each unlocks at a rank of the player, who picks one of the unlocked. */
class ShopViewModel : ViewModel() {
    class Reaction(val iconName: String, val price: Int, val isLocked: Boolean)

    private val appViewModel = AppViewModel.getInstance()

    val columnCount = 4

    val reactions = derivedStateOf {
        val rank = appViewModel.gameInfo.value?.rank ?: 0
        REACTIONS.map { (iconName, price, minRank) -> Reaction(iconName, price, rank < minRank) }
    }

    /** Kept on the server, which answers the profile. */
    suspend fun selectReaction(reaction: Reaction) {
        ApiClient.getInstance().call { updatePlayerInfo(PlayerInfoRequest(reaction.iconName)) }?.let { appViewModel.gameInfo.value = it }
    }

    companion object {
        private val REACTIONS = listOf(
            Triple("reaction_1", 10, 0), Triple("reaction_2", 20, 0),
            Triple("reaction_3", 30, 5), Triple("reaction_4", 50, 10)
        )
    }
}
