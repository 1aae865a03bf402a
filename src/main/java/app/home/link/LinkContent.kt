/*
 * The account link panel: a dimmed layer over the whole screen holding a black box at 60% of its
 * width, whose content follows LinkViewModel's mode. The two fields write straight into the view
 * model's email and password states. The buttons call its link, override, retrieve, update or
 * deleteAccount, or move the mode on. Close goes back to the home screen.
 */
package app.home.link

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.home.link.LinkViewModel.Mode
import app.home.link.LinkViewModel.Status
import app.textfield.RoundedTextField
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R

/**
 * The account link panel over the home screen: e-mail and password, then by mode link (or choose
 * between overriding and retrieving an account already linked), update or delete, and the result.
 * Closing it resets the form and reloads the profile.
 */
@Composable
fun LinkContent(appViewModel: AppViewModel, viewModel: LinkViewModel) {
    // The close icon and the result's OK share this, so both leave the panel the same way: the
    // session is reset first, then the home screen is shown.
    val close = {
        viewModel.resetSession()
        appViewModel.navigateTo(AppViewModel.AppScreen.Home)
    }
    Surface(Modifier.fillMaxSize(), color = Color.Black.copy(alpha = 0.4f)) {
        BoxWithConstraints {
            // maxWidth is the constraint BoxWithConstraints hands its content, so on a screen 800
            // dp wide the panel is 480 dp.
            Surface(Modifier.width((maxWidth.value * 0.6).dp).align(Alignment.Center), RoundedCornerShape(5), Color.Black) {
                Column(Modifier.padding(16.scaleByDensity().dp), Arrangement.spacedBy(8.scaleByDensity().dp), Alignment.CenterHorizontally) {
                    Row(Modifier.fillMaxWidth(), Arrangement.End) {
                        Image(painterResource(R.drawable.closebtn), null,
                            Modifier.size(30.scaleByDensity().dp).clickable(onClick = close))
                    }
                    Label(stringResource(R.string.LINK_ACCOUNT), 22)
                    val mode = viewModel.mode.value
                    // The result takes the place of the fields: SUCCESS gives the success text,
                    // and any other status is shown as bad credentials.
                    if (mode == Mode.Result) {
                        Label(stringResource(if (viewModel.status.value == Status.SUCCESS) R.string.LINK_SUCCESS else R.string.LINK_BAD_CREDENTIALS), 18)
                        Action(stringResource(R.string.OK), close)
                    } else {
                        // Each keystroke writes into the view model's state, which recomposes the
                        // field with the new text.
                        RoundedTextField(appViewModel, viewModel.email.value, stringResource(R.string.EMAIL), Color.White) { viewModel.email.value = it }
                        RoundedTextField(appViewModel, viewModel.password.value, stringResource(R.string.PASSWORD), Color.White) { viewModel.password.value = it }
                        when (mode) {
                            // Default links the account, or turns to the choice offered when the
                            // account is already linked.
                            Mode.Default -> {
                                Action(stringResource(R.string.LINK)) { viewModel.link() }
                                Action(stringResource(R.string.OTHER_ACCOUNT)) { viewModel.mode.value = Mode.Choice }
                            }
                            Mode.Choice -> {
                                Action(stringResource(R.string.OVERRIDE)) { viewModel.override() }
                                Action(stringResource(R.string.RETRIEVE)) { viewModel.retrieve() }
                            }
                            else -> {
                                // Any mode other than Default, Choice or Result offers updating or
                                // deleting the account.
                                Action(stringResource(R.string.UPDATE)) { viewModel.update() }
                                Action(stringResource(R.string.DELETE_ACCOUNT)) {
                                    // The result screen follows the delete request at once with
                                    // success, set here rather than by the view model.
                                    viewModel.deleteAccount()
                                    viewModel.status.value = Status.SUCCESS
                                    viewModel.mode.value = Mode.Result
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Label(text: String, size: Int) {
    // size is in sp before the density scale; the title passes 22, the result text 18.
    Text(text, color = Color.White, fontSize = size.scaleByDensity().sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun Action(text: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the 8 dp around the text take taps too.
    Text(text, color = Color.White, fontSize = 18.scaleByDensity().sp, modifier = Modifier.clickable(onClick = onClick).padding(8.dp))
}
