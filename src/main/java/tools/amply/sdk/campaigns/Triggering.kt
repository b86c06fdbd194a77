package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * dataSetContexts is set only when the campaign gave its data sets as a map of names to config.
 */
data class Triggering(
    val rules: RuleInterface,
    val dataSets: List<DataSetType>,
    val dataSetContexts: Map<String, Any?>?,
)
