package tools.amply.sdk.storage.database

import androidx.room.RoomDatabase

/**
 * Gives the platform's Room builder; getAppDatabase sets the driver and the rest and builds it.
 */
interface DatabaseBuilderProvider {
    fun provide(): RoomDatabase.Builder<AmplyDatabase>
}
