/*
 * Wraps an Int collector and forwards the exchangeable amount from each Preferences snapshot,
 * emitting 0 when the key is absent.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExchangeableBalanceCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SpringPreferences.Keys.EXCHANGEABLE_SP] ?: 0)
    }
}
