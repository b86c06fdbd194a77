/*
 * Connects a tracker's numeric lifecycle codes to a session object built by an injectable factory,
 * and republishes that session's state through a StateFlow. init must run first: it stores the
 * config and subscribes to the tracker. START builds and starts a new session, MAY_STOP forwards
 * to it, and STOP detaches and finishes it. Events go straight to the session while it is READY or
 * ACTIVATED and are otherwise queued in pendingInfoManager, which is replayed on READY and cleared
 * on FINISHED by the latest subscription. All coroutines run on the given scope, which defaults to
 * IO with a supervisor job.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener

/**
 * Manager for the local session object
 */
class SessionManager(
    private val campaignManager: CampaignManagerInterface,
    private val sessionTracker: SessionTracker,
    private val amplySessionTracker: SessionTrackingGateway,
    private val sessionFactory: (
        CampaignManagerInterface,
        SessionTrackingGateway,
        SystemEventsListener?
    ) -> SessionHandle = { manager, tracker, listener ->
        Session(manager, tracker).apply {
            systemEventsListener = listener
        }
    },
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    // startSession reads this, so a START arriving before init throws
    // UninitializedPropertyAccessException.
    lateinit var config: AmplyConfig

    // Points only to the collector of the most recently started session. A FINISHED handler
    // compares it with its own job, so an older session cannot clear a newer one's state.
    internal var sessionSubscriptionJob: Job? = null

    internal val pendingInfoManager: PendingInfoManager = PendingInfoManager(this)

    internal val internalState = MutableStateFlow(AmSessionState.EMPTY)

    private var previousSessionState: PreviousSessionState? = null

    val state: StateFlow<AmSessionState>
        get() = internalState

    /** Optional listener for system events. */
    private var systemEventsListener: SystemEventsListener? = null

    /** Public access to current active session. */
    var session: SessionHandle? = null
        private set

    // With no session this reads false and a write is silently dropped.
    var enabled: Boolean
        get() = session?.isActivationsEnabled ?: false
        set(value) {
            session?.isActivationsEnabled = value
        }

    fun init(config: AmplyConfig) {
        this.config = config

        // Reacts to the tracker's numeric state codes
        sessionTracker.state().onEach { state ->
            when (state) {
                SessionTracker.START -> startSession()
                SessionTracker.MAY_STOP -> sessionMayStop()
                SessionTracker.STOP -> stopSession()
                else -> {
                    // do nothing
                }
            }
        }.launchIn(scope)
    }

    fun event(event: EventInterface) {
        processEventInternal(event)
    }

    /** Registers the system events listener. */
    fun setSystemEventListener(listener: SystemEventsListener) {
        systemEventsListener = listener
        // The current session gets the listener now. startSession passes the stored copy to
        // sessions built later.
        session?.systemEventsListener = listener
    }

    private fun isSessionActive(): Boolean {
        val state = session?.sessionState
        return state == AmSessionState.READY || state == AmSessionState.ACTIVATED
    }

    private fun processEventInternal(event: EventInterface) {
        // Any other state, including no session at all, sends the event to the pending queue.
        if (isSessionActive()) {
            session?.event(event)
        } else {
            pendingInfoManager.addEvent(event)
        }
    }

    private fun startSession() {
        pendingInfoManager.init()

        session = sessionFactory(campaignManager, amplySessionTracker, systemEventsListener)
        session!!.start(config)

        listenActiveSessionState()

        // This goes through event(), so it is queued unless the new session already reports READY
        // or ACTIVATED right after start.
        event(Event("SessionStarted", properties = emptyMap(), type = EventType.SYSTEM))
    }

    private fun listenActiveSessionState() {
        // The previous job is not cancelled here. Its collector keeps running until its own
        // session reports FINISHED.
        sessionSubscriptionJob = scope.launch {
            session?.stateSubscription?.collect { currentSessionState ->
                internalState.value = currentSessionState
                when (currentSessionState) {
                    AmSessionState.READY -> pendingInfoManager.applyPending()
                    AmSessionState.FINISHED -> {
                        // A newer session, started before this one finished, keeps its pending
                        // events and its job.
                        if (sessionSubscriptionJob == coroutineContext.job) {
                            pendingInfoManager.clear()
                            sessionSubscriptionJob = null
                        }

                        // Ends this collector coroutine, so nothing is collected after FINISHED.
                        cancel()
                    }

                    else -> {
                        // nothing
                    }
                }
            }
        }
    }

    private fun sessionMayStop() {
        session?.mayStop()
    }

    /**
     * Stops and removes session object
     */
    private fun stopSession() {
        val stoppingSession = session
        // The field is cleared first, so events arriving from now on are queued rather than sent
        // to the stopping session. SessionFinished is delivered directly to the stopping session,
        // bypassing the active-state check.
        session = null
        stoppingSession?.event(Event("SessionFinished", properties = emptyMap(), type = EventType.SYSTEM))
        stoppingSession?.stop()
    }
}
