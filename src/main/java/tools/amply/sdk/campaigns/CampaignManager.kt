/*
 * Turns loosely typed campaign maps from a CampaignsSource into Campaign objects, then, for each
 * incoming event, picks a campaign and runs one of its actions. fetchCampaigns must run first:
 * until it succeeds, activate finds no campaigns and returns null. activate works in stages. It
 * keeps the campaigns whose targeting rule passes, takes the first of those whose triggering rule
 * passes, and executes that campaign's first action whose rules do not reject. Rule inputs are
 * assembled per campaign by collectDataForDataSets, which reads counters and properties from the
 * LocalSessionGateway and the clock from TimeSyncManagerInterface. The public get*Data methods
 * build similar maps, but their counting rules differ in places.
 */
package tools.amply.sdk.campaigns

import kotlinx.coroutines.CancellationException
import tools.amply.sdk.actions.Action
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.rules.Rule
import tools.amply.sdk.storage.LocalSessionGateway
import tools.amply.sdk.time.TimeSyncManagerInterface
import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * Its only mutable state is the parsed campaign list: fetchCampaigns replaces it and activate
 * reads it.
 */
class CampaignManager(
    private val jsonLogicEvaluator: JsonLogicEvaluator = JsonLogicEvaluator,
    private val localSessionManager: LocalSessionGateway,
    private val actionFactory: ActionFactory,
    private val campaignsLoader: CampaignsSource,
    private val timeSyncManager: TimeSyncManagerInterface
) : CampaignManagerInterface {

    /**
     * Starts empty, so activate returns null before the first fetch. The list is only ever
     * reassigned as a whole.
     */
    override var campaigns: List<Campaign> = emptyList()
        private set

    override suspend fun fetchCampaigns() {
        // Nothing here catches a failure from the loader, so a throwing load leaves the previous
        // list in place.
        val campaignMaps = campaignsLoader.loadCampaigns()
        // Bad entries are dropped one at a time, because parseCampaign returns null for each, so
        // one malformed campaign does not empty the whole list.
        campaigns = campaignMaps.mapNotNull { parseCampaign(it) }
    }

    override suspend fun activate(event: EventInterface, properties: Map<String, Any?>): Campaign? {
        // This local shadows the property. Data is collected separately for every campaign, so
        // storage is queried again per campaign. A campaign without targeting gets an empty
        // data-set list and passes.
        val campaigns = campaigns.filter { campaign ->
            val targetingDataSets = campaign.targeting?.dataSets
                ?: listOf()
            val dataForTargeting = collectDataForDataSets(event, properties, targetingDataSets)
            checkTargeting(campaign, dataForTargeting)
        }

        // List order decides the winner. The data sets of all triggers are merged and
        // de-duplicated by equality. A campaign with no triggers never matches, because
        // checkTriggering uses any().
        val eventCampaign = campaigns.firstOrNull { campaign ->
            val triggeringDataSets = campaign.triggering
                .map { it.dataSets }
                .flatten()
                .distinctBy { it }
            val dataForTriggering = collectDataForDataSets(event, properties, triggeringDataSets)
            checkTriggering(campaign, dataForTriggering)
        } ?: return null

        // parseAction always builds actions with null rules, and null != false is true, so the
        // first parsed action is chosen. An action whose rules return false is skipped in favour
        // of the next. At most one action executes.
        val action = eventCampaign.actions.firstOrNull { action ->
            val dataForAction = collectDataForDataSets(event, properties, action.dataSets)
            action.rules?.evaluate(dataForAction) != false
        }.also { action ->
            action?.execute()
        }

        // A campaign that matched but has no eligible action is reported as null, the same as no
        // match at all.
        return if (action != null) eventCampaign else null
    }

    override suspend fun getDeviceData(): Map<String, Any?> {
        val props = localSessionManager.getAllProperties().toMutableMap()
        // A stored nowTs overrides the synced clock; the clock is only used when none is stored.
        if (props.containsKey("nowTs")) return props
        props["nowTs"] = timeSyncManager.now()
        return props
    }

    override suspend fun getUserData(): Map<String, Any?> {
        // User data is always an empty map, matching the "@user" entry built in
        // collectDataForDataSets.
        return mapOf()
    }

    override suspend fun getSessionData(): Map<String, Any?> {
        val sessionsCount = localSessionManager.sessionsCount()
        return mapOf("counter" to sessionsCount)
    }

    override suspend fun getTriggeredEventData(type: DataSetType.TriggeredEvent): Map<String, Any?> {
        // Without an event name there is nothing to count, so the result is empty.
        val eventName = type.eventName ?: return mapOf()
        val attributes = type.params.associate { it.name to it.value }
        // With no params the name-only overloads are used; otherwise counts are limited to events
        // matching the params.
        val globalCounter = if (attributes.isEmpty()) {
            localSessionManager.getEventsCount(eventName)
        } else {
            localSessionManager.getEventsCount(eventName, attributes)
        }
        val sessionCounter = if (attributes.isEmpty()) {
            localSessionManager.getEventsCountInSession(eventName)
        } else {
            localSessionManager.getEventsCountInSession(eventName, attributes)
        }
        // Both counters are always computed, and countStrategy only picks which one becomes
        // "counter". Example: SESSION with global 7 and session 2 gives counter 2, globalCounter
        // 7, sessionCounter 2.
        val counter = when (type.countStrategy) {
            DataSetType.TriggeredEvent.CountStrategy.GLOBAL -> globalCounter
            DataSetType.TriggeredEvent.CountStrategy.SESSION -> sessionCounter
        }
        // "type" defaults to "custom" and is replaced below only when a recent event with this
        // name is found.
        val result = mutableMapOf(
            "name" to eventName,
            "counter" to counter,
            "params" to attributes.map { mapOf("name" to it.key, "value" to it.value) },
            "type" to "custom",
            "countStrategy" to type.countStrategy.name.lowercase()
        )
        result["globalCounter"] = globalCounter
        result["sessionCounter"] = sessionCounter

        // Only the 20 events returned by getRecentEvents(20) are searched. If none matches,
        // lastTriggeredTs is absent and type stays "custom".
        val recentEvent = localSessionManager.getRecentEvents(20).firstOrNull { it.name == eventName }
        if (recentEvent != null) {
            result["lastTriggeredTs"] = recentEvent.timestamp
            result["type"] = recentEvent.type.toString()
        }

        return result
    }

    override suspend fun getEventsData(type: DataSetType.Events): Map<String, Any?> {
        // Explicit definitions win. Otherwise definitions come from recent events, de-duplicated
        // by name keeping the first, with no params, so the name-only counts apply.
        val seedEvents = if (type.data.isNotEmpty()) {
            type.data
        } else {
            localSessionManager.getRecentEvents(20).map {
                DataSetType.Events.Event(name = it.name, type = it.type, params = emptyList())
            }.distinctBy { it.name }
        }
        val result = seedEvents.map { eventDefinition ->
            val attributes = eventDefinition.params.associate { it.name to it.value }
            val globalCounter = if (attributes.isEmpty()) {
                localSessionManager.getEventsCount(eventDefinition.name)
            } else {
                localSessionManager.getEventsCount(eventDefinition.name, attributes)
            }
            val sessionCounter = if (attributes.isEmpty()) {
                localSessionManager.getEventsCountInSession(eventDefinition.name)
            } else {
                localSessionManager.getEventsCountInSession(eventDefinition.name, attributes)
            }
            // Here "counter" is always the global count, unlike getTriggeredEventData, where it
            // follows countStrategy.
            mapOf(
                "name" to eventDefinition.name,
                "type" to eventDefinition.type.toString(),
                "counter" to globalCounter,
                "sessionCounter" to sessionCounter,
                "params" to attributes.map { mapOf("name" to it.key, "value" to it.value) }
            )
        }
        return mapOf("data" to result)
    }

    private fun checkTargeting(campaign: Campaign, datasets: Map<String, Any>): Boolean {
        // A campaign without targeting is open to every event.
        val targeting = campaign.targeting ?: return true
        return targeting.rules.evaluate(datasets)
    }

    private fun checkTriggering(campaign: Campaign, datasets: Map<String, Any>): Boolean {
        // An empty triggering list yields false.
        return campaign.triggering.any { triggering ->
            triggering.rules.evaluate(datasets)
        }
    }

    private fun parseCampaign(campaignMap: Map<String, Any>): Campaign? {
        // The casts below are unchecked on element types. A bad element fails later with an
        // exception, which the catch turns into a dropped campaign. A missing or non-string id or
        // name also drops it.
        return try {
            val id = campaignMap["id"] as? String ?: return null
            val name = campaignMap["name"] as? String ?: return null

            val actions = (campaignMap["actions"] as? List<Map<String, Any>>)
                ?.mapNotNull { parseAction(it) } ?: emptyList()

            // Targeting may be a single map or a list; from a list only the first element is used,
            // and it must be a map.
            val targeting = when (val target = campaignMap["targeting"]) {
                is Map<*, *> -> parseTargeting(target as Map<String, Any>)
                is List<*> -> {
                    (target.firstOrNull() as? Map<String, Any>)?.let { parseTargeting(it) }
                }
                else -> null
            }

            // Triggers that lack a rules map, or have an unusable data-set shape, are dropped from
            // the list.
            val triggering = (campaignMap["triggering"] as? List<Map<String, Any>>)?.mapNotNull {
                parseTriggering(it)
            } ?: emptyList()

            Campaign(
                id = id,
                name = name,
                actions = actions,
                targeting = targeting,
                triggering = triggering
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun parseAction(actionMap: Map<String, Any>): Action? {
        val id = actionMap["id"] as? String ?: return null
        val type = actionMap["type"] as? String ?: return null
        // A non-map data value becomes an empty map rather than rejecting the action.
        val data = actionMap["data"] as? Map<String, Any?> ?: emptyMap()

        return actionFactory.createAction(
            id = id,
            type = type,
            rules = null,
            dataSets = emptyList(),
            data = data
        )
    }

    private fun parseTargeting(targetingMap: Map<String, Any>): Targeting? {
        // Without a rules map there is no targeting, and the campaign is then treated as
        // untargeted.
        val rulesMap = targetingMap["rules"] as? Map<String, Any> ?: return null

        val dataSetContexts = targetingMap["dataSetContexts"]

        // Data sets come either as a list of names or as a map of name to config. Names that
        // DataSetType.fromString rejects are dropped. Any other shape, including a missing key,
        // yields null targeting.
        val dataSets = when (dataSetContexts) {
            is List<*> -> {
                dataSetContexts.mapNotNull { it as? String }
                    .mapNotNull { DataSetType.fromString(it) }
            }
            is Map<*, *> -> {
                dataSetContexts.entries.mapNotNull { (key, value) ->
                    val k = key as? String ?: return@mapNotNull null
                    // A config that is not a map is passed as an empty map.
                    val v = value as? Map<String, Any?> ?: emptyMap()
                    DataSetType.fromString(k, v)
                }
            }
            else -> return null
        }

        val rule = Rule(dataSets, rulesMap, jsonLogicEvaluator)
        // Only the map form is kept raw; the list form gives null here.
        val dataSetContextsMap = dataSetContexts as? Map<String, Any?>
        
        return Targeting(rule, dataSets, dataSetContextsMap)

    }

    private fun parseTriggering(triggeringMap: Map<String, Any>): Triggering? {
        val rulesMap = triggeringMap["rules"] as? Map<String, Any> ?: return null
        // "dataSets" takes precedence, "dataSetContexts" is the fallback key
        val dataSetContexts = triggeringMap.let {
            // Only null falls through, so a present but empty "dataSets" still wins over
            // "dataSetContexts".
            it["dataSets"] ?: it["dataSetContexts"]
        }

        // As in parseTargeting, a missing or unusable shape returns null, so the trigger is
        // dropped.
        val dataSets = when (dataSetContexts) {
            is List<*> -> {
                dataSetContexts.mapNotNull { it as? String }
                    .mapNotNull { DataSetType.fromString(it) }
            }
            is Map<*, *> -> {
                dataSetContexts.entries.mapNotNull { (key, value) ->
                    val k = key as? String ?: return@mapNotNull null
                    val v = value as? Map<String, Any?> ?: emptyMap()
                    DataSetType.fromString(k, v)
                }
            }
            else -> return null
        }

        val rule = Rule(dataSets, rulesMap, jsonLogicEvaluator)
        val dataSetContextsMap = dataSetContexts as? Map<String, Any?>
        
        return Triggering(rule, dataSets, dataSetContextsMap)
    }

    private suspend fun collectDataForDataSets(
        event: EventInterface,
        eventProperties: Map<String, Any?>,
        dataSets: List<DataSetType>
    ): Map<String, Any> {
        // Each data-set kind writes one fixed key. Two data sets of the same kind overwrite each
        // other, and the last one wins.
        val result = mutableMapOf<String, Any>()
        for (dataSet in dataSets) {
            when (dataSet) {
                DataSetType.Device -> {
                    // Same nowTs precedence as getDeviceData.
                    val props = localSessionManager.getAllProperties().toMutableMap()
                    if (!props.containsKey("nowTs")) {
                        props["nowTs"] = timeSyncManager.now()
                    }
                    result["@device"] = props
                }
                DataSetType.User -> {
                    result["@user"] = mapOf<String, Any>()
                }
                DataSetType.Session -> {
                    result["@session"] = mapOf<String, Any>(
                        "counter" to localSessionManager.sessionsCount()
                    )
                }
                is DataSetType.TriggeredEvent -> {
                    // The count uses the current event's name filtered by this data set's params,
                    // while "params" lists the event's properties instead.
                    val params = dataSet.params.associate { it.name to it.value }
                    val eventCount = when (dataSet.countStrategy) {
                        // Unlike getTriggeredEventData, the filtered overload is called even when
                        // params is empty.
                        DataSetType.TriggeredEvent.CountStrategy.GLOBAL -> localSessionManager.getEventsCount(event.name, params)
                        DataSetType.TriggeredEvent.CountStrategy.SESSION -> localSessionManager.getEventsCountInSession(event.name, params)
                    }
                    val triggeredEventDataset = mutableMapOf<String, Any>(
                        "name" to event.name,
                        "counter" to eventCount,
                        "params" to eventProperties.map { mapOf("name" to it.key, "value" to it.value) },
                        "type" to event.type.name.lowercase()
                    )
                    // lastTriggeredTs comes only from the properties passed with the event, never
                    // from storage.
                    eventProperties["lastTriggeredTs"]?.let { triggeredEventDataset["lastTriggeredTs"] = it }
                    result["@triggeredEvent"] = triggeredEventDataset
                }
                is DataSetType.Events -> {
                    // Counting failures produce an empty list instead of aborting activation, but
                    // cancellation is rethrown. Only global counts are used here.
                    val eventsData = try {
                        dataSet.data.map { eventDef ->
                            val params = eventDef.params.associate { it.name to it.value }
                            val count = if (params.isEmpty()) {
                                localSessionManager.getEventsCount(eventDef.name)
                            } else {
                                localSessionManager.getEventsCount(eventDef.name, params)
                            }
                            mapOf(
                                "name" to eventDef.name,
                                "counter" to count,
                                "params" to params.map { mapOf("name" to it.key, "value" to it.value) },
                                "type" to eventDef.type.name.lowercase()
                            )
                        }
                    } catch (t: Throwable) {
                        // A cancelled activation stays cancelled.
                        if (t is CancellationException) throw t
                        println(t.message)
                        emptyList()
                    }
                    // The "@events" key is set even when the list is empty, so rules always find
                    // it.
                    result["@events"] = mapOf("data" to eventsData)
                }
            }
        }
        // A key appears only for data sets that were requested, so rules referencing others see
        // them missing.
        return result
    }
}
