/*
 * Exposes the dismissed app-update version from preferences as a nullable Long flow, converting
 * each snapshot through DismissedUpdateVersionCollector on every collection.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DismissedUpdateVersionFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect(DismissedUpdateVersionCollector(collector))
    }
}
