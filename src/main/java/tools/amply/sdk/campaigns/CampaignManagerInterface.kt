package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface

/**
 * Interface for the campaign manager.
 * Handles fetching campaigns and activating them for events.
 */
interface CampaignManagerInterface {
    /**
     * Fetches the latest campaigns from the server.
     */
    suspend fun fetchCampaigns()

    /**
     * Returns the list of campaigns.
     */
    val campaigns: List<Campaign>

    /**
     * Activates a campaign for the given event, if any.
     */
    suspend fun activate(event: EventInterface, properties: Map<String, Any?>): Campaign?

    /**
     * Produces a map with device-related data.
     */
    suspend fun getDeviceData(): Map<String, Any?>

    /**
     * Produces a map with user-related data.
     */
    suspend fun getUserData(): Map<String, Any?>

    /**
     * Produces a map with session-related data.
     */
    suspend fun getSessionData(): Map<String, Any?>

    /**
     * Produces a map with data about triggered events.
     */
    suspend fun getTriggeredEventData(
        type: DataSetType.TriggeredEvent,
    ): Map<String, Any?>

    /**
     * Produces a map with data about events.
     */
    suspend fun getEventsData(
        type: DataSetType.Events,
    ): Map<String, Any?>
}
