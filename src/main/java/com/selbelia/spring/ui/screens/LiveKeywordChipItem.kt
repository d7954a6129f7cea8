/*
 * Renders one search keyword of a lazy row as a filter chip that shows as selected when it matches
 * the keyword in state. invoke reads the keyword at the given index and remembers a click callback
 * built from onSelectKeyword and that keyword. It then emits a FilterChip whose label is a
 * remembered composable lambda drawing the keyword text. state is fixed when the item object is
 * built, so selection reflects that snapshot.
 */
package com.selbelia.spring.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.style.TextOverflow
import com.selbelia.spring.viewmodel.SpringUiState
import kotlin.jvm.functions.Function4

class LiveKeywordChipItem(
    private val items: List<String>,
    private val state: SpringUiState,
    private val onSelectKeyword: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Under mask 6, scope's state is 4 if it changed or 2 if not. It is filled in only when
        // the caller left it at 0.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Under mask 0x30, index's state is 32 if it changed or 16 if not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // For example, with changed = 0 and nothing changed, dirty is 18, and 18 and 0x93 is 18,
        // not 146, so the chip is composed.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val keyword = items[index]
            composer.startReplaceGroup(1875193679)
            sourceInformation(composer, "C*902@43210L23,903@43267L34,900@43096L227:HomeScreen.kt#7bvn7v")
            // Uses string equality, so exactly one chip looks selected when the keywords in items
            // are unique.
            val selected = (state.selectedLiveKeyword == keyword)
            sourceInformationMarkerStart(composer, 1584514216, "CC(remember):HomeScreen.kt#9igjgp")
            // keyword is compared by equality, so an equal string from a rebuilt list keeps the
            // cached callback.
            val invalid = composer.changed(onSelectKeyword) or composer.changed(keyword)
            var cached = composer.rememberedValue()
            // Rebuild the click callback when the handler or the keyword changes
            if (invalid || cached === Composer.Empty) {
                cached = SelectKeywordClick(onSelectKeyword, keyword)
                composer.updateRememberedValue(cached)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = cached as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            FilterChip(
                selected,
                onClick,
                rememberComposableLambda(567737790, true, { labelComposer: Composer, labelChanged: Int ->
                    if (labelComposer.shouldExecute((labelChanged and 0x3) != 2, labelChanged and 1)) {
                        // The keyword wraps to at most two lines and is ellipsized beyond that.
                        Text(
                            text = keyword,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else {
                        labelComposer.skipToGroupEnd()
                    }
                }, composer, 54),
                null, false, null, null, null, null, null, null, null,
                composer, 384, 0, 4088
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skip, the chip composed earlier is kept without reading items or state.
            composer.skipToGroupEnd()
        }
    }
}
