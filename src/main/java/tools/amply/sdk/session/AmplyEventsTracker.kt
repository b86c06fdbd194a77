package tools.amply.sdk.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.database.entity.EventWithAttributes

/**
 * Stores events locally and, between start() and stop(), sends the not-reported ones through the
 * gateway every intervalMs.
 */
internal class AmplyEventsTracker(
    private val local: LocalSessionManager,
    private val gateway: SessionTrackingGateway,
    private val intervalMs: Long = 10_000L,
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var batchingJob: Job? = null

    /**
     * Returns false when the event could not be stored, e.g. with no session started.
     */
    suspend fun save(event: EventInterface): Boolean =
        try {
            local.saveEvent(event)
            true
        } catch (e: Exception) {
            println("Saving event error: $e")
            false
        }

    suspend fun events(): List<EventWithAttributes> = local.getNotReportedEventsInSession()

    /**
     * Does nothing while a batching loop is already running.
     */
    @Synchronized
    fun start() {
        if (batchingJob?.isActive == true) return

        batchingJob = scope.launch {
            while (isActive) {
                delay(intervalMs)
                try {
                    gateway.updateEvents()
                } catch (e: Exception) {
                    println("Events batching error: $e")
                }
            }
        }
    }

    @Synchronized
    fun stop() {
        batchingJob?.cancel()
        batchingJob = null
    }
}
