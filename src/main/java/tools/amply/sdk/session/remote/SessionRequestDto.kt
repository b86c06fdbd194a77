/*
 * Serializable request body pairing a user and device with sessions.
 */
package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionRequestDto(
    val user: UserDto,
    val device: DeviceDto,
    val sessions: List<SessionDto>,
)
