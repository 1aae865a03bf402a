package services

/** Shows the app's ads; the ad network behind it comes in with the ads screens. */
class AdsManager {
    /** Shows a full-screen ad between games when the ad network has one ready. */
    fun showInterstitial() {}

    /** A won game is a good moment for an ad. */
    fun onUserWin() = showInterstitial()

    companion object {
        @JvmField val instance = AdsManager()

        fun getInstance() = instance
    }
}
