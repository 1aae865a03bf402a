/*
 * Shows a modal for creating a private room: a centred black card over a dimmed full-screen
 * backdrop, holding a close control, a room-name field, an AI difficulty selector and a Create
 * button. The composable keeps no state of its own apart from a coroutine scope. The room name, AI
 * level and loading flag are all read from PrivateGameViewModel, and user input is written
 * straight back to it. Pressing Create runs the ad hook and then launches createRoom. Closing runs
 * the same ad hook and then asks AppViewModel to go back.
 */
package app.ui.online

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import services.AdsManager
import app.viewmodel.AppViewModel
import app.ui.sizing.SizeScale
import app.textfield.RoundedTextField
import buttons.ShowGroupedButtons as Chip

import com.summitgames.rummy.R

import kotlinx.coroutines.launch

@Composable
fun PrivateGameCreateView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel){

    // This scope is tied to the composition, so a createRoom call still running is cancelled if
    // the dialog leaves the screen.
    val scope = rememberCoroutineScope()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.4f)
    ) {
        // BoxWithConstraints exposes maxWidth so the card can be sized as a fraction of the space
        // it gets; for example, 800dp available gives a 480dp card.
        BoxWithConstraints {
            // Surface lays its children out in a Box, so the close Row and the main Column
            // overlap, and the arrow is drawn over the top-right of the title area rather than
            // above it.
            Surface(
                modifier = Modifier
                    .width((maxWidth.value * 0.6).dp)
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(10.dp)),
                shape = RoundedCornerShape(5),
                color = Color.Black
            ) {
                // Close button in the top-end corner
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ){
                    // The offset moves the arrow in from the right edge and down from the top by
                    // six scaled units. Because clickable comes after offset, the tap area moves
                    // with the image.
                    Image(painter = painterResource(id = R.drawable.right_arrow),
                        contentDescription = null,
                        modifier = Modifier
                            .size(SizeScale(30).dp, SizeScale(30).dp)
                            .offset(x = -SizeScale(6).dp, y = SizeScale(6).dp)
                            .clickable {
                                // The ad hook runs before navigation, so it is invoked while this
                                // screen is still the current one.
                                AdsManager.getInstance().onBackAd()
                                appViewModel.onBackPressed()
                            })
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // This is top padding inside the card, and it is matched by the spacer after
                    // the content column.
                    Spacer(modifier = Modifier.height(SizeScale(8).dp))
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = SizeScale(8).dp, end = SizeScale(8).dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = stringResource(R.string.CREATE_PRIVATE_ROOM), color = Color.White, fontSize = SizeScale(22).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.height(SizeScale(16).dp))
                        Text(text = stringResource(R.string.ROOM_NAME), color = Color.White, fontSize = SizeScale(15).sp, fontWeight = FontWeight.Medium)
                        Spacer(modifier = Modifier.height(SizeScale(4).dp))
                        // The field shows whatever the view model's room-name holder contains, and
                        // each edit is written back to it, so the text lives in the view model and
                        // survives recomposition of this view.
                        RoundedTextField(appViewModel, viewModel.getRoomName().value, null, Color.White) { newValue ->
                            viewModel.getRoomName().value = newValue
                        }
                        Spacer(modifier = Modifier.height(SizeScale(16).dp))
                        Text(text = stringResource(R.string.AILEVEL), color = Color.White, fontSize = SizeScale(15).sp, fontWeight = FontWeight.Medium)
                        Spacer(modifier = Modifier.height(SizeScale(4).dp))
                        // The labels are passed in easy, normal, hard order. The selector is given
                        // the current level from the view model, and the chosen level is sent back
                        // to it through setAILevel rather than written directly.
                        Chip(
                            listOf(
                                stringResource(R.string.AI_EASY),
                                stringResource(R.string.AI_NORMAL),
                                stringResource(R.string.AI_HARD)
                            ),
                            viewModel.getAILevel().value,
                            SizeScale(18).toInt(),
                            Color.White,
                            Color.White,
                            Color.Black,
                            Color.Black
                        ) { level ->
                            viewModel.setAILevel(level)
                        }
                        Spacer(modifier = Modifier.height(SizeScale(16).dp))
                        // Modifier order matters here. Clipping before clickable keeps the press
                        // ripple inside the pill, and padding after clickable makes the whole
                        // padded pill tappable, not only the text.
                        Row(
                            modifier = Modifier
                                .clip(CircleShape)
                                .border(SizeScale(3).dp, Color.White, CircleShape)
                                .clickable {
                                    // The ad hook runs synchronously on the tap, and room creation
                                    // then continues in a coroutine, so the click handler returns
                                    // at once.
                                    AdsManager.getInstance().onBackAd()
                                    scope.launch {
                                        viewModel.createRoom()
                                    }
                                }
                                .padding(horizontal = SizeScale(32).dp, vertical = SizeScale(10).dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Stacking the spinner over the label keeps the label in the layout,
                            // so the button keeps the same size when loading starts, and the label
                            // is greyed out behind the spinner.
                            Box {
                                Text(
                                    text = stringResource(R.string.CREATE),
                                    color = if(viewModel.isLoading().value) Color.Gray else Color.White,
                                    fontSize = SizeScale(18).sp,
                                    fontWeight = FontWeight.Medium
                                )
                                if (viewModel.isLoading().value){
                                    CircularProgressIndicator(
                                        modifier = Modifier
                                            .size(SizeScale(25).dp, SizeScale(25).dp)
                                            .align(Alignment.Center),
                                        color = Color.White
                                    )
                                }
                            }
                        }
                    }
                    // This is bottom spacing inside the card, matching the top spacer.
                    Spacer(modifier = Modifier.height(SizeScale(16).dp))
                }
            }
        }
    }
}
