package tools.amply.sdk.session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.network.UpdateSessionResult
import tools.amply.sdk.session.remote.DeviceDto
import tools.amply.sdk.session.remote.SessionDto
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.session.remote.UserDto
import tools.amply.sdk.session.remote.toJsonObjectProperties
import tools.amply.sdk.session.remote.toJsonProperties
import tools.amply.sdk.session.remote.toRemote
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.time.TimeSyncManagerInterface

internal class AmplySessionTracker(
    private val local: LocalSessionManager,
    private val apiClient: ApiClientInterface,
    private val timeSyncManager: TimeSyncManagerInterface,
) : SessionTrackingGateway {
    /**
     * Created on first use and given this tracker as its gateway, so it exists only once something
     * asks for events.
     */
    private val eventsTracker by lazy { AmplyEventsTracker(local, this) }

    override suspend fun startSession() {
        // The local session is opened first so buildRequest includes it among the not-reported
        // sessions sent by the update below.
        local.startSession()

        // A failed update leaves the sessions not reported, so the next update sends them again.
        if (!updateInternal(eventsTracker.events())) return
        println("Sessions successfully started remotely - local synchronization of not reported sessions started")
        withContext(Dispatchers.IO) {
            local.stopAllNotReportedSessions()
        }
    }

    override fun startEventsBatching() {
        eventsTracker.start()
    }

    override suspend fun event(event: EventInterface): Boolean = eventsTracker.save(event)

    override suspend fun updateSession() {
        val events = eventsTracker.events()
        updateInternal(events)
    }

    override suspend fun updateEvents() {
        val events = eventsTracker.events()
        // An empty batch sends nothing, while updateSession always sends, even with no events.
        if (events.isEmpty()) return

        updateInternal(events)
    }

    /**
     * Only closes the session locally; nothing is sent to the server here.
     */
    override suspend fun mayStop() {
        local.stopSession()
    }

    override suspend fun stopSession() {
        stopInternal()
    }

    /**
     * Errors are printed and swallowed; the result tells whether the server took the update, and
     * only then are the sent sessions and events marked reported.
     */
    private suspend fun updateInternal(events: List<EventWithAttributes>): Boolean {
        try {
            withContext(Dispatchers.IO) {
                local.update()
            }

            // Create request for API
            val request = withContext(Dispatchers.IO) { buildRequest() }

            // Send request
            when (val result = withContext(Dispatchers.IO) { apiClient.updateSession(request) }) {
                is UpdateSessionResult.Success -> {
                    // Sync local clock with the server time
                    timeSyncManager.sync(result.serverTimeMs)
                }

                else -> return false
            }

            // Mark synchronized sessions and events as reported
            withContext(Dispatchers.IO) {
                local.stopAllNotReportedSessions()

                // Mark synchronized events as reported
                local.submitNotReportedEvents(events.map { it.event.id })
            }
            return true
        } catch (e: Exception) {
            println("Updating session error: $e")
            return false
        }
    }

    private suspend fun stopInternal() {
        try {
            // Stop events tracking
            eventsTracker.stop()
            // Kept for the end, since a new session may start while the final request is sent.
            val sessionId = local.getCurrentSessionId()

            // Mark current session as stopped
            local.stopSession()
            // Read after stopping the session, so the final request carries the stopped state and
            // its remaining events.
            val events = local.getNotReportedEventsInSession()

            // Update session on server; a failed update leaves the session to be sent again
            if (!updateInternal(events)) return

            println("Sessions successfully stopped remotely - local synchronization started")

            withContext(Dispatchers.IO) {
                local.stopAllNotReportedSessions()
                local.submitSessionStopping(sessionId)
            }
        } catch (e: Exception) {
            println("Stop session error: $e")
        }
    }

    private suspend fun buildRequest(): SessionRequestDto {
        val notReportedSessions = collectNotReportedSessions()
        val deviceProperties = local.getAllProperties()

        return SessionRequestDto(
            user = UserDto(local.storedId("userId"), emptyMap<String, Any>().toJsonProperties()),
            device = DeviceDto(
                local.storedId("deviceId"),
                deviceProperties.toJsonObjectProperties(),
            ),
            sessions = notReportedSessions,
        )
    }

    private suspend fun collectNotReportedSessions(): List<SessionDto> =
        local
            .notReportedSessions()
            .map { localSession ->
                val entity = localSession.session
                val events = local.getNotReportedEventsInSession(localSession.session.id)
                entity.toRemote(events)
            }

    private fun buildStopSessionRequest(): Session? = null
}
