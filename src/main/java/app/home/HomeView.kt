/*
 * Draws a home screen: a title, two tiles that start local or online play, a bottom banner, two
 * corner icons that change the screen, and overlays picked by the current screen. It reads
 * gameInfo, isLoading and screen from AppViewModel and acts back on it only through startGame and
 * setScreen. Each tile holds a local latch that is cleared on its first accepted tap. Before
 * startGame, each tap prepares AdsManager and then SessionManager. The overlays are the last
 * children of one Box, so they are drawn on top of everything else.
 */
package app.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.sizing.scaled
import app.ui.sizing.SizeScale
import com.summitgames.rummy.R
import services.AdsManager
import services.Logger
import services.GameSessionManager as SessionManager
import app.ui.tournament.TournamentResultView
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import components.AnimatedBox
import app.home.link.LinkContent
import app.home.link.LinkViewModel
import app.ui.loading.LoadingView

@Composable
fun HomeView(appViewModel: AppViewModel) {
    // One-shot latch. A tap on the multiplayer tile disables it for as long as HomeView stays
    // composed, once online play starts.
    var isOnline by remember { mutableStateOf(true) }
    // This latch for the single player tile is cleared on any tap, with no gameInfo check, unlike
    // isOnline.
    var singlePlayerEnabled by remember { mutableStateOf(true) }
    // remember with no keys reads the scale once, so a later change in SizeScale does not resize
    // this screen while it stays composed. For example, with scale 1.5 the title is offset 54dp by
    // 30dp and is 39sp.
    val scale = remember { SizeScale.instance().current() }
    // The constant key runs this once when HomeView enters composition, not on recomposition, so
    // the screen is logged again only if HomeView leaves and comes back.
    LaunchedEffect(true) {
        Logger.getInstance().logScreen("home_view", "HomeView")
    }
    // Box stacks its children in order, so each later child is drawn over the earlier ones.
    Box(Modifier) {
        val gameName = stringResource(id = R.string.GAME_NAME)
        Text(
            text = gameName,
            modifier = Modifier.offset((36f * scale).dp, (20f * scale).dp),
            color = Color.Unspecified,
            fontSize = (26f * scale).sp,
            fontFamily = FontFamily(Font(R.font.artographie))
        )
        val gameInfo = appViewModel.gameInfo.value
        // This check comes before the loading check, so an update-required status hides the tiles,
        // the banner and the loading view alike. The corner icons and overlays below are still
        // drawn. A null gameInfo falls through to the normal path.
        if (gameInfo != null && gameInfo.status.code == "update_required") {
            UpdateRequiredContent(appViewModel)
        } else {
            // While loading, the loading content is shown in place of the tiles.
            if (!appViewModel.isLoading.value) {
                // The tile row is centred and then shifted up by 50 × scale, for example 50dp at
                // scale 1.
                Row(
                    Modifier.fillMaxSize().offset(y = -(50f * scale).dp),
                    Arrangement.Center,
                    Alignment.CenterVertically
                ) {
                    // The flag is cleared before the prepare and start calls, so from the next
                    // composition this tile is passed enabled = false and a repeat tap has nothing
                    // to act on.
                    AnimatedBox(
                        enabled = singlePlayerEnabled,
                        onClick = {
                            singlePlayerEnabled = false
                            AdsManager.instance().prepareForGame()
                            SessionManager.instance().prepareForGame()
                            appViewModel.startGame(AppScreen.Local)
                        }
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(
                                painter = painterResource(id = R.drawable.singleplayer),
                                contentDescription = null,
                                modifier = Modifier.size(scaled(100).dp, scaled(100).dp)
                            )
                            Spacer(modifier = Modifier.height(scaled(8).dp))
                            Text(
                                text = stringResource(id = R.string.SINGLE_PLAYER),
                                color = Color.Unspecified,
                                fontSize = scaled(18).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // The gap between the two tiles scales with the screen, for example 120dp at
                    // scale 1.
                    Spacer(modifier = Modifier.width((120f * scale).dp))
                    // A tap while gameInfo is null does nothing and leaves isOnline true, so a tap
                    // after loading still starts online play.
                    AnimatedBox(
                        enabled = isOnline,
                        onClick = {
                            // Online play only starts once the game info has loaded
                            if (appViewModel.gameInfo.value != null) {
                                isOnline = false
                                AdsManager.instance().prepareForGame()
                                SessionManager.instance().prepareForGame()
                                appViewModel.startGame(AppScreen.Online)
                            }
                        }
                    ) {
                        // Half alpha while gameInfo is null gives the same condition as the tap
                        // guard a visible form.
                        Column(
                            Modifier.alpha(if (appViewModel.gameInfo.value != null) 1.0f else 0.5f),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.multiplayer),
                                contentDescription = null,
                                modifier = Modifier.size(scaled(100).dp, scaled(100).dp)
                            )
                            Spacer(modifier = Modifier.height(scaled(8).dp))
                            Text(
                                text = stringResource(id = R.string.MULTIPLAYER),
                                color = Color.Unspecified,
                                fontSize = scaled(18).sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // The banner fills the lower 45% of the height and is stretched by FillBounds
                // without keeping its aspect ratio. It is shown only outside loading and
                // update-required.
                Column(Modifier.fillMaxSize(), Arrangement.Bottom) {
                    Image(
                        painter = painterResource(id = R.drawable.home_bottom_banner),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(0.45f),
                        contentScale = ContentScale.FillBounds
                    )
                }
            } else {
                LoadingView(appViewModel)
            }
        }
        // This faint image in the bottom-left corner is drawn at 20% alpha in every state,
        // including loading and update-required.
        Column(Modifier.fillMaxSize(), Arrangement.Bottom, Alignment.Start) {
            Image(
                painter = painterResource(id = R.drawable.waytheoryyellow),
                contentDescription = null,
                modifier = Modifier
                    .size((100f * scale).dp, (100f * scale).dp)
                    .offset((16f * scale).dp, -(16f * scale).dp),
                alpha = 0.2f
            )
        }
        // offset moves drawing only, not layout, so the two 40dp icons stay stacked. Raising the
        // trophy by 24 × scale and the info icon by 16 × scale opens a gap of 8dp between them at
        // scale 1.
        Column(Modifier.fillMaxSize(), Arrangement.Bottom, Alignment.End) {
            // The trophy above the info icon opens the player's profile: the tournaments and the ranking.
            Image(
                painter = painterResource(id = R.drawable.trophy_icon),
                contentDescription = null,
                modifier = Modifier
                    .size((40f * scale).dp, (40f * scale).dp)
                    .offset(-(25f * scale).dp, -(24f * scale).dp)
                    .clickable { appViewModel.setScreen(AppScreen.Profile) }
            )
            // Setting About makes the AboutContent overlay below fade in.
            Image(
                painter = painterResource(id = R.drawable.infoicon),
                contentDescription = null,
                modifier = Modifier
                    .size((40f * scale).dp, (40f * scale).dp)
                    .offset(-(25f * scale).dp, -(16f * scale).dp)
                    .clickable {
                        appViewModel.setScreen(AppScreen.About)
                    }
            )
        }
        // This overlay uses only the first tournament in gameInfo and appears without animation.
        // If gameInfo is null or the list is empty, nothing is drawn even though screen stays
        // TournamentResult.
        if (appViewModel.screen.value == AppScreen.TournamentResult) {
            val result = appViewModel.gameInfo.value?.tournaments?.firstOrNull()
            if (result != null) TournamentResultView(appViewModel, result)
        }
        // Content stays composed during the exit fade, so for a moment an outgoing and an incoming
        // overlay can both show. viewModel() scopes LinkViewModel to the nearest
        // ViewModelStoreOwner, so its state outlives hiding and reshowing the overlay.
        AnimatedVisibility(
            visible = appViewModel.screen.value == AppScreen.Link,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            LinkContent(appViewModel, viewModel<LinkViewModel>())
        }
        // screen holds one value at a time, so at most one of the Link, About and Release Notes
        // overlays is the target of visibility at any moment.
        AnimatedVisibility(
            visible = appViewModel.screen.value == AppScreen.About,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            AboutContent(appViewModel)
        }
        // This overlay follows the same fade pattern as the About overlay, keyed on ReleaseNotes.
        AnimatedVisibility(
            visible = appViewModel.screen.value == AppScreen.ReleaseNotes,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            ReleaseNotesContent(appViewModel)
        }
    }
}
