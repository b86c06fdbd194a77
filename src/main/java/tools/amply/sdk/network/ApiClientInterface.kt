package tools.amply.sdk.network

import tools.amply.sdk.session.remote.SessionRequestDto

/**
 * Calls to the Amply API. Failures never throw: they come back as an empty string or
 * [UpdateSessionResult.Error].
 */
internal interface ApiClientInterface {

    /**
     * Returns the campaigns JSON text (`{"campaigns": [...]}`), or an empty string when there is
     * none or the request fails.
     */
    fun fetchCampaigns(): String

    /**
     * Sends the session request; a 2xx answer gives the server time read from its Date header.
     */
    fun updateSession(request: SessionRequestDto): UpdateSessionResult
}
