package tools.amply.sdk.storage.datastore

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Keeps each store in the app's files, at datastore/<name>.preferences_pb.
 */
class PlatformLocalStoreProvider(
    private val application: Application,
) : LocalStoreProvider {

    override fun provide(name: String): DataStore<Preferences> {
        val file = File(application.filesDir, "datastore/$name.preferences_pb")
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) {
                PreferenceDataStoreFactory.create(produceFile = { file })
            }
        }
    }

    private companion object {
        /**
         * Shared by all providers, keyed by file path: DataStore allows only one active store per
         * file in a process.
         */
        val stores = mutableMapOf<String, DataStore<Preferences>>()
    }
}
