package tools.amply.sdk.session

import tools.amply.sdk.events.EventInterface

/**
 * Queues events that arrive while no session is READY and replays them, in order, through the
 * manager once one is.
 */
internal class PendingInfoManager(
    private val sessionManager: SessionManager,
) {
    // Guarded by itself: events are added from any thread and replayed from the session scope.
    private val pendingEvents = ArrayList<EventInterface>()

    /**
     * Called before a session is created. Events queued earlier (e.g. SdkInitialized, tracked
     * before any session) are kept for it.
     */
    fun init() {
        // Nothing to reset.
    }

    fun addEvent(event: EventInterface) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
        }
    }

    /**
     * The queue is emptied before replaying, so an event the manager queues again (the session is
     * no longer active) waits for the next READY.
     */
    fun applyPending() {
        val events = synchronized(pendingEvents) {
            pendingEvents.toList().also { pendingEvents.clear() }
        }
        events.forEach { sessionManager.event(it) }
    }

    fun clear() {
        synchronized(pendingEvents) {
            pendingEvents.clear()
        }
    }
}
