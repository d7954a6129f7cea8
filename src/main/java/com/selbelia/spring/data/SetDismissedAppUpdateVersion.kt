/*
 * Records a version code as a Long in a preferences edit, replacing any earlier one.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDismissedAppUpdateVersion(versionCode: Long) {
    this[SpringPreferences.Keys.DISMISSED_APP_UPDATE_VERSION] = versionCode
}
