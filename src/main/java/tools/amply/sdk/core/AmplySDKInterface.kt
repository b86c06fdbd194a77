/*
 * Public contract of the SDK: one initialize call that takes the config and platform-supplied
 * providers, followed by event tracking, listener registration and read-only queries over recent
 * events and data sets.
 */
package tools.amply.sdk.core

import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.LocalStoreProvider

interface AmplySDKInterface {
    fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset:DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    )
    /**
     * properties defaults to empty, and these defaults also apply when calling through AmplySDK.
     */
    fun trackEvent(eventName: String, properties: Map<String, Any?> = emptyMap())
    fun trackSystemEvent(eventName: String, properties: Map<String, Any?> = emptyMap())
    fun getSessionManager(): SessionManager

    fun registerDeepLinkListener(listener: DeepLinkListener)

    fun setSystemEventsListener(listener: SystemEventsListener)

    /**
     * The limit defaults to 30 when the caller omits it.
     */
    suspend fun getRecentEvents(limit: Int = 30): List<EventInterface>

    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any?>

    companion object {
        // Returns a new AmplySDK on each call; nothing here keeps a shared instance.
        fun create(): AmplySDKInterface = AmplySDK()
        // Fixed version string held as a compile-time constant.
        const val VERSION = "1.0.0"
    }
}
