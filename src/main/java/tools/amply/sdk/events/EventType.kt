/*
 * Event kinds; @events configs match them by name ignoring case, defaulting to CUSTOM.
 */
package tools.amply.sdk.events

enum class EventType {
    CUSTOM,
    SYSTEM,
}
