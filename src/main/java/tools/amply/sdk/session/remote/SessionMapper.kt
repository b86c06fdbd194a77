/*
 * Turns a stored session and its events, with their attribute rows, into the DTOs sent to the API.
 * Each attribute row gives the value from the column its valueType names. The key-value map then
 * goes through toJsonObjectProperties, so strings, longs, doubles and booleans become JSON
 * primitives.
 */
package tools.amply.sdk.session.remote

import tools.amply.sdk.storage.database.converter.toDomain
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity

/**
 * The caller chooses which events go in; the session row's own fields are copied unchanged.
 */
internal fun SessionEntity.toRemote(events: List<EventWithAttributes>): SessionDto =
    SessionDto(
        id = id,
        startTimestampMs = startTimestampMs,
        endTimestampMs = endTimestampMs,
        versionName = versionName,
        sessionsCount = sessionsCount,
        sessionsInVersionCount = sessionsInVersionCount,
        events = events.map { it.toRemote() },
    )

/**
 * If two attribute rows share a key, associate keeps the later one.
 */
private fun EventWithAttributes.toRemote(): EventDto =
    EventDto(
        name = event.eventName,
        timestamp = event.timestampMs,
        type = event.eventType.toDomain().name.lowercase(),
        properties = attributes.associate { it.key to it.value() }.toJsonObjectProperties(),
    )

/**
 * A null in the named column becomes JsonNull in the payload.
 */
private fun EventAttributeEntity.value(): Any? =
    when (valueType) {
        AttributeValueType.STRING -> stringValue
        AttributeValueType.LONG -> longValue
        AttributeValueType.DOUBLE -> doubleValue
        AttributeValueType.BOOLEAN -> booleanValue
    }
