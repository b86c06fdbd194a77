package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/**
 * Gives the preferences store kept under a name; the same name gives the same store.
 */
interface LocalStoreProvider {
    fun provide(name: String): DataStore<Preferences>
}
