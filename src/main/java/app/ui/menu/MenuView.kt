/*
 * Draws a top-corner menu of icon buttons with a coin balance card below them, scaled to the
 * device. What appears depends on appViewModel.currentScreen. The link icon shows only on Home.
 * The shop icon and the coin card are hidden on Game. Settings always shows. Each tap first calls
 * AdsManager.instance.onButtonClick() and then asks appViewModel to navigate. Every size is a base
 * value multiplied by one ScreenScale factor.
 */
package app.ui.menu

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.summitgames.rummy.R
import services.AdsManager
import app.display.ScreenScale
import app.viewmodel.AppViewModel

@Composable
fun MenuView(
    appViewModel: AppViewModel
) {
    // The scale factor is read once and remembered, so a later change to
    // ScreenScale.instance.scale does not resize this menu while it stays in composition.
    val density = remember { ScreenScale.instance.scale }

    // Despite its name, this is the side length of each square icon, for example 35 × 1.5 = 52.5dp
    // at a scale of 1.5.
    val padding = remember { (35 * density).dp }
    Box {
        // The offset moves the whole column 25 scaled dp left and 15 down. End alignment lines the
        // icon row and the coin card up on their right edges.
        Column(
            modifier = Modifier
                .offset(x = -(25 * density).dp, y = (15 * density).dp),
            horizontalAlignment = Alignment.End
        ) {
            Row {
                // The link icon and its trailing spacer are added only on Home, so on other
                // screens the row starts with the shop icon.
                if (appViewModel.currentScreen.value == AppViewModel.AppScreen.Home) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_game_link),
                        contentDescription = null,
                        modifier = Modifier
                            .size(padding, padding)
                            .clickable {
                                // The ad hook runs before navigation on every tap, matching the
                                // other three click handlers.
                                AdsManager.instance.onButtonClick()
                                appViewModel.navigateTo(AppViewModel.AppScreen.Link)
                            }
                    )
                    Spacer(
                        modifier = Modifier.width((8 * density).dp)
                    )
                }
                // The shop icon shows on every screen except Game, including on the Shop screen
                // itself.
                if (appViewModel.currentScreen.value != AppViewModel.AppScreen.Game) {
                    Image(
                        painter = painterResource(
                            id = R.drawable.ic_shop
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .size(padding, padding)
                            .clickable {
                                AdsManager.instance.onButtonClick()
                                appViewModel.navigateTo(AppViewModel.AppScreen.Shop)
                            }
                    )
                    Spacer(
                        modifier = Modifier.width((8 * density).dp)
                    )
                }
                // Settings has no screen check, so the row always holds at least this icon, even
                // during a game.
                Image(
                    painter = painterResource(
                        id = R.drawable.ic_settings
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .size(padding, padding)
                        .clickable {
                            AdsManager.instance.onButtonClick()
                            appViewModel.navigateTo(AppViewModel.AppScreen.Settings)
                        }
                )
            }

            // The same Game check as the shop icon also hides the spacer and coin card, so nothing
            // is left below the row in a game.
            if (appViewModel.currentScreen.value != AppViewModel.AppScreen.Game) {
                Spacer(
                    modifier = Modifier.height((5 * density).dp)
                )
                // Coin balance; tapping it opens the shop
                Card(
                    modifier = Modifier
                        .clickable {
                            // Tapping the balance leads to the same Shop navigation as the shop
                            // icon.
                            AdsManager.instance.onButtonClick()
                            appViewModel.navigateTo(AppViewModel.AppScreen.Shop)
                        },
                    shape = RoundedCornerShape(30),
                    backgroundColor = Color.Black.copy(alpha = 0.3f)
                ) {
                    Row(
                        modifier = Modifier.padding((6 * density).dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_coin),
                            contentDescription = null,
                            modifier = Modifier
                                .size((20 * density).dp, (20 * density).dp)
                        )
                        Spacer(
                            modifier = Modifier.width((4 * density).dp)
                        )
                        // When gameInfo holds null, the card shows 0 rather than hiding, so the
                        // layout keeps its size.
                        Text(
                            text = (appViewModel.gameInfo.value?.coins ?: 0).toString(),
                            color = Color.White,
                            fontSize = (14 * density).sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
