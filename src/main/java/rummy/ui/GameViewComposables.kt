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
    val gameScoreContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        // This is opened here and closed by the m_2.Y() call below, and both are
        // guarded by m_2.O(). Any early return added between them has to make the
        // closing call as well.
        // This lambda has no skip test, so GameScoreView is called on every
        // invocation.
        GameScoreView()
    }
    val endGameScoreContent: @Composable AnimatedVisibilityScope.() -> Unit = {
        // The key 1270290893 repeats the one passed to k0.c_2.c above, as in every
        // lambda in this object.
        EndGameScoreView()
    }
    val yesButtonLambda: @Composable RowScope.() -> Unit = {
        // Skip recomposition when nothing changed and the composer allows skipping
        // The last argument, 65530, differs from the 65534 in leaveGameLambda only
        // in the bit worth 4. That bit matches the third argument, which here is
        // c2_2.b.i() instead of 0L.
        Text(stringResource(R.string.YES), color = Color.White)
        // This is reached only when the masked $changed equals 16 and $composer.j()
        // returns true, so the x1_2.b call is not made.
    }
    val noButtonLambda: @Composable RowScope.() -> Unit = {
        // Same test as in yesButtonLambda. Mask 0x51 keeps the bits worth 1, 16 and
        // 64. A $changed of 16 or 18 gives 16 and may take the skip branch. A $changed
        // of 17 gives 17 and always runs the body.
        Text(stringResource(R.string.NO), color = Color.White)
    }
    val leaveGameLambda: @Composable () -> Unit = {
        // This lambda takes no receiver and tests mask 0xb instead of 0x51. For
        // example, $changed = 2 gives 2 and 0xb = 2, so the body is skipped when
        // $composer.j() also holds. $changed = 3 gives 3, so the body always runs.
        Text(
            stringResource(
                if (GameManager.Companion.getInstance().getGameType() === GameType.Friendly) R.string.LEAVE_GAME_PRIVATE else R.string.LEAVE_GAME,
            )
        )
    }
}
