/*
 * Declares one preferences DataStore per process, stored under the name spoonme_config.
 */
package com.selbelia.spring.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.springDataStore by preferencesDataStore(name = "spoonme_config")
