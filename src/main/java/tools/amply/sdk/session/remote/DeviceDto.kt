/*
 * Serializable device payload: an id plus all of its properties held as one JSON object.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DeviceDto(
    val id: String,
    val properties: JsonObject,
)
