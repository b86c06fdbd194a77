/*
 * Stores one event property as a row in event_attributes, tied to its event row by event_id. The
 * value goes in one of four typed columns, and value_type says which. The indices pair
 * attribute_key with each value column, so events can be filtered by a key and a typed value
 * without a full scan.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One typed event property. Only the column named by valueType is set; the others stay null.
 * Deleting an event row deletes its attributes.
 */
@Entity(
    tableName = "event_attributes",
    foreignKeys = [
        ForeignKey(
            entity = EventEntity::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE,
        )
    ],
    indices = [
        Index("event_id"),
        Index("attribute_key"),
        Index("attribute_key", "string_value"),
        Index("attribute_key", "long_value"),
        Index("attribute_key", "double_value"),
        Index("attribute_key", "boolean_value"),
    ],
)
/**
 * The value columns default to null, so a caller sets only the one that matches valueType, e.g.
 * valueType LONG with just longValue filled.
 */
data class EventAttributeEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "event_id")
    val eventId: String,
    @ColumnInfo(name = "attribute_key")
    val key: String,
    @ColumnInfo(name = "value_type")
    val valueType: AttributeValueType,
    @ColumnInfo(name = "string_value")
    val stringValue: String? = null,
    @ColumnInfo(name = "long_value")
    val longValue: Long? = null,
    @ColumnInfo(name = "double_value")
    val doubleValue: Double? = null,
    @ColumnInfo(name = "boolean_value")
    val booleanValue: Boolean? = null,
)
