package services

/** The game's numbers for coins and ads. */
class GameConfigs {
    /** The coins that buy the way past the paywall. */
    val paywallEscapeCoins = 100

    /** The minutes of play before the paywall shows, counted from the game tile's tap or the paywall's last showing. */
    val freeSessionMinutes = 15

    /** The coins of the daily bonus. */
    val dailyBonusCoins = 50

    /** Every clicksPerAd-th counted tap shows an interstitial. */
    val clicksPerAd = 5

    /** Every winsPerProposal-th win offers to remove the ads. */
    val winsPerProposal = 3

    companion object {
        private val configs = GameConfigs()

        fun get() = configs
    }
}
