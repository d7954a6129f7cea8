/*
 * Receives each preferences snapshot and forwards exactly one AppLanguage downstream for every
 * snapshot emitted upstream.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.AppLanguage
import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageCollector(
    private val downstream: FlowCollector<AppLanguage>,
) : FlowCollector<Preferences> {
    /**
     * Downstream emit suspends, so the upstream waits until it returns.
     */
    override suspend fun emit(value: Preferences) {
        // Anything other than the stored "BAHASA" value falls back to English.
        downstream.emit(
            if (value[SpringPreferences.Keys.LANGUAGE] == "BAHASA") {
                AppLanguage.BAHASA
            } else {
                AppLanguage.ENGLISH
            },
        )
    }
}
