package rummy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import app.ui.loading.LoadingView
import app.ui.local.LocalView
import app.ui.resume.ResumeView
import app.ui.tournament.PaywallView
import app.ui.tournament.RemoveAdsView
import app.ui.tournament.TournamentView
import app.ui.tournament.TournamentViewModel
import app.viewmodel.AppViewModel
import androidx.compose.material.Surface
import androidx.compose.material.Text
import bonus.DailyBonusView
import bonus.DailyBonusViewModel
import androidx.compose.ui.unit.sp
import rummy.ui.GameView
import rummy.ui.GameViewModel
import app.home.HomeView
import lobby.LobbyView
import androidx.compose.foundation.clickable
import services.GameSessionManager
import services.Logger
import shop.ShopView
import shop.ShopViewModel
import start.StartView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

object AppViewComposables {
    val startContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        // AppViewModel.getInstance() is fetched on every run of this content rather than kept
        // in the object. The other contents do the same.
        StartView(AppViewModel.getInstance())
    }

    val homeContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        HomeView(AppViewModel.getInstance())
    }

    val lobbyContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        LobbyView(AppViewModel.getInstance())
    }

    val tournamentContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        val appViewModel = AppViewModel.getInstance()
        // Resolve the screen's view model from the current ViewModelStoreOwner
        // viewModel() throws IllegalStateException when no owner is found.
        // This content can therefore compose only beneath a ViewModelStoreOwner.
        val viewModel: TournamentViewModel = viewModel()
        TournamentView(appViewModel, viewModel)
    }

    val gameContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        val appViewModel = AppViewModel.getInstance()
        // Resolve the screen's view model from the current ViewModelStoreOwner
        val viewModel: GameViewModel = viewModel()
        GameView(appViewModel, viewModel)
    }

    val localContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        LocalView(AppViewModel.getInstance())
    }

    val loadingContent: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit = {
        LoadingView(AppViewModel.getInstance())
    }

    /**
     * This and the later contents take no NavBackStackEntry: they are the overlays' contents.
     * tapToCloseContent takes nothing.
     */
    val resumeContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        ResumeView()
    }

    val removeAdsContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        // The current value of removeAdsMessage is passed rather than its holder, so the view
        // receives the message as it stands when this content runs.
        RemoveAdsView(
            AppViewModel.getInstance(),
            AppViewModel.getInstance().removeAdsMessage.value
        )
    }

    val dailyBonusContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val appViewModel = AppViewModel.getInstance()
        // Resolve the screen's view model from the current ViewModelStoreOwner
        val viewModel: DailyBonusViewModel = viewModel()
        DailyBonusView(appViewModel, viewModel)
    }

    val shopContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        val appViewModel = AppViewModel.getInstance()
        // Resolve the screen's view model from the current ViewModelStoreOwner
        val viewModel: ShopViewModel = viewModel()
        ShopView(appViewModel, viewModel)
    }

    val paywallContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        PaywallView(AppViewModel.getInstance())
    }

    val tapToCloseContent: @Composable () -> Unit = {
        // Full-size box holding the centered "tap to close" label
        Box(Modifier.fillMaxSize()) {
            Text(
                stringResource(com.summitgames.rummy.R.string.TAP_TO_CLOSE),
                Modifier.align(Alignment.Center),
                color = Color.Gray,
                fontSize = 20.sp,
                fontWeight = FontWeight.Normal
            )
        }
    }

    val adBackgroundContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        // adBackgroundClickable.value is read each time this content runs and is passed to
        // clickable together with AdBackgroundClickAction on the full-size modifier. tapToCloseContent
        // is read only when this runs, after every property of the object is initialized, so
        // its later declaration causes no null here.
        Surface(
            Modifier.fillMaxSize().clickable(
                enabled = AppViewModel.getInstance().adBackgroundClickable.value,
                onClick = AdBackgroundClickAction
            ),
            color = Color.Black,
            content = AppViewComposables.tapToCloseContent
        )
    }

    /**
     * The event is logged before the session manager is told. The click is therefore recorded even
     * if onAdBackgroundClicked throws.
     */
    object AdBackgroundClickAction : Function0<Unit> {
        override fun invoke() {
            Logger.getInstance().logEvent("on_ad_background_click")
            GameSessionManager.getInstance().onAdBackgroundClicked()
        }
    }
}
