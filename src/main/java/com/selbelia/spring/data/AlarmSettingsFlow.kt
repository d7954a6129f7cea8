/*
 * Exposes alarm settings as a Flow of AlarmSettings; each collect subscribes to the wrapped
 * Preferences flow and maps every snapshot through AlarmSettingsCollector.
 */
package com.selbelia.spring.data

import androidx.datastore.preferences.core.Preferences
import com.selbelia.spring.model.AlarmSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AlarmSettingsFlow(private val flow: Flow<Preferences>) : Flow<AlarmSettings> {
    override suspend fun collect(collector: FlowCollector<AlarmSettings>) {
        flow.collect(AlarmSettingsCollector(collector))
    }
}
