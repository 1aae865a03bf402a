package rummy.ui

import app.score.EndGameScoreView
import app.score.GameScoreView
import b0.x1_2
import com.summitgames.rummy.R
import d0.m_2
import game.GameManager
import game.GameType
import m1.e_2
import oc.l0_2
import t.q0_2
import t0.c2_2
import zc.p_2
import zc.q_2

object GameViewComposables {
    val animatedContentLambda1: q_2<o.g_2, d0.k_2, Int, l0_2> =
        k0.c_2.c(
            106709708,
            false,
            object : q_2<o.g_2, d0.k_2, Int, l0_2> {
                override fun invoke(`$this$AnimatedVisibility`: o.g_2, `$composer`: d0.k_2, `$changed`: Int): l0_2 {
                    if (m_2.O()) {
                        // This is opened here and closed by the m_2.Y() call below, and both are
                        // guarded by m_2.O(). Any early return added between them has to make the
                        // closing call as well.
                        m_2.Z(
                            106709708,
                            `$changed`,
                            -1,
                            "com.summitgames.rummy.ui.ComposableSingletons\$GameViewKt.lambda-1.<anonymous> (GameView.kt:269)",
                        )
                    }
                    // This lambda has no skip test, so GameScoreView is called on every
                    // invocation.
                    GameScoreView(null, `$composer`, 0, 1)
                    if (m_2.O()) {
                        m_2.Y()
                    }
                    return l0_2.a
                }
            },
        ) as q_2<o.g_2, d0.k_2, Int, l0_2>
    val animatedContentLambda2: q_2<o.g_2, d0.k_2, Int, l0_2> =
        k0.c_2.c(
            1270290893,
            false,
            object : q_2<o.g_2, d0.k_2, Int, l0_2> {
                override fun invoke(`$this$AnimatedVisibility`: o.g_2, `$composer`: d0.k_2, `$changed`: Int): l0_2 {
                    if (m_2.O()) {
                        // The key 1270290893 repeats the one passed to k0.c_2.c above, as in every
                        // lambda in this object.
                        m_2.Z(
                            1270290893,
                            `$changed`,
                            -1,
                            "com.summitgames.rummy.ui.ComposableSingletons\$GameViewKt.lambda-2.<anonymous> (GameView.kt:277)",
                        )
                    }
                    EndGameScoreView(null, `$composer`, 0, 1)
                    if (m_2.O()) {
                        m_2.Y()
                    }
                    return l0_2.a
                }
            },
        ) as q_2<o.g_2, d0.k_2, Int, l0_2>
    val yesButtonLambda: q_2<q0_2, d0.k_2, Int, l0_2> =
        k0.c_2.c(
            -2071087978,
            false,
            object : q_2<q0_2, d0.k_2, Int, l0_2> {
                override fun invoke(`$this$Button`: q0_2, `$composer`: d0.k_2, `$changed`: Int): l0_2 {
                    // Skip recomposition when nothing changed and the composer allows skipping
                    if ((`$changed` and 0x51) != 16 || !`$composer`.j()) {
                        if (m_2.O()) {
                            m_2.Z(
                                -2071087978,
                                `$changed`,
                                -1,
                                "com.summitgames.rummy.ui.ComposableSingletons\$GameViewKt.lambda-3.<anonymous> (GameView.kt:316)",
                            )
                        }
                        // The last argument, 65530, differs from the 65534 in leaveGameLambda only
                        // in the bit worth 4. That bit matches the third argument, which here is
                        // c2_2.b.i() instead of 0L.
                        x1_2.b(
                            e_2.a(R.string.YES, `$composer`, 0),
                            null,
                            c2_2.b.i(),
                            0L,
                            null,
                            null,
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
                            `$composer`,
                            384,
                            0,
                            65530,
                        )
                        if (m_2.O()) {
                            m_2.Y()
                        }
                        return l0_2.a
                    }
                    // This is reached only when the masked $changed equals 16 and $composer.j()
                    // returns true, so the x1_2.b call is not made.
                    `$composer`.I()
                    return l0_2.a
                }
            },
        ) as q_2<q0_2, d0.k_2, Int, l0_2>
    val noButtonLambda: q_2<q0_2, d0.k_2, Int, l0_2> =
        k0.c_2.c(
            -268952108,
            false,
            object : q_2<q0_2, d0.k_2, Int, l0_2> {
                override fun invoke(`$this$Button`: q0_2, `$composer`: d0.k_2, `$changed`: Int): l0_2 {
                    // Same test as in yesButtonLambda. Mask 0x51 keeps the bits worth 1, 16 and
                    // 64. A $changed of 16 or 18 gives 16 and may take the skip branch. A $changed
                    // of 17 gives 17 and always runs the body.
                    if ((`$changed` and 0x51) != 16 || !`$composer`.j()) {
                        if (m_2.O()) {
                            m_2.Z(
                                -268952108,
                                `$changed`,
                                -1,
                                "com.summitgames.rummy.ui.ComposableSingletons\$GameViewKt.lambda-4.<anonymous> (GameView.kt:325)",
                            )
                        }
                        x1_2.b(
                            e_2.a(R.string.NO, `$composer`, 0),
                            null,
                            c2_2.b.i(),
                            0L,
                            null,
                            null,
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
                            `$composer`,
                            384,
                            0,
                            65530,
                        )
                        if (m_2.O()) {
                            m_2.Y()
                        }
                        return l0_2.a
                    }
                    `$composer`.I()
                    return l0_2.a
                }
            },
        ) as q_2<q0_2, d0.k_2, Int, l0_2>
    val leaveGameLambda: p_2<d0.k_2, Int, l0_2> =
        k0.c_2.c(
            -121103102,
            false,
            object : p_2<d0.k_2, Int, l0_2> {
                override fun invoke(`$composer`: d0.k_2, `$changed`: Int): l0_2 {
                    // This lambda takes no receiver and tests mask 0xb instead of 0x51. For
                    // example, $changed = 2 gives 2 and 0xb = 2, so the body is skipped when
                    // $composer.j() also holds. $changed = 3 gives 3, so the body always runs.
                    if ((`$changed` and 0xb) != 2 || !`$composer`.j()) {
                        if (m_2.O()) {
                            m_2.Z(
                                -121103102,
                                `$changed`,
                                -1,
                                "com.summitgames.rummy.ui.ComposableSingletons\$GameViewKt.lambda-5.<anonymous> (GameView.kt:294)",
                            )
                        }
                        x1_2.b(
                            e_2.a(
                                if (GameManager.Companion.getInstance().getGameType() === GameType.Friendly) R.string.LEAVE_GAME_PRIVATE else R.string.LEAVE_GAME,
                                `$composer`,
                                0,
                            ),
                            null,
                            0L,
                            0L,
                            null,
                            null,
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
                            `$composer`,
                            0,
                            0,
                            65534,
                        )
                        if (m_2.O()) {
                            m_2.Y()
                        }
                        return l0_2.a
                    }
                    `$composer`.I()
                    return l0_2.a
                }
            },
        ) as p_2<d0.k_2, Int, l0_2>
}
