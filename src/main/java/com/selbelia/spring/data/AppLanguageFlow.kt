/*
 * Maps a preferences stream into an AppLanguage flow, starting a new upstream collection on every
 * collect and converting each snapshot through AppLanguageCollector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.AppLanguage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppLanguageFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppLanguage> {
    override suspend fun collect(collector: FlowCollector<AppLanguage>) {
        upstream.collect(AppLanguageCollector(collector))
    }
}
