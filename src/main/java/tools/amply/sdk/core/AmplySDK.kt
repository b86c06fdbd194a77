/*
 * Wires together the SDK's managers and serves as the entry point for events, recent-event
 * queries, listeners and data-set snapshots. initialize builds the security manager and API client
 * and registers the time-sync manager with Time. It then creates the database-backed session
 * storage, local session manager, campaign loader, campaign manager and session manager, in that
 * order, since each needs the ones before it. After that, every tracked event flows through the
 * session manager, while snapshot requests go to the campaign manager. initialize must run before
 * any other method, because most state lives in lateinit fields.
 */
package tools.amply.sdk.core

import kotlinx.datetime.Clock
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.campaigns.CampaignManager
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.campaigns.CampaignsLoader
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.network.ApiClient
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.security.SecurityManager
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.AmplySessionTracker
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.Time
import tools.amply.sdk.time.TimeSyncManager
import tools.amply.sdk.time.TimeSyncManagerInterface

class AmplySDK: AmplySDKInterface {

    private lateinit var sessionManager: SessionManager
    private lateinit var deepLinkManager: DeepLinkManager
    /**
     * Nullable mirror of apiClient, assigned in initialize; getDataSetSnapshot treats null as not
     * yet initialized.
     */
    private var apiClientInternal: ApiClientInterface? = null
    private lateinit var localSessionManager: LocalSessionManager

    override fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset: DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    ) {
        this.config = config
        this.deepLinkManager = deepLinkManager

        securityManager = SecurityManager(config)
        apiClient = ApiClient(config, securityManager)
        apiClientInternal = apiClient

        timeSyncManager = TimeSyncManager(localStoreProvider)
        // Hands the time-sync manager to Time so code outside this class reaches the same
        // instance.
        Time.setManager(timeSyncManager)

        // Any failure here is printed and thrown on to the caller, since the SDK can't work with
        // sessionManager, campaignManager or localSessionManager left unset.
        try {

            val database = getAppDatabase(databaseBuilderProvider.provide())
            val sessionStorage = SessionStorage(database, deviceDataset.getAppVersionName())
            localSessionManager = LocalSessionManager(
                sessionStorage = sessionStorage,
                localStoreProvider = localStoreProvider,
                deviceDataSet = deviceDataset,
                config = config
            )
            // Builds the internal tracker from local sessions, the API client and synced time; it
            // goes to SessionManager alongside the host's own tracker.
            val amplySessionTracker = AmplySessionTracker(localSessionManager, apiClient, timeSyncManager)

            val campaignsLoader = CampaignsLoader(
                apiClient = apiClient,
                localStoreProvider = localStoreProvider
            )

            // The first constructor parameter keeps its default value.
            campaignManager = CampaignManager(
                localSessionManager = localSessionManager,
                actionFactory = actionFactory,
                campaignsLoader = campaignsLoader,
                timeSyncManager = timeSyncManager
            )

            // init(config) runs right after construction, before the SdkInitialized event below is
            // sent.
            sessionManager = SessionManager(campaignManager, sessionTracker, amplySessionTracker)
            sessionManager.init(config)

        } catch (e: Throwable) {
            println(e)
            throw e
        }


        // The startup event goes through sessionManager, so it is only sent once that field has
        // been set.
        if(this::sessionManager.isInitialized) {
            trackSystemEvent("SdkInitialized")
        }

    }

    override fun trackEvent(
        eventName: String,
        properties: Map<String, Any?>
    ) {
        // Timestamps use the device clock in epoch milliseconds, not the time-sync manager. Before
        // initialize, sessionManager is unset and this call throws
        // UninitializedPropertyAccessException.
        val timestamp = Clock.System.now().toEpochMilliseconds()
        val event = Event(eventName, timestamp, properties, EventType.CUSTOM)
        sessionManager.event(event)
    }

    override fun trackSystemEvent(
        eventName: String,
        properties: Map<String, Any?>
    ) {
        val timestamp = Clock.System.now().toEpochMilliseconds()
        // Same as trackEvent except the event is tagged SYSTEM, which is how SdkInitialized is
        // sent.
        val event = Event(eventName, timestamp, properties, EventType.SYSTEM)
        sessionManager.event(event)
    }

    override fun getSessionManager(): SessionManager { return sessionManager }

    override suspend fun getRecentEvents(limit: Int): List<EventInterface> {
        return localSessionManager.getRecentEvents(limit)
    }

    override fun registerDeepLinkListener(listener: DeepLinkListener) {
        deepLinkManager.registerDeepLinkListener(listener)
    }

    override fun setSystemEventsListener(listener: SystemEventsListener) {
        sessionManager.setSystemEventListener(listener)
    }

    override suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any?> {
        // error() throws IllegalStateException with this message when initialize has not set the
        // API client.
        if (apiClientInternal == null) error("SDK not initialized. Call initialize() first.")
        // This when is the return value, so it must cover every DataSetType. The three plain cases
        // match fixed values, while TriggeredEvent and Events are subtypes passed whole so their
        // own data reaches the campaign manager.
        return when (type) {
            DataSetType.Device ->   campaignManager.getDeviceData()
            DataSetType.User ->     campaignManager.getUserData()
            DataSetType.Session ->  campaignManager.getSessionData()
            is DataSetType.TriggeredEvent -> {
                campaignManager.getTriggeredEventData(type)
            }
            is DataSetType.Events -> campaignManager.getEventsData(type)
        }
    }

    /**
     * These lateinit fields are filled in initialize; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var campaignManager: CampaignManagerInterface
    private lateinit var apiClient: ApiClientInterface

    private lateinit var config: AmplyConfig
    private lateinit var securityManager: SecurityManagerInterface
    private lateinit var timeSyncManager: TimeSyncManagerInterface

}
