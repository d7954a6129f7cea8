/*
 * Drives five screens under Robolectric, each hosted by launchScreen with its own SpringViewModel
 * and wired by hand to that model's state and actions. What other users would create, such as
 * follows, live rooms and gifts, is put on the server first with direct HTTP calls through
 * ScreensBackend. Replies arrive on other threads, so each check first waits with awaitText or
 * awaitState. Callbacks the screens fire are caught in local variables and asserted last.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.selbelia.spring.model.AppLanguage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notifications, rankings, store, exchange and settings, each driven on its screen. */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {
    /**
     * An empty rule starts no activity of its own: launchScreen builds one, and the rule still
     * finds and drives its nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun notificationsShowUnreadCountMarkAllReadAndOpenTheirTarget() {
        val ana = ScreensBackend.register("Ana")
        val bea = ScreensBackend.register("Bea${UUID.randomUUID().toString().take(4)}")
        // The follow comes before the room, so starting the live gives the signed-in user the
        // unread notification counted below.
        ScreensBackend.call("POST", "v1/social/follows/${bea.id}", null, ana.token)
        val room = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Late show","greeting":"hi","keyword":"Talk"}""", bea.token).str("id")
        var opened: String? = null
        val model = launchScreen { model ->
            val state by model.uiState.collectAsState()
            // Wired as the notifications destination wires it.
            NotificationsScreen(state.notifications, state.notificationNextCursor, state.isNotificationsLoading, {}, model::markAllNotificationsRead, model::loadMoreNotifications) {
                // A click marks the notification read and records the target only for LIVE, so
                // opened stays null for any other kind.
                model.markNotificationRead(it.id)
                if (it.targetType == "LIVE") opened = it.targetId
            }
        }
        model.signIn(ana)
        model.refreshNotifications()
        compose.awaitText("Notifications (1)")
        // Loading must be over before Read All, or the click could race the page still arriving.
        model.awaitState { !it.isNotificationsLoading }
        compose.onNodeWithText("Read All").performClick()
        // Notifications is matched exactly, so this passes only once the count is gone, since
        // Notifications (1) is not equal to it.
        compose.awaitText("Notifications")
        compose.onNodeWithText("started a live: Late show", substring = true).performClick()
        assertEquals(room, opened)
    }

    @Test
    fun weeklyRankingsListTopDjsAndSpenders() {
        val dj = ScreensBackend.register("Dj${UUID.randomUUID().toString().take(4)}")
        val fan = ScreensBackend.register("Fan${UUID.randomUUID().toString().take(4)}")
        val room = ScreensBackend.call("POST", "v1/live/rooms", """{"title":"Gift show","greeting":"hi","keyword":"Talk"}""", dj.token).str("id")
        val event = UUID.randomUUID()
        // A 500 gift from the fan to the dj's room puts the dj among this week's DJs and the fan
        // among its spenders; the random event id also serves as the idempotency key.
        ScreensBackend.call("POST", "v1/wallet/gifts", """{"target_type":"live","target_id":"$room","amount":500,"idempotency_key":"$event","event_id":"$event","gift_id":"rose"}""", fan.token)
        var opened: String? = null
        val model = launchScreen { model ->
            val state by model.uiState.collectAsState()
            RankingScreen(state.weeklyRankings, state.isLoadingWeeklyRankings, state.weeklyRankingError, state.language, model::refreshWeeklyRankings, {}, { opened = it })
        }
        model.signUp("Ana")
        model.refreshWeeklyRankings()
        // Names are read back from the server rather than assumed, and a click on the dj's row
        // must report that user's id.
        compose.awaitText(dj.nickname())
        compose.onNodeWithText(dj.nickname()).performClick()
        assertEquals(dj.id, opened)
        compose.onNodeWithText("Top Spender").performClick()
        compose.awaitText(fan.nickname())
    }

    @Test
    fun storeShowsTheBalanceAndUnavailablePackages() {
        var exchange = false
        val model = launchScreen { model ->
            val state by model.uiState.collectAsState()
            StoreScreen(state, false, {}) { exchange = true }
        }
        model.signUp("Ana")
        // A fresh sign-up's balance shows as 10000 Sp once the wallet has synced.
        compose.awaitText("10000 Sp")
        compose.onNodeWithText("9000 Sp").assertExists()
        compose.onNodeWithText("Receive Sp").performClick()
        compose.onNodeWithText("Exchange Sp").performClick()
        assertTrue(exchange)
    }

    @Test
    fun exchangeShowsThePayoutForAnAmount() {
        val model = launchScreen { ExchangeScreen({}) }
        model.signUp("Ana")
        // The field is found by its label; 120000 is above the 100000 minimum it names, and the
        // payout expected is formatted by the app's own formatIdr.
        compose.onNodeWithText("Sp (min 100000)").performTextReplacement("120000")
        compose.awaitText(formatIdrForTest(100_000))
    }

    @Test
    fun settingsSwitchLanguageSavePlaybackAndSignOut() {
        var back = false
        var emailLogin = false
        val model = launchScreen { model ->
            val state by model.uiState.collectAsState()
            // Signing out must fire the back callback, and Open Sign In, shown once signed out,
            // the email-login one.
            SettingsScreen(model, { back = true }, { emailLogin = true }, state.authMode, false)
        }
        model.signUp("Ana")
        compose.onNodeWithText("Bahasa Indonesia").performClick()
        model.awaitState { it.language == AppLanguage.BAHASA }
        compose.awaitText("Pengaturan")
        compose.onNodeWithText("English").performClick()
        compose.awaitText("Settings")
        // scrollTo brings each control into composition before it is clicked.
        compose.scrollTo("Use ExoPlayer").performClick()
        model.awaitState { !it.playbackSettings.exoPlayerEnabled }
        compose.scrollTo("Sign Out").performClick()
        model.awaitState { !it.isLoggedIn }
        assertTrue(back)
        compose.scrollTo("Open Sign In").performClick()
        assertTrue(emailLogin)
    }
}

/**
 * Reads the user's nickname from the server with that user's own token.
 */
private fun StandInUser.nickname(): String = ScreensBackend.call("GET", "v1/users/$id", null, token).str("nickname")

private fun formatIdrForTest(amount: Int): String = com.selbelia.spring.ui.components.formatIdr(amount)
