package app.ui.tournament

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.MainActivity
import app.serve
import app.shows
import app.viewmodel.AppViewModel
import app.viewmodel.AppViewModel.AppScreen
import com.summitgames.rummy.R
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
import org.robolectric.annotation.Config
import services.AdsManager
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

    private fun text(id: Int, vararg args: Any) = rule.onNodeWithText(context.getString(id, *args))

    @Before fun showThePaywall() {
        app = AppViewModel(context)
        app.isPaywallVisible.value = true
    }

    @Test fun paysWithCoinsKeptByTheServer() {
        val web = serve()
        try {
            val started = ActivityScenario.launch(MainActivity::class.java)
            rule.shows("Claim")
            rule.onNodeWithText("Claim").performClick() // the daily bonus: 1050 coins
            rule.shows("1050")
            started.onActivity { AppViewModel.getInstance().isPaywallVisible.value = true }
            text(R.string.PAYWALL_BUTTON_PAY, 100).performClick()
            rule.shows("950")
            assertFalse(AppViewModel.getInstance().isPaywallVisible.value)

            started.close()
            ActivityScenario.launch(MainActivity::class.java)
            rule.shows("Single player")
            rule.shows("950")
        } finally {
            web.shutdown()
        }
    }

    @Test fun withTooFewCoinsGoesToTheShopForMore() {
        app.gameInfo.value = GameInfo(coins = 99)
        rule.setContent { PaywallView(app) }
        text(R.string.PAYWALL_BUTTON_BUY_COINS).performClick()
        rule.runOnIdle { assertFalse(app.isPaywallVisible.value); assertEquals(AppScreen.Shop, app.screen.value) }
    }

    @Test fun removeAdsBuysThroughTheShopAndOnlyAPaidAnswerRemovesThem() {
        rule.setContent { PaywallView(app); if (app.screen.value == AppScreen.Shop) ShopView(app, viewModel()) }
        text(R.string.PAYWALL_BUTTON_REMOVE_ADS).performClick()
        rule.runOnIdle {
            assertEquals(AppScreen.Shop, app.screen.value)
            assertFalse(app.isPurchasing.value)
            assertFalse(AdsManager.getInstance().adsRemoved)
            assertTrue(app.isPaywallVisible.value)
        }
        Billing.answerPaidForTest(true)
        try {
            val ads = AdsManager().apply { purchaseRemoveAds() }
            assertTrue(ads.adsRemoved)
            assertFalse(ads.shouldDoReward)
            assertFalse(app.isPaywallVisible.value)
        } finally {
            Billing.answerPaidForTest(false)
        }
    }

    @Test fun consentIsAskedOnceAndOnlyGivenConsentLiftsThePaywall() {
        rule.setContent { PaywallView(app) }
        text(R.string.PAYWALL_BUTTON_CONSENT).performClick()
        text(R.string.PAYWALL_LOADING_AD).assertExists()
        assertTrue(app.isPaywallVisible.value)
        assertFalse(GameSessionManager.getInstance().isConsentGiven)

        ConsentForm.answerGivenForTest(true)
        try {
            val session = GameSessionManager().apply { googleConsent() }
            assertTrue(session.isConsentGiven)
            assertFalse(app.isPaywallVisible.value)
        } finally {
            ConsentForm.answerGivenForTest(false)
        }
    }

    @Test fun everyThirdWinOffersToRemoveAdsWhichIsDeclinedOrBought() {
        val ads = AdsManager()
        repeat(2) { ads.onUserWin() }
        assertNull(app.getProposalViewData().value)
        ads.onUserWin()
        rule.setContent { if (app.getProposalViewData().value != null) RemoveAdsView(app, app.removeAdsMessage.value) }
        text(R.string.AD_PROPOSAL).assertExists()
        text(R.string.AD_NO).performClick()
        rule.runOnIdle { assertNull(app.getProposalViewData().value); assertEquals(AppScreen.Start, app.screen.value) }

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
