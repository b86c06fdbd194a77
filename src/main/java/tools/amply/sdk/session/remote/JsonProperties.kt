package tools.amply.sdk.session.remote

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Strings, numbers and booleans become JSON primitives, null JsonNull, maps objects and lists or
 * arrays JSON arrays; any other value is sent as its toString().
 */
internal fun Map<String, Any?>.toJsonProperties(): Map<String, JsonElement> =
    mapValues { (_, value) -> value.toJsonElement() }

internal fun Map<String, Any?>.toJsonObjectProperties(): JsonObject = JsonObject(toJsonProperties())

private fun Any?.toJsonElement(): JsonElement =
    when (this) {
        null -> JsonNull
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
        is Iterable<*> -> JsonArray(map { it.toJsonElement() })
        is Array<*> -> JsonArray(map { it.toJsonElement() })
        else -> JsonPrimitive(toString())
    }
