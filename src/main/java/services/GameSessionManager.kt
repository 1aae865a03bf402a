package services

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import app.network.NetworkClient
import app.viewmodel.AppViewModel
import stubs.consent.ConsentForm

/**
 * The player's session: its timer, the server link, and free play with ads once consent is given,
 * as the paywall and the ad background see it.
 */
class GameSessionManager {
    /** Free play with ads is offered while the consent form can be shown. */
    val isFreeWheelingAvailable get() = ConsentForm.isAvailable

    var isConsentGiven = false
        private set

    /**
     * Asks for consent to ads; given, the paywall gives way to free play, starting with an ad.
     * onAnswered runs once the form has answered, whatever the answer.
     */
    fun googleConsent(onAnswered: () -> Unit = {}) = ConsentForm.request { given ->
        isConsentGiven = given
        if (given) {
            AppViewModel.getInstance().isPaywallVisible.value = false
            AdsManager.getInstance().showInterstitial()
        }
        onAnswered()
    }

    /** The tap on the ad background once the ad is gone: the background closes. */
    fun onAdBackgroundClicked() {
        val appViewModel = AppViewModel.getInstance()
        appViewModel.isAdBackgroundVisible.value = false
        appViewModel.adBackgroundClickable.value = false
    }

    /** The system blocks the app's notifications. */
    fun notificationsBlocked() = !NotificationManagerCompat.from(AppViewModel.getInstance().getAppContext()).areNotificationsEnabled()

    /** Opens the app's notification settings, where the player can allow them again. */
    fun enableNotifications() {
        val context = AppViewModel.getInstance().getAppContext()
        context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The session's timer, which runs while the app is in front. */
    var isPaused = false
    private var startedAt = 0L

    fun isActive() = startedAt != 0L

    /**
     * A deal has ended: once the free session is used up by a player who has neither removed the ads nor
     * consented to them, the paywall shows and the session's timer starts again from now.
     */
    fun start() {
        if (SystemClock.elapsedRealtime() - startedAt < GameConfigs.get().freeSessionMinutes * 60_000L
            || AdsManager.getInstance().adsRemoved || isConsentGiven) return
        AppViewModel.getInstance().isPaywallVisible.value = true
        prepareForGame()
    }

    /** A game is about to start: the session's timer starts. */
    fun prepareForGame() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun disconnect() {
        startedAt = 0L
        NetworkClient.instance.disconnect()
    }

    companion object {
        @JvmField val instance = GameSessionManager()
        @JvmField val shared = instance

        fun getInstance() = instance
        fun instance() = instance
        fun shared() = instance
    }
}
