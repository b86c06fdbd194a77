/*
 * Serializable user payload: an id and its properties as JSON elements.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class UserDto(
    val id: String,
    val properties: Map<String, JsonElement>,
)
