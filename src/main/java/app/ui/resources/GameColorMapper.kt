package app.ui.resources

import androidx.compose.ui.graphics.Color

/** The colour of a player's name from the server's key: a colour name or #RRGGBB; white when unknown. */
object GameColorMapper {
    fun colorOf(key: String) = runCatching { Color(android.graphics.Color.parseColor(key)) }.getOrDefault(Color.White)
}
