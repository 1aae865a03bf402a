/*
 * Checks when the paywall opens and each way off it: the free-session timer, buying coins,
 * removing ads and giving consent. It also covers the remove-ads offer after wins and the ad
 * background. Each test gets a new AppViewModel with the paywall already showing, and the session,
 * ads and billing objects it creates change that model's flags, as the asserts show. Time moves by
 * idling Robolectric's main looper. Consent and billing answers are switched per test and set back
 * to false in finally blocks, so later tests start from refusals.
 */
package app.ui.tournament

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R
import java.time.Duration
import model.GameInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import services.AdsManager
import services.GameConfigs
import services.GameSessionManager
import shop.ShopView
import stubs.billing.Billing
import stubs.consent.ConsentForm

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class PaywallViewTest {
    @get:Rule val rule = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var app: AppViewModel

    /**
     * Finds the node showing a localized string, formatted with any arguments.
     */
    private fun text(id: Int, vararg args: Any) = rule.onNodeWithText(context.getString(id, *args))

    @Before fun showThePaywall() {
        app = AppViewModel(context)
        app.isPaywallVisible.value = true
    }

    @Test fun theSessionShowsThePaywallPastTheFreeSessionThenStartsAgainAndNotAfterConsent() {
        // This test needs the paywall hidden so that the session can be seen opening it.
        app.isPaywallVisible.value = false
        val free = Duration.ofMinutes(GameConfigs.get().freeSessionMinutes.toLong())
        val session = GameSessionManager().apply { prepareForGame() }
        // This is one second short of the free session, so the start below must not open the
        // paywall; the next second crosses the limit.
        shadowOf(Looper.getMainLooper()).idleFor(free.minusSeconds(1))
        session.start()
        assertFalse(app.isPaywallVisible.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        session.start()
        assertTrue(app.isPaywallVisible.value)
        app.isPaywallVisible.value = false
        // Once the paywall has been shown and closed, starting again does not reopen it at once.
        session.start()
        assertFalse(app.isPaywallVisible.value)

        ConsentForm.answerGivenForTest(true)
        try {
            session.googleConsent()
            // With consent given, a full free session passes and the paywall stays closed.
            shadowOf(Looper.getMainLooper()).idleFor(free)
            session.start()
            assertFalse(app.isPaywallVisible.value)
        } finally {
            ConsentForm.answerGivenForTest(false)
        }
    }

    @Test fun withTooFewCoinsGoesToTheShopForMore() {
        // With 99 coins, the buy-coins button is the one pressed, and it trades the paywall for
        // the shop.
        app.gameInfo.value = GameInfo(coins = 99)
        rule.setContent { PaywallView(app) }
        text(R.string.PAYWALL_BUTTON_BUY_COINS).performClick()
        rule.runOnIdle { assertFalse(app.isPaywallVisible.value); assertEquals(AppScreen.Shop, app.screen.value) }
    }

    @Test fun removeAdsBuysThroughTheShopAndOnlyAPaidAnswerRemovesThem() {
        // The shop is composed once the screen turns to Shop, so the button's navigation has a
        // view to land on.
        rule.setContent { PaywallView(app); if (app.screen.value == AppScreen.Shop) ShopView(app, viewModel()) }
        text(R.string.PAYWALL_BUTTON_REMOVE_ADS).performClick()
        rule.runOnIdle {
            assertEquals(AppScreen.Shop, app.screen.value)
            assertFalse(app.isPurchasing.value)
            assertFalse(AdsManager.getInstance().adsRemoved)
            // Opening the shop changes nothing else: no purchase is under way, ads stay on and the
            // paywall stays up.
            assertTrue(app.isPaywallVisible.value)
        }
        Billing.answerPaidForTest(true)
        try {
            // With a paid answer, purchasing through a new AdsManager removes ads, stops rewards
            // and hides this app's paywall.
            val ads = AdsManager().apply { purchaseRemoveAds() }
            assertTrue(ads.adsRemoved)
            assertFalse(ads.shouldDoReward)
            assertFalse(app.isPaywallVisible.value)
        } finally {
            Billing.answerPaidForTest(false)
        }
    }

    @Test fun consentIsAskedAgainAfterARefusalAndOnlyGivenConsentLiftsThePaywall() {
        rule.setContent { PaywallView(app) }
        text(R.string.PAYWALL_BUTTON_CONSENT).performClick()
        // After the refused answer, the button shows again, and the paywall and consent state are
        // unchanged.
        text(R.string.PAYWALL_BUTTON_CONSENT).assertExists() // the form answered: no longer loading
        assertTrue(app.isPaywallVisible.value)
        assertFalse(GameSessionManager.getInstance().isConsentGiven)

        ConsentForm.answerGivenForTest(true)
        try {
            text(R.string.PAYWALL_BUTTON_CONSENT).performClick()
            rule.runOnIdle { assertTrue(GameSessionManager.getInstance().isConsentGiven); assertFalse(app.isPaywallVisible.value) }
        } finally {
            ConsentForm.answerGivenForTest(false)
            // Called again after the answer is set back to refused, so the shared session reads
            // the refusal before later tests run.
            GameSessionManager.getInstance().googleConsent()
        }
    }

    @Test fun everyThirdWinOffersToRemoveAdsWhichIsDeclinedOrBought() {
        val ads = AdsManager()
        // Two wins are not enough for the offer; the third one sets the proposal data.
        repeat(2) { ads.onUserWin() }
        assertNull(app.getProposalViewData().value)
        ads.onUserWin()
        rule.setContent { if (app.getProposalViewData().value != null) RemoveAdsView(app, app.removeAdsMessage.value) }
        text(R.string.AD_PROPOSAL).assertExists()
        text(R.string.AD_NO).performClick()
        rule.runOnIdle { assertNull(app.getProposalViewData().value); assertEquals(AppScreen.Start, app.screen.value) }

        // Setting the proposal data by hand shows the offer again so the buy path can be tested.
        app.getProposalViewData().value = true
        text(R.string.AD_BUY).performClick()
        rule.runOnIdle {
            assertNull(app.getProposalViewData().value)
            assertTrue(app.isPurchasing.value)
            assertEquals(AppScreen.Shop, app.screen.value)
        }
    }

    @Test fun aTapOnTheAdBackgroundClosesIt() {
        app.isAdBackgroundVisible.value = true
        app.adBackgroundClickable.value = true
        GameSessionManager.getInstance().onAdBackgroundClicked()
        assertFalse(app.isAdBackgroundVisible.value)
        assertFalse(app.adBackgroundClickable.value)
    }
}
