/*
 * Renders a full-screen dimmed overlay with a centered dialog that the player must answer through
 * one of its buttons. The first button either spends coins through the view model or, when the
 * balance falls short, hides the paywall and switches to the shop. The second also opens the shop,
 * with the purchasing flag set. A third button, shown only while the session manager reports free
 * play as available and consent as missing, starts the consent flow. Every button asks the ads
 * manager to preload an interstitial before acting, and all navigation happens by writing to the
 * view model's state values.
 */
package app.ui.tournament

import androidx.compose.foundation.Image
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
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.summitgames.rummy.R
import app.ui.sizing.SizeScale
import services.AdsManager
import services.GameConfigs
import services.GameSessionManager
import app.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/**
 * Reads its state from appViewModel on each composition, so button labels and actions follow the
 * current coin balance and session flags; all effects happen in click handlers.
 */
@Composable
fun PaywallView(appViewModel: AppViewModel) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // Computed once and kept across recompositions because remember has no keys.
    val isTablet = remember { SizeScale.isLarge(configuration) }

    val gameInfo = appViewModel.gameInfo.value
    // A missing gameInfo counts as zero coins, so the player is sent to the shop until data
    // arrives. Example: with an escape price of 50, a balance of 50 qualifies and 49 does not,
    // because the comparison is >=.
    val canPayWithCoins = (gameInfo?.coins ?: 0) >= GameConfigs.get().paywallEscapeCoins

    val coroutineScope = rememberCoroutineScope()
    // Guards the consent button against repeated taps; remember keeps it across recompositions,
    // but it starts at false again whenever this view re-enters composition.
    val isLoadingAd = remember { mutableStateOf(false) }

    // The translucent black fill dims the screen underneath while the dialog sits on top.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.6f)
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxWidth is already in dp, so its raw value is scaled and turned back into dp below;
            // an 800 dp wide screen gives a 480 dp dialog.
            val screenWidth = this.maxWidth.value.toDouble()
            Box(
                modifier = Modifier
                    .width((screenWidth * 0.6).dp)
                    .align(Alignment.Center)
            ) {

                // matchParentSize makes the dialog artwork stretch to whatever size the Column
                // below gives the Box, instead of setting that size itself, and FillBounds lets it
                // distort to fit.
                Image(
                    painter = rememberDrawablePainter(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.dialog_window
                        )
                    ),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Spacers pad the content inside the artwork and are scaled by
                    // SizeScale.scaleByDensity, so the gaps follow the device density.
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(32).dp))
                    Text(
                        text = stringResource(R.string.PAYWALL_TEXT),
                        color = Color.White,
                        fontSize = SizeScale.scaleByDensity(18).sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))

                    // SpaceEvenly spreads the two fixed-size buttons with equal gaps; both are 45
                    // dp high, with a width from SizeScale.scaleTextSize.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        Box(
                            modifier = Modifier
                                .paint(
                                    rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_positive_bg)),
                                    contentScale = ContentScale.FillBounds
                                )
                                .size(width = SizeScale.scaleTextSize(200).dp, height = 45.dp)
                                .clickable {
                                    // The preload runs before either branch, so an ad is requested
                                    // whether the player pays or goes to the shop.
                                    AdsManager.get().preloadInterstitialAd()
                                    // canPayWithCoins is the value captured at the last
                                    // composition, so the branch taken matches the label the
                                    // player saw.
                                    if (canPayWithCoins) {
                                        // purchaseCoins runs in the composition-bound scope, so
                                        // the coroutine is cancelled if this view leaves
                                        // composition before it finishes.
                                        coroutineScope.launch {
                                            appViewModel.purchaseCoins()
                                        }
                                    } else {
                                        // Not enough coins: leave the paywall and open the shop
                                        appViewModel.isPaywallVisible.value = false
                                        appViewModel.screen.value = AppViewModel.AppScreen.Shop
                                    }
                                }
                        ) {
                            // The pay label formats the escape price into the string resource, so
                            // it shows the same number the affordability check compares against.
                            Text(
                                text = if (canPayWithCoins)
                                    stringResource(
                                        R.string.PAYWALL_BUTTON_PAY,
                                        GameConfigs.get().paywallEscapeCoins
                                    )
                                else
                                    stringResource(R.string.PAYWALL_BUTTON_BUY_COINS),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = SizeScale.scaleByDensity(18).sp
                            )
                        }


                        Box(
                            modifier = Modifier
                                .paint(
                                    rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_positive_bg)),
                                    contentScale = ContentScale.FillBounds
                                )
                                .size(width = SizeScale.scaleTextSize(200).dp, height = 45.dp)
                                .clickable {
                                    // Unlike the first button, this one leaves isPaywallVisible
                                    // untouched and sets isPurchasing before switching to the shop
                                    // screen.
                                    AdsManager.get().preloadInterstitialAd()
                                    appViewModel.isPurchasing.value = true
                                    appViewModel.screen.value = AppViewModel.AppScreen.Shop
                                }
                        ) {
                            Text(
                                text = stringResource(R.string.PAYWALL_BUTTON_REMOVE_ADS),
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = SizeScale.scaleByDensity(18).sp
                            )
                        }
                    }

                    // Both flags are read from the shared session manager during composition; the
                    // row appears only when free play is available and consent has not yet been
                    // given.
                    if(GameSessionManager.shared().isFreeWheelingAvailable && !GameSessionManager.shared().isConsentGiven) {

                        // A smaller gap separates this optional row from the button row above.
                        Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(4).dp))

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly
                        ) {
                            // This button is wider than the two above, at
                            // SizeScale.scaleTextSize(350) dp, and sits alone in its row.
                            Box(
                                modifier = Modifier
                                    .paint(
                                        rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_positive_bg)),
                                        contentScale = ContentScale.FillBounds
                                    )
                                    .size(width = SizeScale.scaleTextSize(350).dp, height = 45.dp)
                                    .clickable {
                                        // While the flag is set, later taps do nothing, so the ad
                                        // preload and googleConsent run once per flag cycle. The
                                        // cycle ends when the consent form answers.
                                        if(!isLoadingAd.value) {
                                            isLoadingAd.value = true
                                            AdsManager.get().preloadInterstitialAd()
                                            // If the callback never runs, the button keeps its
                                            // loading label and ignores taps for as long as this
                                            // view stays composed.
                                            GameSessionManager.shared().googleConsent { isLoadingAd.value = false }
                                        }
                                    }
                            ) {
                                // Reading isLoadingAd.value here makes the label recompose as soon
                                // as the flag flips in either direction.
                                Text(
                                    text = if (isLoadingAd.value) stringResource(R.string.PAYWALL_LOADING_AD) else stringResource(
                                        R.string.PAYWALL_BUTTON_CONSENT
                                    ),
                                    modifier = Modifier
                                        .align(Alignment.Center)
                                        .padding(vertical = 10.dp),
                                    color = Color.White,
                                    fontSize = SizeScale.scaleByDensity(18).sp
                                )
                            }
                        }
                    }

                    // The bottom spacer mirrors the top padding, so the content stays inside the
                    // stretched artwork.
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))
                }
            }
        }
    }
}
