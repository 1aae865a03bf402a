package services

import app.viewmodel.AppViewModel
import stubs.consent.ConsentForm

/** The player's session as the paywall and the ad background see it: free play with ads once consent is given. */
class GameSessionManager {
    /** Free play with ads is offered while the consent form can be shown. */
    val isFreeWheelingAvailable get() = ConsentForm.isAvailable

    var isConsentGiven = false
        private set

    /** Asks for consent to ads; given, the paywall gives way to free play, starting with an ad. */
    fun googleConsent() = ConsentForm.request { given ->
        isConsentGiven = given
        if (given) {
            AppViewModel.getInstance().isPaywallVisible.value = false
            AdsManager.getInstance().showInterstitial()
        }
    }

    /** The tap on the ad background once the ad is gone: the background closes. */
    fun onAdBackgroundClicked() {
        val appViewModel = AppViewModel.getInstance()
        appViewModel.isAdBackgroundVisible.value = false
        appViewModel.adBackgroundClickable.value = false
    }

    companion object {
        @JvmField val instance = GameSessionManager()

        fun getInstance() = instance
        fun shared() = instance
    }
}
