package settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import cards.Deck.CardSelection
import theme.ThemeColor

/**
 * The player's choices on the settings screen: theme, deck, AI names, AI level (0 easy, 1 normal,
 * 2 hard), game speed (0 slow, 1 normal, 2 fast), sound and emoji. Each choice is kept in the
 * private "SETTINGS" preferences file as soon as it is made, so it is read back after a restart.
 */
class SettingsViewModel(context: Context) : ViewModel() {
    private val preferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE)

    private val theme = mutableStateOf(ThemeColor.valueOf(preferences.getString("THEME_COLOR", ThemeColor.Green.name)!!))
    private val deck = mutableStateOf(CardSelection.valueOf(preferences.getString("CARD_SELECTION", CardSelection.French.name)!!))
    private val names = mutableStateOf(DEFAULT_AI_NAMES.mapIndexed { i, name -> preferences.getString("AI_NAME_$i", name)!! })
    private val level = mutableStateOf(preferences.getInt("AI_LEVEL", 1))
    private val gameSpeed = mutableStateOf(preferences.getInt("SPEED", 1))
    private val sound = mutableStateOf(preferences.getBoolean("PLAY_SOUND", true))
    private val noEmoji = mutableStateOf(preferences.getBoolean("HIDE_EMOJI", false))

    fun themeColor(): State<ThemeColor> = theme
    fun cardSelection(): State<CardSelection> = deck
    fun aiNames(): State<List<String>> = names
    fun aiLevel(): State<Int> = level
    fun speed(): State<Int> = gameSpeed
    fun playSound(): State<Boolean> = sound
    fun hideEmoji(): State<Boolean> = noEmoji

    fun setThemeColor(themeColor: ThemeColor) = keep(theme, themeColor, "THEME_COLOR")
    fun setCardSelection(cardSelection: CardSelection) = keep(deck, cardSelection, "CARD_SELECTION")
    fun setAiLevel(aiLevel: Int) = keep(level, aiLevel, "AI_LEVEL")
    fun setSpeed(speed: Int) = keep(gameSpeed, speed, "SPEED")
    fun setPlaySound(playSound: Boolean) = keep(sound, playSound, "PLAY_SOUND")
    fun setHideEmoji(hideEmoji: Boolean) = keep(noEmoji, hideEmoji, "HIDE_EMOJI")

    /** Names the AI player of the given index (0 to 5). */
    fun setAiName(name: String, index: Int) {
        names.value = names.value.toMutableList().also { it[index] = name }
        preferences.edit().putString("AI_NAME_$index", name).apply()
    }

    /** Shows the new value at once and writes it to the preferences in the background. */
    private fun <T> keep(state: MutableState<T>, value: T, key: String) {
        state.value = value
        val editor = preferences.edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}

/** The AI names until the player changes them. */
private val DEFAULT_AI_NAMES = listOf("Alice", "Bruno", "Chloé", "David", "Emma", "Felix")
