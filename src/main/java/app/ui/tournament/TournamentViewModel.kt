/*
 * Holds the tournaments screen's data as Compose states and fills them through ApiClient inside
 * viewModelScope coroutines, which end when the view model is cleared. load fetches the coins
 * ranking and the tournament list, then selects the first tournament. select and register both end
 * by fetching a tournament ranking.
 */
package app.ui.tournament

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import kotlinx.coroutines.launch
import model.GameInfo
import model.Tournament

/** The tournaments screen: the tournaments, the selected one's ranking, and the players with the most coins. */
class TournamentViewModel : ViewModel() {
    val tournaments = mutableStateOf(emptyList<Tournament>())
    val selected = mutableStateOf<Tournament?>(null)
    val ranking = mutableStateOf(emptyList<GameInfo>())
    val players = mutableStateOf(emptyList<GameInfo>())

    /**
     * A call that answers null leaves its state unchanged. An empty list selects nothing.
     */
    fun load() = viewModelScope.launch {
        val client = ApiClient.getInstance()
        client.call { getPlayerRanking(RANKING_SIZE) }?.let { players.value = it.players }
        client.call { getTournaments() }?.let { list ->
            tournaments.value = list
            list.firstOrNull()?.let { select(it) }
        }
    }

    fun select(tournament: Tournament) = viewModelScope.launch {
        // selected is set before the request, so the highlight moves at once.
        selected.value = tournament
        ApiClient.getInstance().call { getTournamentRanking(RANKING_SIZE, tournament.id) }?.let { ranking.value = it.players }
    }

    fun register(tournament: Tournament) = viewModelScope.launch {
        ApiClient.getInstance().call { registerForTournament(tournament.id) }?.let { updated ->
            tournaments.value = tournaments.value.map { if (it.id == updated.id) updated else it }
            select(updated)
        }
    }

    companion object {
        /**
         * Both rankings ask the server for this many entries.
         */
        const val RANKING_SIZE = 20
    }
}
