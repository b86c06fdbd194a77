package tools.amply.sdk.storage.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow

/**
 * Wraps one preferences store.
 */
internal class LocalStore(private val store: DataStore<Preferences>) {

    /**
     * Emits the stored preferences, then each later change.
     */
    val data: Flow<Preferences> get() = store.data

    /**
     * Applies all changes in block as one atomic write.
     */
    suspend fun edit(block: suspend (MutablePreferences) -> Unit): Preferences = store.edit(block)
}
