package tools.amply.sdk.session

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener

/**
 * Every public call launches work on this scope and returns at once. Progress is published through
 * state: INITIALIZATION, then READY, then FINISHED after stop.
 */
class Session(
    private val campaignManager: CampaignManagerInterface,
    private val sessionTracker: SessionTrackingGateway,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
): SessionHandle, CoroutineScope {

    private val state = MutableStateFlow(AmSessionState.EMPTY)

    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the scope or its sibling
     * coroutines.
     */
    private val job = SupervisorJob()

    private lateinit var config: AmplyConfig

    /**
     * Holds only the latest spot refused while not READY. A newer one replaces it.
     */
    private var pendingSpot: EventInterface? = null


    override var isActivationsEnabled: Boolean = true

    /**
     * When [field] is non-null, any deliveries already queued by [dispatchSystemEvent] are
     * drained into [field] via [drainPendingSystemEvents].
     */
    override var systemEventsListener: SystemEventsListener? = null
        set(listener) {
            field = listener
            if (listener != null) {
                launch { drainPendingSystemEvents(listener) }
            }
        }

    // Holds deliveries built by dispatchSystemEvent when systemEventListener is null.
    // Drained in order when the listener becomes non-null.
    private val pendingSystemEvents = ArrayDeque<EventInterface>()

    // Guards pendingSystemEvents against concurrent enqueue and drain.
    private val pendingSystemEventsMutex = Mutex()

    private val isReady: Boolean
        get() = sessionState == AmSessionState.READY

    private val allowActivation: Boolean
        get() = isReady

    /*
        Public section
     */

    override val sessionState: AmSessionState
        get() = state.value

    override val stateSubscription: StateFlow<AmSessionState>
        get() = state
    
    /**
     * Every launch here runs on dispatcher (IO by default) under job.
     */
    override val coroutineContext: CoroutineContext
        get() = dispatcher + job

    /**
     * Config is assigned before init launches its coroutine.
     */
    override fun start(config: AmplyConfig) {
        this.config = config
        init()
    }

    fun update() {
        launch {
            // Readiness is checked when the coroutine runs, not when update is called.
            if (isReady) {
                try {
                    sessionTracker.updateSession()
                } catch (exception: Exception) {

                }
            }
        }
    }

    override fun mayStop() {
        launch {
            try {
                sessionTracker.mayStop()
            } catch (exception: Exception) {

            }
        }

    }

    override fun stop() {
        launch {
            try {
                sessionTracker.stopSession()
            } catch (exception: Exception) {

            }
            // Reached even when stopSession throws, because that exception is caught above.
            setState(AmSessionState.FINISHED)
        }
    }

    fun activate(spot: EventInterface) {
        launch {
            actorProcessor(spot)
        }
    }

    override fun event(event: EventInterface) {
        launch {
            // When the tracker returns false or throws, the event is neither dispatched nor
            // activated.
            if (!eventInternal(event)) return@launch

            when (event.type) {
                EventType.SYSTEM -> {
                    // SYSTEM events are dispatched as-is to subscribers.
                    dispatchSystemEvent(event)
                }
                // CUSTOM events are wrapped in an EventTriggered system event:
                EventType.CUSTOM -> {
                    dispatchSystemEvent(
                        Event(
                            name = "EventTriggered",
                            timestamp = Clock.System.now().toEpochMilliseconds(),
                            properties = mapOf(
                                "sourceEvent" to event.name,
                                "properties" to event.properties,
                            ),
                            type = EventType.SYSTEM,
                        )
                    )
                }
            }

            // Runs in its own coroutine, so this one does not wait for the activation.
            activate(event)
            println("Event processing succeed: $event")
        }
    }

    fun activatePending(spot: String)
    {
    }

    fun actionDismissed() {
        // Return to READY so spots can be activated again.
        launch {
            setState(AmSessionState.READY)
        }
    }

    /*
        Private section
     */

    private fun init() {
        launch {
            // While in this state, activate stores spots in pendingSpot instead of running them.
            setState(AmSessionState.INITIALIZATION)

            // Start the tracking session; failures are ignored.
            try {
                sessionTracker.startSession()
            } catch (exception: Exception) {

            }

            // Fetch config
            event(
                Event(
                    name = "ConfigFetchStarted",
                    properties = emptyMap(),
                    type = EventType.SYSTEM,
                ))

            // A failed fetch is captured rather than thrown, so the session still reaches READY
            // and reports success = false.
            val fetchResult = runCatching { campaignManager.fetchCampaigns() }

            event(
                Event(
                    name = "ConfigFetchFinished",
                    properties = mapOf(
                        "campaignCount" to campaignManager.campaigns.count(),
                        "success" to fetchResult.isSuccess,
                    ),
                    type = EventType.SYSTEM,
                ))

            // Start events batching
            sessionTracker.startEventsBatching()

            // An exception from startEventsBatching ends this coroutine before READY is set.
            setState(AmSessionState.READY)
        }
    }

    private suspend fun actorProcessor(spot: EventInterface)
    {
        if (allowActivation) {
            try {
                activateInternal(spot)
            } catch (exception: Exception) {

            }
        } else {
            processNotReadyState(spot)
        }
    }
    
    /**
     * Only this spot is kept. A spot stored earlier is overwritten.
     */
    private fun processNotReadyState(spot: EventInterface)
    {
        println("Session in not ready to activation - event ignored: $spot")
        // Save the spot as pending - it will be activated when the session becomes ready. Under
        // the lock setState holds, so a session that became READY since the check runs it now.
        synchronized(this) {
            if (isReady) activate(spot) else pendingSpot = spot
        }
    }

    private suspend fun eventInternal(event: EventInterface): Boolean
    {
        var result = false
        try {
            result = sessionTracker.event(event)
        } catch (exception: Exception) {
            println("Event processing error: $exception")
        }

        return result
    }

    private suspend fun activateInternal(spot: EventInterface)
    {
        println("\n#########################################################################")
        println("Activation started: $spot")

        // When disabled, the spot is consumed and not stored as pending.
        if (!isActivationsEnabled) {
            println("Activation disabled")
        } else {
            // CampaignShown goes through event() like any other event: it is tracked, dispatched
            // and then passed to activate.
            campaignManager.activate(spot, spot.properties)?.let { campaign ->
                event(
                    Event(
                        name = "CampaignShown",
                        timestamp = Clock.System.now().toEpochMilliseconds(),
                        properties = mapOf("source" to spot.name, "campaignId" to campaign.id),
                        type = EventType.SYSTEM,
                    )
                )
            }
        }
    }

    private suspend fun setState(state: AmSessionState)
    {
        // The state is set first, so the relaunched pending activation sees READY when it checks
        // allowActivation. The lock keeps a spot being stored from racing this.
        synchronized(this) {
            this.state.value = state
            // Activate the pending spot if the session is ready and there is one
            if (state == AmSessionState.READY && pendingSpot != null) {
                activate(pendingSpot!!)
                // The launched coroutine already holds the spot, so clearing the field here does
                // not affect it.
                pendingSpot = null
            }
        }
    }

    /*
        SystemEventsListener delivery
     */

    // Delivers directly when a listener is set, otherwise queues the event. The listener is read
    // under the drain's lock, so an event is never queued after a drain has ended.
    private suspend fun dispatchSystemEvent(event: EventInterface) {
        pendingSystemEventsMutex.withLock {
            systemEventsListener.also { if (it == null) pendingSystemEvents.addLast(event) }
        }?.onEvent(event)
    }

    private suspend fun drainPendingSystemEvents(listener: SystemEventsListener) {
        while (true) {
            // Only removal happens under the lock. Delivery stays outside, so a listener that
            // causes new dispatches does not block on this non-reentrant Mutex.
            val deliver = pendingSystemEventsMutex.withLock {
                if (pendingSystemEvents.isEmpty()) null
                else pendingSystemEvents.removeFirst()
            }
            deliver ?: return
            listener.onEvent(deliver)
        }
    }
}
