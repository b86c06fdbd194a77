/*
 * Robolectric tests of the session lifecycle from end to end. A TestApp with a local server
 * records the session requests the SDK sends, and its storage is read directly to see which
 * sessions are still not reported. The helpers flatten the sessions array of every request, poll
 * recent events until given names are stored, and plant a session left open, as by a killed app,
 * before the SDK starts. Each test drives activity lifecycle callbacks and then waits on server
 * requests or storage rather than on fixed delays.
 */
package tools.amply.sdk

import android.app.Activity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.session.AmSessionState
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh TestApp, which
     * close() releases.
     */
    private val app = TestApp()
    private val storage = app.storage

    /**
     * One request can carry several sessions, and one session can appear in several requests, e.g.
     * while it is open and again when it ends.
     */
    private fun sessions() = app.server.sessionRequests.flatMap { it.jsonObject["sessions"]!!.jsonArray }.map { it.jsonObject }
    /**
     * The content of a JSON null is the text "null", which is how the tests recognise an open
     * session's endTimestampMs.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
    private fun JsonObject.events() = this["events"]!!.jsonArray.map { it.jsonObject }
    /**
     * Asks for up to 100 recent events so the default limit of 30 can't hide a name.
     */
    private fun stored(vararg names: String) = waitFor { runBlocking { app.amply.getRecentEvents(100) }.map { it.name }.containsAll(names.toList()) }
    private fun notReported() = runBlocking { storage.getNotReportedSessions() }

    /** A session with one event, left open as by a killed app; gives its id. */
    private fun leftOpenSession() = runBlocking {
        // Written straight to storage while the SDK isn't running, so nothing ends or reports this
        // session before the next start.
        storage.startSession()
        storage.saveEvent(Event("level_up", properties = mapOf("level" to 7), type = EventType.CUSTOM))
        // startSession sets currentSessionId; the !! fails the test if it is missing.
        storage.currentSessionId!!
    }

    @After
    fun close() = app.close()

    @Test
    fun foregroundStartsSessionAndLateListenerGetsEarlierSystemEvents() {
        app.foreground()
        // The open session is already sent while the app is in the foreground, with a null end
        // time.
        assertTrue(waitFor { sessions().any { it.str("endTimestampMs") == "null" } })
        assertTrue(stored("SdkInitialized", "SessionStarted", "ConfigFetchFinished"))
        app.amply.track("purchase", mapOf("sku" to "gold"))
        assertTrue(stored("purchase"))

        val received = CopyOnWriteArrayList<EventInterface>()
        // The listener is set only after these events were raised, so receiving them shows that
        // earlier system events reach a late listener.
        app.amply.setSystemEventsListener { received += it }
        val expected = listOf("SdkInitialized", "SessionStarted", "ConfigFetchStarted", "ConfigFetchFinished", "EventTriggered")
        assertTrue(waitFor { received.map { it.name }.containsAll(expected) })
        val names = received.map { it.name }
        // Compared sorted, because the only order the test relies on is ConfigFetchStarted before
        // ConfigFetchFinished.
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

        // Pausing, stopping and destroying the only activity ends the session, which the SDK then
        // submits.
        activity.pause().stop().destroy()
        // Becomes empty once every stored session, this one included, has been marked reported.
        assertTrue(waitFor { notReported().isEmpty() })
        val sent = sessions().filter { it.str("id") == id }
        // Events are gathered from every request for this session, since they can be spread over
        // several requests.
        val events = sent.flatMap { it.events() }
        assertEquals("gold", events.single { it.str("name") == "purchase" }["properties"]!!.jsonObject.str("sku"))
        assertTrue(events.any { it.str("name") == "level_up" })
        // The last request for the session carries its end time and the SessionFinished event.
        assertTrue(sent.last().str("endTimestampMs") != "null")
        assertTrue(sent.last().events().any { it.str("name") == "SessionFinished" })
        // The session's events are marked reported in storage as well.
        assertTrue(runBlocking { storage.getNotReportedEventsInSession(id) }.isEmpty())
        val requests = app.server.sessionRequests.map { it.jsonObject }
        assertTrue(requests.size >= 2)
        // Every request carries the same user id and the same device id.
        assertEquals(1, requests.map { it["user"]!!.jsonObject.str("id") }.distinct().size)
        assertEquals(1, requests.map { it["device"]!!.jsonObject.str("id") }.distinct().size)
    }

    @Test
    fun reopeningBeforeThePreviousSessionFinishesKeepsTheNewSession() {
        // Builds its own SDK on TestApp's application so the test can call its tracker's activity
        // callbacks directly.
        val application = app.application
        val tracker = PlatformSessionTracker()
        val deepLinkManager = DeepLinkManager()
        val sdk = AmplySDKInterface.create()
        sdk.initialize(
            AmplyConfig(TestApp.APP_ID, TestApp.PUBLIC_KEY, TestApp.SECRET_KEY),
            tracker,
            PlatformDatabaseBuilderProvider(application),
            PlatformLocalStoreProvider(application),
            PlatformDeviceDataSet(application, AdvertisingClient(application), AppIdClient(application)),
            PlatformActionFactory(tracker, deepLinkManager, application),
            deepLinkManager,
        )
        val recent = { runBlocking { sdk.getRecentEvents(100) }.map { it.name } }
        // The lifecycle callbacks of an app's only activity, so that it reopens at once.
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Created and started open the app; stopped and destroyed close it.
        val open = { tracker.onActivityCreated(activity, null); tracker.onActivityStarted(activity) }
        val close = { tracker.onActivityStopped(activity); tracker.onActivityDestroyed(activity) }
        open()
        // Waits for READY so the first session has fully started before the app closes.
        assertTrue(waitFor { sdk.getSessionManager().state.value == AmSessionState.READY })

        val sent = app.server.sessionRequests.size
        close()
        // Reopened as soon as the closed session's final request reaches the server.
        val end = System.currentTimeMillis() + 10_000
        // Spins rather than sleeping so the reopen follows that request as closely as possible,
        // while the closed session may still be finishing.
        while (app.server.sessionRequests.size == sent && System.currentTimeMillis() < end) Thread.onSpinWait()
        open()
        // Two SessionStarted events show the reopen began a new session instead of being absorbed
        // by the closing one.
        assertTrue(waitFor { recent().count { it == "SessionStarted" } == 2 })
        // Once this event is stored, the new session is known to accept tracked events.
        sdk.trackEvent("purchase")
        assertTrue(waitFor { "purchase" in recent() })
        close()
    }

    @Test
    fun sessionLeftOpenIsSubmittedOnNextStart() {
        val leftId = leftOpenSession()
        app.foreground()
        assertTrue(waitFor { app.server.sessionRequests.isNotEmpty() })
        // The very first request already carries the left-open session, holding only its one
        // stored event.
        val left = app.server.sessionRequests.first().jsonObject["sessions"]!!.jsonArray.map { it.jsonObject }.single { it.str("id") == leftId }
        assertEquals(listOf("level_up"), left.events().map { it.str("name") })
        // Afterwards storage marks that session reported.
        assertTrue(waitFor { notReported().none { it.session.id == leftId } })
    }

    @Test
    fun sessionsRefusedByTheServerAreSentAgain() {
        val leftId = leftOpenSession()
        // Set before the app opens, so the startup send of the left-open session is refused.
        System.setProperty("amply.api.url", app.server.baseUrl + "/unknown") // every request is answered 404
        val activity = app.foreground()
        assertTrue(stored("ConfigFetchFinished"))
        // A refused send leaves the session not reported.
        assertTrue(notReported().any { it.session.id == leftId })

        // With the URL restored before closing, the submission at close goes through and takes the
        // left-open session along.
        System.setProperty("amply.api.url", app.server.baseUrl)
        activity.pause().stop().destroy()
        assertTrue(waitFor { notReported().isEmpty() })
        // single(): the left-open session was recorded by the server exactly once, on the retry,
        // still with its one event.
        assertEquals(listOf("level_up"), sessions().single { it.str("id") == leftId }.events().map { it.str("name") })
    }
}
