package tools.amply.sdk.rules

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * A JsonLogic rule; dataSets names the data sets its rulesMap reads.
 */
class Rule(
    val dataSets: List<DataSetType>,
    val rulesMap: Map<String, Any>,
    private val evaluator: JsonLogicEvaluator,
) : RuleInterface {

    override fun evaluate(data: Map<String, Any>): Boolean {
        return evaluator.evaluate(rulesMap, data)
    }
}
