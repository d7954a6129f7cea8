/*
 * Turns an ISO-8601 instant string into a localized medium date and short time in the given zone,
 * using the language's locale tag.
 */
package com.selbelia.spring.ui.components

import com.selbelia.spring.model.AppLanguage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

fun formatNotificationDate(
    createdAt: String,
    language: AppLanguage,
    zoneId: ZoneId = ZoneId.systemDefault(),
): String = try {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(language.localeTag))
        .format(Instant.parse(createdAt).atZone(zoneId))
} catch (e: DateTimeParseException) {
    createdAt
}
