package services

/** The game's numbers for coins and ads. */
class GameConfigs {
    /** The coins that buy the way past the paywall. */
    val paywallEscapeCoins = 100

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
