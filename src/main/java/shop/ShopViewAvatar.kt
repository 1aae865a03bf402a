/*
 * Draws the avatar shop as a grid of tiles built from the items in the view model, laying them out
 * row by row with a fixed number per row. Each tile shows the item's image. Items not yet
 * purchased get a price badge with a coin icon and respond to taps: a tap registers a click with
 * AdsManager, then launches the view model's buyItem in a coroutine. Purchased items are drawn at
 * half opacity, with no badge and no click handler. The list is read from viewModel.items.value at
 * every access, including inside the click handler.
 */
package shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ui.sizing.SizeScale

import app.ui.resources.GameIconResolver

import com.summitgames.rummy.R

import services.AdsManager

import app.viewmodel.AppViewModel

import kotlin.math.ceil

import kotlinx.coroutines.launch

@Composable
fun ShopViewAvatar(appViewModel: AppViewModel, viewModel: AvatarShopViewModel) {
    // Obtain current coroutine scope tied to the composable
    val scope = rememberCoroutineScope()

    // BoxWithConstraints gives access to the available width
    BoxWithConstraints {
        // The grid is laid out 32dp wider than the measured width. For example, maxWidth 328dp
        // with itemsPerRow 4 gives gridWidth 360dp and itemSize (360 − 5 × 16) / 4 = 70dp.
        val gridWidth = maxWidth + 32.dp
        // Rounding up gives any leftover items a row of their own: 10 items at 4 per row gives
        // ceil(2.5) = 3 rows. An empty list gives 0 rows, so only the title and spacer are shown.
        val rowCount = ceil(viewModel.items.value.size.toDouble() / viewModel.itemsPerRow)
        // Subtracting (itemsPerRow + 1) gaps of 16dp leaves room for the 16dp spacer placed after
        // each tile, plus one more gap.
        val itemSize = (gridWidth - ((viewModel.itemsPerRow + 1) * 16).dp) / viewModel.itemsPerRow
        Column {
            // Vertical sizes go through SizeScale.scaleTextSize, so padding and spacing scale with
            // the text size. The fixed 16dp gaps between tiles do not.
            Column(Modifier.padding(top = SizeScale.scaleTextSize(16).dp)) {
                Text(
                    text = stringResource(R.string.SHOP_AVATAR_SECTION),
                    color = Color.White,
                    fontSize = SizeScale.scaleTextSize(20).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(SizeScale.scaleTextSize(16).dp))
                val rows = rowCount.toInt()
                for (r in 0 until rows) {
                    // Each row shows the items from first to last, as far as the list reaches
                    val first = viewModel.itemsPerRow * r
                    // The last index is inclusive. With itemsPerRow 4, row 2 covers indices 8 to
                    // 11.
                    val last = first + (viewModel.itemsPerRow - 1)
                    // Horizontal row container
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        for (i in first..last) {
                            // This handles a short final row. With 10 items, row 2 draws indices 8
                            // and 9 and stops at 10.
                            if (i >= viewModel.items.value.size) break
                            // A purchased item is never clickable, is drawn at half opacity and
                            // has no price badge.
                            val dimmed = viewModel.items.value[i].isPurchased
                            Box(
                                Modifier.size(itemSize, itemSize).then(
                                    if (!dimmed) {
                                        // Only unpurchased tiles get a click handler. A purchased
                                        // tile uses the bare Modifier and ignores taps.
                                        Modifier.clickable {
                                            // The click is registered with AdsManager before the
                                            // purchase coroutine is launched.
                                            AdsManager.getInstance().registerClick()
                                            scope.launch {
                                                // The item is looked up again by index when the tap
                                                // happens. If the list has changed since
                                                // composition, the item now at index i is the one
                                                // bought.
                                                viewModel.buyItem(viewModel.items.value[i])
                                            }
                                        }
                                    } else {
                                        Modifier
                                    }
                                )
                            ) {
                                // GameIconResolver turns the item's image value into a drawable id
                                // using the current context. painterResource then loads that id.
                                Image(
                                    painter = painterResource(
                                        GameIconResolver.getDrawableId(
                                            viewModel.items.value[i].image,
                                            LocalContext.current
                                        )
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize()
                                        .then(if (dimmed) Modifier.alpha(0.5f) else Modifier)
                                )
                                if (!dimmed) {
                                    // The badge is a gray pill clipped to a circle and anchored at
                                    // the bottom center of the tile. It lies on top of the image.
                                    Row(
                                        Modifier.clip(CircleShape)
                                            .align(Alignment.BottomCenter)
                                            .background(Color.Gray)
                                            .padding(
                                                start = SizeScale.scaleTextSize(8).dp,
                                                top = SizeScale.scaleTextSize(1).dp,
                                                end = SizeScale.scaleTextSize(8).dp,
                                                bottom = SizeScale.scaleTextSize(1).dp
                                            ),
                                        horizontalArrangement = Arrangement.Center,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // The price is shown as its plain toString value, next to
                                        // the coin icon.
                                        Text(
                                            text = viewModel.items.value[i].price.toString(),
                                            color = Color.White,
                                            fontSize = SizeScale.scaleTextSize(14).sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Spacer(Modifier.width(SizeScale.scaleTextSize(4).dp))
                                        Image(
                                            painter = painterResource(R.drawable.coin),
                                            contentDescription = null,
                                            modifier = Modifier.size(
                                                SizeScale.scaleTextSize(16).dp,
                                                SizeScale.scaleTextSize(16).dp
                                            )
                                        )
                                    }
                                }
                            }
                            // A spacer follows every tile, including the last tile in a row.
                            // itemSize allows for this.
                            Spacer(Modifier.width(16.dp))
                        }
                    }
                    // Rows are separated by a scaled 8dp gap, which is smaller than the 16dp
                    // horizontal gap between tiles.
                    Spacer(Modifier.height(SizeScale.scaleTextSize(8).dp))
                }
            }
        }
    }
}
