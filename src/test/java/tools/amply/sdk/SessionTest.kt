package tools.amply.sdk

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = TestApp()
    private val storage = app.storage

    private fun sessions() = app.server.sessionRequests.flatMap { it.jsonObject["sessions"]!!.jsonArray }.map { it.jsonObject }
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    private fun JsonObject.events() = this["events"]!!.jsonArray.map { it.jsonObject }
    private fun stored(vararg names: String) = waitFor { runBlocking { app.amply.getRecentEvents(100) }.map { it.name }.containsAll(names.toList()) }
    private fun notReported() = runBlocking { storage.getNotReportedSessions() }

    @After
    fun close() = app.close()

    @Test
    fun foregroundStartsSessionAndLateListenerGetsEarlierSystemEvents() {
        app.foreground()
        assertTrue(waitFor { sessions().any { it.str("endTimestampMs") == "null" } })
        assertTrue(stored("SdkInitialized", "SessionStarted", "ConfigFetchFinished"))
        app.amply.track("purchase", mapOf("sku" to "gold"))
        assertTrue(stored("purchase"))

        val received = CopyOnWriteArrayList<EventInterface>()
        app.amply.setSystemEventsListener { received += it }
        val expected = listOf("SdkInitialized", "SessionStarted", "ConfigFetchStarted", "ConfigFetchFinished", "EventTriggered")
        assertTrue(waitFor { received.map { it.name }.containsAll(expected) })
        val names = received.map { it.name }
        assertEquals(expected.sorted(), names.sorted())
        assertTrue(names.indexOf("ConfigFetchStarted") < names.indexOf("ConfigFetchFinished"))
        // EventTriggered may come straight from its own coroutine while the queued ones are drained.
        assertEquals("purchase", received.single { it.name == "EventTriggered" }.properties["sourceEvent"])
    }

    @Test
    fun trackedEventsReachServerAndClosingSubmitsSession() {
        val activity = app.foreground()
        assertTrue(stored("SessionStarted"))
        val id = sessions().first().str("id")!!
        app.amply.track("purchase", mapOf("sku" to "gold", "price" to 4.99))
        app.amply.track("level_up", mapOf("level" to 2))
        assertTrue(stored("purchase", "level_up"))

        activity.pause().stop().destroy()
        assertTrue(waitFor { notReported().isEmpty() })
        val sent = sessions().filter { it.str("id") == id }
        val events = sent.flatMap { it.events() }
        assertEquals("gold", events.single { it.str("name") == "purchase" }["properties"]!!.jsonObject.str("sku"))
        assertTrue(events.any { it.str("name") == "level_up" })
        assertTrue(sent.last().str("endTimestampMs") != "null")
        assertTrue(sent.last().events().any { it.str("name") == "SessionFinished" })
        assertTrue(runBlocking { storage.getNotReportedEventsInSession(id) }.isEmpty())
    }

    @Test
    fun sessionLeftOpenIsSubmittedOnNextStart() {
        val leftId = runBlocking {
            storage.startSession()
            storage.saveEvent(Event("level_up", properties = mapOf("level" to 7), type = EventType.CUSTOM))
            storage.currentSessionId!!
        }
        app.foreground()
        assertTrue(waitFor { app.server.sessionRequests.isNotEmpty() })
        val left = app.server.sessionRequests.first().jsonObject["sessions"]!!.jsonArray.map { it.jsonObject }.single { it.str("id") == leftId }
        assertEquals(listOf("level_up"), left.events().map { it.str("name") })
        assertTrue(waitFor { notReported().none { it.session.id == leftId } })
    }
}
