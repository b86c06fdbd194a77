/*
 * Builds the Android-side pieces the core SDK needs from the host Application, then hands them
 * with the credentials to a core AmplySDK instance. The pieces are a session tracker, database and
 * local-store providers, a device data set, a deep link manager and an action factory. All of this
 * happens in the constructor. Every public method then forwards directly to the core.
 */
package tools.amply.sdk

import android.app.Application

import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.config.AmplyConfig
import tools.amply.sdk.core.AmplySDK
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

class Amply(
    val config: AmplyConfig,
    val application: Application
) {
    /**
     * Assigned exactly once in init, so every delegating method can use it as soon as the
     * constructor returns.
     */
    private val amplyCore: AmplySDKInterface

    init {
        // init(application) runs before the tracker is passed to the action factory and the core,
        // so both receive an already initialized tracker.
        val sessionTracker = PlatformSessionTracker().also { it.init(application) }
        val databaseBuilderProvider = PlatformDatabaseBuilderProvider(application)
        val localStorageProvider = PlatformLocalStoreProvider(application)
        val deviceDataSet = PlatformDeviceDataSet(
            application,
            AdvertisingClient(application),
            AppIdClient(application),
        )
        // One DeepLinkManager instance is given to both the action factory and the core, so they
        // share the same object.
        val deepLinkManager = DeepLinkManager()
        val actionFactory = PlatformActionFactory(
            sessionTracker = sessionTracker,
            deepLinkManager = deepLinkManager,
            context = application,
        )

        amplyCore = AmplySDK()
        // The public AmplyConfig is converted to the core's own AmplyConfig type, passing on only
        // appId and the two API keys.
        amplyCore.initialize(
            config = tools.amply.sdk.core.AmplyConfig(
                appId = config.appId,
                apiKeyPublic = config.apiKeyPublic,
                apiKeySecret = config.apiKeySecret,
            ),
            sessionTracker = sessionTracker,
            databaseBuilderProvider = databaseBuilderProvider,
            localStoreProvider = localStorageProvider,
            deviceDataset = deviceDataSet,
            actionFactory = actionFactory,
            deepLinkManager = deepLinkManager,
        )
    }

    fun track(event: String, properties: Map<String, Any> = emptyMap()) {
        amplyCore.trackEvent(event, properties)
    }

    fun registerDeepLinkListener(listener: DeepLinkListener) {
        amplyCore.registerDeepLinkListener(listener)
    }

    fun setSystemEventsListener(listener: SystemEventsListener) {
        amplyCore.setSystemEventsListener(listener)
    }

    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any?> {
        return amplyCore.getDataSetSnapshot(type)
    }

    /**
     * When the caller omits limit it defaults to 30; the value reaches the core unchanged.
     */
    suspend fun getRecentEvents(limit: Int = 30): List<EventInterface> {
        return amplyCore.getRecentEvents(limit)
    }
}
