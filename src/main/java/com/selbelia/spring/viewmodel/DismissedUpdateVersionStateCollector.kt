/*
 * Collects Long values and writes each one into dismissedAppUpdateVersionCode of the view model's
 * UI state, replacing the previous value.
 */
package com.selbelia.spring.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DismissedUpdateVersionStateCollector(private val model: SpringViewModel) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        model._uiState.update { it.copy(dismissedAppUpdateVersionCode = value) }
    }

}
