package palette

import androidx.compose.ui.graphics.Color

/** The colours of the score bars, from the best score down. */
enum class PlayerColor(val tint: Color) {
    Gold(Color(0xFFFFC107)), Green(Color(0xFF4CAF50)), Blue(Color(0xFF2196F3)), Red(Color(0xFFF44336))
}
