package tools.amply.sdk.storage.database.entity

/**
 * The stored form of an event's type; its names are written to the event_type column.
 */
enum class LocalEventType {
    CUSTOM,
    SYSTEM,
}
