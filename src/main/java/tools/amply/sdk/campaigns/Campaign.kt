package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.Action

/**
 * A campaign as parsed by CampaignManager. Without targeting it targets everyone; it activates
 * when one of its triggerings passes.
 */
data class Campaign(
    val id: String,
    val name: String,
    val actions: List<Action>,
    val targeting: Targeting?,
    val triggering: List<Triggering>,
)
