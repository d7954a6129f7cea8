/*
 * Drives MainActivity under Robolectric through the start and sign-in screens. It finds nodes by
 * their visible text and clicks or types into them. setUp runs before every test and leaves a
 * signed-out preferences store, no device account and a known backend address. launch then builds
 * a fresh activity and returns its view model. Tests wait either on the model's uiState or on the
 * screen's texts through the SpringStart helpers, and signInWithGoogle, openEmailForm and
 * openOnboarding bundle a launch with the clicks several tests share.
 */
package com.selbelia.spring

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.selbelia.spring.data.SpringPreferences
import com.selbelia.spring.model.AuthMode
import kotlinx.coroutines.runBlocking
import com.selbelia.spring.SpringStart.Companion.screenTexts
import com.selbelia.spring.SpringStart.Companion.waitForText
import com.selbelia.spring.stubs.google.StandInGoogleAccount
import com.selbelia.spring.stubs.google.StandInGoogleCredentialProvider
import com.selbelia.spring.ui.screens.ScreenJobs
import com.selbelia.spring.ui.screens.ScreensBackend
import com.selbelia.spring.viewmodel.SpringViewModel
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** The start and sign-in path (jobs A1 to A8), driven from MainActivity against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class StartAndSignInTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()
    private lateinit var baseUrl: String
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // Set before any launch, so the activity finds the "credential" system service unavailable
        // from its start.
        ShadowServiceManager.setServiceAvailability("credential", false)
        // After the first call in the JVM this returns the address cached in a system property and
        // starts nothing new.
        baseUrl = TestBackend.start()
        // Cleared so no account carries over from an earlier test; signInWithGoogle sets its own
        // before launching.
        StandInGoogleCredentialProvider.deviceAccount = null
        // The preferences store outlives a test in the same class loader: start signed out.
        runBlocking {
            // runBlocking makes both writes finish before setUp returns, so the next launch begins
            // from AuthMode.NONE with the reauth flag off.
            SpringPreferences(ApplicationProvider.getApplicationContext()).apply {
                setAuthMode(AuthMode.NONE)
                setGoogleReauthRequired(false)
            }
        }
    }

    /**
     * Each call builds a new MainActivity and takes it through setup, then returns the view model
     * scoped to it. A second call therefore gives a new model over the same preferences and
     * backend, and a7 relies on this.
     */
    private fun launch(): SpringViewModel {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return ViewModelProvider(activity)[SpringViewModel::class.java]
    }

    private fun waitUntil(condition: () -> Boolean) = SpringStart.waitUntil(composeRule, condition = condition)

    /**
     * Posts the register JSON straight to the backend with OkHttp, so the account exists while the
     * app holds no session. A non-2xx reply fails through check, with the response body as its
     * message. The values go into the JSON text as they are, so callers pass ones without quotes
     * or backslashes.
     */
    private fun registerOnServer(identifier: String, password: String, nickname: String) {
        val body = """{"identifier":"$identifier","password":"$password","nickname":"$nickname","terms_accepted":true}"""
        OkHttpClient().newCall(Request.Builder().url("${baseUrl}v1/auth/register").post(body.toRequestBody("application/json".toMediaType())).build())
            .execute().use { check(it.isSuccessful) { it.body?.string().orEmpty() } }
    }

    private fun signInWithGoogle(): SpringViewModel {
        // Eight characters of a random UUID make a new address on each call, so the backend, which
        // the whole JVM shares, meets an account it has not seen.
        StandInGoogleCredentialProvider.deviceAccount = StandInGoogleAccount("dj.${UUID.randomUUID().toString().take(8)}@gmail.com", "Dj Test")
        val model = launch()
        waitForText(composeRule, "Continue with Google")
        composeRule.onNodeWithText("Continue with Google").performClick()
        // Returns once the model reports sign-in; callers then wait for whichever screen they
        // expect next.
        waitUntil { model.uiState.value.isLoggedIn }
        return model
    }

    private fun openEmailForm(model: SpringViewModel) {
        waitForText(composeRule, "Sign in with Email or Phone Number")
        composeRule.onNodeWithText("Sign in with Email or Phone Number").performClick()
        // The splash fades out and covers the form until it is gone.
        waitUntil { !model.uiState.value.splashVisible }
    }

    /** The intro's onboarding choice, once the splash has gone. */
    private fun openOnboarding(): SpringViewModel {
        val model = launch()
        waitForText(composeRule, "Explore Home Feed")
        composeRule.onNodeWithText("Explore Home Feed").performClick()
        waitUntil { !model.uiState.value.splashVisible }
        return model
    }

    @Test
    fun a1_startShowsTheSplashThenTheIntroChoices() {
        launch()
        waitForText(composeRule, "Continue with Google")
        val texts = screenTexts(composeRule)
        assertTrue(texts.containsAll(listOf("Spring", "Sign in with Email or Phone Number", "Explore Home Feed", "Skip for now")))
    }

    @Test
    fun a2_registerWithEmailSignsTheNewAccountIn() {
        val model = launch()
        openEmailForm(model)
        // More than one node shows "Create Account"; requiring a click action narrows the match to
        // the button.
        composeRule.onNode(hasText("Create Account") and hasClickAction()).performClick()
        // Text fields in screen order: identifier, password, the password again, nickname.
        val fields = composeRule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("new.${UUID.randomUUID()}@example.com")
        fields[1].performTextInput("secret1")
        fields[2].performTextInput("secret1")
        fields[3].performTextInput("Newcomer")
        // The only toggleable node on the form, scrolled into view before it is clicked.
        composeRule.onNode(isToggleable()).performScrollTo().performClick()
        composeRule.onNode(hasText("Create Account") and hasClickAction()).performScrollTo().performClick()
        waitUntil { model.uiState.value.isLoggedIn }
        waitForText(composeRule, "Set username")
        assertTrue(model.uiState.value.myProfile.nickname == "Newcomer")
    }

    @Test
    fun a3_aWrongPasswordShowsTheServersMessage() {
        val identifier = "known.${UUID.randomUUID()}@example.com"
        // Registered with password1 and then tried with password2, so the login is refused.
        registerOnServer(identifier, "password1", "Known")
        val model = launch()
        openEmailForm(model)
        val fields = composeRule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(identifier)
        fields[1].performTextInput("password2")
        composeRule.onNode(hasText("Log In") and hasClickAction()).performClick()
        // The screen shows the server's own message; SpringBackendRepositoryTest checks the same
        // text at the repository.
        waitForText(composeRule, "Wrong identifier or password")
        assertFalse(model.uiState.value.isLoggedIn)
    }

    @Test
    fun a4_googleSignInLogsInWithTheBackend() {
        val model = signInWithGoogle()
        waitForText(composeRule, "Set username")
        assertTrue(model.uiState.value.myProfile.id.isNotEmpty())
    }

    @Test
    fun a5_theUsernameIsChosenOnceAndAMalformedOneSaysWhy() {
        signInWithGoogle()
        waitForText(composeRule, "Set username")
        val field = composeRule.onNode(hasSetTextAction())
        // "a!" breaks both rules in the message: it has two characters, and ! is outside the
        // allowed set.
        field.performTextInput("a!")
        composeRule.onNodeWithText("Confirm").performClick()
        waitForText(composeRule, "Use 3-15 letters, numbers, periods, or underscores.")
        // performTextReplacement replaces the bad text instead of appending to it. dj_ plus six
        // UUID characters gives nine allowed characters.
        field.performTextReplacement("dj_${UUID.randomUUID().toString().take(6)}")
        composeRule.onNodeWithText("Confirm").performClick()
        waitUntil { "Set username" !in screenTexts(composeRule) }
    }

    @Test
    fun a6_onboardingSignsInThenFollowsSeveralDjsAtOnce() {
        // The same six characters end both DJ nicknames, so one search for the tag can find both
        // of them.
        val tag = UUID.randomUUID().toString().take(6)
        val djs = listOf("Nova$tag", "Luna$tag").map { ScreensBackend.register(it) }
        val me = ScreenJobs.appUser("Me$tag")
        val model = openOnboarding()
        composeRule.onNodeWithText("Sign in with Email or Phone Number").performClick()
        waitForText(composeRule, "Log In")
        composeRule.onAllNodes(hasSetTextAction()).let { it[0].performTextInput(me.identifier); it[1].performTextInput("password1") }
        composeRule.onNode(hasText("Log In") and hasClickAction()).performClick()
        waitUntil { model.uiState.value.isLoggedIn && "Followed DJs" in screenTexts(composeRule) }
        composeRule.onNode(hasSetTextAction()).performTextInput(tag)
        // Typing the tag starts a search; waiting for Luna's name keeps the Follow clicks from
        // running before results are on screen.
        waitForText(composeRule, "Luna$tag")
        // The first two Follow buttons, expected to belong to the two tagged DJs.
        composeRule.onAllNodes(hasText("Follow") and hasClickAction()).let { it[0].performClick(); it[1].performClick() }
        waitUntil { model.uiState.value.users.count { it.nickname.endsWith(tag) } == 2 }
        composeRule.onNodeWithText("Done").performClick()
        waitForText(composeRule, "My Info")
        // Polls the server's following list, as text, until each DJ id appears in it, so the test
        // ends only once the server holds both follows.
        waitUntil { ScreensBackend.call("GET", "v1/users/${me.id}/following", null, me.token).toString().let { text -> djs.all { it.id in text } } }
        assertTrue(model.uiState.value.authMode == AuthMode.AUTHENTICATED)
    }

    @Test
    fun a6_skipLeavesTheOnboardingAsAGuest() {
        val model = openOnboarding()
        composeRule.onNodeWithText("Skip").performClick()
        waitForText(composeRule, "My Info")
        assertTrue(model.uiState.value.authMode == AuthMode.SKIPPED && !model.uiState.value.isLoggedIn)
    }

    @Test
    fun a7_theSessionIsRestoredOnRestart() {
        signInWithGoogle()
        // A second launch builds a new activity and model over the preferences that the first
        // sign-in wrote.
        val restarted = launch()
        waitUntil { !restarted.uiState.value.splashVisible }
        assertTrue(restarted.uiState.value.isLoggedIn)
        assertFalse("Continue with Google" in screenTexts(composeRule))
    }

    @Test
    fun a8_signOutReturnsToTheIntro() {
        val model = signInWithGoogle()
        waitUntil { !model.uiState.value.splashVisible }
        composeRule.onNodeWithText("Set username").assertExists()
        composeRule.onNode(hasSetTextAction()).performTextInput("dj_${UUID.randomUUID().toString().take(6)}")
        composeRule.onNodeWithText("Confirm").performClick()
        waitUntil { "Set username" !in screenTexts(composeRule) }
        composeRule.onNodeWithText("My Info").performClick()
        composeRule.onNodeWithContentDescription("Settings").performClick()
        // Sign Out sits lower in a scrollable settings list, so the list is scrolled to it first.
        composeRule.onNode(hasScrollAction()).performScrollToNode(hasText("Sign Out"))
        composeRule.onNodeWithText("Sign Out").performClick()
        waitUntil { !model.uiState.value.isLoggedIn }
        waitForText(composeRule, "Continue with Google")
    }
}
