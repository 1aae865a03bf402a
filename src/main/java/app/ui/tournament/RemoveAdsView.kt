/*
 * Draws a modal remove-ads offer over a dimmed screen: a stretched dialog background, a close
 * button in the top-right corner, a shield image, a message, and buy and decline buttons. The
 * caller passes the message text and the view model. All three buttons call
 * AdsManager.getInstance().destroy() first and then set appViewModel's proposal view data to null.
 * The buy button also sets the show-tournament flag and switches the current screen to Shop
 * through the AppViewModel.getInstance() singleton, which is a separate reference from the
 * appViewModel parameter. Sizes and offsets come from SizeScale helpers and an isLarge check.
 */
package app.ui.tournament

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import services.AdsManager
import app.ui.sizing.SizeScale.scaleByDensity as scaledSize
import app.ui.sizing.SizeScale.scaleTextSize as scaledWidth
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel
import com.google.accompanist.drawablepainter.rememberDrawablePainter
import com.summitgames.rummy.R
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.graphics.Color

@Composable
fun RemoveAdsView(appViewModel: AppViewModel, proposalText: String?) {

    // The context is needed because ContextCompat.getDrawable loads the dialog background and both
    // button backgrounds for rememberDrawablePainter.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // A remember call without keys computes this once, on first composition, and reuses the result
    // on every recomposition.
    val isLarge = remember { SizeScale.isLarge(configuration) }

    // Semi-transparent overlay over the whole screen
    Surface(
        color = Color.Black.copy(alpha = 0.4f),
        modifier = Modifier.fillMaxSize()
    ) {

        // BoxWithConstraints exposes maxWidth, so the dialog width can be a fraction of the space
        // actually available rather than a fixed size.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize()
        ) {

            // The dialog is 60% of the available width and centred. For example, a 400dp-wide
            // screen gives a 240dp dialog. Its height comes from its children.
            Box(
                modifier = Modifier.width((maxWidth.value * 0.6).dp).align(Alignment.Center)
            ) {

                // matchParentSize stretches the background to the Box size set by the Row and
                // Column without adding to that size. FillBounds ignores the drawable's aspect
                // ratio.
                Image(
                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.remove_ads_dialog_bg)),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )

                // The Row and the Column are siblings in the same Box, so both start at its
                // top-left and overlap. Arrangement.End places the close button at the right edge,
                // on top of the content.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {

                    // Close button: dismisses the proposal
                    Image(
                        painter = painterResource(id = R.drawable.remove_ads_close),
                        contentDescription = null,
                        modifier = Modifier
                            .size(scaledSize(40).dp, scaledSize(40).dp)
                            .offset(
                                x = -(if (isLarge) 12 else 6).dp,
                                y = (if (isLarge) 11 else 1).dp
                            )
                            .clickable {
                                // Each of the three handlers calls destroy before clearing the
                                // proposal value.
                                AdsManager.getInstance().destroy();
                                // Clearing the proposal view data is the only effect of the close
                                // button besides the destroy call.
                                appViewModel.getProposalViewData().value = null
                            }
                    )

                }

                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The top spacer leaves room above the shield so it sits below the overlapping
                    // close button.
                    Spacer(Modifier.height(scaledSize(32).dp))

                    Image(
                        painter = painterResource(id = R.drawable.premium_shield),
                        contentDescription = null,
                        modifier = Modifier
                            .size((if (isLarge) 90 else 70).dp)

                    )



                    Spacer(Modifier.height(scaledSize(32).dp))
                    // A null proposalText falls back to the AD_PROPOSAL string resource. An empty
                    // string is not null, so it is shown as it is.
                    Text(
                        text = proposalText?:stringResource(id = R.string.AD_PROPOSAL),
                        fontSize = scaledSize(18).sp,
                        textAlign = TextAlign.Center,
                        color = Color.White
                    )

                    Spacer(Modifier.height(scaledSize(32).dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {

                        // Modifier.paint draws the stretched button background behind the label.
                        // The button width goes through scaledWidth, while the height stays fixed
                        // at 45dp.
                        Box(
                            modifier = Modifier
                                .paint(
                                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_positive_bg)),
                                    contentScale = ContentScale.FillBounds
                                )
                                .size(scaledWidth(200).dp, 45.dp)
                                .clickable {

                                    AdsManager.getInstance().destroy();

                                    appViewModel.getProposalViewData().value = null
                                    // The buy handler goes further than the dismiss handlers:
                                    // after clearing the proposal, it raises the show-tournament
                                    // flag.
                                    appViewModel.getShowTournamentView().value = true;
                                    // Navigation to the shop uses the singleton instance, not the
                                    // appViewModel parameter.
                                    AppViewModel.getInstance().currentAppScreen.value = AppViewModel.AppScreen.Shop


                                }
                        ) {



                            Text(
                                text = stringResource(id = R.string.AD_BUY),
                                modifier = Modifier.align(Alignment.Center).padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = scaledSize(18).sp,
                            )

                        }

                        // The decline button does the same as the close button: destroy, then
                        // clear the proposal view data.
                        Box(
                            modifier = Modifier
                                .paint(
                                    painter = rememberDrawablePainter(ContextCompat.getDrawable(context, R.drawable.button_negative_bg)),
                                    contentScale = ContentScale.FillBounds
                                )
                                .size(scaledWidth(200).dp, 45.dp)
                                .clickable {
                                    AdsManager.getInstance().destroy();
                                    var proposalViewData =
                                        appViewModel.getProposalViewData()
                                    proposalViewData.value = null

                                }
                        ) {



                            Text(
                                text = stringResource(id = R.string.AD_NO),
                                modifier = Modifier.align(Alignment.Center).padding(vertical = 10.dp),
                                color = Color.White,
                                fontSize = scaledSize(18).sp
                            )

                        }



                    }
                    // The bottom spacer extends the Column, and with it the matchParentSize
                    // background, below the buttons, so the dialog art covers them with a margin.
                    Spacer(Modifier.height(scaledSize(16).dp))



                }


            }


        }

    }


}
