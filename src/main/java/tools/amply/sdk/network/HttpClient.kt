/*
 * Sends GET and POST requests through one shared Ktor client and blocks the calling thread until
 * each response arrives. Each method builds a fresh request from the caller's URL and headers,
 * sends it, and returns the response or the caught exception as a Result instead of throwing.
 * Server time is read from a response's Date header, with the device clock as a fallback.
 */
package tools.amply.sdk.network

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.fromHttpToGmtDate
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.security.SecurityManagerInterface

/**
 * Ktor-based implementation of [HttpClientInterface]
 *
 * This implementation uses the Ktor HTTP client library for making HTTP requests.
 */
class HttpClient(
    private val config: AmplyConfig,
    private val securityManager: SecurityManagerInterface
) : HttpClientInterface {

    private val json = Json { ignoreUnknownKeys = true }

    private val client = io.ktor.client.HttpClient {

    }

    override fun get(url: String, headers: Map<String, String>): Result<HttpResponse> = runBlocking {
        try {
            // A new builder for each call keeps one request's headers and method from carrying
            // over into the next.
            val request = HttpRequestBuilder().apply {
                url(url)
                headers { headers.forEach { (key, value) -> append(key, value) } }
                method = HttpMethod.Get
            }

            val response: HttpResponse = client.request(request)

            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun post(url: String, payload: String, headers: Map<String, String>): Result<HttpResponse> = runBlocking {
        try {
            val request = HttpRequestBuilder().apply {
                url(url)
                headers {
                    headers.forEach { (key, value) -> append(key, value) }
                    // Applied after the caller's headers, so it replaces any Content-Type the
                    // caller passed with application/json.
                    contentType(ContentType.Application.Json)
                }
                // The payload is sent as given, so the caller must supply already serialized JSON
                // text.
                setBody(payload)
                method = HttpMethod.Post
            }

            val response: HttpResponse = client.request(request)

            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override fun extractServerTime(response: HttpResponse): Long {
        // Reads the "Date" header (RFC 1123); the client time is used when it is missing or cannot
        // be parsed.
        return response.headers["Date"]?.let {
            // runCatching turns a malformed header into null so the elvis falls back to the clock;
            // both paths yield epoch milliseconds.
            runCatching { it.fromHttpToGmtDate().timestamp }.getOrNull()
        } ?: Clock.System.now().toEpochMilliseconds()
    }
}
