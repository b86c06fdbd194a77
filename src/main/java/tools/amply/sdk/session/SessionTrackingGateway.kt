/*
 * Session-tracking operations handed to each new session by SessionManager; only
 * startEventsBatching does not suspend.
 */
package tools.amply.sdk.session

import tools.amply.sdk.events.EventInterface

interface SessionTrackingGateway {
    suspend fun startSession()
    fun startEventsBatching()
    suspend fun event(event: EventInterface): Boolean

    suspend fun updateSession()
    suspend fun updateEvents()

    suspend fun mayStop()
    suspend fun stopSession()
}
