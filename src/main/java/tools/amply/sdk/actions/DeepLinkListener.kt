package tools.amply.sdk.actions

/**
 * Gets the url and data of a deep link action; returns true when it handled the link, so the SDK
 * does not open it.
 */
fun interface DeepLinkListener {
    fun onDeepLink(url: String, info: Map<String, Any>): Boolean
}
