/*
 * Keeps a local record of app sessions and the analytics events saved in them, and tracks which of
 * them have been reported. startSession creates an in-memory session id, makes sure a version row
 * exists for the running app version and inserts a session row with running counts. saveEvent
 * stores each event and its typed attribute rows under that id, so it needs a started session.
 * stopSession stamps the end time, submitSessionStopping flags a session as submitted and marks
 * its pending events processed, and stopAllNotReportedSessions sweeps up older sessions. Event
 * counts come either from dedicated DAO queries or from queries built by EventQueryBuilder.
 */
package tools.amply.sdk.storage

import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.converter.toLocal
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.EventQueryBuilder
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Holds the active session id in memory only; session, version and event rows are persisted
 * through the DAOs, and most session-scoped queries read currentSessionId. Sessions and version
 * rows are recorded under appVersion, the running app's version name.
 */
internal class SessionStorage(private val database: AmplyDatabase, private val appVersion: String) {
    private val sessionDao: SessionDao = database.sessionDao()
    private val eventDao: EventDao = database.eventDao()
    private val versionDao: VersionDao = database.versionDao()
    /**
     * Null before the first startSession and after submitSessionStopping clears it. While it is
     * null, the session-scoped reads return null, an empty list or 0, but saveEvent throws.
     */
    var currentSessionId: String? = null

    suspend fun getFirstVersion(): VersionEntity? = versionDao.firstVersion()

    suspend fun getCurrentSession(): SessionEntity? {
        return if (currentSessionId != null) {
            sessionDao.getSessionById(currentSessionId!!)
        } else null
    }

    suspend fun getSessionsCount(): Int {
        return sessionDao.getSessionCount()
    }
    suspend fun getSessionsInVersionCount(): Int {
        // Counts only the sessions stored under appVersion, which gives each session its position
        // within the current app version.
        return sessionDao.sessionsCountInVersion(appVersion)
    }

    suspend fun getNotReportedSessions(): List<VersionedFullSessionEntity> {
        return sessionDao.getAllNotReportedFullSessions()
    }

    suspend fun getNotReportedEventsInSession(): List<EventWithAttributes> {
        return currentSessionId?.let { sessionId ->
            getNotReportedEventsInSession(sessionId)
        } ?: emptyList()
    }

    suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes> {
        return eventDao.getUnprocessedEventsWithAttributesInSession(sessionId)
    }

    suspend fun getCurrentAppVersionLaunchTimestamp(): Long {
        // Throws NullPointerException if no version row exists for appVersion. startSession
        // inserts that row, so this works once a session has been started for this version.
        return versionDao.getVersion(appVersion)!!.startTimestampMs
    }

    suspend fun getNotReportedEvents(): List<EventWithAttributes> {
        return eventDao.getUnprocessedEventsWithAttributes()
    }

    suspend fun startSession() {
        currentSessionId = Uuid.random().toString()
        val now = Clock.System.now().toEpochMilliseconds()
        // The version row is written only when it is missing, so its timestamp stays the time of
        // the first session under this version name.
        if (versionDao.getVersion(appVersion) == null) {
            val version = VersionEntity(appVersion, now)
            versionDao.insert(version)
        }
        // Both counts are read before the insert, so adding 1 gives this session's position. With
        // 4 stored sessions, 2 of them in this version, the new row gets sessionsCount 5 and
        // sessionsInVersionCount 3.
        val session = SessionEntity(
            id = currentSessionId!!,
            startTimestampMs = now,
            versionName = appVersion,
            sessionsCount = getSessionsCount() + 1,
            sessionsInVersionCount = getSessionsInVersionCount() + 1,
        )
        sessionDao.insert(session)
    }

    suspend fun stopSession() {
        // Does nothing when there is no current session or its row is missing. It does not clear
        // currentSessionId, so events saved afterwards still attach to the stopped session.
        val session = getCurrentSession() ?: return
        val now = Clock.System.now().toEpochMilliseconds()
        val stoppedSession = session.copy(
            endTimestampMs = now,
        )
        sessionDao.update(stoppedSession)
    }

    /**
     * Submits the stopped session with sessionId. A session started since stays current.
     */
    suspend fun submitSessionStopping(sessionId: String?) {
        val session = sessionId?.let { sessionDao.getSessionById(it) } ?: return
        val stoppedSession = session.copy(
            submitted = true
        )
        sessionDao.update(stoppedSession)
        // Looks events up by the session's own id rather than currentSessionId, so the right
        // events are marked even after a newer session has started.
        val eventIds = getNotReportedEventsInSession(session.id).map { it.event.id }
        submitNotReportedEvents(eventIds)
        if (currentSessionId == sessionId) currentSessionId = null
    }

