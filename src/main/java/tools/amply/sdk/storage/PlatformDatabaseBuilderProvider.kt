/*
 * Gives Room a builder for the app's database file, amply.db, with a factory that creates the
 * database through AmplyDatabaseConstructor.
 */
package tools.amply.sdk.storage

import android.app.Application
import androidx.room.Room
import androidx.room.RoomDatabase
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.AmplyDatabaseConstructor
import tools.amply.sdk.storage.database.DatabaseBuilderProvider

/**
 * Keeps the database in the app's databases folder.
 */
class PlatformDatabaseBuilderProvider(
    private val application: Application,
) : DatabaseBuilderProvider {

    override fun provide(): RoomDatabase.Builder<AmplyDatabase> {
        val dbFile = application.getDatabasePath(DATABASE_NAME)
        // The absolute path serves as the database name, and the explicit factory lets Room create
        // the implementation without looking it up by reflection.
        return Room.databaseBuilder(application, dbFile.absolutePath) {
            AmplyDatabaseConstructor.initialize()
        }
    }

    private companion object {
        const val DATABASE_NAME = "amply.db"
    }
}
