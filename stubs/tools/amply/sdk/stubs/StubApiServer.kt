/*
 * A stand-in for the real Amply API, for runs and tests on this machine only. It is not the
 * product's server: it serves only what the SDK calls (GET /campaigns, POST /sessions).
 */
package tools.amply.sdk.stubs

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Stand-in API server on 127.0.0.1, one request per connection.
 *
 * GET /campaigns answers the text of [campaignsFile], read at [start]; POST /sessions records the
 * JSON body in [sessionRequests]. A request whose app id, public key or signature (recomputed the
 * way SecurityManager makes it) does not match is refused with 401. Every response carries a Date
 * header from this machine's clock shifted by [clockOffsetMs].
 *
 * It is a plain socket server because com.sun.net.httpserver.HttpServer always overwrites the Date
 * header with the real time, which would rule out a shifted server clock.
 */
class StubApiServer(
    private val campaignsFile: File,
    private val appId: String,
    private val apiKeyPublic: String,
    private val apiKeySecret: String,
    private val port: Int = 0,
) {

    companion object {
        private val DATE_FORMAT =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC)
        private val REASONS = mapOf(200 to "OK", 400 to "Bad Request", 401 to "Unauthorized", 404 to "Not Found")
    }

    /**
     * Added to this machine's clock in the Date header, so the server clock can differ from the
     * device's.
     */
    @Volatile
    var clockOffsetMs: Long = 0

    private val requests = CopyOnWriteArrayList<JsonElement>()
    private var serverSocket: ServerSocket? = null
    private var campaigns = ""

    /**
     * Bodies of the accepted session requests, oldest first.
     */
    val sessionRequests: List<JsonElement> get() = requests.toList()

    /**
     * e.g. http://127.0.0.1:41234; valid once started.
     */
    val baseUrl: String get() = "http://127.0.0.1:${checkNotNull(serverSocket).localPort}"

    fun start(): StubApiServer {
        campaigns = campaignsFile.readText()
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        serverSocket = socket
        thread(isDaemon = true, name = "StubApiServer") {
            while (true) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { client.use { handle(it) } }
            }
        }
        return this
    }

    fun stop() {
        serverSocket?.close()
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream().buffered()
        val requestLine = input.readLine().split(" ")
        if (requestLine.size < 2) return
        val method = requestLine[0]
        val path = requestLine[1].substringBefore('?')
        val headers = generateSequence { input.readLine().takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0).decodeToString()

        val (status, answer) = when {
            !authorized(method, path, body, headers) -> 401 to ""
            method == "GET" && path == "/campaigns" -> 200 to campaigns
            method == "POST" && path == "/sessions" ->
                runCatching { Json.parseToJsonElement(body) }.getOrNull()
                    ?.let { requests.add(it); 200 to "{}" }
                    ?: (400 to "")
            else -> 404 to ""
        }

        val bytes = answer.toByteArray()
        val head = "HTTP/1.1 $status ${REASONS[status]}\r\n" +
            "Date: ${DATE_FORMAT.format(Instant.now().plusMillis(clockOffsetMs))}\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n"
        client.getOutputStream().run {
            write(head.toByteArray())
            write(bytes)
            flush()
        }
    }

    private fun authorized(method: String, path: String, body: String, headers: Map<String, String>): Boolean {
        val timestamp = headers["x-amply-timestamp"] ?: return false
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(apiKeySecret.toByteArray(), "HmacSHA256"))
        val signature = mac.doFinal("$method\n$path\n$timestamp\n$body".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return headers["x-amply-app-id"] == appId &&
            headers["x-amply-api-key"] == apiKeyPublic &&
            headers["x-amply-signature"] == signature
    }

    /**
     * Reads one header line as ASCII, without its CR LF; empty at the end of the stream.
     */
    private fun InputStream.readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = read()
            if (c == -1 || c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }
}
