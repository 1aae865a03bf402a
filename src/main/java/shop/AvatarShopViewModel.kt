package shop

import androidx.compose.runtime.derivedStateOf
import androidx.lifecycle.ViewModel
import app.viewmodel.AppViewModel

/** The avatars on sale in the shop: one bought with the player's coins becomes the player's avatar. */
class AvatarShopViewModel : ViewModel() {
    class Item(val image: String, val price: Int, val isPurchased: Boolean)

    private val appViewModel = AppViewModel.getInstance()

    val itemsPerRow = 4

    val items = derivedStateOf {
        val owned = appViewModel.gameInfo.value?.avatars.orEmpty()
        AVATARS.map { (image, price) -> Item(image, price, image in owned) }
    }

    /** Refused when the player has too few coins. */
    suspend fun buyItem(item: Item) {
        val info = appViewModel.gameInfo.value ?: return
        if (info.coins < item.price) return
        info.coins -= item.price
        info.avatars += item.image
        info.avatar = item.image
        appViewModel.gameInfo.value = info
    }

    companion object {
        private val AVATARS = listOf("avatar_1" to 100, "avatar_2" to 200, "avatar_3" to 300, "avatar_4" to 500)
    }
}
