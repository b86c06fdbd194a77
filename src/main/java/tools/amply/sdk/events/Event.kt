/*
 * An event record whose timestamp defaults to the current epoch milliseconds when constructed.
 */
package tools.amply.sdk.events

import kotlinx.datetime.Clock

data class Event(
    override val name: String,
    override val timestamp: Long = Clock.System.now().toEpochMilliseconds(),
    override val properties: Map<String, Any?>,
    override val type: EventType,
) : EventInterface
