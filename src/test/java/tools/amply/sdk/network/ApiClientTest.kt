/*
 * Tests the SDK's traffic with the local API server: session uploads, the server clock offset seen
 * in the device data set, campaign caching, and refusal of a bad signature. start() records every
 * system event and brings an activity to the foreground. fetched() waits for ConfigFetchFinished.
 */
package tools.amply.sdk.network

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.TestApp
import tools.amply.sdk.waitFor
import tools.amply.sdk.campaigns.CampaignsLoader
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.security.SecurityManager
import tools.amply.sdk.session.remote.DeviceDto
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.session.remote.UserDto
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * Every test must call start, because close() reads this lateinit property.
     */
    private lateinit var app: TestApp
    private val events = CopyOnWriteArrayList<EventInterface>()

    private fun start(app: TestApp) {
        this.app = app
        app.amply.setSystemEventsListener { events += it }
        app.foreground()
    }

    private fun fetched() = waitFor { events.any { it.name == "ConfigFetchFinished" } }

    @After
    fun close() = app.close()

    @Test
    fun sessionUpdateReachesServerAndNowTsFollowsServerClock() {
        // One day in milliseconds. The server's Date header is shifted by this amount, so nowTs
        // should be about a day ahead of the local clock. The 60-second margin covers the Date
        // header's one-second resolution and delays.
        val day = 86_400_000L
        start(TestApp().apply { server.clockOffsetMs = day })
        assertTrue(waitFor { app.server.sessionRequests.isNotEmpty() })
        assertTrue(waitFor {
            val nowTs = runBlocking { app.amply.getDataSetSnapshot(DataSetType.Device) }["nowTs"] as Long
            Math.abs(nowTs - System.currentTimeMillis() - day) < 60_000
        })
    }

    @Test
    fun campaignsFetchedOnceComeFromCacheWhenServerIsDown() {
        start(TestApp("""{"campaigns": [{"id": "c1", "name": "Cached"}]}"""))
        assertTrue(fetched())
        assertEquals(1, events.first { it.name == "ConfigFetchFinished" }.properties["campaignCount"])
        app.server.stop()

        val config = AmplyConfig(TestApp.APP_ID, TestApp.PUBLIC_KEY, TestApp.SECRET_KEY)
        // This new loader runs after the server has stopped. Its campaigns can only come from the
        // local store filled by the earlier fetch, so the result is c1.
        val loader = CampaignsLoader(ApiClient(config, SecurityManager(config)), PlatformLocalStoreProvider(app.application))
        assertEquals(listOf("c1"), runBlocking { loader.loadCampaigns() }.map { it["id"] })
    }

    @Test
    fun wrongSecretGivesErrorAndServerRecordsNothing() {
        start(TestApp(secretKey = "wrong-secret"))
        assertTrue(fetched())
        val config = AmplyConfig(TestApp.APP_ID, TestApp.PUBLIC_KEY, "wrong-secret")
        val request = SessionRequestDto(UserDto("u", emptyMap()), DeviceDto("d", JsonObject(emptyMap())), emptyList())
        // The server recomputes the signature with SECRET_KEY, so this request gets a 401, which
        // the client reports as Error. sessionRequests records only accepted bodies, so it stays
        // empty.
        assertEquals(UpdateSessionResult.Error, ApiClient(config, SecurityManager(config)).updateSession(request))
        assertTrue(app.server.sessionRequests.isEmpty())
    }
}
