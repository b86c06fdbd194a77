package tools.amply.sdk.utils

import io.github.jamsesso.jsonlogic.JsonLogic

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Evaluates JsonLogic rules with json-logic-java.
 */
object JsonLogicEvaluator {

    private val jsonLogic = JsonLogic()

    /**
     * The rules are turned into JSON text; the data is read as it is, so a `var` path such as
     * "@triggeredEvent.name" walks the nested maps one dotted key at a time. A rule that fails to
     * evaluate gives false; otherwise the result is truthy as JsonLogic defines it.
     */
    fun evaluate(rules: Map<String, Any>, data: Map<String, Any>): Boolean {
        return try {
            val result = jsonLogic.apply(rules.toJsonElement().toString(), data)
            JsonLogic.truthy(result)
        } catch (e: Exception) {
            println("Rule evaluation error: ${e.message}")
            false
        }
    }

    private fun Any?.toJsonElement(): JsonElement = when (this) {
        null -> JsonNull
        is JsonElement -> this
        is Map<*, *> -> JsonObject(entries.associate { (key, value) -> key.toString() to value.toJsonElement() })
        is Iterable<*> -> JsonArray(map { it.toJsonElement() })
        is Array<*> -> JsonArray(map { it.toJsonElement() })
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is String -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
}
