/*
 * Renders one search keyword of a lazy row as a filter chip that shows as selected when it matches
 * the keyword in state. invoke reads the keyword at the given index and remembers a click callback
 * built from onSelectKeyword and that keyword. It then emits a FilterChip whose label is a
 * composable lambda drawing the keyword text. state is fixed when the item object is built, so
 * selection reflects that snapshot.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.selbelia.spring.viewmodel.SpringUiState

class LiveKeywordChipItem(
    private val items: List<String>,
    private val state: SpringUiState,
    private val onSelectKeyword: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items.
        val keyword = items[index]
        // Uses string equality, so exactly one chip looks selected when the keywords in items
        // are unique.
        val selected = (state.selectedLiveKeyword == keyword)
        // keyword is compared by equality, so an equal string from a rebuilt list keeps the
        // cached callback.
        // Rebuild the click callback when the handler or the keyword changes
        val onClick = remember(onSelectKeyword, keyword) { SelectKeywordClick(onSelectKeyword, keyword) }
        FilterChip(
            selected,
            onClick,
            {
                // The keyword wraps to at most two lines and is ellipsized beyond that.
                Text(
                    text = keyword,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
}
