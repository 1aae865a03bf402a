package start

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import app.ui.loading.LoadingView
import app.ui.sizing.scaleTextSize
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R

/**
 * The start screen: the game's name over the loading content while the player's profile loads,
 * then the home screen, with the result of an ended tournament over it when one waits.
 */
@Composable
fun StartView(appViewModel: AppViewModel) {
    LaunchedEffect(appViewModel.isLoading.value) {
        if (!appViewModel.isLoading.value) {
            appViewModel.navigateTo(AppScreen.Home)
            if (appViewModel.gameInfo.value?.tournaments?.isNotEmpty() == true) appViewModel.navigateTo(AppScreen.TournamentResult)
        }
    }
    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(stringResource(R.string.GAME_NAME), fontSize = 60.scaleTextSize().sp, fontFamily = FontFamily(Font(R.font.artographie)))
        LoadingView(appViewModel)
    }
}
