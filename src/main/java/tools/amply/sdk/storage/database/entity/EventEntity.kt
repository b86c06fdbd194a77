/*
 * Stores one tracked event as a row in events, owned by a session through session_id. Its typed
 * properties live in event_attributes rows that point back at its id. The indices on session_id,
 * event_name and timestamp_ms let lookups by session, name or time avoid scanning the table.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a session row deletes its events.
 */
@Entity(
    tableName = "events",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["session_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [
        Index("session_id"),
        Index("event_name"),
        Index("timestamp_ms"),
    ],
)
/**
 * Some field names differ from their columns, e.g. processed is stored as is_reported, so SQL in
 * the DAOs must use the column names.
 */
data class EventEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "session_id")
    val sessionId: String,
    @ColumnInfo(name = "event_name")
    val eventName: String,
    @ColumnInfo(name = "timestamp_ms")
    val timestampMs: Long,
    @ColumnInfo(name = "event_type")
    val eventType: LocalEventType,
    /**
     * True once the event was sent to the API.
     */
    @ColumnInfo(name = "is_reported")
    val processed: Boolean = false,
)
