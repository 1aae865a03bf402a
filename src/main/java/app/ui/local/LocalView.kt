/*
 * Draws the local home screen: a settings icon in the corner, a quick-game button, a continue
 * button and a faint image in the bottom-right corner. The quick-game button either sets the view
 * model's reward flag, which the second LaunchedEffect watches to show a reward ad and then start
 * a Quick game on the Game screen, or starts that game straight away. Two remembered flags gate
 * taps: buttonsEnabled covers the settings icon and quick game, and continueEnabled covers
 * continue. Each flag is cleared on use, and nothing here sets it back to true. A one-time effect
 * logs the screen view and re-enables notifications when the session manager reports them blocked.
 */
package app.ui.local

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.summitgames.rummy.R

import components.ShadowButton
import engine.GameManager
import engine.GameMode
import services.AdsManager
import services.GameSessionManager
import services.Logger
import app.ui.sizing.SizeScale
import app.viewmodel.AppViewModel

@Composable
fun LocalView(
    appViewModel: AppViewModel
) {
    // Settings and quick game share this flag, so once either one is used, both stop taking taps
    // until the screen is composed again.
    val buttonsEnabled = remember { mutableStateOf(true) }
    val continueEnabled = remember { mutableStateOf(true) }
    // Used for both the width and the height of the settings icon, so it stays square.
    val size = SizeScale.scaleByDensity(35).dp

    // The key is a constant, so this runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(key1 = true) {
        Logger.shared.logScreen("local_view", "LocalView")

        if (GameSessionManager.shared.notificationsBlocked()) {
            // Re-enable the notifications that were blocked
            GameSessionManager.shared.enableNotifications()
        }
    }

    // The continue button is dimmed while no game is running
    var alpha = 0.5f
    // This is read during composition and only sets the opacity of the continue content.
    if (GameManager.shared.savedGame.isRunning) {
        alpha = 1.0f
    }

    // The reward ad comes before the quick game, which starts once the ad is closed.
    val rewardEnteringGame = appViewModel.showRewardEnteringGame()
    // Keyed on the flag's value, so the effect restarts on every change. Going from false to true
    // shows the ad. The ad callback sets the flag back to false, which restarts the effect with
    // false, where it does nothing, and then starts the game.
    LaunchedEffect(rewardEnteringGame.value) {
        if (rewardEnteringGame.value) AdsManager.shared.showReward {
            rewardEnteringGame.value = false
            GameManager.shared.setRunningGame(GameMode.Quick)
            GameManager.shared.startGame()
            appViewModel.displayThisScreen(AppViewModel.AppScreen.Game)
        }
    }

    Box {
        val image = painterResource(id = R.drawable.ic_home)
        Image(
            painter = image,
            contentDescription = null,
            modifier = Modifier
                .padding(
                    horizontal = SizeScale.scaleByDensity(25).dp,
                    vertical = SizeScale.scaleByDensity(15).dp
                )
                .size(size, size)
                .clickable(enabled = buttonsEnabled.value) {
                    // Logger.cancel runs before each of the three actions on this screen:
                    // settings, quick game and continue.
                    Logger.shared.cancel()
                    buttonsEnabled.value = false
                    appViewModel.showSettings()
                }
        )
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The reward branch defers the whole game start to the effect above, and the other
            // branch does the same start steps inline.
            ShadowButton(
                isEnabled = buttonsEnabled.value,
                onClick = {
                    Logger.shared.cancel()
                    if (AdsManager.shared.shouldDoReward) {
                        // On the reward path buttonsEnabled stays true, so both buttons remain
                        // tappable while the reward flow is shown.
                        appViewModel.showRewardEnteringGame().value = true
                    }
                    else {
                        // Cleared before the game starts so that a second tap during this
                        // composition cannot start another game.
                        buttonsEnabled.value = false
                        GameManager.shared.setRunningGame(GameMode.Quick)
                        GameManager.shared.startGame()
                        appViewModel.displayThisScreen(AppViewModel.AppScreen.Game)
                    }
                },
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.QUICK_GAME),
                        color = Color.White,
                        fontSize = SizeScale.scale(18).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The only gap between the two buttons, which sit centred as a pair in the full-size
            // row.
            Spacer(modifier = Modifier.width(SizeScale.scaleByDensity(120).dp))
            // Calls continueRunningGame even when no game is running, and it changes no screen
            // here.
            ShadowButton(
                isEnabled = continueEnabled.value,
                onClick = {
                    continueEnabled.value = false
                    Logger.shared.logEvent("continue_game")
                    Logger.shared.cancel()
                    GameManager.shared.continueRunningGame()
                },
            ) {
                // Only the content is dimmed; the button's enabled state comes from continueEnabled,
                // not from whether a game is running.
                Column(
                    modifier = Modifier.alpha(alpha),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ic_play),
                        contentDescription = null,
                        modifier = Modifier.size(SizeScale.scale(100).dp, SizeScale.scale(100).dp)
                    )
                    Spacer(modifier = Modifier.height(SizeScale.scale(8).dp))
                    Text(
                        text = stringResource(R.string.CONTINUE_GAME),
                        color = Color.White,
                        fontSize = SizeScale.scale(18).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        // Pins its single child to the bottom-end corner without affecting the centred row.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.End,
        ) {
            // Padding comes after size, so it eats into the 100-unit box: 16 on each side leaves
            // 68 units of width for the image and the full 100 of height.
            Image(
                painter = painterResource(id = R.drawable.ic_skull),
                contentDescription = null,
                modifier = Modifier
                    .size(SizeScale.scaleByDensity(100).dp, SizeScale.scaleByDensity(100).dp)
                    .padding(
                        horizontal = SizeScale.scaleByDensity(16).dp,
                        vertical = 0.dp
                    ),
                alpha = 0.2f,
            )
        }
    }
}
