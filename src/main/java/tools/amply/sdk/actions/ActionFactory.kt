package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * Builds the action of a campaign from its type string; an unknown type gives null.
 */
interface ActionFactory {
    fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any?>,
    ): Action?
}
