package tools.amply.sdk.rules

/**
 * A rule checked against the data sets map (keys such as "@device" or "@triggeredEvent").
 */
interface RuleInterface {
    fun evaluate(data: Map<String, Any>): Boolean
}
