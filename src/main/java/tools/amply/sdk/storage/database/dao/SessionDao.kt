package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

@Dao
interface SessionDao {

    /**
     * The session's version row must exist first, or the foreign key makes the insert throw.
     */
    @Insert
    suspend fun insert(session: SessionEntity)

    @Update
    suspend fun update(session: SessionEntity)

    @Update
    suspend fun updateAll(sessions: List<SessionEntity>)

    @Update
    suspend fun updateEvents(events: List<EventEntity>)

    /**
     * Runs both updates atomically; events holds one list per session.
     */
    @Transaction
    suspend fun updateFullSession(sessions: List<SessionEntity>, events: List<List<EventEntity>>) {
        updateAll(sessions)
        updateEvents(events.flatten())
    }

    @Query("SELECT * FROM sessions WHERE id = :id")
    suspend fun getSessionById(id: String): SessionEntity?

    @Query("SELECT count(*) FROM sessions")
    suspend fun getSessionCount(): Int

    @Query("SELECT count(*) FROM sessions WHERE app_version_number = :versionName")
    suspend fun sessionsCountInVersion(versionName: String): Int

    /**
     * Oldest first; each session comes with all its events, reported or not.
     */
    @Transaction
    @Query("SELECT * FROM sessions WHERE is_reported = 0 ORDER BY start_timestamp_ms ASC")
    suspend fun getAllNotReportedFullSessions(): List<VersionedFullSessionEntity>
}
