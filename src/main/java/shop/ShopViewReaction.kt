/*
 * Draws the shop's reactions as a titled grid, splitting the view model's reactions list into rows
 * of columnCount tiles whose size comes from the available width. Each tile shows the reaction's
 * icon. Locked reactions are dimmed to half opacity and ignore taps. Unlocked ones get a gray
 * price pill with a coin icon, and tapping one launches selectReaction in a coroutine scope tied
 * to this composition.
 */
package shop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times

import app.viewmodel.AppViewModel

import com.summitgames.rummy.R

import app.ui.resources.GameIconResolver

import kotlin.math.ceil

import kotlinx.coroutines.launch

import app.ui.sizing.SizeScale.scaleTextSize as scaledSize

@Composable
fun ShopViewReaction(appViewModel: AppViewModel, viewModel: ShopViewModel) {
    // The scope is remembered across recompositions, and Compose cancels its coroutines when this
    // composable leaves the composition, so a selection started by a tap is bound to this screen's
    // lifetime.
    val scope = rememberCoroutineScope()
    BoxWithConstraints {
        // The width is the box's max width plus 32dp, so with a max width of 328dp the cell math
        // below works on 360dp.
        val modalWidth = this.maxWidth + 32.dp
        // Rounding up gives a partial last row its own row. For example, 10 reactions in 4 columns
        // is 2.5, which becomes 3 rows. An empty list gives 0 rows, so only the title is drawn.
        val totalRows = ceil(viewModel.reactions.value.size.toDouble() / viewModel.columnCount)
        // The columnCount + 1 gaps of 16dp are taken out and the rest is split evenly into square
        // cells. For example, 360dp with 4 columns gives (360 - 80) / 4 = 70dp per side.
        val cellWidthAndHeight =
            (modalWidth - ((viewModel.columnCount + 1) * 16.dp)) / viewModel.columnCount
        Column {
            Column(
                modifier = Modifier.padding(top = scaledSize(16).dp),
            ) {
                Text(
                    text = stringResource(id = R.string.SHOP_REACTION_SECTION),
                    color = Color.White,
                    fontSize = scaledSize(20).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(scaledSize(16).dp))
                // Each row shows up to columnCount reactions
                repeat(totalRows.toInt()) { row ->
                    val startIndex = row * viewModel.columnCount
                    // endIndex is inclusive. Row 2 with 4 columns covers indices 8 through 11.
                    val endIndex = startIndex + viewModel.columnCount - 1

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        for (tableIndex in startIndex..endIndex) {
                            // This stops the last partial row at the end of the list. With 10
                            // reactions, row 2 draws only indices 8 and 9.
                            if (tableIndex >= viewModel.reactions.value.size) {
                                break
                            }
                            val locked = viewModel.reactions.value[tableIndex].isLocked
                            Box(
                                modifier = Modifier
                                    .size(cellWidthAndHeight, cellWidthAndHeight)
                                    .let { if (locked) it else it.clickable { scope.launch { viewModel.selectReaction(viewModel.reactions.value[tableIndex]) } } }
                            ) {
                                Image(
                                    painter = painterResource(
                                        id = GameIconResolver.getReactionIcon(
                                            viewModel.reactions.value[tableIndex].iconName,
                                            LocalContext.current
                                        )
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .then(if (locked) Modifier.alpha(0.5f) else Modifier)
                                )

                                // Only unlocked reactions show their price.
                                if (!locked) {
                                    // Clipping before the background makes the gray fill
                                    // pill-shaped. The padding comes after the background, so it
                                    // spaces the text inside the pill.
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier
                                            .clip(CircleShape)
                                            .align(Alignment.BottomCenter)
                                            .background(color = Color.Gray)
                                            .padding(
                                                start = scaledSize(8).dp,
                                                top = scaledSize(1).dp,
                                                end = scaledSize(8).dp,
                                                bottom = scaledSize(1).dp
                                            )
                                    ) {
                                        Text(
                                            text = viewModel.reactions.value[tableIndex].price.toString(),
                                            color = Color.White,
                                            fontSize = scaledSize(14).sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        Spacer(modifier = Modifier.width(scaledSize(4).dp))
                                        Image(
                                            painter = painterResource(
                                                id = R.drawable.ic_rs_coin
                                            ),
                                            contentDescription = null,
                                            modifier = Modifier.size(scaledSize(16).dp, scaledSize(16).dp)
                                        )
                                    }
                                }
                            }

                            // A 16dp spacer follows every tile, including the last one in a row.
                            // It is a separate child of the SpaceBetween row, so it takes part in
                            // the spacing too.
                            Spacer(modifier = Modifier.width(16.dp))
                        }
                    }
                    // Every row, the last one included, is followed by a scaled 8dp gap.
                    Spacer(modifier = Modifier.height(scaledSize(8).dp))
                }
            }
        }
    }
}
