/*
 * Runs a DEEP_LINK action by reading a url string from its data map and offering it to the
 * DeepLinkManager first. Only when the manager returns false does it fall back to starting an
 * ACTION_VIEW intent from the session tracker's resumed activity.
 */
package tools.amply.sdk.actions

import android.content.Intent
import android.net.Uri

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface
import tools.amply.sdk.session.PlatformSessionTracker

class PlatformDeepLinkAction(
    override val id: String,
    override val rules: RuleInterface?,
    override val dataSets: List<DataSetType>,
    override val data: Map<String, Any>,
    private val deepLinkManager: DeepLinkManager,
    private val sessionTracker: PlatformSessionTracker,
) : Action {
    override val type: ActionType = ActionType.DEEP_LINK

    override fun execute() {
        // If the url is missing or not a String, execute does nothing.
        val url = data["url"] as? String
        if (url == null) return

        val handled = deepLinkManager.handle(url, data)
        if (!handled) {
            // Fall back to opening the url with a VIEW intent from the resumed activity
            try {
                // If no activity is resumed, !! throws and the catch below logs the failure
                // instead of crashing.
                val activity = sessionTracker.resumedActivity!!
                activity.startActivity(url.asUrlIntent(data))
            } catch (e: Exception) {
                println("Unable to run url $url, error: ${e.message}")
            }
        }
    }

    private fun String.asUrlIntent(data: Map<String, Any>): Intent {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(this)
        intent.attach(data)
        return intent
    }
}
