/*
 * Draws the game's settings screen as one Compose tree: a fixed title above a vertically scrolling
 * list of option rows for theme colour, card deck, six computer-player names, computer level,
 * speed, sound and emoji hiding. Every control reads its current value from SettingsViewModel when
 * composed and writes user changes back through that view model's setters. Highlighting is
 * derived, not stored: a choice is drawn at full opacity when it equals the view model's value and
 * faded otherwise. The grouped buttons and name fields take their colour from
 * AppViewModel.themeColor(), while the theme circles compare against
 * SettingsViewModel.themeColor(). Sizes are multiplied by a scale factor read once per
 * composition.
 */
package app.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import services.AdsManager
import buttons.ShowGroupedButtons
import cards.Deck.CardSelection
import com.summitgames.rummy.R
import app.viewmodel.AppViewModel
import app.ui.sizing.scaleByDensity
import settings.SettingsViewModel
import app.ui.sizing.SizeScale
import app.textfield.RoundedTextField as ShowTextField
import theme.ThemeColor

/**
 * Builds the whole settings page and keeps no state of its own. Callers pass both view models. All
 * selection state lives in settingsViewModel, so this composable can be recomposed or recreated at
 * any time without losing settings. AppViewModel is used only for button and text-field colours
 * and is passed through to each name field.
 */