    suspend fun submitNotReportedEvents() {
        // Covers only the current session. With no current session the list is empty, and the call
        // below returns early.
        val unprocessedEvents = getNotReportedEventsInSession()
        val unprocessedEventIds = unprocessedEvents.map { it.event.id }
        submitNotReportedEvents(unprocessedEventIds)
    }

    suspend fun submitNotReportedEvents(ids: List<String>) {
        // Skips the DAO call entirely when there is nothing to mark.
        if (ids.isEmpty()) return

        eventDao.markEventsAsProcessed(ids)
    }

    // Marks every unreported session other than the current one as submitted, with all its events processed.
    suspend fun stopAllNotReportedSessions() {
        val stoppedSessionsWithEvents =
            getNotReportedSessions().filter { it.session.id != currentSessionId }
        val stoppedSessions = stoppedSessionsWithEvents.map { it.session.copy(submitted = true) }
        val stoppedEvents =
            stoppedSessionsWithEvents.map { it.events.map { event -> event.copy(processed = true) } }
        // The two lists run in parallel: the events at index i belong to the session at index i,
        // and both are handed to a single DAO call.
        sessionDao.updateFullSession(stoppedSessions, stoppedEvents)
    }

    suspend fun getEventsCount(name: String): Int {
        return eventDao.getEventsCount(name)
    }
    suspend fun getRecentEvents(limit: Int): List<EventEntity> {
        return eventDao.getRecentEvents(limit = limit)
    }

    suspend fun getEventsCount(name: String, attributes: Map<String, Any>): Int {
        // No session id is given here, so the count spans events from every session that match the
        // name and attributes.
        val query = EventQueryBuilder.buildEventCountQuery(name, attributes)
        return eventDao.countEvents(query)
    }

    suspend fun getEventsCountInSession(name: String, attributes: Map<String, Any>): Int {
        // Unlike the name-only overload, a null currentSessionId is passed on to the builder
        // instead of returning 0 directly.
        val query = EventQueryBuilder.buildEventCountQuery(
            name = name,
            attributes = attributes,
            sessionId = currentSessionId
        )
        return eventDao.countEvents(query)
    }

    suspend fun getEventsCountInSession(name: String): Int {
        return currentSessionId?.let {
            eventDao.getEventsCountInSession(name, it)
        } ?: 0
    }

    suspend fun saveEvent(event: EventInterface): EventEntity {
        // This id becomes the event row's primary key and the eventId of every attribute row,
        // which links the attributes to their event.
        val eventUuid = Uuid.random().toString()
        val sessionId = currentSessionId

        // Throws IllegalStateException with this message when no session is current.
        checkNotNull(sessionId) {
            "Attempts to save event in not initialized session"
        }

        val eventEntity = EventEntity(
            id = eventUuid,
            sessionId = sessionId,
            eventName = event.name,
            timestampMs = event.timestamp,
            eventType = event.type.toLocal(),
        )

        val eventAttributeEntities = mapPropertiesToAttributeDbos(eventUuid, event.properties)

        // The event and its attributes go to the DAO together in one call.
        eventDao.insertEventWithAttributes(eventEntity, eventAttributeEntities)
        return eventEntity
    }

    /**
     * Maps each property to a typed attribute row with its own random id. Int is widened to LONG
     * and Float to DOUBLE, while null values and any other type are silently dropped by
     * mapNotNull. For example, count=3, ratio=0.5f, tags=a list and x=null yield two rows: a LONG
     * with value 3 and a DOUBLE with value 0.5.
     */
    private fun mapPropertiesToAttributeDbos(
        eventUuid: String,
        properties: Map<String, Any?>,
    ): List<EventAttributeEntity> =
        properties.mapNotNull { (key, value) ->
            when (value) {
                is String -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.STRING,
                    stringValue = value,
                )

                is Int -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.LONG,
                    longValue = value.toLong(),
                )

                is Long -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.LONG,
                    longValue = value,
                )

                is Double -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.DOUBLE,
                    doubleValue = value,
                )

                is Float -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.DOUBLE,
                    doubleValue = value.toDouble(),
                )

                is Boolean -> EventAttributeEntity(
                    id = Uuid.random().toString(),
                    eventId = eventUuid,
                    key = key,
                    valueType = AttributeValueType.BOOLEAN,
                    booleanValue = value,
                )

                else -> null
            }
        }
}
