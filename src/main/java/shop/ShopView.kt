/*
 * Runs the remove-ads purchase from a shared flag, then lays out the shop as a black column that
 * scrolls vertically: a coin row first, then the avatar and reaction sections. The composable
 * holds no state of its own. It reads the AppViewModel's purchase flag and profile, and passes
 * each section its view model.
 */
package shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import services.AdsManager

/**
 * The shop: the player's coins, the avatars to buy and the reactions to pick. Opened in purchase
 * mode (from the paywall or the remove-ads offer), it first buys the ad removal from the store.
 */
@Composable
fun ShopView(appViewModel: AppViewModel, shopViewModel: ShopViewModel) {
    // Keyed on the flag, so the effect restarts whenever the flag changes. When it is true, the
    // purchase runs and the flag goes back to false, whatever the store answered. That restarts
    // the effect once more, this time with nothing to do.
    LaunchedEffect(appViewModel.isPurchasing.value) {
        if (appViewModel.isPurchasing.value) {
            AdsManager.getInstance().purchaseRemoveAds()
            appViewModel.isPurchasing.value = false
        }
    }
    // The padding comes after verticalScroll, so the horizontal margin lies inside the scrolled
    // content while the black background fills the screen.
    Column(
        Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
    ) {
        Row(Modifier.padding(top = SizeScale.scaleTextSize(16).dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.coin),
                contentDescription = null,
                modifier = Modifier.size(SizeScale.scaleTextSize(24).dp)
            )
            Spacer(Modifier.width(SizeScale.scaleTextSize(8).dp))
            // Shows 0 while gameInfo is null, before a profile has loaded.
            Text(
                text = (appViewModel.gameInfo.value?.coins ?: 0).toString(),
                color = Color.White,
                fontSize = SizeScale.scaleTextSize(20).sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // viewModel() returns the same AvatarShopViewModel across recompositions, while the
        // reactions' view model comes from the caller.
        ShopViewAvatar(appViewModel, viewModel<AvatarShopViewModel>())
        ShopViewReaction(appViewModel, shopViewModel)
    }
}
