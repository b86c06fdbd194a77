package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * Platform Action interface with execute() method
 */
interface Action {
    val id: String
    val rules: RuleInterface?
    val type: ActionType
    val dataSets: List<DataSetType>
    /**
     * Free-form payload; deep link actions read their target from the "url" key.
     */
    val data: Map<String, Any>

    /**
     * Execute the action (Android-specific: opens deep links, shows the rate review flow, etc.)
     */
    fun execute()
}
