/*
 * Formats an amount with Indonesian-locale digit grouping, rounded to a whole number.
 */
package com.selbelia.spring.ui.components

import java.text.NumberFormat
import java.util.Locale

fun formatIdr(amount: Number): String {
    return NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).apply {
        maximumFractionDigits = 0
    }.format(amount)
}
