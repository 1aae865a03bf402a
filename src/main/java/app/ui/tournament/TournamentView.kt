/*
 * Draws the tournaments screen from TournamentViewModel's four states and asks it to load once on
 * entry. Tapping a tournament row selects it, which fetches that tournament's ranking. The
 * Register label has its own click target inside the row and calls register instead. The whole
 * column scrolls, so every row is composed at once rather than lazily.
 */
package app.ui.tournament

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.PlayerCell
import app.ui.sizing.scaleByDensity
import app.viewmodel.AppViewModel
import com.summitgames.rummy.R

/**
 * The player's profile and tournaments: the player's cell, the tournaments to register for, the
 * selected tournament's ranking and the players with the most coins.
 */
@Composable
fun TournamentView(appViewModel: AppViewModel, viewModel: TournamentViewModel) {
    // Keyed on Unit, load runs once when the view enters composition, not on each recomposition.
    // Leaving and coming back runs it again.
    LaunchedEffect(Unit) { viewModel.load() }
    // This is null until the profile loads. Until then the player's own cell is skipped and no
    // ranking row is marked as the player's.
    val me = appViewModel.gameInfo.value
    Column(Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState())) {
        me?.let { PlayerCell(appViewModel, it, 0, false, 2) }
        Heading(stringResource(R.string.TOURNAMENTS))
        for (tournament in viewModel.tournaments.value) {
            // Comparing ids keeps the highlight when register swaps the tournament for the
            // server's updated copy.
            val selected = tournament.id == viewModel.selected.value?.id
            Row(Modifier.fillMaxWidth().background(if (selected) Color.DarkGray else Color.Transparent)
                .clickable { viewModel.select(tournament) }.padding(16.scaleByDensity().dp)) {
                Text(tournament.name, color = Color.White, fontSize = 20.scaleByDensity().sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                if (tournament.registered) {
                    Text(stringResource(R.string.REGISTERED), color = Color.Gray, fontSize = 18.scaleByDensity().sp)
                } else {
                    // The label's own clickable takes the tap before the row's, so the row's
                    // select does not run. register selects the updated tournament itself once the
                    // server answers.
                    Text(stringResource(R.string.REGISTER), color = Color.White, fontSize = 18.scaleByDensity().sp,
                        modifier = Modifier.clickable { viewModel.register(tournament) })
                }
            }
        }
        // Ranking rows show only while a tournament is selected, numbered from 1. ranking keeps
        // its previous players until the new request answers.
        viewModel.selected.value?.let { tournament ->
            viewModel.ranking.value.forEachIndexed { i, player ->
                PlayerTournamentCell(appViewModel, player, tournament, i + 1, player.id == me?.id)
            }
        }
        // The coins ranking follows, with index + 1 as the position and the player's own row
        // flagged.
        Heading(stringResource(R.string.RANKING))
        viewModel.players.value.forEachIndexed { i, player ->
            PlayerCell(appViewModel, player, i + 1, player.id == me?.id)
        }
    }
}

/**
 * Every section title shares this one style.
 */
@Composable
private fun Heading(text: String) {
    Text(text, color = Color.White, fontSize = 22.scaleByDensity().sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(16.scaleByDensity().dp))
}
