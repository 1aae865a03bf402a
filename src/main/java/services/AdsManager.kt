package services

import app.viewmodel.AppViewModel
import stubs.ads.AdNetwork
import stubs.billing.Billing

/**
 * The app's ads, on the ad network: counted taps show an interstitial now and then, wins offer to
 * remove the ads, and the player who plays free with ads watches a reward ad before a game. Once
 * the ad removal is paid, no ad shows.
 */
class AdsManager {
    private var clicks = 0
    private var wins = 0
    private var interstitialReady = false

    /** True once the store has answered that the ad removal is paid. */
    var adsRemoved = false
        private set

    /** A reward ad comes before the next game. */
    val shouldDoReward get() = !adsRemoved && GameSessionManager.shared().isConsentGiven

    fun registerClick() {
        if (++clicks % GameConfigs.get().clicksPerAd == 0) showInterstitial()
    }

    fun onButtonClick() = registerClick()

    fun onBackAd() = registerClick()

    fun preloadInterstitialAd() {
        if (!adsRemoved && !interstitialReady) interstitialReady = AdNetwork.load()
    }

    fun prepareForGame() = preloadInterstitialAd()

    /**
     * Shows the loaded interstitial over the black ad background, which a tap closes once the ad is
     * gone (GameSessionManager.onAdBackgroundClicked).
     */
    fun showInterstitial() {
        if (adsRemoved || !interstitialReady) return
        interstitialReady = false
        val appViewModel = AppViewModel.getInstance()
        appViewModel.adBackgroundClickable.value = false
        appViewModel.isAdBackgroundVisible.value = true
        AdNetwork.show { appViewModel.adBackgroundClickable.value = true }
    }

    fun showAd() = showInterstitial()

    /** The reward ad that comes before a game; [onClosed] runs once it is gone. */
    fun showReward(onClosed: () -> Unit) = AdNetwork.show(onClosed)

    fun destroy() {
        interstitialReady = false
        AdNetwork.destroy()
    }

    fun onUserWin() {
        if (!adsRemoved && ++wins % GameConfigs.get().winsPerProposal == 0) {
            AppViewModel.getInstance().getProposalViewData().value = true
        }
    }

    /** Buys the ad removal from the store: only a paid answer removes the ads and the paywall. */
    fun purchaseRemoveAds() {
        if (!Billing.purchase(REMOVE_ADS)) return
        adsRemoved = true
        destroy()
        AppViewModel.getInstance().isPaywallVisible.value = false
    }

    companion object {
        const val REMOVE_ADS = "remove_ads"

        /** The one instance, under each name the screens use. */
        @JvmField val instance = AdsManager()
        @JvmField val shared = instance

        fun getInstance() = instance
        fun get() = instance
        fun instance() = instance
    }
}
