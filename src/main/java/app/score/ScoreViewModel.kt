/*
 * Builds the rows for the score overlay from the current game's players, sorted by ascending
 * score, and picks the lowest scorer as winner. computeScores also adds to the user's points,
 * records a won game and notifies ads, then publishes scores and winnerName as Compose state.
 * reset must run before computeScores is called again, because lowestScore carries over between
 * calls. dismissEndScore logs and forwards the game's finished flag to GameManager.
 */
package app.score

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import engine.GameManager
import app.viewmodel.AppViewModel
import app.rummy.GameStats
import palette.PlayerColor
import services.AdsManager
import services.Logger

class ScoreViewModel : ViewModel() {

    var scores: MutableState<ArrayList<PlayerScore>> = mutableStateOf(arrayListOf())
        private set
    var winnerName: MutableState<String> = mutableStateOf("")
        private set
    /**
     * Running minimum for the winner search; starting at Int.MAX_VALUE guarantees the first sorted
     * player sets it.
     */
    private var lowestScore: Int = Int.MAX_VALUE

    fun reset() {
        scores.value.clear()
        lowestScore = Int.MAX_VALUE
    }

    fun dismissEndScore() {
        Logger.getInstance().logEvent("did_close_end_score_view")
        val manager = GameManager.getInstance()
        manager.onScoreViewClosed(manager.currentGame.isFinished)
    }

    fun computeScores() {
        val newScore = ArrayList<PlayerScore>()
        val manager = GameManager.getInstance()
        // Ascending order puts the lowest score first; first() below throws on a game with no
        // players.
        val ranks = manager.currentGame.players.sortedBy { it.score }

        var previousScore = ranks.first().score
        var winner = ranks.first()

        val userStats = AppViewModel.getInstance().gameInfo.value
        userStats?.let { stats ->
            val position = manager.currentGame.rankVariation(0)
            var count = stats.points
            // Position 1 adds 1 point and positions 2 or 3 add 2, any other value leaves points
            // unchanged; for example 5 points at position 2 become 7.
            when (position) {
                1 -> count += 1
                2, 3 -> count += 2
            }
            stats.points = count
        }

        // Index into PlayerColor; it only advances when the score rises, so equal scores share a colour
        var rank = 0
        ranks.forEach { player ->
            val userIndex = manager.currentGame.indexOfPlayer(player.id)
            if (player.score > previousScore) {
                rank++
            }
            // Strict less-than keeps the earliest player in sorted order on ties, so scores 4, 4
            // and 9 pick the first player with 4.
            if (player.score < lowestScore) {
                lowestScore = player.score
                winner = player
            }
            // The rank field falls back to 0 when indexOfPlayer gives an index outside
            // playerInfos; the colour lookup needs no more distinct scores than PlayerColor has
            // entries, e.g. scores 3, 3 and 7 use entries 0, 0 and 1.
            newScore.add(
                PlayerScore(
                    player.name,
                    player.nameColor,
                    player.score,
                    manager.currentGame.playerInfos.getOrNull(userIndex)?.rank ?: 0,
                    manager.currentGame.rankVariation(player.id),
                    PlayerColor.values()[rank]
                )
            )
            previousScore = player.score
        }

        // The user is player 0: count the user plus every other player scoring at most as much
        var userPlace = 1
        val userPoints = manager.currentGame.players[0].score
        // For example, with a user score of 10 and others at 5, 12 and 10, the count ends at 3
        // and no win is recorded.
        for (i in 1 until manager.currentGame.players.size) {
            val otherPoints = manager.currentGame.players[i].score
            if (otherPoints <= userPoints) {
                userPlace++
            }
        }
        // A win is recorded only for a finished game, while the ads callback below fires whenever
        // player 0 is the winner, finished or not.
        if (userPlace == 1 && manager.currentGame.isFinished) {
            GameStats.instance.incrementStat("GAME_WON")
        }
        this@ScoreViewModel.winnerName.value = winner.name
        if (winner.id == 0)
            AdsManager.getInstance().onUserWin()
        // Assigned last, replacing the whole list so observers of scores recompose only after
        // every row is built.
        scores.value = newScore
    }

    class PlayerScore(
        val username: String,
        val usernameColor: String,
        val score: Int,
        val rank: Int,
        val rankVariation: Int,
        val color: PlayerColor
    )

}
