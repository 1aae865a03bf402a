package services

/**
 * The app's ads, as far as the online screens call them: they ask for an ad when a panel closes.
 * The ad network is outside the app, so nothing is shown here.
 */
class AdsManager {
    fun showAd() {}

    fun onBackAd() {}

    companion object {
        private val instance = AdsManager()

        fun getInstance() = instance
    }
}
