/*
 * Exercises SessionStorage directly against a database built the way the SDK builds it. It covers
 * event counts by name and attributes, session start, stop and submit, per-version bookkeeping,
 * and the cleanup of sessions left open. A second SessionStorage on the same database acts as a
 * later launch, possibly of a newer version.
 */
package tools.amply.sdk.storage

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

@RunWith(RobolectricTestRunner::class)
class SessionStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = getAppDatabase(PlatformDatabaseBuilderProvider(app).provide())
    private val storage = SessionStorage(db, "1.0.0")

    @After
    fun close() = db.close()

    /**
     * Every event defaults to timestamp 1. The s parameter lets a test write through another
     * storage.
     */
    private suspend fun save(name: String, props: Map<String, Any?> = emptyMap(), ts: Long = 1L, s: SessionStorage = storage) =
        s.saveEvent(Event(name, ts, props, EventType.CUSTOM))

    @Test
    fun countsEventsByNameAndAttributesGloballyAndInSession() = runBlocking {
        // The attributes mix a string containing an apostrophe, an int, a double and a boolean, so
        // matching is checked across value types and quoting.
        val attrs = mapOf("name" to "O'Brien", "level" to 3, "score" to 2.5, "premium" to true)
        storage.startSession()
        save("purchase", attrs)
        // Counts within the session cover only events saved after this second start, which gives 2
        // of the 3 events.
        storage.startSession()
        save("purchase", attrs)
        save("purchase", attrs + ("level" to 4))

        assertEquals(3, storage.getEventsCount("purchase"))
        assertEquals(2, storage.getEventsCountInSession("purchase"))
        // attrs matches the first two events, since the third has level 4. Within the session only
        // the second matches, and premium = false matches none.
        assertEquals(2, storage.getEventsCount("purchase", attrs))
        assertEquals(1, storage.getEventsCountInSession("purchase", attrs))
        assertEquals(0, storage.getEventsCount("purchase", attrs + ("premium" to false)))
    }

    @Test
    fun recentEventsComeNewestFirstWithLimit() = runBlocking {
        // getRecentEvents is a method of LocalSessionManager, built here over the same storage.
        val manager = LocalSessionManager(
            storage,
            PlatformLocalStoreProvider(app),
            PlatformDeviceDataSet(app, AdvertisingClient(app), AppIdClient(app)),
            AmplyConfig("app", "public", "secret"),
        )
        storage.startSession()
        // Events are saved out of timestamp order, so the result order must come from ts: with a
        // limit of 2 this gives third (3000) and then second (2000).
        save("first", ts = 1_000)
        save("third", ts = 3_000)
        save("second", ts = 2_000)

        assertEquals(listOf("third", "second"), manager.getRecentEvents(2).map { it.name })
    }

    @Test
    fun startStopAndSubmitSetTheSessionRowAndReportItsEvents() = runBlocking {
        storage.startSession()
        val id = storage.currentSessionId!!
        save("tap")
        assertNull(storage.getCurrentSession()!!.endTimestampMs)

        storage.stopSession()
        assertNotNull(storage.getCurrentSession()!!.endTimestampMs)

        // Submitting marks the row as submitted, and its events no longer count as not reported.
        storage.submitSessionStopping(id)
        assertTrue(db.sessionDao().getSessionById(id)!!.submitted)
        assertEquals(emptyList<Any>(), storage.getNotReportedEvents())
    }

    @Test
    fun sessionsAreRecordedUnderTheRunningAppVersion() = runBlocking {
        // Two sessions start under 1.0.0 and one under 2.0.0. This gives sessionsCount 3 and
        // sessionsInVersionCount 1, and the version's launch timestamp is that third session's
        // start.
        storage.startSession()
        storage.startSession()
        val updated = SessionStorage(db, "2.0.0")
        updated.startSession()

        val session = updated.getCurrentSession()!!
        assertEquals("2.0.0", session.versionName)
        assertEquals(3, session.sessionsCount)
        assertEquals(1, session.sessionsInVersionCount)
        assertEquals(session.startTimestampMs, updated.getCurrentAppVersionLaunchTimestamp())
    }

    @Test
    fun stopAllNotReportedSessionsSubmitsSessionsLeftOpen() = runBlocking {
        storage.startSession()
        val leftOpen = storage.currentSessionId!!
        save("tap")

        // This storage is a later launch. stopAllNotReportedSessions submits the session left
        // open, while the current session and its events stay pending.
        val next = SessionStorage(db, "1.0.0")
        next.startSession()
        save("tap", s = next)
        next.stopAllNotReportedSessions()

        assertTrue(db.sessionDao().getSessionById(leftOpen)!!.submitted)
        assertEquals(listOf(next.currentSessionId), next.getNotReportedSessions().map { it.session.id })
        assertEquals(listOf(next.currentSessionId), next.getNotReportedEvents().map { it.event.sessionId })
    }
}
