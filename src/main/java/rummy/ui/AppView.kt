package rummy.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.ui.menu.MenuView
import app.ui.settings.SettingsOptions
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen

/**
 * The app's screens: a NavHost that follows AppViewModel.screen, one destination per screen, the
 * overlays over it while the app's state asks for them (shop, paywall, remove-ads offer, daily
 * bonus, resume), the menu, and the ad background over everything. System back goes to the screen
 * left to come here.
 */
@Composable
fun AppView(appViewModel: AppViewModel) {
    val navController = rememberNavController()
    val screen = appViewModel.screen.value
    // The panels over the home screen show on it; the shop and the resume screen show over the screen under them,
    // and so do the settings over a game, whose table stays as it is under them.
    val route = when (screen) {
        AppScreen.About, AppScreen.Link, AppScreen.ReleaseNotes, AppScreen.TournamentResult -> AppScreen.Home
        AppScreen.PrivateGamePlayers -> AppScreen.Online
        AppScreen.Shop, AppScreen.Resume -> null
        AppScreen.Settings -> screen.takeIf { navController.currentDestination?.route != AppScreen.Game.name }
        else -> screen
    }
    // The settings draw black labels: they stand on white, below the menu (its icons and coin card take 87 scaled dp).
    val settings = @Composable {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            Box(Modifier.padding(top = scaleByDensity(90).dp)) { SettingsOptions(appViewModel, appViewModel.settingsViewModel) }
        }
    }
    LaunchedEffect(route) {
        if (route != null && navController.currentDestination?.route != route.name) {
            navController.navigate(route.name) { popUpTo(navController.graph.id) { inclusive = true } }
        }
    }
    BackHandler(appViewModel.canGoBack()) { appViewModel.onBackPressed() }
    Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
        NavHost(navController, AppScreen.Start.name) {
            composable(AppScreen.Start.name, content = AppViewComposables.startContent)
            composable(AppScreen.Home.name, content = AppViewComposables.homeContent)
            composable(AppScreen.Online.name, content = AppViewComposables.lobbyContent)
            composable(AppScreen.Profile.name, content = AppViewComposables.tournamentContent)
            composable(AppScreen.Game.name, content = AppViewComposables.gameContent)
            composable(AppScreen.Local.name, content = AppViewComposables.localContent)
            composable(AppScreen.Loading.name, content = AppViewComposables.loadingContent)
            composable(AppScreen.Settings.name) { settings() }
        }
        AnimatedVisibility(screen == AppScreen.Settings && route == null) { settings() }
        AnimatedVisibility(screen == AppScreen.Shop, content = AppViewComposables.shopContent)
        AnimatedVisibility(appViewModel.isPaywallVisible.value, content = AppViewComposables.paywallContent)
        AnimatedVisibility(appViewModel.getProposalViewData().value != null, content = AppViewComposables.removeAdsContent)
        AnimatedVisibility(appViewModel.isDailyBonusVisible.value && appViewModel.gameInfo.value != null, content = AppViewComposables.dailyBonusContent)
        AnimatedVisibility(appViewModel.getOverlay().value == AppScreen.Resume, content = AppViewComposables.resumeContent)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
            MenuView(appViewModel)
        }
        AnimatedVisibility(appViewModel.isAdBackgroundVisible.value, content = AppViewComposables.adBackgroundContent)
    }
}
