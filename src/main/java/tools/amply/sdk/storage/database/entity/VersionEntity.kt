package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per app version name; startTimestampMs is the first session start in that version.
 */
@Entity(tableName = "versions")
data class VersionEntity(
    @PrimaryKey
    @ColumnInfo(name = "number")
    val number: String,
    @ColumnInfo(name = "start_timestamp_ms")
    val startTimestampMs: Long,
)
