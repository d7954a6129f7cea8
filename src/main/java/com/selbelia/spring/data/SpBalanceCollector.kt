/*
 * Wraps an Int collector and forwards the balance from each Preferences snapshot, or 0 when the
 * key is absent.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SpBalanceCollector(private val collector: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SpringPreferences.Keys.SP_BALANCE] ?: 0)
    }
}
