/*
 * Keeps composable content as stored lambda values, so each access returns the same instance.
 * Score views fit animated-visibility slots, the yes and no labels fit row-scoped slots such as a
 * Material Button's content, and the leave-game label depends on the current game type.
 */
package rummy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import app.score.EndGameScoreView
import app.score.GameScoreView
import com.summitgames.rummy.R
import engine.GameManager
import engine.GameMode as GameType

object GameViewComposables {
    /**
     * The AnimatedVisibilityScope receiver means this lambda can only be passed where that scope
     * is provided.
     */
    val gameScoreContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        GameScoreView()
    }
    val endGameScoreContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        EndGameScoreView()
    }
    val yesButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.YES), color = Color.White)
    }
    val noButtonLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.NO), color = Color.White)
    }
    /**
     * The game type is read from the GameManager singleton each time this composes: Friendly shows
     * LEAVE_GAME_PRIVATE, and every other type shows LEAVE_GAME.
     */
    val leaveGameLambda: @Composable () -> Unit = {
        Text(
            stringResource(
                if (GameManager.Companion.getInstance().getGameType() === GameType.Friendly) R.string.LEAVE_GAME_PRIVATE else R.string.LEAVE_GAME,
            )
        )
    }
}
