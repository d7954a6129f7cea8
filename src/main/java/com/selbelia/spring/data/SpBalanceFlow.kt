/*
 * Exposes the balance as a Flow of Int; each collect subscribes to the wrapped Preferences flow
 * through a new SpBalanceCollector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpBalanceFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(SpBalanceCollector(collector))
    }
}
