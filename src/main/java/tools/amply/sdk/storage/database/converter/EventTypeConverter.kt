/*
 * Converts event types between the domain enum, the stored enum and the text in the event_type
 * column.
 */
package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.entity.LocalEventType

/**
 * Stores an event type as its enum name; an unknown stored name throws.
 */
class EventTypeConverter {
    @TypeConverter
    fun fromEventType(type: LocalEventType): String = type.name

    /**
     * valueOf matches the stored name exactly, including case.
     */
    @TypeConverter
    fun toEventType(value: String): LocalEventType = LocalEventType.valueOf(value)
}

/**
 * Both mappings are exhaustive whens, so a constant added to either enum won't compile until it is
 * mapped here.
 */
fun EventType.toLocal(): LocalEventType = when (this) {
    EventType.CUSTOM -> LocalEventType.CUSTOM
    EventType.SYSTEM -> LocalEventType.SYSTEM
}

fun LocalEventType.toDomain(): EventType = when (this) {
    LocalEventType.CUSTOM -> EventType.CUSTOM
    LocalEventType.SYSTEM -> EventType.SYSTEM
}
