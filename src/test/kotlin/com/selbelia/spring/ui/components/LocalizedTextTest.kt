/*
 * Shows that UI text follows the language provided through LocalAppLanguage inside Compose, and
 * the Context's locale outside it. The composable case switches a state value and expects the same
 * nodes to recompose in Bahasa. The Context case builds a context with an Indonesian
 * configuration.
 */
package com.selbelia.spring.ui.components

import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.selbelia.spring.R
import com.selbelia.spring.model.AppLanguage
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalizedTextTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun textFollowsTheAppLanguage() {
        // A state value, so assigning it below recomposes the provider and every text under it.
        val language = mutableStateOf(AppLanguage.ENGLISH)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            CompositionLocalProvider(LocalAppLanguage provides language.value) {
                Column {
                    Text(localizedUiText("Return Home"))
                    // A phrase with no entry comes back as given, in either language.
                    Text(localizedUiText("Phrase without an entry"))
                    // Formatted with 3, giving "Replies (3)" in English and "Balasan (3)" in
                    // Bahasa.
                    Text(localizedResource(R.string.cast_reply_count, 3))
                }
            }
        }
        composeRule.onNodeWithText("Return Home").assertExists()
        composeRule.onNodeWithText("Replies (3)").assertExists()

        language.value = AppLanguage.BAHASA
        composeRule.onNodeWithText("Kembali ke beranda").assertExists()
        composeRule.onNodeWithText("Balasan (3)").assertExists()
        composeRule.onNodeWithText("Phrase without an entry").assertExists()
    }

    @Test
    fun contextFormFollowsTheContextLocale() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Return Home", context.localizedUiText("Return Home"))
        // The copied configuration changes only the locale, and localizedUiText reads the language
        // from the context it is called on.
        val indonesian = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag("id")) }
        assertEquals("Kembali ke beranda", context.createConfigurationContext(indonesian).localizedUiText("Return Home"))
    }
}
