/*
 * Lays the bonus dialog over a dimmed screen: a dialog image stretched behind a column holding a
 * title, a picture of coins, the amount text and the claim button. The dialog is 60% of the given
 * width, and its height follows the column's content, which the image then fills. The amount comes
 * from DailyBonusViewModel. The button's enabled state follows AppViewModel.isDailyBonusVisible,
 * which claim clears.
 */
package bonus

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R
import components.ShadowButton

/** The daily bonus over the screen, like the paywall: today's coins and the button that claims them. */
@Composable
fun DailyBonusView(appViewModel: AppViewModel, viewModel: DailyBonusViewModel) {
    // A black surface at 0.6 alpha fills the whole screen, dimming whatever is drawn behind it.
    Surface(modifier = Modifier.fillMaxSize(), color = Color.Black.copy(alpha = 0.6f)) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // maxWidth.value is in dp. For example, a space 800 dp wide gives a 480 dp dialog,
            // centred.
            Box(modifier = Modifier.width((maxWidth.value * 0.6).dp).align(Alignment.Center)) {
                // matchParentSize takes the box's size after the column has measured it, so the
                // image never makes the dialog larger. FillBounds stretches it without keeping its
                // aspect ratio.
                Image(
                    painter = painterResource(R.drawable.dialog_window),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.FillBounds
                )
                // The 20 dp side padding is not scaled by density, unlike the other sizes here.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This spacer and the one at the bottom keep the title and button away from
                    // the image's top and bottom edges.
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(24).dp))
                    Text(
                        text = stringResource(R.string.DAILY_BONUS),
                        color = Color.White,
                        fontSize = SizeScale.scaleByDensity(22).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Image(
                        painter = painterResource(R.drawable.coins),
                        contentDescription = null,
                        modifier = Modifier.padding(SizeScale.scaleByDensity(12).dp).size(SizeScale.scaleByDensity(60).dp)
                    )
                    // The amount is passed as the format argument, so it is placed into
                    // DAILY_BONUS_TEXT.
                    Text(
                        text = stringResource(R.string.DAILY_BONUS_TEXT, viewModel.amount),
                        color = Color.White,
                        fontSize = SizeScale.scaleByDensity(18).sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(16).dp))
                    // After a claim clears isDailyBonusVisible, the button turns disabled if the
                    // view is still shown. A second claim the same day returns false anyway.
                    ShadowButton(isEnabled = appViewModel.isDailyBonusVisible.value, onClick = { viewModel.claim() }) {
                        Text(
                            text = stringResource(R.string.DAILY_BONUS_CLAIM),
                            color = Color.White,
                            fontSize = SizeScale.scaleByDensity(18).sp
                        )
                    }
                    Spacer(modifier = Modifier.height(SizeScale.scaleByDensity(24).dp))
                }
            }
        }
    }
}
