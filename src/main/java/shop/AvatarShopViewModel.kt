package shop

import androidx.compose.runtime.derivedStateOf
import androidx.lifecycle.ViewModel
import app.network.ApiClient
import app.viewmodel.AppViewModel
import model.AvatarRequest

/** The avatars on sale in the shop: one bought with the player's coins becomes the player's avatar. */
class AvatarShopViewModel : ViewModel() {
    class Item(val image: String, val price: Int, val isPurchased: Boolean)

    private val appViewModel = AppViewModel.getInstance()

    val itemsPerRow = 4

    val items = derivedStateOf {
        val owned = appViewModel.gameInfo.value?.avatars.orEmpty()
        AVATARS.map { (image, price) -> Item(image, price, image in owned) }
    }

    /** Bought on the server, which answers the profile, or refuses when the player has too few coins. */
    suspend fun buyItem(item: Item) {
        ApiClient.getInstance().call { updatePlayerAvatar(AvatarRequest(item.image, item.price)) }?.let { appViewModel.gameInfo.value = it }
    }

    companion object {
        private val AVATARS = listOf("avatar_1" to 100, "avatar_2" to 200, "avatar_3" to 300, "avatar_4" to 500)
    }
}
