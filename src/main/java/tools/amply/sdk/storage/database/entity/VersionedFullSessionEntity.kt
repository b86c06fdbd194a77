package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A session row with all its event rows, reported or not; attributes are not loaded.
 */
data class VersionedFullSessionEntity(
    @Embedded
    val session: SessionEntity,
    @Relation(parentColumn = "id", entityColumn = "session_id")
    val events: List<EventEntity>,
)
