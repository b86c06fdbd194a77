package tools.amply.sdk.actions

import java.util.concurrent.CopyOnWriteArrayList

class DeepLinkManager {

    private val listeners = CopyOnWriteArrayList<DeepLinkListener>()

    fun registerDeepLinkListener(listener: DeepLinkListener) {
        listeners.add(listener)
    }

    /**
     * Offers the link to the listeners in registration order, stopping at the first that handles
     * it. Returns true when one did.
     */
    fun handle(url: String, data: Map<String, Any>): Boolean {
        return listeners.any { it.onDeepLink(url, data) }
    }
}