@Composable
fun SettingsOptions(
    appViewModel: AppViewModel,
    settingsViewModel: SettingsViewModel
)
{
    // remember with no keys computes the scale once, when this composable first enters
    // composition, and keeps it afterwards. A later change inside SizeScale is not picked up until
    // the screen is composed again from scratch. For example, a scale of 1.5 turns every 50-unit
    // circle into 75 dp and the 20-unit title into 30 sp.
    val sizeScale = remember { SizeScale.getInstance().scale() }
    // The outer column fills the screen and centres its children horizontally. Only the title is a
    // direct child besides the scrolling column, so the title stays in place while the options
    // below it scroll.
    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The screen title is 20 units times the scale. At a scale of 1.25 that gives 25 sp.
        Text(
            text = stringResource(R.string.SETTINGS),
            color = Color.Black,
            fontSize = (20 * sizeScale).sp,
            fontWeight = FontWeight.ExtraLight
        )

        // All option rows sit inside this scrolling column, so on short screens the lower rows
        // (level, speed, sound, emoji) can be reached by scrolling. The scroll position is
        // remembered across recompositions, but not if the screen leaves composition.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
        ) {
            //THEME
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween on the parent row pins this label to the left edge and the colour
                // grid to the right edge, with any spare width between them.
                Text(
                    text = stringResource(R.string.THEME),
                    color = Color.Black,
                    fontSize = (16 * sizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )

                //Show Colors
                Column {
                    // The first row of the colour grid holds five circles: Green, Blue, Red,
                    // Purple and Yellow. The second row below holds four more, so nine theme
                    // colours can be chosen in total.
                    Row {
                        // Each circle is an empty Box painted only by its background, clipped to a
                        // circle of 50 times the scale. copy(alpha = …) replaces the colour's own
                        // alpha: the circle matching settingsViewModel.themeColor().value is drawn
                        // at 1, and every other circle at 0.3. A new colour must therefore be
                        // added both here and in the comparison, using the same ThemeColor entry
                        // in both places.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Green
                                    .color().copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Green) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    // Every theme-circle tap calls registerClick on the AdsManager
                                    // singleton before the colour is stored. Both calls run
                                    // synchronously inside the click handler, in this order.
                                    AdsManager.getInstance().registerClick()
                                    // Storing the colour is the only thing that changes the
                                    // highlight. The next composition sees the new value and moves
                                    // full opacity to this circle.
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Green
                                    )
                                }
                        ) {}
                        // The gaps in this first row are a fixed 4 dp and are not multiplied by
                        // the scale, unlike the circles around them.
                        Spacer(modifier = Modifier.width(4.dp))
                        // Same pattern as the Green circle. Blue is painted, compared and stored
                        // as ThemeColor.Blue.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Blue
                                    .color().copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Blue) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Blue
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width(4.dp))
                        // Same pattern for Red. The extra line break before copy has no effect on
                        // the result.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Red
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Red) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Red
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width(4.dp))
                        // Purple circle, with the same fade rule: full opacity only when it is the
                        // current theme.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Purple
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Purple) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Purple
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width(4.dp))
                        // Yellow closes the first row. A sixth circle here would widen this row
                        // past the second one.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Yellow
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Yellow) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Yellow
                                    )
                                }
                        ) {}
                    }
                    
                    // The vertical gap between the two rows of circles does scale: 8 units times
                    // the scale, for example 12 dp at 1.5.
                    Spacer(
                        modifier = Modifier
                            .height((8 * sizeScale).dp)
                    )
                    
                    // The second row holds Gray, Pink, Orange, Cyan and Black. It is laid out like
                    // the first row, except that its gaps are scaled.
                    Row {
                        // Gray follows the same rule: registerClick, then setThemeColor, and
                        // highlighted only when it is the stored colour.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Gray
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Gray) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Gray
                                    )
                                }
                        ) {}
                        // Gaps in this row are 4 units times the scale, so at 1.5 they are 6 dp,
                        // against a fixed 4 dp in the row above.
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // Pink circle, identical in structure to the others.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Pink
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Pink) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Pink
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // Orange circle, identical in structure to the others.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Orange
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Orange) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Orange
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // Cyan circle. Its copy call is chained on the same line as color(), which
                        // does not change the result.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Cyan
                                    .color().copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Cyan) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Cyan
                                    )
                                }
                        ) {}
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // Black closes the grid. Because the fill is black, the faded state shows
                        // as grey at 0.3 alpha on a light background.
                        Box(
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .background(
                                    ThemeColor.Black
                                    .color()
                                    .copy(
                                        alpha = if(settingsViewModel.themeColor().value == ThemeColor.Black) 1f
                                        else 0.3f
                                    )
                                )
                                .clickable {
                                    AdsManager.getInstance().registerClick()
                                    settingsViewModel.setThemeColor(
                                        ThemeColor.Black
                                    )
                                }
                        ) {}
                    }
                }
            }

            //DECK
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The deck label uses the same size and weight as every other section label, so
                // all the labels line up visually.
                Text(
                    text = stringResource(R.string.DECK),
                    color = Color.Black,
                    fontSize = (16 * sizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )

                //Show Decks
                Column {
                    // Three deck thumbnails, shown left to right as French, English and Simple.
                    // Each drawable is tied to its enum value only by its position in this code:
                    // card_vector_0, card_vector_6 and card_vector_1 respectively.
                    Row {
                        // FillBounds stretches the drawable to the full 50-unit square, ignoring
                        // its aspect ratio, before the circle clip. The fade is applied with the
                        // alpha modifier on the whole image, because there is no colour to copy
                        // here. contentDescription is null, so screen readers get no label for
                        // these images.
                        Image(
                            painter = painterResource(R.drawable.card_vector_0),
                            contentDescription = null,
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .clickable {
                                    // Deck taps go straight to setCardSelection. Unlike the theme
                                    // circles, they make no AdsManager call.
                                    settingsViewModel.setCardSelection(
                                        CardSelection.French
                                    )
                                }
                                .alpha(
                                    if (settingsViewModel.cardSelection().value == CardSelection.French) 1f
                                    else 0.3f
                                ),
                            contentScale = ContentScale.FillBounds
                        )
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // The English deck uses drawable index 6, not the next number in sequence,
                        // so renumbering the drawables means updating this mapping by hand.
                        Image(
                            painter = painterResource(R.drawable.card_vector_6),
                            contentDescription = null,
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .clickable {
                                    settingsViewModel.setCardSelection(
                                        CardSelection.English
                                    )
                                }
                                .alpha(
                                    if (settingsViewModel.cardSelection().value == CardSelection.English) 1f
                                    else 0.3f
                                ),
                            contentScale = ContentScale.FillBounds
                        )
                        Spacer(modifier = Modifier.width((4 * sizeScale).dp))
                        // The Simple deck uses card_vector_1 and follows the same full-or-faded
                        // rule against cardSelection().value.
                        Image(
                            painter = painterResource(R.drawable.card_vector_1),
                            contentDescription = null,
                            modifier = Modifier
                                .size((50 * sizeScale).dp)
                                .clip(CircleShape)
                                .clickable {
                                    settingsViewModel.setCardSelection(
                                        CardSelection.Simple
                                    )
                                }
                                .alpha(
                                    if (settingsViewModel.cardSelection().value == CardSelection.Simple) 1f
                                    else 0.3f
                                ),
                            contentScale = ContentScale.FillBounds
                        )
                    }
                }
            }

            //AI NAMES
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp
                    ),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                // The outer column centres its children, so this row, which fills the width with
                // Start arrangement, is what keeps the "AI names" label on the left like the other
                // section labels.
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = stringResource(R.string.AINAMES),
                        color = Color.Black,
                        fontSize = (16 * sizeScale).sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                // Vertical gap of 16 units times the scale between the label and the name grid.
                Spacer(
                    modifier = Modifier
                        .height((16 * sizeScale).dp)
                )

                // Six name fields in two rows of three. Indexes 0 to 5 are read from
                // aiNames().value, so that list must hold at least six entries. With fewer
                // entries, composing the screen throws an index-out-of-bounds error.
                Column {
                    // Each field gets weight 1, so the three fields split equally whatever width
                    // is left after the two 8-unit spacers. At a scale of 1 and 300 dp available,
                    // each field gets (300 − 16) / 3 ≈ 94.7 dp.
                    Row(
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // RoundedTextField, imported as ShowTextField, receives the current name
                        // at index 0 and the app's theme colour. The trailing lambda receives the
                        // edited text as it.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[0],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            // Each edit writes the new text back at the same index. The field then
                            // shows whatever the view model holds at the next composition, so
                            // setAiName must store the text for typing to appear.
                            settingsViewModel.setAiName(
                                it,
                                0
                            )
                        }

                        Spacer(modifier = Modifier.width((8 * sizeScale).dp))

                        // Second name, index 1. The read index and the write index must stay
                        // equal, or edits would land in another slot.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[1],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            settingsViewModel.setAiName(
                                it,
                                1
                            )
                        }

                        Spacer(modifier = Modifier.width((8 * sizeScale).dp))

                        // Third name, index 2, ending the first row.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[2],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            settingsViewModel.setAiName(
                                it,
                                2
                            )
                        }
                    }

                    // An 8-unit vertical gap separates the two rows of name fields.
                    Spacer(modifier = Modifier.height((8 * sizeScale).dp))

                    Row(
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // The second row starts at index 3 and repeats the layout of the first
                        // row.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[3],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            settingsViewModel.setAiName(
                                it,
                                3
                            )
                        }

                        Spacer(modifier = Modifier.width((8 * sizeScale).dp))

                        // Fifth name, index 4.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[4],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            settingsViewModel.setAiName(
                                it,
                                4
                            )
                        }

                        Spacer(modifier = Modifier.width((8 * sizeScale).dp))

                        // Sixth and last name, index 5, the highest index this screen reads.
                        ShowTextField(
                            appViewModel,
                            settingsViewModel.aiNames().value[5],
                            null,
                            appViewModel.themeColor().value,
                            Modifier.weight(1f)
                        ) {
                            settingsViewModel.setAiName(
                                it,
                                5
                            )
                        }
                    }
                }
            }

            // Computer level row: label on the left, three grouped buttons on the right.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.AILEVEL),
                    color = Color.Black,
                    fontSize = (16 * sizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The list position is the level value: 0 is easy, 1 normal and 2 hard.
                // selectedIndex comes straight from aiLevel().value, and the tapped index goes
                // straight to setAiLevel, so reordering these strings changes what each stored
                // level means. All three button colours use the app theme colour. textSize is 18
                // times the scale, truncated by toInt, so at 1.25 it becomes 22 rather than 22.5.
                ShowGroupedButtons(
                    items = listOf(
                        stringResource(R.string.AI_EASY),
                        stringResource(R.string.AI_NORMAL),
                        stringResource(R.string.AI_HARD)
                    ),
                    selectedIndex = settingsViewModel.aiLevel().value,
                    textSize = (18 * sizeScale).toInt(),
                    buttonColor = appViewModel.themeColor().value,
                    selectedColor = appViewModel.themeColor().value,
                    hoverColor = appViewModel.themeColor().value,
                    textColor = Color.White,
                    onCheckChanged = {
                        settingsViewModel.setAiLevel(
                            it
                        )
                    }
                )
            }

            // Speed row, laid out the same way as the level row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.SPEED),
                    color = Color.Black,
                    fontSize = (16 * sizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The index is stored directly as in the level row: 0 slow, 1 normal, 2 fast.
                // speed().value must therefore fall between 0 and 2 for one button to show as
                // selected.
                ShowGroupedButtons(
                    items = listOf(
                        stringResource(R.string.SPEED_SLOW),
                        stringResource(R.string.SPEED_NORMAL),
                        stringResource(R.string.SPEED_FAST)
                    ),
                    selectedIndex = settingsViewModel.speed().value,
                    textSize = (18 * sizeScale).toInt(),
                    buttonColor = appViewModel.themeColor().value,
                    selectedColor = appViewModel.themeColor().value,
                    hoverColor = appViewModel.themeColor().value,
                    textColor = Color.White,
                    onCheckChanged = {
                        settingsViewModel.setSpeed(
                            it
                        )
                    }
                )
            }

            // This row adds bottom padding, unlike the rows above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (16 * sizeScale).dp,
                        top = (20 * sizeScale).dp,
                        end = (16 * sizeScale).dp,
                        bottom = (20 * sizeScale).dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                Text(
                    text = stringResource(R.string.PLAYSOUND),
                    color = Color.Black,
                    fontSize = (16 * sizeScale).sp,
                    fontWeight = FontWeight.SemiBold
                )

                // The boolean is mapped onto two buttons, with YES at index 0 and NO at index 1.
                // When playSound is true the selected index is 0. Tapping NO passes 1, so it == 0
                // is false and sound is turned off. Swapping the order of the two strings would
                // invert the setting.
                ShowGroupedButtons(
                    items = listOf(
                        stringResource(R.string.YES),
                        stringResource(R.string.NO)
                    ),
                    selectedIndex = if (settingsViewModel.playSound().value) 0 else 1,
                    textSize = (18 * sizeScale).toInt(),
                    buttonColor = appViewModel.themeColor().value,
                    selectedColor = appViewModel.themeColor().value,
                    hoverColor = appViewModel.themeColor().value,
                    textColor = Color.White,
                    onCheckChanged = {
                        settingsViewModel.setPlaySound(it == 0)
                    }
                )
            }

            // The emoji row sizes its padding with scaleByDensity on the literal numbers, not with
            // sizeScale, so its spacing can differ from the rows above it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.scaleByDensity().dp,
                        top = 20.scaleByDensity().dp,
                        end = 16.scaleByDensity().dp,
                        bottom = 20.scaleByDensity().dp
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The label size also goes through scaleByDensity, so it need not match the other
                // labels exactly.
                Text(
                    text = stringResource(R.string.HIDE_EMOJI),
                    color = Color.Black,
                    fontSize = 16.scaleByDensity().sp,
                    fontWeight = FontWeight.SemiBold
                )

                // Same YES/NO mapping as the sound row: true selects index 0, and a tap on index 0
                // stores true in setHideEmoji. The button text size comes from scaleByDensity,
                // truncated to an Int.
                ShowGroupedButtons(
                    items = listOf(
                        stringResource(R.string.YES),
                        stringResource(R.string.NO)
                    ),
                    selectedIndex = if (settingsViewModel.hideEmoji().value) 0 else 1,
                    textSize = 18.scaleByDensity().toInt(),
                    buttonColor = appViewModel.themeColor().value,
                    selectedColor = appViewModel.themeColor().value,
                    hoverColor = appViewModel.themeColor().value,
                    textColor = Color.White,
                    onCheckChanged = {
                        settingsViewModel.setHideEmoji(it == 0)
                    }
                )
            }
        }
    }
}
