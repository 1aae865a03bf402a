package services

/** Keeps the ad state of the app; here, the count of taps that count towards showing an ad. */
class AdsManager {
    var clicks = 0
        private set

    /** Counts one tap of the player. */
    fun registerClick() {
        clicks++
    }

    companion object {
        private val instance = AdsManager()

        fun getInstance() = instance
    }
}
