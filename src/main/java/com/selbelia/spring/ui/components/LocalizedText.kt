/*
 * Picks UI text for the app's language. English comes from the string resources; Bahasa comes from
 * localizedBahasaResourceStrings, keyed by the same resource ID. An English phrase with no entry in
 * getLocalizedTextResourceIds() is shown as it is.
 */
package com.selbelia.spring.ui.components

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.res.stringResource
import com.selbelia.spring.model.AppLanguage

/**
 * The language the app's settings chose; MainActivity provides it from the UI state.
 */
val LocalAppLanguage = compositionLocalOf { AppLanguage.ENGLISH }

@Composable
fun localizedUiText(text: String): String {
    val resId = getLocalizedTextResourceIds()[text] ?: return text
    return localizedResource(resId)
}

/**
 * Outside composition there is no LocalAppLanguage, so the language is the one of this Context's
 * locale: Indonesian ("id", or "in" as older runtimes spell it) gives Bahasa.
 */
fun Context.localizedUiText(text: String): String {
    val resId = getLocalizedTextResourceIds()[text] ?: return text
    val language = resources.configuration.locales[0].language
    val bahasa = localizedBahasaResourceStrings[resId]
    return if ((language == "id" || language == "in") && bahasa != null) bahasa else getString(resId)
}

@Composable
fun localizedResource(@StringRes resId: Int, vararg formatArgs: Any): String {
    val bahasa = localizedBahasaResourceStrings[resId]
    return if (LocalAppLanguage.current == AppLanguage.BAHASA && bahasa != null) {
        if (formatArgs.isEmpty()) bahasa else bahasa.format(*formatArgs)
    } else {
        stringResource(resId, *formatArgs)
    }
}

fun localizedText(language: AppLanguage, english: String, bahasa: String): String =
    if (language == AppLanguage.BAHASA) bahasa else english
