/*
 * Turns a campaign action's type string and data into a deep link or rate review action. Each
 * action gets the shared session tracker, plus the deep link manager or the context as it needs.
 * Null data values are dropped first, and an unrecognised type gives null.
 */
package tools.amply.sdk.actions

import android.content.Context

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

class PlatformActionFactory(
    private val sessionTracker: PlatformSessionTracker,
    private val deepLinkManager: DeepLinkManager,
    private val context: Context,
) : ActionFactory {

    /**
     * For example, type "Rate_Review" becomes "ratereview" and yields PlatformRateReviewAction,
     * and data {"url": "x", "extra": null} reaches the action as {"url": "x"}.
     */
    override fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any?>,
    ): Action? {
        // Null values are dropped, since actions carry non-null data.
        val actionData = data.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        // Case and underscores are ignored: "deep_link", "deepLink" and "DEEP_LINK" are all the
        // same type.
        return when (type.replace("_", "").lowercase()) {
            "deeplink" -> PlatformDeepLinkAction(
                id = id,
                rules = rules,
                dataSets = dataSets,
                data = actionData,
                deepLinkManager = deepLinkManager,
                sessionTracker = sessionTracker,
            )
            "ratereview" -> PlatformRateReviewAction(
                id = id,
                rules = rules,
                dataSets = dataSets,
                data = actionData,
                sessionTracker = sessionTracker,
                context = context,
            )
            else -> null
        }
    }
}
