/*
 * Finishes a Room builder with a bundled SQLite driver, IO-dispatched queries and destructive
 * migration fallback.
 */
package tools.amply.sdk.storage.database

import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers

internal fun getAppDatabase(builder: RoomDatabase.Builder<AmplyDatabase>): AmplyDatabase {
    // Missing migrations wipe stored data rather than failing.
    return builder
        .fallbackToDestructiveMigration(true)
        .setQueryCoroutineContext(Dispatchers.IO)
        .setDriver(BundledSQLiteDriver())
        .build()
}
