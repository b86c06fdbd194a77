/*
 * Stores one app session as a row in sessions, linked to its app version row through
 * app_version_number. A row holds the start time, an optional end time and whether the session was
 * reported. It also stores the session's ordinal among all sessions and among those of its
 * version.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a version row deletes its sessions.
 */
@Entity(
    tableName = "sessions",
    foreignKeys = [
        ForeignKey(
            entity = VersionEntity::class,
            parentColumns = ["number"],
            childColumns = ["app_version_number"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [Index("app_version_number")],
)
/**
 * submitted is stored as is_reported, the column getAllNotReportedFullSessions filters on. Both
 * counts are written into the row, not computed when it is read.
 */
data class SessionEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "start_timestamp_ms")
    val startTimestampMs: Long,
    /**
     * Null while the app stays in the foreground.
     */
    @ColumnInfo(name = "end_timestamp_ms")
    val endTimestampMs: Long? = null,
    @ColumnInfo(name = "is_reported")
    val submitted: Boolean = false,
    @ColumnInfo(name = "app_version_number")
    val versionName: String,
    /**
     * 1 for the first session ever stored.
     */
    @ColumnInfo(name = "number_in_app")
    val sessionsCount: Int,
    @ColumnInfo(name = "number_in_version")
    val sessionsInVersionCount: Int,
)
