/*
 * Renders one month of the DJ choice archive as a lazy list item: the entry is picked by index and
 * handed, with the UI state's current language, to a row composable together with an open action.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selbelia.spring.data.ApiDjChoiceMonthResponse
import com.selbelia.spring.viewmodel.SpringUiState

class LiveFeedDjChoiceItem(
    private val items: List<ApiDjChoiceMonthResponse>,
    private val state: SpringUiState,
    private val onOpenLive: (String) -> Unit,
    private val onOpenProfile: (String) -> Unit,
    private val showDjChoiceArchive: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MonthlyDjChoiceArchiveRow(
            item = item,
            language = state.language,
            onOpen = remember(item, onOpenLive, onOpenProfile) {
                DjChoiceArchiveOpenAction(
                    item = item,
                    onOpenLive = onOpenLive,
                    onOpenProfile = onOpenProfile,
                    showDjChoiceArchive = showDjChoiceArchive
                )
            }
        )
    }
}
