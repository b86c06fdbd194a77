package tools.amply.sdk.utils

import io.github.jamsesso.jsonlogic.JsonLogic

import tools.amply.sdk.session.remote.toJsonObjectProperties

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
            val result = jsonLogic.apply(rules.toJsonObjectProperties().toString(), data)
            JsonLogic.truthy(result)
        } catch (e: Exception) {
            println("Rule evaluation error: ${e.message}")
            false
        }
    }
}
