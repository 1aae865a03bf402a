/*
 * Renders a single-line Material text field with a pill-shaped outline and shape, where the
 * border, text, cursor and indicator colours all follow the one colour the caller passes in. The
 * field is controlled: it shows only the value it is given and hands each edit to onValueChange,
 * so the caller must store the new text and pass it back for it to appear. Border width and font
 * sizes are multiplied by the ScreenScale factor. Pressing Done on the keyboard clears focus from
 * the field.
 */
package app.textfield

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.display.ScreenScale

import app.viewmodel.AppViewModel

/**
 * A null placeholder draws no hint at all. Otherwise the hint is bold, light grey and centred, at
 * 17 before scaling against 16 for typed text.
 */
@Composable
fun RoundedTextField(
    appViewModel: AppViewModel,
    value: String,
    placeholder: String?,
    color: Color,
    modifier: Modifier = Modifier,
    onValueChange: (String) -> Unit) {
    // The focus manager must be read here during composition, because the Done callback runs
    // later, outside composition. The scale below is remembered with no keys, so it is read once
    // per call site, and a later change to ScreenScale is not picked up. With scale 1.5, the
    // border is 4.5 dp, typed text 24 sp and the hint 25.5 sp.
    val focusManager = LocalFocusManager.current
    // Scale factor applied to the border width and the font sizes
    val scale = remember { ScreenScale.instance.scale }

    // Render the TextField with rounded corners
    TextField(
        value = value,
        onValueChange = {
            onValueChange(it)
        },
        modifier = modifier
            .border((3 * scale).dp, color, CircleShape),
        textStyle = TextStyle(fontSize = (16 * scale).sp, fontWeight = FontWeight.Normal),
        placeholder = {
            if (placeholder != null) {
                Text(
                    text = placeholder,
                    color = Color.LightGray,
                    fontSize = (17 * scale).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        },
        keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = {focusManager.clearFocus()}),
        singleLine = true,
        shape = CircleShape,
        colors = TextFieldDefaults.textFieldColors(
            textColor = color,
            cursorColor = color,
            focusedIndicatorColor = color,
            unfocusedIndicatorColor = color
        )
    )
}
