/*
 * Sends the SDK's two API calls, fetching campaigns and posting session updates, through
 * HttpClient with headers from the security manager. Each call builds its URL from the current
 * base URL and signs the method and the URL's raw path, plus the JSON body for sessions, before
 * sending. Failures come back as an empty string or UpdateSessionResult.Error instead of
 * exceptions.
 */
package tools.amply.sdk.network

import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.remote.SessionRequestDto

/**
 * [ApiClientInterface] on [HttpClient]; every request carries the headers of [securityManager].
 *
 * The base URL is read from the [BASE_URL_PROPERTY] system property on each request, so runs and
 * tests can point it at a local server; without it [DEFAULT_BASE_URL] is used.
 */
internal class ApiClient(
    config: AmplyConfig,
    private val securityManager: SecurityManagerInterface
) : ApiClientInterface {

    companion object {
        const val BASE_URL_PROPERTY = "amply.api.url"
        const val DEFAULT_BASE_URL = "http://localhost:8080"

        private const val CAMPAIGNS_PATH = "/campaigns"
        private const val SESSIONS_PATH = "/sessions"
    }

    private val httpClient: HttpClientInterface = HttpClient(config, securityManager)

    private val json = Json { encodeDefaults = true }

    private val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL).trimEnd('/')

    override fun fetchCampaigns(): String {
        val url = baseUrl + CAMPAIGNS_PATH
        val headers = securityManager.headers("GET", URI(url).rawPath)
        val response = httpClient.get(url, headers).getOrNull() ?: return ""
        if (!response.status.isSuccess()) return ""

        return runCatching { runBlocking { response.bodyAsText() } }.getOrDefault("")
    }

    override fun updateSession(request: SessionRequestDto): UpdateSessionResult {
        val url = baseUrl + SESSIONS_PATH
        val payload = json.encodeToString(SessionRequestDto.serializer(), request)
        val headers = securityManager.headers("POST", URI(url).rawPath, payload)
        val response = httpClient.post(url, payload, headers).getOrNull()

        return if (response != null && response.status.isSuccess()) {
            UpdateSessionResult.Success(httpClient.extractServerTime(response))
        } else {
            UpdateSessionResult.Error
        }
    }
}
