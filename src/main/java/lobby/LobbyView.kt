package lobby

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.statemachine.RoomManager
import app.ui.online.PrivateGameCellView
import app.ui.online.PrivateGameCreateView
import app.ui.online.PrivateGamePlayerCell
import app.ui.online.PrivateGameViewModel
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R
import engine.GameManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The online menu: a quick game against whoever the server matches, and the private rooms with a
 * button to create one, or, on the players screen, the selected room's seats, where the host
 * accepts or refuses the players who asked to join and the accepted players start.
 */
@Composable
fun LobbyView(appViewModel: AppViewModel, viewModel: PrivateGameViewModel = viewModel()) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        viewModel.creating.value = false
        viewModel.loadGames()
    }
    // While the seats screen shows, the room is loaded again: a player asking for a seat appears within seconds.
    if (appViewModel.screen.value == AppScreen.PrivateGamePlayers) LaunchedEffect(Unit) {
        while (true) {
            delay(2000)
            viewModel.loadGames()
        }
    }
    val game = viewModel.selectedGame().value
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            if (appViewModel.screen.value == AppScreen.PrivateGamePlayers && game != null) {
                Heading(game.name)
                val me = appViewModel.gameInfo.value
                for (player in viewModel.seats(game)) {
                    PrivateGamePlayerCell(appViewModel, player, viewModel.isHost(game),
                        { scope.launch { viewModel.accept(game, player) } },
                        { scope.launch { viewModel.refuse(game, player) } })
                }
                if (game.players.none { it.id == me?.id } && game.players.size < game.maxPlayers) {
                    Heading(stringResource(R.string.JOIN)) { scope.launch { viewModel.join(game) } }
                }
                // An accepted player goes to the table; the game starts once every accepted player is there.
                if (game.players.any { it.id == me?.id && !it.isOffline }) {
                    Heading(stringResource(R.string.START)) {
                        RoomManager.getInstance().setRoomId(game.id)
                        GameManager.instance.joinGame(game.id)
                    }
                }
            } else {
                Heading(stringResource(R.string.QUICK_GAME)) { GameManager.instance.startOnlineGame() }
                Heading(stringResource(R.string.PRIVATE_ROOMS))
                for (room in viewModel.games.value) PrivateGameCellView(appViewModel, viewModel, room)
                Heading(stringResource(R.string.CREATE_PRIVATE_ROOM)) { viewModel.creating.value = true }
            }
        }
        if (viewModel.creating.value) PrivateGameCreateView(appViewModel, viewModel)
    }
}

@Composable
private fun Heading(text: String, onClick: (() -> Unit)? = null) {
    Text(text, color = Color.White, fontSize = 22.scaleByDensity().sp, fontWeight = FontWeight.Bold,
        modifier = (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(16.scaleByDensity().dp))
}
