package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import tools.amply.sdk.storage.database.entity.VersionEntity

@Dao
interface VersionDao {

    /**
     * A row with an existing version number makes the insert throw.
     */
    @Insert
    suspend fun insert(version: VersionEntity)

    @Query("SELECT * FROM versions WHERE number = :number")
    suspend fun getVersion(number: String): VersionEntity?

    /**
     * The version of the earliest first session, i.e. the installed one; null before any session.
     */
    @Query("SELECT * FROM versions ORDER BY start_timestamp_ms ASC LIMIT 1")
    suspend fun firstVersion(): VersionEntity?
}
