package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A stored session with its not-reported events, as sent to the API.
 */
@Serializable
internal data class SessionDto(
    val id: String,
    val startTimestampMs: Long,
    val endTimestampMs: Long?,
    val versionName: String,
    val sessionsCount: Int,
    val sessionsInVersionCount: Int,
    val events: List<EventDto>,
)

/**
 * type is the lowercase EventType name: "custom" or "system".
 */
@Serializable
internal data class EventDto(
    val name: String,
    val timestamp: Long,
    val type: String,
    val properties: JsonObject,
)
