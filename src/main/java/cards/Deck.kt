package cards

/** The card decks a player can pick in the settings. */
object Deck {
    /** The look of the cards: French, English or simple faces. */
    enum class CardSelection { French, English, Simple }
}
