/*
 * Callback handed system events, one per call, through setSystemEventsListener.
 */
package tools.amply.sdk.events

fun interface SystemEventsListener {
    fun onEvent(event: EventInterface)
}
