/*
 * Stores an AppLanguage in a preferences edit as the text of its enum constant name.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

import com.selbelia.spring.model.AppLanguage

internal fun MutablePreferences.setLanguage(language: AppLanguage) {
    this[SpringPreferences.Keys.LANGUAGE] = language.name
}
