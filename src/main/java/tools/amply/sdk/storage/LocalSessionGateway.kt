package tools.amply.sdk.storage

import tools.amply.sdk.events.EventInterface

/**
 * Row lookups may return null; counts, properties and recent events are never null, but may be
 * zero or empty.
 */
interface LocalSessionGateway {
    /**
     * The only non-suspending member, so it can be called outside a coroutine.
     */
    fun getCurrentSessionId(): String?
    suspend fun getFirstVersion(): Any?
    suspend fun currentSession(): Any?
    suspend fun sessionsCount(): Int
    suspend fun getNotReportedEventsInSession(): List<Any>?
    suspend fun getNotReportedEventsInSession(sessionId: String): List<Any>?
    suspend fun getEventsCount(name: String): Int
    suspend fun getEventsCount(
        name: String,
        attributes: Map<String, Any>,
    ): Int
    suspend fun getEventsCountInSession(
        name: String,
        attributes: Map<String, Any>,
    ): Int
    suspend fun getEventsCountInSession(name: String): Int
    suspend fun getAllProperties(): Map<String, Any>
    suspend fun getRecentEvents(limit: Int): List<EventInterface>
    suspend fun saveEvent(event: EventInterface): Any?
}
