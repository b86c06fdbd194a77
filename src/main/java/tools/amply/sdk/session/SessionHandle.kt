package tools.amply.sdk.session

import kotlinx.coroutines.flow.StateFlow
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener

/**
 * The session as SessionManager sees it; Session is the implementation its factory creates.
 */
interface SessionHandle {
    var isActivationsEnabled: Boolean
    var systemEventsListener: SystemEventsListener?

    val sessionState: AmSessionState
    val stateSubscription: StateFlow<AmSessionState>

    fun start(config: AmplyConfig)
    fun event(event: EventInterface)
    fun mayStop()
    fun stop()
}
