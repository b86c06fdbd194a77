/*
 * Runs the SDK end to end under Robolectric. Each test writes campaigns as JSON text, serves them
 * through TestApp's local server, brings an activity to the foreground, tracks an event and waits
 * for the outcome: a deep link, a view intent, a dialog or a system event. campaign() combines a
 * triggering rule, either from on() or written by hand, with an action, either from deepLink() or
 * a literal, and campaigns() wraps them in the list the server returns. Listener results go into
 * copy-on-write lists because the test thread reads them while the SDK's threads add to them.
 */
package tools.amply.sdk.campaigns

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import tools.amply.sdk.TestApp
import tools.amply.sdk.waitFor
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.session.AmSessionState
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider
import tools.amply.sdk.stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class CampaignTest {
    private var app: TestApp? = null

    @After
    fun close() {
        // close() destroys the activity, waits until no session is left unreported and then stops
        // the server. The API URL is a global system property, so this must finish before the next
        // test starts its app.
        app?.close()
    }

    private fun start(campaignsJson: String) = TestApp(campaignsJson).also { app = it }

    /**
     * For example, campaigns(a, b) gives {"campaigns": [a, b]}. The default ", " separator of
     * joinToString keeps the JSON valid, and with no arguments the list is empty.
     */
    private fun campaigns(vararg campaigns: String) = """{"campaigns": [${campaigns.joinToString()}]}"""

    private fun campaign(id: String, triggering: String, action: String, platform: String = "android") = """
        {"id": "$id", "name": "$id",
         "targeting": {"rules": {"==": [{"var": "@device.platform"}, "$platform"]}, "dataSetContexts": ["@device"]},
         "triggering": [$triggering], "actions": [$action]}"""

    private fun on(event: String) =
        """{"rules": {"==": [{"var": "@triggeredEvent.name"}, "$event"]}, "dataSets": ["@triggeredEvent"]}"""

    /**
     * The data map holds the url and a discount of 20. The tests expect this back both as the
     * listener's data map and as an int extra on the view intent.
     */
    private fun deepLink(url: String) = """{"id": "open", "type": "deep_link", "data": {"url": "$url", "discount": 20}}"""

    @Test
    fun matchingEventRunsDeepLinkOfCampaignPassingTargetingAndDispatchesCampaignShown() {
        // Both campaigns trigger on "purchase", but only "sale" passes targeting, so exactly one
        // link is expected.
        val app = start(campaigns(
            campaign("blocked", on("purchase"), deepLink("example://blocked"), platform = "ios"),
            campaign("sale", on("purchase"), deepLink("example://sale")),
        ))
        val links = CopyOnWriteArrayList<Pair<String, Map<String, Any>>>()
        val shown = CopyOnWriteArrayList<Map<String, Any?>>()
        // Returning true reports the link as handled. In the next test no listener is registered,
        // and the SDK starts a view intent instead.
        app.amply.registerDeepLinkListener { url, data -> links += url to data; true }
        app.amply.setSystemEventsListener { if (it.name == "CampaignShown") shown += it.properties }
        app.foreground()

        app.amply.track("purchase")

        assertTrue(waitFor { shown.isNotEmpty() })
        assertEquals(listOf("example://sale" to mapOf("url" to "example://sale", "discount" to 20)), links)
        // source is the name of the triggering event and campaignId is the id of the campaign that
        // ran.
        assertEquals(mapOf("source" to "purchase", "campaignId" to "sale"), shown.single())
    }

    @Test
    fun unhandledDeepLinkStartsViewIntentFromResumedActivity() {
        val app = start(campaigns(campaign("sale", on("purchase"), deepLink("example://sale"))))
        // The Activity object itself is kept because the started intent is read from its shadow.
        val activity = app.foreground().get()

        app.amply.track("purchase")

        var intent: Intent? = null
        // Each read of nextStartedActivity takes the intent off Robolectric's queue, so the poll
        // stores the intent as soon as it appears.
        assertTrue(waitFor { shadowOf(activity).nextStartedActivity?.also { intent = it } != null })
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals(Uri.parse("example://sale"), intent!!.data)
        assertEquals(20, intent!!.getIntExtra("discount", 0))
    }

    @Test
    fun rateReviewInDebuggableAppShowsDebugDialog() {
        val app = start(campaigns(campaign("rate", on("level_up"), """{"id": "review", "type": "rate_review", "data": {}}""")))
        // FLAG_DEBUGGABLE is set before the activity comes to the foreground, so the rate_review
        // action takes its debuggable path, which the test expects to show an alert dialog titled
        // "Rate review (debug)".
        app.application.applicationInfo.flags = app.application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.foreground()

        app.amply.track("level_up")

        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals("Rate review (debug)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun eventsCounterRuleActivatesOnlyOnceCountIsReached() {
        // Both conditions must hold: the event name is level_up, and @events.data.0.counter is at
        // least 3. The @events context asks for level_up counts, and data.0 is that first entry's
        // counter. With 1, 2 and then 3 stored events, only the third event passes.
        val thirdLevel = """{"rules": {"and": [{"==": [{"var": "@triggeredEvent.name"}, "level_up"]},
            {">=": [{"var": "@events.data.0.counter"}, 3]}]},
            "dataSetContexts": {"@triggeredEvent": {}, "@events": {"data": [{"name": "level_up"}]}}}"""
        val app = start(campaigns(campaign("reward", thirdLevel, deepLink("example://reward"))))
        val links = CopyOnWriteArrayList<String>()
        val tracked = CopyOnWriteArrayList<String>()
        app.amply.registerDeepLinkListener { url, _ -> links += url; true }
        app.amply.setSystemEventsListener { if (it.name == "EventTriggered") tracked += it.name }
        app.foreground()

        // For i = 0 and then 1, the loop waits for the (i+1)-th EventTriggered, then checks that
        // no link fired, because counts of 1 and 2 are below 3.
        repeat(2) { i ->
            app.amply.track("level_up")
            assertTrue(waitFor { tracked.size == i + 1 })
            Thread.sleep(300) // lets this event's activation finish
            assertEquals(emptyList<String>(), links)
        }
        app.amply.track("level_up")
        assertTrue(waitFor { links.isNotEmpty() })
        // A second event's activation that outlasts the sleep sees the third stored and may fire too.
        assertEquals("example://reward", links.first())
    }

    @Test
    fun disabledSessionTracksEventsButActivatesNoCampaign() {
        // Here the SDK is assembled from its parts through AmplySDKInterface instead of TestApp,
        // which gives access to getSessionManager(). The server and the global API URL therefore
        // have to be set up by hand, and the @After close finds no app to close.
        val campaignsFile = File.createTempFile("campaigns", ".json")
        campaignsFile.writeText(campaigns(campaign("sale", on("purchase"), deepLink("example://sale"))))
        val server = StubApiServer(campaignsFile, TestApp.APP_ID, TestApp.PUBLIC_KEY, TestApp.SECRET_KEY).start()
        System.setProperty("amply.api.url", server.baseUrl)
        val application = RuntimeEnvironment.getApplication()
        // One tracker instance is initialised and passed to both initialize and
        // PlatformActionFactory, and one DeepLinkManager is shared in the same way.
        val tracker = PlatformSessionTracker().also { it.init(application) }
        val deepLinkManager = DeepLinkManager()
        val sdk = AmplySDKInterface.create()
        sdk.initialize(
            config = AmplyConfig(TestApp.APP_ID, TestApp.PUBLIC_KEY, TestApp.SECRET_KEY),
            sessionTracker = tracker,
            databaseBuilderProvider = PlatformDatabaseBuilderProvider(application),
            localStoreProvider = PlatformLocalStoreProvider(application),
            deviceDataset = PlatformDeviceDataSet(application, AdvertisingClient(application), AppIdClient(application)),
            actionFactory = PlatformActionFactory(tracker, deepLinkManager, application),
            deepLinkManager = deepLinkManager,
        )
        val links = CopyOnWriteArrayList<String>()
        val tracked = CopyOnWriteArrayList<Any?>()
        sdk.registerDeepLinkListener { url, _ -> links += url; true }
        sdk.setSystemEventsListener { if (it.name == "EventTriggered") tracked += it.properties["sourceEvent"] }
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val sessionManager = sdk.getSessionManager()
        // The test waits for READY, so the flag is turned off on a running session.
        assertTrue(waitFor { sessionManager.state.value == AmSessionState.READY })

        // With enabled set to false, the event must still be tracked (EventTriggered arrives with
        // sourceEvent "purchase"). No campaign link may fire, and the state must stay READY.
        sessionManager.enabled = false
        sdk.trackEvent("purchase")

        assertTrue(waitFor { tracked.contains("purchase") })
        Thread.sleep(300) // lets the activation run
        assertEquals(emptyList<String>(), links)
        assertEquals(AmSessionState.READY, sessionManager.state.value)
        // Destroying the activity ends the session. The test waits for FINISHED before it stops
        // its own server.
        activity.pause().stop().destroy()
        assertTrue(waitFor { sessionManager.state.value == AmSessionState.FINISHED })
        server.stop()
    }
}
