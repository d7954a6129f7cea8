/*
 * Presents the exchangeable amount as a Flow of Int; every collect re-collects the wrapped
 * Preferences flow through ExchangeableBalanceCollector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExchangeableBalanceFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(ExchangeableBalanceCollector(collector))
    }
}
