package tools.amply.sdk.storage.database

import androidx.room.RoomDatabaseConstructor

/**
 * Instantiates the database implementation without reflection.
 */
internal object AmplyDatabaseConstructor : RoomDatabaseConstructor<AmplyDatabase> {
    override fun initialize(): AmplyDatabase = AmplyDatabase_Impl()
}
