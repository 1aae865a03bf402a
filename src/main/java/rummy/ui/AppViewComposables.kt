package rummy.ui

import androidx.compose.ui.platform.a1_2
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import app.ui.local.LocalView
import app.ui.resume.ResumeView
import app.ui.tournament.PaywallView
import app.ui.tournament.RemoveAdsView
import app.ui.tournament.TournamentView
import app.ui.tournament.TournamentViewModel
import appstate.AppViewModel
import b0.k1_2
import b0.x1_2
import bonus.DailyBonusView
import bonus.DailyBonusViewModel
import d0.k2_2
import d0.k_2
import d0.m_2
import d0.o1_2
import d2.t_2
import rummy.ui.GameView
import game.GameViewModel
import h1.y_2
import wa.HomeView
import lobby.LobbyView
import q.n_2
import services.GameSessionManager
import services.Logger
import shop.ShopView
import shop.ShopViewModel
import start.StartView
import t.s0_2
import t0.c2_2
import u1.c0_2

object AppViewComposables {
    /**
     * The integer key here is the same one HomeContent.content passes to m_2.Z (423701708), and
     * every property below shares its key with its content object the same way, so change both
     * together. The cast checks only that the result is a four-argument function, because Kotlin
     * erases the parameter types.
     */
    val homeContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(423701708, false, HomeContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object HomeContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    423701708,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-1.<anonymous> (AppView.kt:141)"
                )
            }
            // AppViewModel.getInstance() is fetched on every run of this content rather than kept
            // in the object. The other contents do the same.
            StartView(AppViewModel.getInstance(), composer, 8)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val tableContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(658214837, false, TableContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object TableContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    658214837,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-2.<anonymous> (AppView.kt:159)"
                )
            }
            HomeView(AppViewModel.getInstance(), composer, 8)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val lobbyContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-1297932076, false, LobbyContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object LobbyContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -1297932076,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-3.<anonymous> (AppView.kt:186)"
                )
            }
            LobbyView(AppViewModel.getInstance(), composer, 8)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val profileContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(1040888307, false, ProfileContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object ProfileContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    1040888307,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-4.<anonymous> (AppView.kt:213)"
                )
            }
            val appViewModel = AppViewModel.getInstance()
            // Resolve the screen's view model from the current ViewModelStoreOwner
            composer.y(1729797275)
            // checkNotNull throws IllegalStateException with this message when no owner is found.
            // This content can therefore compose only beneath a ViewModelStoreOwner.
            val owner = checkNotNull(c3.a_2.a_5.a(composer, 6)) {
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            }
            // Owners that implement HasDefaultViewModelProviderFactory supply their own creation
            // extras. Any other owner gets the fixed b3.a_2.a_3.b value.
            val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
            else b3.a_2.a_3.b
            val viewModel = c3.b_2.b(TournamentViewModel::class.java, owner, null, null, extras, composer, 36936, 0)
            composer.O()
            // The cast throws ClassCastException if the returned object is not a
            // TournamentViewModel, so it must name the same class requested above.
            TournamentView(appViewModel, viewModel as TournamentViewModel, composer, 72)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val shopContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-915258606, false, ShopContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object ShopContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -915258606,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-5.<anonymous> (AppView.kt:246)"
                )
            }
            val appViewModel = AppViewModel.getInstance()
            // Resolve the screen's view model from the current ViewModelStoreOwner
            composer.y(1729797275)
            val owner = checkNotNull(c3.a_2.a_5.a(composer, 6)) {
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            }
            val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
            else b3.a_2.a_3.b
            val viewModel = c3.b_2.b(GameViewModel::class.java, owner, null, null, extras, composer, 36936, 0)
            composer.O()
            // The cast must name the same class as the request above, or it throws
            // ClassCastException.
            GameView(appViewModel, viewModel as GameViewModel, composer, 72, 0)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val settingsContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(1423561777, false, SettingsContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object SettingsContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    1423561777,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-6.<anonymous> (AppView.kt:276)"
                )
            }
            LocalView(AppViewModel.getInstance(), composer, 8)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val loadingContent: (o.g_2, e3.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-149911666, false, LoadingContent::content) as (o.g_2, e3.g_2, k_2, Int) -> Unit

    object LoadingContent {
        fun content(scope: o.g_2, it: e3.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -149911666,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-7.<anonymous> (AppView.kt:347)"
                )
            }
            HandImpl.show(AppViewModel.getInstance(), null, null, null, composer, 8, 14)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    /**
     * This and the later contents take no e3.g_2 argument, so their properties are cast to
     * three-argument function types. tapToCloseContent takes only the composer and changed.
     */
    val overlayContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-1266199653, false, OverlayContent::content) as (o.g_2, k_2, Int) -> Unit

    object OverlayContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -1266199653,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-8.<anonymous> (AppView.kt:393)"
                )
            }
            ResumeView(composer, 0)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val balanceContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-102618468, false, BalanceContent::content) as (o.g_2, k_2, Int) -> Unit

    object BalanceContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -102618468,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-9.<anonymous> (AppView.kt:401)"
                )
            }
            // The current value of removeAdsMessage is passed rather than its holder, so the view
            // receives the message as it stands when this content runs.
            RemoveAdsView(
                AppViewModel.getInstance(),
                AppViewModel.getInstance().removeAdsMessage.value, composer, 8
            )
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val dailyBonusContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(1060962717, false, DailyBonusContent::content) as (o.g_2, k_2, Int) -> Unit

    object DailyBonusContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    1060962717,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-10.<anonymous> (AppView.kt:408)"
                )
            }
            val appViewModel = AppViewModel.getInstance()
            // Resolve the screen's view model from the current ViewModelStoreOwner
            composer.y(1729797275)
            val owner = checkNotNull(c3.a_2.a_5.a(composer, 6)) {
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            }
            val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
            else b3.a_2.a_3.b
            val viewModel = c3.b_2.b(DailyBonusViewModel::class.java, owner, null, null, extras, composer, 36936, 0)
            composer.O()
            // The cast must name the same class as the request above, or it throws
            // ClassCastException.
            DailyBonusView(appViewModel, viewModel as DailyBonusViewModel, composer, 72)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val friendsContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-2070423394, false, FriendsContent::content) as (o.g_2, k_2, Int) -> Unit

    object FriendsContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -2070423394,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-11.<anonymous> (AppView.kt:416)"
                )
            }
            val appViewModel = AppViewModel.getInstance()
            // Resolve the screen's view model from the current ViewModelStoreOwner
            composer.y(1729797275)
            val owner = checkNotNull(c3.a_2.a_5.a(composer, 6)) {
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            }
            val extras = if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras
            else b3.a_2.a_3.b
            val viewModel = c3.b_2.b(ShopViewModel::class.java, owner, null, null, extras, composer, 36936, 0)
            composer.O()
            // The cast must name the same class as the request above, or it throws
            // ClassCastException.
            ShopView(appViewModel, viewModel as ShopViewModel, composer, 72)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val dialogContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(-906842209, false, DialogContent::content) as (o.g_2, k_2, Int) -> Unit

    object DialogContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    -906842209,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-12.<anonymous> (AppView.kt:425)"
                )
            }
            PaywallView(AppViewModel.getInstance(), composer, 8)
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    val tapToCloseContent: (k_2, Int) -> Unit =
        k0.c_2.c(1117238492, false, TapToCloseContent::content) as (k_2, Int) -> Unit

    object TapToCloseContent {
        fun content(composer: k_2, changed: Int) {
            // Skip when nothing changed and the composer allows skipping
            if ((changed and 0xb) != 2 || !composer.j()) {
                if (m_2.O()) {
                    m_2.Z(
                        1117238492,
                        changed,
                        -1,
                        "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-13.<anonymous> (AppView.kt:441)"
                    )
                }
                // Full-size box holding the centered "tap to close" label
                val modifierCompanion = o0.h_2.Y7
                val boxModifier = s0_2.l(modifierCompanion, 0.0f, 1, null)
                composer.y(733328855)
                val alignmentCompanion = o0.b_2.a
                val measurePolicy = t.g_2.h(alignmentCompanion.n(), false, composer, 0)
                composer.y(-1323940314)
                // Density, layout direction and view configuration are read before the node is
                // created. Each is then written through updater to its own nodeCompanion slot,
                // after measurePolicy.
                val density = composer.u(a1_2.e())
                val layoutDirection = composer.u(a1_2.j())
                val viewConfiguration = composer.u(a1_2.n())
                val nodeCompanion = j1.f_2.U7
                val constructor = nodeCompanion.a()
                val materialized = y_2.a(boxModifier)
                if (composer.k() !is d0.f_2<*>) {
                    d0.i_2.c()
                }
                composer.F()
                if (composer.f()) {
                    composer.m(constructor)
                } else {
                    composer.q()
                }
                composer.G()
                val updater = k2_2.a(composer)
                k2_2.b(updater, measurePolicy, nodeCompanion.d())
                k2_2.b(updater, density, nodeCompanion.b())
                k2_2.b(updater, layoutDirection, nodeCompanion.c())
                k2_2.b(updater, viewConfiguration, nodeCompanion.f())
                composer.c()
                materialized.invoke(o1_2.a(o1_2.b(composer)), composer, 0)
                composer.y(2058660585)
                composer.y(-2137368960)
                x1_2.b(
                    m1.e_2.a(com.summitgames.rummy.R.string.TAP_TO_CLOSE, composer, 0),
                    t.i_2.a.c(modifierCompanion, alignmentCompanion.d()),
                    c2_2.b.c(),
                    t_2.e(20),
                    null,
                    c0_2.b.e(),
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    null,
                    null,
                    composer,
                    200064,
                    0,
                    65488
                )
                // These closing calls mirror the opening ones in reverse. The opening sequence y,
                // y, F, y, y is closed here as O, O, s, O, O, so any call added or moved on one
                // side needs its partner moved on the other.
                composer.O()
                composer.O()
                composer.s()
                composer.O()
                composer.O()
                if (m_2.O()) {
                    m_2.Y()
                }
            } else {
                // This branch runs only when (changed and 0xb) equals 2 and composer.j() returns
                // true. 0xb is binary 1011, so the bit of value 4 is ignored: changed = 6 gives 6
                // and 11 = 2 and may skip, while changed = 3 gives 3 and always renders.
                composer.I()
            }
        }
    }

    val adBannerContent: (o.g_2, k_2, Int) -> Unit =
        k0.c_2.c(256738976, false, AdBannerContent::content) as (o.g_2, k_2, Int) -> Unit

    object AdBannerContent {
        fun content(scope: o.g_2, composer: k_2, changed: Int) {
            if (m_2.O()) {
                m_2.Z(
                    256738976,
                    changed,
                    -1,
                    "com.acme.rummy.ui.ComposableSingletons\$AppViewKt.lambda-14.<anonymous> (AppView.kt:432)"
                )
            }
            // adBackgroundClickable.value is read each time this content runs and is passed to
            // n_2.e together with AdBannerClickAction on the full-size modifier. tapToCloseContent
            // is read only when this runs, after every property of the object is initialized, so
            // its later declaration causes no null here.
            k1_2.a(
                n_2.e(
                    s0_2.l(o0.h_2.Y7, 0.0f, 1, null),
                    AppViewModel.getInstance().adBackgroundClickable.value,
                    null,
                    null,
                    AdBannerClickAction,
                    6,
                    null
                ),
                null,
                c2_2.b.a(),
                0L,
                null,
                0.0f,
                AppViewComposables.tapToCloseContent,
                composer,
                1573248,
                58
            )
            if (m_2.O()) {
                m_2.Y()
            }
        }
    }

    /**
     * The event is logged before the session manager is told. The click is therefore recorded even
     * if onAdBackgroundClicked throws.
     */
    object AdBannerClickAction : Function0<Unit> {
        override fun invoke() {
            Logger.getInstance().logEvent("on_ad_background_click")
            GameSessionManager.getInstance().onAdBackgroundClicked()
        }
    }
}
