package tools.amply.sdk.datasets

import tools.amply.sdk.events.EventType

/**
 * A data set a campaign rule reads, named in rules by its key (`@device`, `@user`, `@session`,
 * `@triggeredEvent`, `@events`).
 */
sealed class DataSetType {

    data object Device : DataSetType()

    data object User : DataSetType()

    data object Session : DataSetType()

    /**
     * eventName null means no event is configured; params narrow the counted events.
     */
    data class TriggeredEvent(
        val eventName: String?,
        val params: List<Param>,
        val countStrategy: CountStrategy,
    ) : DataSetType() {
        enum class CountStrategy {
            GLOBAL,
            SESSION,
        }
    }

    data class Events(val data: List<Event>) : DataSetType() {
        data class Event(
            val name: String,
            val type: EventType,
            val params: List<Param>,
        )
    }

    data class Param(val name: String, val value: Any)

    companion object {
        private const val DEVICE = "@device"
        private const val USER = "@user"
        private const val SESSION = "@session"
        private const val TRIGGERED_EVENT = "@triggeredEvent"
        private const val EVENTS = "@events"

        /**
         * The type for a data set name with its default config; null for an unknown name.
         */
        fun fromString(name: String): DataSetType? = fromString(name, emptyMap())

        /**
         * The type for a data set name, configured from a campaign's dataSetContexts entry;
         * null for an unknown name. Config shapes (missing or malformed keys take the defaults):
         * - `@triggeredEvent`: `{"eventName": String (or "name"), "params": [{"name": String,
         *   "value": Any}], "countStrategy": "global" | "session"}`; defaults null, empty, GLOBAL.
         * - `@events`: `{"data": [{"name": String, "type": "custom" | "system", "params":
         *   [{"name": String, "value": Any}]}]}`; default empty; an event without a name is
         *   skipped and its type defaults to CUSTOM.
         * - `@device`, `@user`, `@session` take no config.
         * A param without a string name or with a null value is skipped.
         */
        fun fromString(name: String, config: Map<String, Any?>): DataSetType? {
            return when (name) {
                DEVICE -> Device
                USER -> User
                SESSION -> Session
                TRIGGERED_EVENT -> TriggeredEvent(
                    eventName = (config["eventName"] ?: config["name"]) as? String,
                    params = parseParams(config["params"]),
                    countStrategy = parseCountStrategy(config["countStrategy"]),
                )
                EVENTS -> Events(
                    data = (config["data"] as? List<*>)?.mapNotNull { parseEvent(it) } ?: emptyList()
                )
                else -> null
            }
        }

        private fun parseCountStrategy(value: Any?): TriggeredEvent.CountStrategy {
            val text = value as? String ?: return TriggeredEvent.CountStrategy.GLOBAL
            return TriggeredEvent.CountStrategy.entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
                ?: TriggeredEvent.CountStrategy.GLOBAL
        }

        private fun parseEvent(value: Any?): Events.Event? {
            val map = value as? Map<*, *> ?: return null
            val name = map["name"] as? String ?: return null
            val typeText = map["type"] as? String
            val type = EventType.entries.firstOrNull { it.name.equals(typeText, ignoreCase = true) }
                ?: EventType.CUSTOM
            return Events.Event(name = name, type = type, params = parseParams(map["params"]))
        }

        private fun parseParams(value: Any?): List<Param> {
            val list = value as? List<*> ?: return emptyList()
            return list.mapNotNull { item ->
                val map = item as? Map<*, *> ?: return@mapNotNull null
                val paramName = map["name"] as? String ?: return@mapNotNull null
                val paramValue = map["value"] ?: return@mapNotNull null
                Param(paramName, paramValue)
            }
        }
    }
}
