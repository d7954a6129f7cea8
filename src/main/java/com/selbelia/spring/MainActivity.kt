/*
 * Hosts the whole Compose UI: it reads uiState from SpringViewModel, provides a configuration
 * localized to state.language, and renders SpringAppRoot inside SpringTheme. Deep-link URIs from
 * the launch intent and from later intents are kept in pendingDeepLinkUri, handed to SpringAppRoot
 * and cleared through onDeepLinkConsumed. LiveRealtimeKitActivityHolder is attached in onCreate
 * and detached in onDestroy, so the holder is paired with this activity for its lifetime.
 */
package com.selbelia.spring

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.selbelia.spring.data.LiveRealtimeKitActivityHolder
import com.selbelia.spring.ui.components.LocalAppLanguage
import com.selbelia.spring.ui.theme.SpringTheme
import com.selbelia.spring.viewmodel.SpringViewModel
import java.util.Locale

class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a URI set in onNewIntent recomposes the content; null means no link is
     * waiting.
     */
    private var pendingDeepLinkUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LiveRealtimeKitActivityHolder.attach(this)
        enableEdgeToEdge()
        // Null when the app is launched without a URI.
        pendingDeepLinkUri = intent?.data
        setContent {
            val viewModel: SpringViewModel = viewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val baseConfiguration = androidx.compose.ui.platform.LocalConfiguration.current
            // Copy of the system configuration with the app's chosen locale applied
            val localizedConfiguration = remember(baseConfiguration, state.language) {
                // Works on a copy so the shared base configuration is never mutated.
                Configuration(baseConfiguration).apply {
                    val locale = Locale.forLanguageTag(state.language.localeTag)
                    setLocale(locale)
                    setLayoutDirection(locale)
                }
            }
            CompositionLocalProvider(
                LocalAppLanguage provides state.language,
                LocalConfiguration provides localizedConfiguration
            ) {
                SpringTheme(darkMode = false) {
                    SpringAppRoot(
                        pendingUri = pendingDeepLinkUri,
                        onDeepLinkConsumed = { pendingDeepLinkUri = null },
                        viewModel = viewModel
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces any unconsumed URI; an intent without data clears it to null.
        pendingDeepLinkUri = intent.data
    }

    override fun onDestroy() {
        LiveRealtimeKitActivityHolder.detach(this)
        super.onDestroy()
    }
}
