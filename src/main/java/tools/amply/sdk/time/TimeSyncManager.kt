package tools.amply.sdk.time

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * Keeps the offset (server minus device clock) in a store and an in-memory copy of it, so now()
 * does not block. Until the stored offset is loaded or a sync happens, the offset is 0.
 */
internal class TimeSyncManager(
    localStoreProvider: LocalStoreProvider,
) : TimeSyncManagerInterface {

    private val store = localStoreProvider.provide("time_sync")

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile
    private var offsetMs: Long = 0L

    @Volatile
    private var synced = false

    init {
        scope.launch {
            try {
                val stored = store.data.firstOrNull()?.get(OFFSET_KEY)
                // A sync that finished first holds the newer offset.
                if (stored != null && !synced) offsetMs = stored
            } catch (e: Exception) {
                println("Time offset loading error: $e")
            }
        }
    }

    override fun now(): Long = deviceNow() + offsetMs

    override suspend fun sync(serverTimeMs: Long) {
        val offset = serverTimeMs - deviceNow()
        offsetMs = offset
        synced = true
        store.edit { it[OFFSET_KEY] = offset }
    }

    private fun deviceNow(): Long = Clock.System.now().toEpochMilliseconds()

    private companion object {
        val OFFSET_KEY = longPreferencesKey("server_time_offset_ms")
    }
}
