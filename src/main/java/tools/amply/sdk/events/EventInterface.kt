/*
 * What listeners read from a tracked event: name, time, properties and type.
 */
package tools.amply.sdk.events

interface EventInterface {
    val name: String
    val timestamp: Long
    val properties: Map<String, Any?>
    val type: EventType
}
