/*
 * Gives Room access to stored events and their attribute rows: inserting an event with its
 * attributes, loading, counting and deleting them. Unreported events (is_reported = 0) are read
 * oldest first and then flagged through markEventsAsProcessed. Filtered counts run through
 * countEvents, using SQL from EventQueryBuilder.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.room.Transaction
import androidx.room.Update
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes

@Dao
interface EventDao {

    /**
     * ABORT makes inserting an event whose id already exists throw instead of overwriting it.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: EventEntity)

    /**
     * REPLACE lets an attribute row with a conflicting key overwrite the existing one rather than
     * fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttributes(attributes: List<EventAttributeEntity>)

    /**
     * Runs both inserts in one transaction, so if the event insert aborts on a duplicate id or the
     * attribute insert fails, nothing is written.
     */
    @Transaction
    suspend fun insertEventWithAttributes(event: EventEntity, attributes: List<EventAttributeEntity>) {
        insert(event)
        // Each attribute is copied with eventId set to the event's id, so callers need not link
        // them beforehand.
        insertAttributes(attributes.map { it.copy(eventId = event.id) })
    }

    @Update
    suspend fun updateAll(list: List<EventEntity>)

    @Transaction
    @Query("SELECT * FROM events WHERE id = :eventId")
    suspend fun getEventWithAttributesById(eventId: Long): EventWithAttributes?

    @Query("SELECT * FROM events WHERE id IN(:ids)")
    suspend fun getEvents(ids: List<String>): List<EventEntity>

    @Transaction
    @Query("SELECT * FROM events WHERE event_name = :eventName ORDER BY timestamp_ms DESC")
    suspend fun getEventsWithAttributesByName(eventName: String): List<EventWithAttributes>

    @Transaction
    @Query("SELECT * FROM events WHERE session_id = :sessionId ORDER BY timestamp_ms ASC")
    suspend fun getEventsWithAttributesBySessionId(sessionId: String): List<EventWithAttributes>

    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported=0")
    suspend fun notReportedEvents(sessionId: String): List<EventEntity>

    @Transaction
    @Query("SELECT * FROM events WHERE is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributes(): List<EventWithAttributes>

    @Transaction
    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributesInSession(sessionId: String): List<EventWithAttributes>

    @Query("SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT :limit")
    suspend fun getRecentEvents(limit: Int): List<EventEntity>

    /**
     * Sets the flag the unprocessed queries filter on, so these events leave later results.
     */
    @Query("UPDATE events SET is_reported = 1 WHERE id IN (:eventIds)")
    suspend fun markEventsAsProcessed(eventIds: List<String>)

    @Query("DELETE FROM events WHERE id IN (:eventIds)")
    suspend fun deleteEventsByIds(eventIds: List<String>)

    @Query("DELETE FROM events WHERE id = :eventId")
    suspend fun deleteEventById(eventId: String)

    /**
     * Strictly older: an event stamped exactly at timestampMs is kept.
     */
    @Query("DELETE FROM events WHERE timestamp_ms < :timestampMs")
    suspend fun deleteEventsOlderThan(timestampMs: Long)

    @Query("SELECT count(*) FROM events WHERE event_name = :name")
    suspend fun getEventsCount(name: String): Int

    @Query("SELECT count(*) FROM events WHERE session_id = :sessionId AND event_name = :name")
    suspend fun getEventsCountInSession(name: String, sessionId: String): Int

    /**
     * Подсчитывает количество событий, соответствующих сложным динамическим запросам.
     * Используется для событий с параметрами.
     */
    @RawQuery
    suspend fun countEvents(query: RoomRawQuery): Int

    /**
     * DISTINCT keeps an event id from appearing twice when more than one of its attribute rows
     * match.
     */
    @Query("""
        SELECT DISTINCT e.id
        FROM events e
        JOIN event_attributes ea ON e.id = ea.event_id
        WHERE e.event_name = :eventName
          AND ea.attribute_key = :attributeKey
          AND ea.value_type = 'STRING'
          AND ea.string_value = :attributeValue
    """)
    suspend fun findEventIdsByStringAttribute(eventName: String, attributeKey: String, attributeValue: String): List<String>
}
