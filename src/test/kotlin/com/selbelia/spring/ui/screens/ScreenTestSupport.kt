package com.selbelia.spring.ui.screens

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.selbelia.spring.stubs.backend.SpringStandInBackend
import com.selbelia.spring.stubs.keystore.StandInAndroidKeyStore
import com.selbelia.spring.ui.components.LocalAppLanguage
import com.selbelia.spring.ui.theme.SpringTheme
import com.selbelia.spring.viewmodel.SpringUiState
import com.selbelia.spring.viewmodel.SpringViewModel
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The administrator's sign-in identifier on the stand-in these tests start. */
const val SCREENS_ADMIN = "admin@screens.test"

/**
 * The stand-in backend of the test JVM (BuildConfig reads its address once), started as
 * TestBackend starts it, with an administrator, unless another test class started it first.
 */
object ScreensBackend {
    val baseUrl: String by lazy {
        com.selbelia.spring.TestBackend.start()
    }
    private val http = OkHttpClient()

    /** Calls the stand-in as another user would, and returns its JSON answer. */
    fun call(method: String, path: String, body: String?, token: String?): JsonObject {
        val request = Request.Builder().url(baseUrl + path)
            .method(method, if (method == "GET") null else (body ?: "{}").toRequestBody("application/json".toMediaType()))
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .header("Idempotency-Key", UUID.randomUUID().toString())
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            check(response.isSuccessful) { "$path: $text" }
            return Json.parseToJsonElement(text).jsonObject
        }
    }

    /** Registers a user as another device would. */
    fun register(nickname: String, identifier: String = "${UUID.randomUUID()}@screens.test"): StandInUser {
        val auth = call("POST", "v1/auth/register", """{"identifier":"$identifier","password":"password1","nickname":"$nickname","terms_accepted":true}""", null)
        return StandInUser(auth.str("access_token"), auth["user"]!!.jsonObject.str("id"), identifier)
    }
}

data class StandInUser(val token: String, val id: String, val identifier: String)

fun JsonObject.str(key: String): String = this[key]!!.jsonPrimitive.content

/** Starts an activity showing content, with the app's theme and language as MainActivity sets them. */
fun launchScreen(content: @Composable (SpringViewModel) -> Unit): SpringViewModel {
    ScreensBackend.baseUrl
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val model = ViewModelProvider(activity)[SpringViewModel::class.java]
    activity.setContent {
        val state by model.uiState.collectAsState()
        CompositionLocalProvider(LocalAppLanguage provides state.language) {
            SpringTheme(darkMode = false) { content(model) }
        }
    }
    return model
}

fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun SpringViewModel.awaitState(condition: (SpringUiState) -> Boolean) = await { condition(uiState.value) }

/** Signs the app's user up through the view model and waits for the signed-in state. */
fun SpringViewModel.signUp(nickname: String, identifier: String = "${UUID.randomUUID()}@screens.test") {
    registerBackend(identifier, "password1", nickname, null)
    awaitState { it.isLoggedIn && it.myProfile.id.isNotBlank() }
}

/** Signs a user registered on the stand-in in through the view model. */
fun SpringViewModel.signIn(user: StandInUser) {
    loginBackend(user.identifier, "password1")
    awaitState { it.isLoggedIn && it.myProfile.id == user.id }
}

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the screen's list until the node with text is composed, and returns that node. */
fun ComposeTestRule.scrollTo(text: String): SemanticsNodeInteraction {
    // The outermost list comes first; rows and pagers inside it come later.
    onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))
    return onNodeWithText(text)
}
