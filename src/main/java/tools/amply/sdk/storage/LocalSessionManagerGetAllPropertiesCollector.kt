package tools.amply.sdk.storage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Re-emits preferences as a map keyed by the preference key names.
class LocalSessionManagerGetAllPropertiesCollector(
    private val downstream: FlowCollector<Map<String, Any>>,
) : FlowCollector<Preferences> {
    /**
     * Keys come from Preferences.Key.toString(), and values keep their stored type.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value.asMap().mapKeys { (k, _) -> k.toString() })
    }
}
