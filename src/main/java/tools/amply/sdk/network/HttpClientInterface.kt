/*
 * Synchronous HTTP calls that return Result-wrapped responses, plus reading server time from a
 * response in epoch milliseconds.
 */
package tools.amply.sdk.network

import io.ktor.client.statement.HttpResponse

interface HttpClientInterface {

    fun get(url: String, headers: Map<String, String> = emptyMap()): Result<HttpResponse>
    fun post(url: String, payload: String, headers: Map<String, String> = emptyMap()): Result<HttpResponse>

    fun extractServerTime(response: HttpResponse): Long
}
