/*
 * Robolectric tests of the SDK's public entry points: config validation, initialization failing
 * when storage can't be opened, the device data set after a session starts, and the order and
 * default size of recent events. Tests that need a running SDK use a TestApp. It is kept in a
 * field so close() in @After shuts it down even when an assertion fails.
 */
package tools.amply.sdk

import android.os.Build
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.config.AmplyConfigBuilder
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider
import tools.amply.sdk.utils.VersionUtils

@RunWith(RobolectricTestRunner::class)
class AmplyTest {
    /**
     * Stays null in tests that build the SDK themselves, so close() then does nothing.
     */
    private var app: TestApp? = null

    @After
    fun close() {
        app?.close()
    }

    @Test
    fun configWithoutEveryApiKeyIsRefused() {
        // An empty builder and one with only appId and apiKeyPublic set both fail in build(),
        // before any SDK exists.
        assertThrows(IllegalArgumentException::class.java) { AmplyConfigBuilder().build() }
        assertThrows(IllegalArgumentException::class.java) {
            AmplyConfigBuilder().apply { api { appId = "app"; apiKeyPublic = "public" } }.build()
        }
    }

    @Test
    fun initializeThrowsWhenStorageCannotBeOpened() {
        val application = RuntimeEnvironment.getApplication()
        val tracker = PlatformSessionTracker()
        val deepLinkManager = DeepLinkManager()
        assertThrows(IllegalStateException::class.java) {
            AmplySDKInterface.create().initialize(
                config = AmplyConfig("app", "public", "secret"),
                sessionTracker = tracker,
                databaseBuilderProvider = object : DatabaseBuilderProvider {
                    // error() throws IllegalStateException; the test checks only that initialize
                    // lets an exception of that type out.
                    override fun provide() = error("storage can't be opened")
                },
                localStoreProvider = PlatformLocalStoreProvider(application),
                deviceDataset = PlatformDeviceDataSet(application, AdvertisingClient(application), AppIdClient(application)),
                actionFactory = PlatformActionFactory(tracker, deepLinkManager, application),
                deepLinkManager = deepLinkManager,
            )
        }
    }

    @Test
    fun deviceSnapshotAfterSessionStartDescribesDevice() {
        val app = TestApp().also { app = it }
        app.foreground()

        var device = emptyMap<String, Any?>()
        // The snapshot can be read before the device data is filled in, so it is polled until
        // deviceModel appears; the assertion fails if it never does.
        assertTrue(waitFor {
            device = runBlocking { app.amply.getDataSetSnapshot(DataSetType.Device) }
            device["deviceModel"] != null
        })
        assertEquals(Build.MODEL, device["deviceModel"])
        assertEquals("android", device["platform"])
        // Versions are compared as normalized numbers, e.g. "14" gives 14 * 1_000_000 =
        // 14_000_000.
        assertEquals(VersionUtils.normalizeVersion(Build.VERSION.RELEASE), device["osVersionNormalized"])
        assertEquals(VersionUtils.normalizeVersion(AmplySDKInterface.VERSION), device["sdkVersionNormalized"])
        val nowTs = device["nowTs"] as Long
        // nowTs is only checked to lie within a minute of the device clock, not to match it
        // exactly.
        assertTrue("nowTs $nowTs", Math.abs(nowTs - System.currentTimeMillis()) < 60_000)
    }

    @Test
    fun recentEventsComeNewestFirstAndAtMost30ByDefault() {
        val app = TestApp().also { app = it }
        app.foreground()
        val recent = { runBlocking { app.amply.getRecentEvents(100) }.map { it.name } }
        // Waiting for ConfigFetchFinished lets the startup system events be stored first, so they
        // don't mix with the events counted below.
        assertTrue(waitFor { "ConfigFetchFinished" in recent() })

        // Tracks 31 events, e0 to e30, one more than the default limit.
        for (i in 0..30) {
            app.amply.track("e$i")
            Thread.sleep(3) // distinct timestamps
        }

        // Tracking is asynchronous, so all 31 are awaited through the larger limit before the
        // default one is checked.
        assertTrue(waitFor { recent().count { it.startsWith("e") } == 31 })
        // Without an argument 30 events come back, newest first, from e30 down to e1; e0, the
        // oldest, is dropped.
        assertEquals((30 downTo 1).map { "e$it" }, runBlocking { app.amply.getRecentEvents() }.map { it.name })
    }
}
