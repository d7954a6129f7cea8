/*
 * Stateless singleton function object whose argument is ignored, so every caller gets the same
 * result.
 */
package com.selbelia.spring.ui.screens

import kotlin.jvm.internal.Lambda

// Item selector that always yields null.
internal object ProfileCastContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
