/*
 * Provides a badge lambda for AnimatedVisibility that draws the localized CARD label centred over
 * the dot_profile drawable tinted grey. The image size and the label font both go through
 * SizeScale.scaleTextSize, so the whole badge grows with the text scale.
 */
package rummy.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ui.sizing.SizeScale

import com.summitgames.rummy.R

object GamePlayerViewComposables {
    /**
     * The Text is declared after the Image, so it is drawn on top of it.
     */
    var lastCardBadge: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center) {
            // A null contentDescription marks the image as decorative, leaving the label as the
            // badge's only text for accessibility services.
            Image(
                painter = painterResource(R.drawable.dot_profile),
                contentDescription = null,
                modifier = Modifier.size(
                    width = SizeScale.scaleTextSize(38).dp,
                    height = SizeScale.scaleTextSize(38).dp
                ),
                colorFilter = ColorFilter.tint(Color.Gray)
            )
            // The label is black at 12 before scaling, about a third of the 38 used for the
            // image's width and height.
            Text(stringResource(R.string.CARD),
                color = Color.Black,
                fontSize = SizeScale.scaleTextSize(12).sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}
