/*
 * Holds composable lambdas scoped to AnimatedVisibilityScope, so they can be used as
 * AnimatedVisibility content, that draw empty slot outlines and a message backdrop on the game
 * board. Frame sizes are GameBoard.cardSize times BoardScale.cardScale plus a fixed dp margin,
 * read each time a lambda composes. Each property is a var, so other code can replace the content.
 */
package rummy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import game.board.GameBoard

import meld.BoardScale

/**
 * The pile frame adds 8 dp per side and the discard frame 4 dp. For a 60 by 90 card at cardScale
 * 1, the pile frame is 68 by 188 dp and the discard frame 64 by 94 dp.
 */
object GameBoardViewComposables {
    // Outline one card wide and two cards high
    var pileColumnFrame: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier
            .size(
                (GameBoard.cardSize.width * BoardScale.cardScale + 8).dp,
                (2 * GameBoard.cardSize.height * BoardScale.cardScale + 8).dp
            )
            .border(
                width = 1.dp,
                color = Color.Gray.copy(0.75f),
                shape = RoundedCornerShape(5.dp)
            ))
    }

    // Outline the size of a single card
    var discardSlotFrame: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier
            .size(
                (GameBoard.cardSize.width * BoardScale.cardScale + 4).dp,
                (GameBoard.cardSize.height * BoardScale.cardScale + 4).dp
            )
            .border(
                width = 1.dp,
                color = Color.Gray.copy(0.75f),
                shape = RoundedCornerShape(5.dp)
            ))
    }

    /**
     * The backdrop sets no height, so its height comes only from the caller's constraints. At 60%
     * opaque black, the board stays visible underneath.
     */
    var messageBackdrop: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(0.6f)))
    }
}
