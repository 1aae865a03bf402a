package theme

import androidx.compose.ui.graphics.Color

/** The themes the settings offer; each one is the colour the themed controls are drawn with. */
enum class ThemeColor(private val argb: Long) {
    Green(0xFF4CAF50), Blue(0xFF2196F3), Red(0xFFF44336), Purple(0xFF9C27B0), Yellow(0xFFFFC107),
    Gray(0xFF9E9E9E), Pink(0xFFE91E63), Orange(0xFFFF9800), Cyan(0xFF00BCD4), Black(0xFF000000);

    fun color() = Color(argb)
}
